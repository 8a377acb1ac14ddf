package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.content.model.DependencyType;

import java.io.Serializable;

/**
 * A class used to define a directed dependency from one resource to another
 * resource.
 */
public final class ResourceDependency implements Serializable {
  
  //--------------------------------------------------------------------------
  // Member Variables
  //--------------------------------------------------------------------------

  /**The resource identifier of the source of the dependency.*/
  private final String src;
  
  /**The type of resource that is the source of the dependency.*/
  private String srcType;
  
  /**The type of dependency between the source and destination.*/
  private DependencyType type;
  
  /**The resource identifier for the target destination of the dependency.*/
  private final String dst;
  
  /**The type of resource that is the destination of the dependency.*/
  private String dstType;
  
  //--------------------------------------------------------------------------
  // Construction
  //--------------------------------------------------------------------------
  
  /** Create a new resource dependency. */
  public ResourceDependency(String src, DependencyType type, String dst) {
    // Validate the method arguments
    if (src == null)
      throw new NullPointerException("'src' cannot be null");
    // src, dst and type are never null, so equals and hashCode can dereference them without
    // checks.
    if (dst == null)
      throw new NullPointerException("'dst' cannot be null");
    if (type == null)
      throw new NullPointerException("'type' cannot be null");
    
    // Initialize the member variables
    this.src  = src;
    // Nothing reassigns type after construction, so the fields used by hashCode stay fixed while
    // the object sits in a hash set.
    this.type = type;
    this.dst  = dst;
  }
  
  //--------------------------------------------------------------------------
  // Getters/Setters
  //--------------------------------------------------------------------------
  
  /**
   * Get the source identifier of the dependency.
   * @return
   *   The source identifier of the dependency.
   */
  public String getSource() {
    return this.src;
  }
  
  /**
   * Set the expected type of resource that declares the dependency.
   * @param type
   *   The resource type declaring the dependency.
   */
  public void setSourceType(String type) {
    this.srcType = type;
  }
  
  /**
   * Get the expected type of resource that declares the dependency.
   * @return
   *   The expected type of resource that declares the dependency.
   */
  public String getSourceType() {
    return this.srcType;
  }
  
  /**
   * Get the type of relationship between the source and destination.
   * @return
   *   The type of relationship between the source and destination.
   */
  public DependencyType getType() {
    return this.type;
  }
  
  /**
   * Get the dependency target destination.
   * @return
   *   The dependency target destination.
   */
  public String getDestination() {
    return this.dst;
  }
  
  /**
   * Set the expected type of resource that the dependency points to.
   * @param type
   *   The resource type that the dependency points to.
   */
  public void setDestinationType(String type) {
    // The destination type can be set at any time, because it takes no part in equality or
    // hashing.
    this.dstType = type;
  }
  
  /**
   * Get the expected type of resource that the dependency points to.
   * @return
   *   The resource type that the dependency points to.
   */
  public String getDestinationType() {
    return this.dstType;
  }
  
  //--------------------------------------------------------------------------
  // Overridden Methods
  //--------------------------------------------------------------------------
  
  /**
   * Get the resource dependency as a formatted string.
   */
  public String toString() {
    // Create a string builder
    StringBuilder sb = new StringBuilder();
    
    // Print the dependency
    sb.append(this.src);
    // Produces "src _type_ dst", with the type rendered by its own toString.
    sb.append(" _").append(this.type).append("_ ");
    sb.append(this.dst);
    
    return sb.toString();
  }
  
  /**
   * Check if one resource dependency is equal to another. The resource source
   * ids, dependency type, and resource destination ids are compared using
   * equality.
   * @param other
   *   The other resource dependency to compare.
   */
  public boolean equals(Object other) {
    // Comparing with itself
    if (this == other)
      return true;
    
    // Comparing to a null object
    if (other == null)
      return false;
    
    // Comparing to a non-resource dependency object
    if (!(other instanceof ResourceDependency))
      return false;
    
    // Cast other to a ResourceDependency object
    ResourceDependency ed = (ResourceDependency)other;
    
    // Compare the source identifiers
    if (!this.src.equals(ed.getSource()))
      return false;
    
    // Compare the dependency type
    if (!this.type.equals(ed.getType()))
      return false;
    
    // Compare the destination identifiers
    if (!this.dst.equals(ed.getDestination()))
      return false;
    
    // Conclude the resource dependencies are identical
    return true;
  }
  
  /**
   * Generate a hash code using the source id, the dependency type and the
   * destination id.
   */
  public int hashCode() {
    // Combines the same three fields that equals compares, so equal dependencies hash equally.
    // Keep both methods in step if the fields change.
    int hash = 17;
    hash = 31 * hash + this.src.hashCode();
    hash = 31 * hash + this.type.hashCode();
    hash = 31 * hash + this.dst.hashCode();
    
    return hash;
  }
}
