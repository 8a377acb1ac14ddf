package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.Relationship;

import java.io.Serializable;

/**
 * A class used to define a directed edge from one resource to another
 * with side attributes attached to the edge.
 */
public final class ResourceEdge implements Serializable {
  
  //--------------------------------------------------------------------------
  // Member Variables
  //--------------------------------------------------------------------------

  /**The resource identifier of the source of the edge.*/
  private final String src;
  
  /**The type of resource that is the source of the edge.*/
  private String srcType;
  
  /**The type of relationship between the source and destination.*/
  private Relationship rel;
  
  /**The resource identifier for the target destination of the edge.*/
  private final String dst;
  
  /**The type of resource that is the destination of the edge.*/
  private String dstType;
  
  /**The purpose for the resource relationship.*/
  private Purpose purpose;
  
  //--------------------------------------------------------------------------
  // Construction
  //--------------------------------------------------------------------------
  
  /** Create a new resource edge. */
  public ResourceEdge(String src, Relationship rel, String dst) {
    // Validate the method arguments
    if (src == null)
      throw new NullPointerException("'src' cannot be null");
    // src, dst and rel are never null, so equals and hashCode can dereference them without checks.
    if (dst == null)
      throw new NullPointerException("'dst' cannot be null");
    if (rel == null)
      throw new NullPointerException("'rel' cannot be null");
    
    // Initialize the member variables
    this.src      = src;
    // Nothing reassigns rel after construction, so the fields used by hashCode stay fixed while
    // the edge sits in a hash set.
    this.rel      = rel;
    this.dst      = dst;
  }
  
  //--------------------------------------------------------------------------
  // Getters/Setters
  //--------------------------------------------------------------------------
  
  /**
   * Get the source identifier of the edges.
   * @return
   *   The source identifier of the edges.
   */
  public String getSource() {
    return this.src;
  }
  
  /**
   * Set the expected type of resource on the source end of the edges.
   * @param type
   *   The resource type on the source end of the edges.
   */
  public void setSourceType(String type) {
    this.srcType = type;
  }
  
  /**
   * Get the expected type of resource on the source end of the edges.
   * @return
   *   The expected type of resource on the source end of the edges.
   */
  public String getSourceType() {
    return this.srcType;
  }
  
  /**
   * Get the type of relationship between the source and destination.
   * @return
   *   The type of relationship between the source and destination.
   */
  public Relationship getRelationship() {
    return this.rel;
  }
  
  /**
   * Get the edge target destination.
   * @return
   *   The edge target destination.
   */
  public String getDestination() {
    return this.dst;
  }
  
  /**
   * Set the expected type of resource on the destination end of the edges.
   * @param type
   *   The resource type on the destination end of the edges.
   */
  public void setDestinationType(String type) {
    // The destination type can be set at any time, because it takes no part in equality or
    // hashing.
    this.dstType = type;
  }
  
  /**
   * Get the expected type of resource on the destination end of the edges.
   * @return
   *   The resource type on the destination end of the edges.
   */
  public String getDestinationType() {
    return this.dstType;
  }
  
  /**
   * Get the purpose of the resource relationship.
   * @return
   *   The purpose of the resource relationship.
   */
  public Purpose getPurpose() {
    return this.purpose;
  }
  
  /**
   * Set the purpose of the resource relationship.
   * @param purpose
   *   The purpose of the resource relationship.
   */
  public void setPurpose(Purpose purpose) {
    // Purpose is not part of equality. An edge that differs from an existing one only by purpose,
    // or by its types, counts as a duplicate, and adding it returns false.
    this.purpose = purpose;
  }
  
  //--------------------------------------------------------------------------
  // Overridden Methods
  //--------------------------------------------------------------------------
  
  /**
   * Get the resource edge as a formatted string.
   */
  public String toString() {
    // Create a string builder
    StringBuilder sb = new StringBuilder();
    
    // Print the edge
    sb.append(this.src).append(" -").append(this.rel).append("-> ");
    // Produces "src -rel-> dst", with the relationship rendered by its own toString.
    sb.append(this.dst);
    
    return sb.toString();
  }
  
  /**
   * Check if one resource edge is equal to another. The resource source ids,
   * relationship, and resource destination ids are compared using equality.
   * @param other
   *   The other resource edge to compare.
   */
  public boolean equals(Object other) {
    // Comparing with itself
    if (this == other)
      return true;
    
    // Comparing to a null object
    if (other == null)
      return false;
    
    // Comparing to a non-resource edge object
    if (!(other instanceof ResourceEdge))
      return false;
    
    // Cast other to a ResourceEdge object
    ResourceEdge ed = (ResourceEdge)other;
    
    // Compare the source identifiers
    if (!this.src.equals(ed.getSource()))
      return false;
    
    // Compare the relationship
    if (!this.rel.equals(ed.getRelationship()))
      return false;
    
    // Compare the destination identifiers
    if (!this.dst.equals(ed.getDestination()))
      return false;
    
    // Conclude the resource edges are identical
    return true;
  }
  
  /**
   * Generate a hash code using the source id, the relationship and the
   * destination id.
   */
  public int hashCode() {
    // Combines the same three fields that equals compares, leaving out the types and purpose. Keep
    // both methods in step if the fields change.
    int hash = 17;
    hash = 31 * hash + this.src.hashCode();
    hash = 31 * hash + this.rel.hashCode();
    hash = 31 * hash + this.dst.hashCode();
    
    return hash;
  }
}
