package edu.cmu.oli.content.model;

import java.io.Serializable;
import java.util.Date;

/**
 *
 * A directed edge connecting a source {@code Resource} to a destination
 * {@code Resource} by a {@code Relationship}.
 *
 */
public final class ResourceEdge implements Serializable {

  /**
   * Generated serial version id.
   */
  private static final long serialVersionUID = 2l;

  /**
   * The guid by which this edge is identified.
   */
  private String guid;

  /**
   * The resource from which this edge originates.
   */
  private final Resource src;

  /**
   * The kind of relationship existing between the source and destination
   * resources.
   */
  private final Relationship rel;

  /**
   * The resource that is the recipient of this relationship.
   */
  private final Resource dst;

  /**
   * The purpose for which the destination of the relationship is being sourced
   * by the src resource.
   */
  private Purpose purpose;

  /**
   * The date and time at which this edge was created.
   */
  private Date dateCreated;

  /**
   * The date and time at which this edge was last updated.
   */
  private Date dateUpdated;

  /**
   * Create a directed edge connecting a src {@code Resource} to a destination
   * {@code Resource} by a {@code Relationship}.
   *
   * @param src The resource from which the edge is originating.
   * @param rel The kind of relationship that exists between the source and
   *        destination resources.
   * @param dst The resource that is the recipient of this relationship.
   * @throws NullPointerException If any of the arguments are {@code null}.
   */
  public ResourceEdge(final Resource src,
                      final Relationship rel,
                      final Resource dst) {

    // All three endpoints are checked here so that equals, hashCode and connects can dereference
    // them without null checks.
    if (src == null) {
      throw new NullPointerException("'src' cannot be null");
    }

    if (rel == null) {
      throw new NullPointerException("'rel' cannot be null");
    }

    if (dst == null) {
      throw new NullPointerException("'dst' cannot be null");
    }

    // Source, relationship and destination are final; they alone define equality, so the guid,
    // purpose and dates can change without moving the edge in a hash set.
    this.src = src;
    this.rel = rel;
    this.dst = dst;
  }

  /**
   * @return The guid by which this edge is identified.
   */
  public String getGuid() {
    return guid;
  }

  /**
   * @param guid The new guid by which this edge is identified.
   */
  public void setGuid(final String guid) {
    this.guid = guid;
  }

  /**
   * @return The {@code Resource} from which this edge originates.
   */
  public Resource getSource() {
    return src;
  }

  /**
   * @return The {@code Relationship} that connects the source and destination
   *         {@code Resource}s.
   */
  public Relationship getRelationship() {
    return rel;
  }

  /**
   * @return The {@code Resource} that is the recipient of this relationship.
   */
  public Resource getDestination() {
    return dst;
  }

  /**
   * @return The purpose for which the destination of the relationship is being
   *         sourced.
   */
  public Purpose getPurpose() {
    return purpose;
  }

  /**
   * @param purpose The new purpose for which the destination of the
   *        relationship is being sourced.
   */
  public void setPurpose(final Purpose purpose) {
    this.purpose = purpose;
  }

  /**
   * @return The date and time at which this edge was created.
   */
  public Date getDateCreated() {
    return dateCreated;
  }

  /**
   * @param dateCreated The new date and time at which this edge was created.
   */
  public void setDateCreated(final Date dateCreated) {
    this.dateCreated = dateCreated;
  }

  /**
   * @return The date and time at which this edge was last updated.
   */
  public Date getDateUpdated() {
    return dateUpdated;
  }

  /**
   * @param dateUpdated The new date and time at which this edge was last
   *        updated.
   */
  public void setDateUpdated(final Date dateUpdated) {
    this.dateUpdated = dateUpdated;
  }

  /**
   * Reports whether or not this edge has as an endpoint the given resource.
   *
   * @param rsrc The resource in question.
   * @return {@code true} if the given resource is an endpoint of this edge,
   *         otherwise {@code false}.
   * @throws NullPointerException If {@code rsrc} is {@code null}.
   */
  public boolean connects(final Resource rsrc) {

    if (rsrc == null) {
      throw new NullPointerException("'rsrc' cannot be null");
    }

    // An edge whose source and destination are the same resource still reports true once; no
    // self-loop check is made.
    return src.equals(rsrc) || dst.equals(rsrc);
  }

  /**
   * Returns a representation of this edge's relationship for debugging
   * purposes.
   *
   * @return A representation of this edge's relationship.
   *
   * @see Object#toString()
   */
  @Override
  public String toString() {

    final StringBuffer buf = new StringBuffer();
    // The result reads "src -rel-> dst", relying on each part's own toString.
    buf.append(src).append(" -").append(rel);
    buf.append("-> ").append(dst);
    return buf.toString();
  }

  /**
   * Tests whether the given object is an edge with the same source,
   * relationship and destination as this edge.
   *
   * @return {@code true} if the object given equals this edge, otherwise
   *         {@code false}.
   *
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(final Object obj) {

    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (!(obj instanceof ResourceEdge)) {
      return false;
    }

    final ResourceEdge edge = (ResourceEdge) obj;
    // Guid, purpose and the two dates are ignored, so two edges with different guids but the same
    // endpoints and relationship compare equal.
    if (!edge.getSource().equals(src)) {
      return false;
    }

    if (!edge.getRelationship().equals(rel)) {
      return false;
    }

    if (!edge.getDestination().equals(dst)) {
      return false;
    }

    return true;
  }

  /**
   * Returns a hash code for this edge based on its relationship information.
   *
   * @return A hash code for this edge.
   *
   * @see #equals(Object)
   * @see Object#hashCode()
   */
  @Override
  public int hashCode() {

    int result = 17;
    // Uses the same three fields as equals, keeping equal edges in the same hash bucket; the 17
    // and 31 constants mix field order so swapping source and destination changes the hash.
    result = 31 * result + src.hashCode();
    result = 31 * result + rel.hashCode();
    result = 31 * result + dst.hashCode();
    return result;
  }
}
