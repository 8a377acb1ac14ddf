package edu.cmu.oli.content.model;

import java.io.Serializable;

/**
 * A directed edge connecting a source {@code Item} to a destination
 * {@code Item} by a {@code ScheduleOrder}.
 *
 */
public final class ScheduleConstraint implements Serializable {

  /**
   * Generated serial version id.
   */
  private static final long serialVersionUID = 1l;

  /**
   * The guid uniquely identifying this constraint.
   */
  private String guid;

  /**
   * The source item.
   */
  private final Item src;

  /**
   * The scheduling order in which the destination must follow the source.
   */
  private ScheduleOrder order;

  /**
   * The destination item.
   */
  private final Item dst;

  /**
   * Create a directed edge connecting a source {@code Item} to a destination
   * {@code Item} by a {@code ScheduleOrder}.
   *
   * @param src The source item.
   * @param order The scheduling order that exists between the source and
   *        destination items.
   * @param dst The destination item.
   *
   * @throws NullPointerException If any of the arguments are {@code null}.
   * @throws IllegalArgumentException If {@code src} equals {@code dst}.
   */
  public ScheduleConstraint(final Item src,
                            final ScheduleOrder order,
                            final Item dst) {

    if (src == null) {
      throw new NullPointerException("'src' cannot be null");
    }

    if (order == null) {
      throw new NullPointerException("'order' cannot be null");
    }

    if (dst == null) {
      throw new NullPointerException("'dst' cannot be null");
    }

    // Self-loops are rejected; an item cannot be scheduled relative to itself.
    if (src.equals(dst)) {
      throw new IllegalArgumentException("'src' cannot equals 'dst'");
    }

    // Source and destination are final while the order can change through setOrder; since order is
    // part of equals and hashCode, changing it while the constraint is in a hash set breaks
    // lookup.
    this.src = src;
    this.order = order;
    this.dst = dst;
  }

  /**
   * @return The guid uniquely identifying this constraint.
   */
  public String getGuid() {
    return guid;
  }

  /**
   * @param guid The new guid uniquely identifying this constraint.
   */
  public void setGuid(final String guid) {
    this.guid = guid;
  }

  /**
   * @return The source item (from which this edge originates).
   */
  public Item getSource() {
    return src;
  }

  /**
   * @return The scheduling order in which the destination must follow the
   *         source.
   */
  public ScheduleOrder getOrder() {
    return order;
  }

  /**
   * @param order The new scheduling order in which the destination must follow
   *        the source.
   */
  public void setOrder(final ScheduleOrder order) {

    // The order must stay non-null because equals and hashCode dereference it.
    if (order == null) {
      throw new NullPointerException("'order' cannot be null");
    }

    this.order = order;
  }

  /**
   * @return The destination item (to which this edge leads).
   */
  public Item getDestination() {
    return dst;
  }

  /**
   * Reports whether or not this edge has as an endpoint the given item.
   *
   * @param item The item in question.
   * @return {@code true} if the given item is an endpoint of this edge,
   *         otherwise {@code false}.
   * @throws NullPointerException If {@code item} is {@code null}.
   */
  public boolean connects(final Item item) {

    if (item == null) {
      throw new NullPointerException("'item' cannot be null");
    }

    return src.equals(item) || dst.equals(item);
  }

  /**
   * Returns a representation of this edge for debugging purposes.
   *
   * @return A representation of this edge.
   * @see Object#toString()
   */
  @Override
  public String toString() {

    final StringBuffer buf = new StringBuffer();
    // The result reads "src _order_ dst".
    buf.append(src).append(" _").append(order).append("_ ").append(dst);
    return buf.toString();
  }

  /**
   * Tests whether the given object is a constraint with the same source,
   * order and destination as this constraint.
   *
   * @return {@code true} if the object given equals this constraint,
   *         otherwise {@code false}.
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (!(obj instanceof ScheduleConstraint)) {
      return false;
    }

    final ScheduleConstraint edge = (ScheduleConstraint) obj;
    // Guid is ignored; constraints with the same endpoints and order are equal.
    if (!edge.getSource().equals(src)) {
      return false;
    }

    if (!edge.getOrder().equals(order)) {
      return false;
    }

    if (!edge.getDestination().equals(dst)) {
      return false;
    }

    return true;
  }

  /**
   * Returns a hash code for this edge.
   *
   * @return A hash code for this edge.
   * @see #equals(Object)
   * @see Object#hashCode()
   */
  @Override
  public int hashCode() {
    int result = 17;
    // The same three fields as equals, combined with 17 and 31 so the direction of the edge
    // affects the hash.
    result = 31 * result + src.hashCode();
    result = 31 * result + order.hashCode();
    result = 31 * result + dst.hashCode();
    return result;
  }
}
