package edu.cmu.oli.content.model;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The category of a segment.
 *
 */
public final class SegmentCategory implements Serializable {

    /**
     * Generated serial version.
     */
    private static final long serialVersionUID = 2l;
    
    /**
     *  The content category.
     */
    public final static SegmentCategory CONTENT =
            new SegmentCategory("content", true);
    
    /**
     * The introduction category.
     */
    public final static SegmentCategory INTRODUCTION =
            new SegmentCategory("introduction", false);
    
    /**
     * The supplement category.
     */
    public final static SegmentCategory SUPPLEMENT =
            new SegmentCategory("supplement", false);
    
    /**
     * The identifier of the segment category.
     */
    private final String id;
    
    /**
     * Whether or not segments categorized with this category will be numbered.
     */
    private final boolean numbered;
    
    /**
     * A segment category.
     * 
     * @param id The id of the category.
     * @param numbered Whether or not the segments should be numbered.
     */
    private SegmentCategory(final String id, final boolean numbered) {
        // The constructor is private, so the three constants below are the only instances besides
        // deserialized copies.
        this.id = id;
        this.numbered = numbered;
    }
    
    /**
     * @return The id of the category.
     */
    public String getId() {
        return id;
    }
    
    /**
     * @return Whether or not segments categorized with this category will be
     *         numbered.
     */
    public boolean isNumbered() {
        return numbered;
    }
    
    /**
     * Returns the identifier of the category.
     *
     * @return The identifier of the category.
     */
    @Override
    public String toString() {
        return id;
    }
    
    /**
     * Tests whether the given object is a category with the same id as this
     * category.
     *
     * @return {@code true} if the given object equals this category, otherwise
     *         {@code false}.
     */
    @Override
    public boolean equals(final Object obj) {
        
    	if (obj == null) {
            return false;
        }
        
        // Exact class check; since the class is final this is the same as instanceof.
        if (getClass() != obj.getClass()) {
            return false;
        }
        
    	final SegmentCategory category = (SegmentCategory)obj;
        // Equality uses the id only; the numbered flag follows from the id for the three
        // constants.
        if ((this.id == null) ? (category.id != null) : !this.id.equals(category.id)) {
            return false;
        }
        
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Hashes the id alone, with null counted as 0, matching equals.
        hash = 97 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

    /**
     * Returns the category with the id given.
     * 
     * @param id The id of the category (see static fields for standard 
     *  categories).
     * @return The category with the id given.
     * @throws IllegalArgumentException If no category with the id given exist.
     */
    public static SegmentCategory valueOf(final String id) {
    	
    	// A null id matches nothing and reaches the exception.
    	if (CONTENT.getId().equals(id)) {
    		return CONTENT;
    	}
    	
    	if (INTRODUCTION.getId().equals(id)) {
    		return INTRODUCTION;
    	}
    	
    	if (SUPPLEMENT.getId().equals(id)) {
    		return SUPPLEMENT;
    	}
    	
    	throw new IllegalArgumentException("unsupported segment category: " + id);    	
    }
    
    /**
     * Restores a deserialized category instance back to the proper singleton
     * value.
     * 
     * @return A category instance having the same id.
     *
     * @throws ObjectStreamException 
     */
    private Object readResolve() throws ObjectStreamException {
		// Maps a deserialized copy back to its constant so its numbered flag and identity match;
		// an unknown id makes deserialization fail.
		return valueOf(id);
    }
}
