package edu.cmu.oli.content.model;

import java.io.Serializable;

/**
 *
 * A directed edge connecting a src {@code Resource} to a destination 
 * {@code Resource} by a {@code Relationship}.
 * 
 */
public final class ResourceEdgeInfo implements Serializable {

    /**
     *  Generated serial version id.
     */
    private static final long serialVersionUID = 2l;

    /**
     * The guid by which this edge is identified.
     */
    private String guid;
        
    /**
     * The resource from which this edge originates.
     */
    private final ResourceInfo src;
    
    /**
     * The kind of relationship existing between the src and destination 
     * resources.
     */
    private final Relationship rel;
    
    /**
     * The resource that is the recipient of this relationship.
     */
    private final ResourceInfo dst;
    
    /**
     * The purpose for which the destination of the relationship is being
     * sourced by the src resource.
     */
    private Purpose purpose;
    
    /**
     * Create a directed edge connecting a src {@code Resource} to a destination 
     * {@code Resource} by a {@code Relationship}.
     * 
     * @param src The resource from which the edge is originating.
     * 
     * @param rel The kind of relationship that exists between the src and
     *  destination resources.
     * 
     * @param dst The resource that is the recipient of this relationship.
     * 
     * @throws NullPointerException If {@code rel} or {@code dst} is
     *  {@code null}.
     */
    public ResourceEdgeInfo(final ResourceInfo src,
                            final Relationship rel,
                            final ResourceInfo dst) {
        
        // The source is left unchecked and may be null; equals handles that case.
        if (rel == null) {
            throw new NullPointerException("'rel' cannot be null");
        }
        if (dst == null) {
            throw new NullPointerException("'dst' cannot be null");
        }
        
        // Only source, relationship and destination define equality; guid and purpose are mutable
        // and not part of it.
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
    public ResourceInfo getSource() {
        return src;
    }

    /**
     * @return The {@code Relationship} that connects the src and destination
     *  {@code Resource}s.
     */
    public Relationship getRelationship() {
        return rel;
    }

    /**
     * @return The {@code Resource} that is the recipient of this relationship.
     */
    public ResourceInfo getDestination() {
        return dst;
    }

    /**
     * @return The purpose for which the destination of the relationship is 
     *  being sourced.
     */
    public Purpose getPurpose() {
        return purpose;
    }

    /**
     * @param purpose The new purpose for which the destination of the 
     *  relationship is being sourced.
     */
    public void setPurpose(final Purpose purpose) {
        this.purpose = purpose;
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
        // The result reads "src->rel-> dst"; a null source prints as "null".
        buf.append(src).append("->").append(rel).append("-> ").append(dst);
        return buf.toString();
    }
    
    /**
     * Tests whether the given object is an edge with the same source,
     * relationship and destination as this edge.
     *
     * @return {@code true} if the object given equals this edge, otherwise
     *  {@code false}.
     *
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(final Object obj) {
        
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof ResourceEdgeInfo)) {
            return false;
        }
        
        final ResourceEdgeInfo edge = (ResourceEdgeInfo)obj;
        // the source may be null
        if (edge.getSource() == null ? src != null : !edge.getSource().equals(src)) {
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
     * Returns a hash code for this edge based on its relationship 
     * information.
     *
     * @return A hash code for this edge.
     *
     * @see #equals(Object)
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        
        int result = 17;
        // As in equals, the source may be null.
        result = 31*result+(src == null ? 0 : src.hashCode());
        result = 31*result+rel.hashCode();
        result = 31*result+dst.hashCode();
        return result;
    }
}
