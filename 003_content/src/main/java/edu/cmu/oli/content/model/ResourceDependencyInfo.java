/*
 * Holds a directed, typed dependency between two ResourceInfo descriptions, rejecting nulls and a
 * source equal to its destination. Source and destination are fixed, and the type can be replaced
 * through setType. Unlike ResourceDependency, equality also compares the dependency type, while
 * the guid is ignored.
 */
package edu.cmu.oli.content.model;

import java.io.Serializable;

/**
 * Represents a typed dependency between two resources, described by their
 * resource info, in which the dependency type can be changed.
 *
 */
public final class ResourceDependencyInfo implements Serializable {

    private static final long serialVersionUID = 2;

    private String guid;

    private final ResourceInfo src;
    private DependencyType type;
    private final ResourceInfo dst;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public ResourceDependencyInfo(final ResourceInfo src,
                                  final DependencyType type,
                                  final ResourceInfo dst) {
        if (src == null) {
            throw new NullPointerException("'src' cannot be null");
        }
        if (type == null) {
            throw new NullPointerException("'type' cannot be null");
        }
        if (dst == null) {
            throw new NullPointerException("'dst' cannot be null");
        }
        if (src.equals(dst)) {
            throw new IllegalArgumentException("'src' cannot equals 'dst'");
        }
        this.src = src;
        this.type = type;
        this.dst = dst;
    }

    public ResourceInfo getSource() {
        return this.src;
    }

    public DependencyType getType() {
        return this.type;
    }

    /**
     * Because equals compares type, replacing it changes which other instances this one equals,
     * though its hash code stays the same.
     */
    public void setType(final DependencyType type) {
        if (type == null) {
            throw new NullPointerException("'type' cannot be null");
        }
        this.type = type;
    }

    public ResourceInfo getDestination() {
        return this.dst;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(src).append(" _").append(type).append("_ ").append(dst);
        return buf.toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof ResourceDependencyInfo)) return false;
        final ResourceDependencyInfo edge = (ResourceDependencyInfo)other;
        if (! edge.getSource().equals(this.src)) return false;
        // Equal endpoints with different types are unequal here, so A to B with one type and A to
        // B with another are two distinct entries in a set.
        if (! edge.getType().equals(this.type)) return false;
        if (! edge.getDestination().equals(this.dst)) return false;
        return true;
    }

    /**
     * Type is left out of the hash, which still keeps equal instances hashing alike; instances
     * differing only in type share a hash code but compare unequal.
     */
    @Override
    public int hashCode() {
        int hashCode = 17;
        hashCode = hashCode * 31 + this.src.hashCode();
        hashCode = hashCode * 31 + this.dst.hashCode();
        return hashCode;
    }
}
