package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.content.model.ResourceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;

/**
 * A class used to aggregate resources and relationships.
 */
public final class PackagePrototype implements Serializable {
  
  //--------------------------------------------------------------------------
  // Static Variables
  //--------------------------------------------------------------------------

  /**The initial capacity of the resources set variable.*/
  private static final int _INIT_RSRC_CAP = 512;
  
  /**The initial capacity of the edges set variable.*/
  private static final int _INIT_EDGE_CAP = 128;
  
  /**The initial capacity of the dependency set variable.*/
  private static final int _INIT_DEP_CAP = 32;
  
  //--------------------------------------------------------------------------
  // Member Variables
  //--------------------------------------------------------------------------

  /**A set of all the resources in the package.*/
  private final Set<ResourceInfo> resources;
  
  /**A map containing all the resources in the package.*/
  private final Map<String,ResourceInfo> rsrcIdMap;
  
  /**The set of resource identifiers in lower case.*/
  private final Set<String> ignoreCase;
  
  /**A set of resource edges.*/
  private final Set<ResourceEdge> edges;
  
  /**A set of resource dependencies.*/
  private final Set<ResourceDependency> dependencies;
  
  /**A map containing package-level attributes.*/
  private final Map<String,Object> attributes;
  
  /**Used to log output.*/
  private static final Logger log = Logger.getLogger(PackagePrototype.class);
  
  //--------------------------------------------------------------------------
  // Construction
  //--------------------------------------------------------------------------
  
  /**
   * Create a new package prototype.
   */
  public PackagePrototype() {
    // Initialize the member variables
    this.resources    = new LinkedHashSet<ResourceInfo>(_INIT_RSRC_CAP);
    // Resources are recorded three times: in insertion order in the set, by exact id in this map,
    // and by lower-cased id in the set below. addResource updates all three together.
    // getNumResources counts this map, so it counts distinct ids.
    this.rsrcIdMap    = new HashMap<String,ResourceInfo>(_INIT_RSRC_CAP);
    this.ignoreCase   = new HashSet<String>(_INIT_RSRC_CAP);
    // Linked sets keep insertion order, so edges and dependencies are iterated, validated and
    // grouped in the order they were added. Duplicates are decided by source, relationship or
    // dependency type, and destination only.
    this.edges        = new LinkedHashSet<ResourceEdge>(_INIT_EDGE_CAP);
    this.dependencies = new LinkedHashSet<ResourceDependency>(_INIT_DEP_CAP);
    this.attributes   = new HashMap<String,Object>();
  }
  
  //--------------------------------------------------------------------------
  // ResourceInfo Interface
  //--------------------------------------------------------------------------
  
  /**
   * Add a resource into the set of resources.
   * @param rsrc
   *   The resource to add.
   */
  public void addResource(ResourceInfo rsrc) {
    // Validate the method arguments
    if (rsrc == null)
      throw new NullPointerException("'rsrc' cannot be null");
    
    // Make sure the resource does no already exist
    if (hasResource(rsrc))
      throw new IllegalArgumentException("resource already exits");
    
    // Add the resource to the map
    this.rsrcIdMap.put(rsrc.getId(), rsrc);
    
    // Add the identifier in lower case
    this.ignoreCase.add(rsrc.getId().toLowerCase());
    
    // Add the resource to the set
    this.resources.add(rsrc);
  }
  
  /**
   * Add a resource to the list of resources. This method will perform a
   * collection of checks, ensuring that the resource meets certain
   * requirements.
   * @param rsrc
   *   The resource to add into the collection.
   * @throws BuildException
   *   If any of the resource constraints are violated.
   */
  public void validateAndAddResource(ResourceInfo rsrc)
  throws BuildException {
    // Validate the method arguments
    if (rsrc == null)
      throw new NullPointerException("'rsrc' cannot be null");
    
    // Logged before any check, so a rejected resource still appears in the debug output.
    log.debug("Adding resource: " + "id=" + rsrc.getId() + ", " +
      "type=" + rsrc.getResourceTypeId());
    
    // The resource's unique identifier
    String id = rsrc.getId();
    
    // The resource's identifier in lower case
    String lcId = id.toLowerCase();
    
    // Make sure the identifier is valid
    if (!ContentBuildUtils.isValidIdentifier(id)) {
      // Create the exception message
      StringBuilder msg = new StringBuilder();
      // Only a malformed identifier is fatal here. The length checks below just warn and let the
      // resource through.
      msg.append("Invalid resource identifier: ");
      msg.append("id=").append(id).append(", ");
      msg.append("href=").append(rsrc.getHref());
      
      // Log the exception
      log.error(msg);
      
      // Throw the exception
      throw new BuildException(msg.toString());
    }
    
    // Make sure the identifier length is within the limits
    if (id.length() < 3) {
      // Create the warning message
      StringBuilder msg = new StringBuilder();
      // For example "ab" (2 characters) gets this warning but is still added. Identifiers of 3 to
      // 50 characters get no length warning.
      msg.append("Identifier contains less than 3 characters: ");
      msg.append("id=").append(id).append(", ");
      msg.append("href=").append(rsrc.getHref());
      
      // Log the warning
      log.warn(msg);
    }
    else if (id.length() > 50) {
      // Create the warning message
      StringBuilder msg = new StringBuilder();
      msg.append("Identifier contains more than 50 characters: ");
      msg.append("id=").append(id).append(", ");
      msg.append("href=").append(rsrc.getHref());
      
      // Log the warning
      log.warn(msg);
    }
    
    // Make sure the resource does not exist
    if (hasResource(id)) {
      // Create the exception message
      StringBuilder msg = new StringBuilder();
      // The exact-id check runs before the case-insensitive one, so a true duplicate gets this
      // message with both hrefs. getResource(id) cannot be null here because hasResource(id) just
      // returned true.
      msg.append("Duplicate resource identifier: ");
      msg.append("id=").append(id).append(", ");
      msg.append("current=").append(rsrc.getHref()).append(", ");
      msg.append("previous=").append(getResource(id).getHref());
      
      // Log the exception
      log.error(msg);
      
      // Throw the exception
      throw new BuildException(msg.toString());
    }
    
    // Make sure another resource does not use this id when case is ignored
    if (hasResourceIgnoreCase(lcId)) {
      // Create the exception message
      StringBuilder msg = new StringBuilder();
      // For example "Intro" is rejected when "intro" already exists. lcId and the stored ids are
      // both lower-cased with the default locale by String.toLowerCase(), so they compare
      // consistently.
      msg.append("Another resource shares this ID when case is ");
      msg.append("ignored: id=").append(id).append(", ");
      msg.append("href=").append(rsrc.getHref());
      
      // Log the exception
      log.error(msg);
      
      // Throw the exception
      throw new BuildException(msg.toString());
    }
    
    // Validate the resource's title
    // ---------------------------------------------------------------------
    
    // The resource's title and short title
    String title = rsrc.getTitle();
    // The short title is optional and may be null. Every check on it below allows for that.
    String shortTitle = rsrc.getShortTitle();
    
    // Make sure the resource has a title and that it is not empty
    if (title == null || "".equals(title.trim())) {
      // Create the exception message
      StringBuilder msg = new StringBuilder();
      // A null or whitespace-only title is fatal. This must run before the length checks, which
      // would throw on a null title.
      msg.append("Resource is missing a title or has ");
      msg.append("an empty title: ");
      msg.append("resource=").append(id).append(", ");
      msg.append("href=").append(rsrc.getHref());
    
      // Log the exception
      log.error(msg);
    
      // Throw the exception
      throw new BuildException(msg.toString());
    }
    
    // Check the title
    if (title.length() > 200) {
      // Create the exception message
      StringBuilder msg = new StringBuilder();
      // Title length is measured untrimmed. Over 200 is fatal, 76 to 200 only warns when no short
      // title is given, and 75 or fewer is checked against the id instead.
      msg.append("Resource title contains more than 200 characters: ");
      msg.append("resource=").append(id).append(", ");
      msg.append("href=").append(rsrc.getHref());
      
      // Log the exception
      log.error(msg);
      
      // Throw the exception
      throw new BuildException(msg.toString());
    }
    else if (title.length() > 75) {
      // Check if a short title is set
      if (shortTitle == null || "".equals(shortTitle.trim())) {
        // Create the warning message
        StringBuilder msg = new StringBuilder();
        // Warns only when the short title is null or blank. Any non-blank short title silences it.
        msg.append("Resource title contains more than 75 characters.");
        msg.append("Consider adding a short title: ");
        msg.append("resource=").append(id).append(", ");
        msg.append("href=").append(rsrc.getHref());
        
        // Log the warning
        log.warn(msg);
      }
    }
    else {
      // Check if the title is equal to the resource identifier
      if (title.toLowerCase().equals(lcId)) {
        // Create the warning message
        StringBuilder msg = new StringBuilder();
        // Compared case-insensitively, and only for titles of 75 characters or fewer.
        msg.append("Resource title equals resource identifier: ");
        msg.append("resource=").append(id).append(", ");
        msg.append("href=").append(rsrc.getHref());
        
        // Log the warning
        log.warn(msg);
      }
    }
    
    // Check the short title if one is present
    if (shortTitle != null) {
      // Make sure the short title is not empty
      if ("".equals(shortTitle.trim())) {
        // Create the warning message
        StringBuilder msg = new StringBuilder();
        // A blank short title only warns. Because this is an else-if chain, at most one
        // short-title message is ever produced.
        msg.append("Short title was specified but is empty: ");
        msg.append("resource=").append(id).append(", ");
        msg.append("href=").append(rsrc.getHref());
        
        // Log the warning
        log.warn(msg);
      }
      // Make sure the short title is not too long
      else if (shortTitle.length() > 30) {
        // Create the exception message
        StringBuilder msg = new StringBuilder();
        // Over 30 characters is the one fatal short-title rule, and it is checked before the
        // remaining warnings.
        msg.append("Short title contains more than 30 characters: ");
        msg.append("resource=").append(id).append(", ");
        msg.append("href=").append(rsrc.getHref());
        
        // Log the exception
        log.error(msg);
        
        // Throw the exception
        throw new BuildException(msg.toString());
      }
      // Check if the short title is longer than the regular title
      else if (shortTitle.length() > title.length()) {
        // Create the warning message
        StringBuilder msg = new StringBuilder();
        // For example title "Unit 1" (6) with short title "Unit one" (8) warns. Lengths are
        // untrimmed.
        msg.append("Short title is longer than resource title: ");
        msg.append("resource=").append(id).append(", ");
        msg.append("href=").append(rsrc.getHref());
        
        // Log the warning
        log.warn(msg);
      }
      // Check if the short title is the same as the resource title
      else if (shortTitle.trim().equals(title.trim())) {
        // Create the warning message
        StringBuilder msg = new StringBuilder();
        // Compared after trimming, and case-sensitive, unlike the identifier comparison below.
        msg.append("Short title equals the resource title: ");
        msg.append("resource=").append(id).append(", ");
        msg.append("href=").append(rsrc.getHref());
        
        // Log the warning
        log.warn(msg);
      }
      // Check if the short title equals the resource identifier
      else if (shortTitle.toLowerCase().equals(lcId)) {
        // Create the warning message
        StringBuilder msg = new StringBuilder();
        // Compared case-insensitively against the lower-cased id.
        msg.append("Short title equals resource identifier: ");
        msg.append("resource=").append(id).append(", ");
        msg.append("href=").append(rsrc.getHref());
        
        // Log the warning
        log.warn(msg);
      }
    }
    
    // Forward the resource to the general method
    addResource(rsrc);
  }
  
  /**
   * Check if the resources set contains this resource.
   * @param rsrc
   *   The resource to search for.
   * @return
   *   True if the resource exists within the set, false otherwise.
   * @see java.util.Set#contains(java.lang.Object)
   */
  public boolean hasResource(ResourceInfo rsrc) {
    // Validate the method arguments
    if (rsrc == null)
      throw new NullPointerException("'rsrc' cannot be null");
    
    // Delegate to the resources set
    return this.resources.contains(rsrc);
  }
  
  /** Check if the package contains a resource with the given id.
   * @param id
   *   The identifier of the resource.
   * @return
   *   True if the package contains a resource with the specified
   *   resource identifier.
   * @see java.util.Map#containsKey(java.lang.Object)
   */
  public boolean hasResource(String id) {
    // Validate the method arguments
    if (id == null)
      throw new NullPointerException("'id' cannot be null");
    
    // Delegate to the resource iD map
    return this.rsrcIdMap.containsKey(id);
  }
  
  /**
   * Check if the package contains a resource with an identifier when case is
   * ignored.
   * @param lcId
   *   The resource identifier to search for in lower case.
   * @return
   *   True if a resource has this identifier when case is ignored, false
   *   otherwise.
   */
  public boolean hasResourceIgnoreCase(String lcId) {
    // Validate the method arguments
    if (lcId == null)
      throw new NullPointerException("'id' cannot be null");
    
    // Check if the lower case identifier is in the set
    return this.ignoreCase.contains(lcId);
  }
  
  /**
   * Get the resource using the resource identifier.
   * @see java.util.Map#get(java.lang.Object)
   */
  public ResourceInfo getResource(String id) {
    // Validate the method arguments
    if (id == null)
      throw new NullPointerException("'id' cannot be null");
    
    // Delegate to the map to get the resource
    return this.rsrcIdMap.get(id);
  }
  
  /**
   * Get the number of resources in the package.
   * @return
   *   The number of resources in the package.
   * @see  Map#size()
   */
  public int getNumResources() {
    // Delegate to the resource map
    return this.rsrcIdMap.size();
  }
  
  /**
   * Get the set of resources within the set.
   * @return
   *   A read-only set of resources within the set.
   */
  public Set<ResourceInfo> getResources() {
    // A live read-only view in insertion order. Later additions show through it, and attempts to
    // modify it throw UnsupportedOperationException.
    return Collections.unmodifiableSet(this.resources);
  }
  
  /**
   * Iterate over the package resources.
   * @return
   *   An iterator for the package resources.
   */
  public Iterator<ResourceInfo> resources() {
    // The iterator comes from the unmodifiable view, so its remove() is unsupported.
    return getResources().iterator();
  }
  
  //--------------------------------------------------------------------------
  // ResourceEdge Interface
  //--------------------------------------------------------------------------
  
  /**
   * Check if the package has any resource edges.
   * @return
   *   True if the package has resource edges, false otherwise.
   */
  public boolean hasEdges() {
    return getNumEdges() > 0;
  }
  
  /**
   * Add a new resource edge to the edge set.
   * @param edge
   *   The resource edge.
   * @return
   *   True if the resource edge was added, false otherwise.
   */
  public boolean addResourceEdge(ResourceEdge edge) {
    // Validate the method arguments
    if (edge == null)
      throw new NullPointerException("'edge' cannot be null");
    
    // Add the resource edge to the collection
    return this.edges.add(edge);
  }
  
  /**
   * Get the number of resources edges within the set.
   * @return
   *   The number of resources edges within the set.
   */
  public int getNumEdges() {
    return this.edges.size();
  }
  
  /**
   * Get the set of resource edges within the package.
   * @return
   *   An immutable set of resource edges.
   */
  public Set<ResourceEdge> getEdges() {
    // The returned view is live. Callers iterating it must not add edges at the same time.
    log.trace("getEdges(): " + this.edges.size() + " edges");
    return Collections.unmodifiableSet(this.edges);
  }
  
  /**
   * An iterator of all the resource edges in the package.
   * @return
   *   An iterator of all the resource edges in the package.
   */
  public Iterator<ResourceEdge> edges() {
    return getEdges().iterator();
  }
  
  /**
   * Get all the resource edges by source.
   * @return
   *   A map of collection of edge objects, arranged by source.
   */
  public Map<String,List<ResourceEdge>> getEdgesBySource() {
    // Create the return collection
    Map<String,List<ResourceEdge>> map =
      new HashMap<String,List<ResourceEdge>>();
    
    // Iterate over the resource edges
    for(ResourceEdge e : getEdges()) {
      // Get the list of destination edges for this source
      List<ResourceEdge> list = map.get(e.getSource());
      // Only sources that have at least one edge get a key. Each list keeps the edges in insertion
      // order, while key order is unspecified.
      if (list == null) {
        // The list is freshly built and mutable, so editing it does not change the prototype's
        // edge set. The edge objects themselves are shared.
        list = new ArrayList<ResourceEdge>(5);
        map.put(e.getSource(), list);
      }
      // Add the edge to the list
      list.add(e);
    }
    
    // An empty package yields an empty map, never null.
    return map;
  }
  
  //--------------------------------------------------------------------------
  // ResourceDependency Interface
  //--------------------------------------------------------------------------
  
  /**
   * Check if the package has any dependencies.
   * @return
   *   True if the package has dependencies, false otherwise.
   */
  public boolean hasDependencies() {
    return getNumDependencies() > 0;
  }
  
  /**
   * Add a new resource dependency to the dependency set.
   * @param dep
   *   The dependency relationship.
   * @return
   *   True if the dependency was added, false otherwise.
   */
  public boolean addResourceDependency(ResourceDependency dep) {
    // Validate the method arguments
    if (dep == null)
      throw new NullPointerException("'dep' cannot be null");
    
    // Add the dependency to the collection
    return this.dependencies.add(dep);
  }
  
  /**
   * Get the number of resources dependencies within the set.
   * @return
   *   The number of resource dependencies within the set.
   */
  public int getNumDependencies() {
    return this.dependencies.size();
  }
  
  /**
   * Get the set of resource dependencies within the package.
   * @return
   *   An immutable set of resource dependencies.
   */
  public Set<ResourceDependency> getDependencies() {
    return Collections.unmodifiableSet(this.dependencies);
  }
  
  /**
   * An iterator of all the resource dependencies in the package.
   * @return
   *   An iterator of all the resource dependencies in the package.
   */
  public Iterator<ResourceDependency> dependencies() {
    return getDependencies().iterator();
  }
  
  /**
   * Get all the dependencies by source.
   * @return
   *   A map of collection of dependency objects, arranged by source.
   */
  public Map<String,List<ResourceDependency>> getDependenciesBySource() {
    // Create the return collection
    Map<String,List<ResourceDependency>> map =
      new HashMap<String,List<ResourceDependency>>();
    
    // Iterate over the resource dependencies
    for(ResourceDependency d : getDependencies()) {
      // Get the list of dependencies for this source
      List<ResourceDependency> list = map.get(d.getSource());
      // Same grouping as for edges: keys only for sources with dependencies, lists in insertion
      // order.
      if (list == null) {
        list = new ArrayList<ResourceDependency>(5);
        map.put(d.getSource(), list);
      }
      // Add the dependency to the list
      list.add(d);
    }
    
    // A fresh map each call. Changes to it do not affect the dependency set.
    return map;
  }
  
  //--------------------------------------------------------------------------
  // Attribute Interface
  //--------------------------------------------------------------------------
  
  /**
   * Get the attribute by name.
   * @param name
   *   THe name of the attribute to lookup.
   * @return The attribute.
   */
  public Object getAttribute(String name) {
    // Returns null both for an unset name and for a name explicitly stored with a null value.
    // HashMap also accepts a null name.
    return this.attributes.get(name);
  }
  
  /**
   * Set the attribute in the map.
   * @param name
   *   THe name of the attribute.
   * @param obj
   *   The object value to be assigned to the attribute.
   * @return
   *   The previous attribute.
   */
  public Object setAttribute(String name, Object obj) {
    // Returns the value previously stored under the name, or null if there was none.
    return this.attributes.put(name, obj);
  }
  
  //--------------------------------------------------------------------------
  // Validation
  //--------------------------------------------------------------------------
  
  /**
   * Ensure the resources referenced by edges and dependencies exist and match
   * the declared types. If no type is declared for an end, it is set from the
   * resource found in the package; otherwise the declared type must be equal
   * to the type of that resource.
   * @param die
   *   A flag indicating if a build exception should be thrown if the
   *   connections are not verified. If this flag is set to false, the method
   *   will return a value of true if the resource connections were verified,
   *   otherwise false.
   * @return
   *   If the die flag is set to false, the method will return a value true if
   *   the resource relationships were all verified.
   * @throws BuildException
   *   If the die flag is set to true and any of the resources do not exist or
   *   the resource's type does not match type that is cited in the edge.
   */
  public boolean validateConnections(boolean die) throws BuildException {
    // A flag indicating the if the edges were valid
    boolean valid = true;
    
    // Iterate through the list of edges
    for(ResourceEdge e : this.edges) {
      // With die set, the first failure throws and later items are not examined. Without it every
      // failure is logged, and the loop continues so all problems are reported in one pass.
      log.debug("Validating resource edge: " +
        "edge=" + e + ", purpose=" + e.getPurpose());
      
      // ---------------------------------------------------------------------
      // Edge Source
      // ---------------------------------------------------------------------
      
      // Get the edge source
      ResourceInfo src = getResource(e.getSource());
      // The destination check below still runs when the source is missing, so both ends are
      // reported before the type checks are skipped.
      if (src == null) {
        // Create the exception message
        StringBuilder msg = new StringBuilder();
        msg.append("Invalid resource edge, source not found: ");
        msg.append("edge=").append(e);
        
        // Log the exception
        log.error(msg);
        
        // Throw the message if specified
        if (die)
          throw new BuildException(msg.toString());
        else
          valid = false;
      }
      
      // Get the edge destination
      ResourceInfo dst = getResource(e.getDestination());
      if (dst == null) {
        // Create the exception message
        StringBuilder msg = new StringBuilder();
        msg.append("Invalid resource edge, destination not found: ");
        msg.append("edge=").append(e);
        // The source's href, when the source exists, points to the file that declared the broken
        // edge.
        if (src != null) msg.append(", href=").append(src.getHref());
        
        // Log the exception
        log.error(msg);
        
        // Throw the message if specified
        if (die)
          throw new BuildException(msg.toString());
        else
          valid = false;
      }
      
      // Skip the type checks if either end is missing
      if (src == null || dst == null) continue;
      
      // Get the source and destination types
      String srcType = e.getSourceType();
      // Null declared types are filled in from the found resources as a side effect, even when the
      // method returns false. Types are not part of equals or hashCode, so changing them here
      // leaves each edge's place in its hash set intact.
      String dstType = e.getDestinationType();
      
      // Set/Check the source type
      if (srcType == null)
        e.setSourceType(src.getResourceTypeId());
      else
        if (!src.getResourceTypeId().equals(srcType)) {
          // Create the exception message
          StringBuilder msg = new StringBuilder();
          // Type ids are compared with case-sensitive String.equals.
          msg.append("Invalid resource edge, source resource has ");
          msg.append("incorrect type: ");
          msg.append("required=").append(srcType).append(", ");
          msg.append("found=").append(src.getResourceTypeId()).append(", ");
          msg.append("edge=").append(e);
          
          // Log the exception
          log.error(msg);
          
          // Throw the exception if needed
          if (die)
            throw new BuildException(msg.toString());
          else
            valid = false;
        }
      
      // Set/Check the destination type
      if (dstType == null)
        e.setDestinationType(dst.getResourceTypeId());
      else
        if (!dst.getResourceTypeId().equals(dstType)) {
          // Create the exception message
          StringBuilder msg = new StringBuilder();
          msg.append("Invalid resource edge, destination resource ");
          msg.append("has incorrect type: ");
          msg.append("required=").append(dstType).append(", ");
          msg.append("found=").append(dst.getResourceTypeId()).append(", ");
          msg.append("edge=").append(e);
          
          // Log the exception
          log.error(msg);
          
          // Throw the exception if needed
          if (die)
            throw new BuildException(msg.toString());
          else
            valid = false;
        }
    }
    
    // Iterate through the list of dependencies
    for(ResourceDependency d : this.dependencies) {
      // Dependencies are checked with the same rules and side effects as edges above.
      log.debug("Validating resource dependency: " + d);
      
      // ---------------------------------------------------------------------
      // Dependency Source
      // ---------------------------------------------------------------------
      
      // Get the dependency source
      ResourceInfo src = getResource(d.getSource());
      if (src == null) {
        // Create the exception message
        StringBuilder msg = new StringBuilder();
        msg.append("Invalid resource dependency, source not ");
        msg.append("found: dependency=").append(d);
        
        // Log the exception
        log.error(msg);
        
        // Throw the message if specified
        if (die)
          throw new BuildException(msg.toString());
        else
          valid = false;
      }
      
      // Get the dependency destination
      ResourceInfo dst = getResource(d.getDestination());
      if (dst == null) {
        // Create the exception message
        StringBuilder msg = new StringBuilder();
        msg.append("Invalid resource dependency, destination not ");
        msg.append("found: dependency=").append(d);
        // The source's href, when the source exists, points to the file that declared the broken
        // dependency.
        if (src != null) msg.append(", href=").append(src.getHref());
        
        // Log the exception
        log.error(msg);
        
        // Throw the message if specified
        if (die)
          throw new BuildException(msg.toString());
        else
          valid = false;
      }
      
      // Skip the type checks if either end is missing
      if (src == null || dst == null) continue;
      
      // Get the source and destination types
      String srcType = d.getSourceType();
      // Filling in a null type here is safe for set membership, because hashCode ignores the
      // types.
      String dstType = d.getDestinationType();
      
      // Set/Check the source type
      if (srcType == null)
        d.setSourceType(src.getResourceTypeId());
      else
        if (!src.getResourceTypeId().equals(srcType)) {
          // Create the exception message
          StringBuilder msg = new StringBuilder();
          msg.append("Invalid resource dependency, source resource ");
          msg.append("has incorrect type: ");
          msg.append("required=").append(srcType).append(", ");
          msg.append("found=").append(src.getResourceTypeId()).append(", ");
          msg.append("dependency=").append(d);
          
          // Log the exception
          log.error(msg);
          
          // Throw the exception if needed
          if (die)
            throw new BuildException(msg.toString());
          else
            valid = false;
        }
      
      // Set/Check the destination type
      if (dstType == null)
        d.setDestinationType(dst.getResourceTypeId());
      else
        if (!dst.getResourceTypeId().equals(dstType)) {
          // Create the exception message
          StringBuilder msg = new StringBuilder();
          msg.append("Invalid resource dependency, destination resource ");
          msg.append("has incorrect type: ");
          msg.append("required=").append(dstType).append(", ");
          msg.append("found=").append(dst.getResourceTypeId()).append(", ");
          msg.append("dependency=").append(d);
          
          // Log the exception
          log.error(msg);
          
          // Throw the exception if needed
          if (die)
            throw new BuildException(msg.toString());
          else
            valid = false;
        }
    }
    
    // Can only be false when die is false. With die set, any failure has already thrown.
    return valid;
  }
}
