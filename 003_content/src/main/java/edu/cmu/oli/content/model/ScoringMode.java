package edu.cmu.oli.content.model;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The scoring preference indicating if an item within a module needs to be
 * scored as a part of the module's scoring.
 *
 */
public final class ScoringMode implements Serializable {

    /**
     * Generated serial version id.
     */
    private static final long serialVersionUID = 2l;
    
    /**
     * Signifies the default scoring behaviour for the item.
     */
    public final static ScoringMode DEFAULT =
            new ScoringMode("default");

    /**
     * Signifies that the item is suggested to be scored.
     */
    public final static ScoringMode SUGGEST_SCORED = 
            new ScoringMode("suggest_scored");
    
    /**
     * Signifies that the item is suggested not to be scored.
     */
    public final static ScoringMode SUGGEST_NOT_SCORED =
            new ScoringMode("suggest_not_scored");
     
    /**
     * Signifies that the item is required to be scored.
     */
    public final static ScoringMode REQUIRE_SCORED =
            new ScoringMode("require_scored");
    
    /**
     * Signifies that the item is required not to be scored.
     */
    public final static ScoringMode REQUIRE_NOT_SCORED =
            new ScoringMode("require_not_scored");
    
    /**
     * The id uniquely identifying the scoring mode.
     */
    private final String id;
    
    /**
     * Private constructor. Use static instances instead.
     * 
     * @param id The id uniquely identifying the scoring mode.
     */
    private ScoringMode(String id) {
        // Only checked when assertions are enabled; the constructor is private, so only the
        // constants below reach it.
        assert id != null;
        this.id = id;
    }
    
    /**
     * @return The id uniquely identifying the scoring mode.
     */
    public String getId() {
        return id;
    }
    
    /**
     * @return The id uniquely identifying the scoring mode (serves as 
     *         representation of the scoring mode).
     */
    @Override
    public String toString() {
        return id;
    }
    
    /**
     * @param obj The object against which to compare this object.
     * @return {@code true} if the given object is equal to this object,
     *         otherwise {@code false}.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;    
        } else if (!(obj instanceof ScoringMode)) {
            return false;
        }
        // Compared by id so that a copy made outside readResolve still equals its constant.
        return ((ScoringMode)obj).getId().equals(id);
    } 
    
    /**
     * @return A hashcode for this object.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }
        
    /**
     * Returns the scoring mode associated with the specified id.
     * 
     * @param id A scoring mode identifier. 
     * @return The scoring mode associated with the specified identifier.
     * @throws IllegalArgumentException If no such scoring mode exists.
     */
    public static ScoringMode valueOf(final String id) {
        
        // A null id matches none of the constants and reaches the exception.
        if (DEFAULT.getId().equals(id)) {
            return DEFAULT;
        }
        
        if (SUGGEST_SCORED.getId().equals(id)) {
            return SUGGEST_SCORED;
        }
        
        if (SUGGEST_NOT_SCORED.getId().equals(id)) {
            return SUGGEST_NOT_SCORED;
        }
        
        if (REQUIRE_SCORED.getId().equals(id)) {
            return REQUIRE_SCORED;
        }
        
        if (REQUIRE_NOT_SCORED.getId().equals(id)) {
            return REQUIRE_NOT_SCORED;
        }
     
        // Adding a constant requires adding a branch here too, or deserializing it fails.
        throw new IllegalArgumentException("unsupported scoring mode: " + id);
    }
    
    /**
     * Restores a deserialized scoring mode instance back to the proper 
     * singleton value.
     * 
     * @return A scoring mode instance having the same id.
     *
     * @throws ObjectStreamException 
     */
    private Object readResolve() throws ObjectStreamException {
        // Replaces a deserialized copy with the matching constant, so identity comparison with the
        // constants still works after serialization.
        return valueOf(id);
    }
}
