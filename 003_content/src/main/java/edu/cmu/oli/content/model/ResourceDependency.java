/*
 * Models one directed, typed dependency of a source resource on a destination resource, refusing
 * null parts and self-dependency at construction. Source and destination are fixed, while the
 * type, guid and dates stay mutable. Identity is the source-destination pair alone, so Resource's
 * dependency set holds at most one dependency per pair regardless of type, and
 * Resource.addDependency accepts only those whose source is that resource.
 */
package edu.cmu.oli.content.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a typed instance of a resource a given resource depends upon.
 * Typed dependencies allow for the representation of dependencies other than
 * resource containment. Typed dependencies MUST be directional.
 *
 */
public final class ResourceDependency implements Serializable {

    private static final long serialVersionUID = 2;

    private String guid;

    private final Resource src;
    private DependencyType type;
    private final Resource dst;
    private Date dateCreated;
    private Date dateUpdated;

    public ResourceDependency(final Resource src,
                       		  final DependencyType type,
                              final Resource dst) {
        if (src == null) {
            throw new NullPointerException("'src' cannot be null");
        }
        if (type == null) {
            throw new NullPointerException("'type' cannot be null");
        }
        if (dst == null) {
            throw new NullPointerException("'dst' cannot be null");
        }
        // Resources compare by id and type, so a distinct Resource object with the same id and
        // type as src is also rejected here.
        if (src.equals(dst)) {
            throw new IllegalArgumentException("'src' cannot equals 'dst'");
        }
        this.src = src;
        this.type = type;
        this.dst = dst;
    }

    public String getGuid() {
        return this.guid;
    }

    public void setGuid(final String guid) {
        this.guid = guid;
    }

    public Resource getSource() {
        return this.src;
    }

    public DependencyType getType() {
        return this.type;
    }

    /**
     * Changing the type leaves equals and hashCode unaffected, so a dependency already held in a
     * hash set stays findable after this call.
     */
    public void setType(final DependencyType type) {
        if (type == null) {
            throw new NullPointerException("'type' cannot be null");
        }
        this.type = type;
    }

    public Resource getDestination() {
        return this.dst;
    }

    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(final Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateUpdated() {
        return this.dateUpdated;
    }

    public void setDateUpdated(final Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(src).append(" _").append(type).append("_ ").append(dst);
        return buf.toString();
    }

    /**
     * Type, guid and dates are ignored: two dependencies between the same pair with different
     * types are equal, so adding the second to Resource's set returns false.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof ResourceDependency)) return false;
        final ResourceDependency edge = (ResourceDependency)other;
        if (! edge.getSource().equals(this.src)) return false;
        if (! edge.getDestination().equals(this.dst)) return false;
        return true;
    }

    /**
     * Hashes only src and dst, the same fields equals compares.
     */
    @Override
    public int hashCode() {
        int hashCode = 17;
        hashCode = hashCode * 31 + this.src.hashCode();
        hashCode = hashCode * 31 + this.dst.hashCode();
        return hashCode;
    }
}
