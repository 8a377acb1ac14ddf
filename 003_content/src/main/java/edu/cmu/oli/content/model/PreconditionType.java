package edu.cmu.oli.content.model;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * 
 * Types of preconditions, ordered by how restrictive they are.
 * 
 * 
 */
public final class PreconditionType implements Serializable {
	private static final long serialVersionUID = 2L;
	private final String id;
    /**
     * The strength is transient, so a freshly deserialized instance holds 0; readResolve replaces
     * it with the matching constant so the comparisons stay correct.
     */
    private final transient int strength;

    /**
     * None condition
     */
    public static final PreconditionType NONE = new PreconditionType("none", 0);

    /**
     * Accessed condition
     */    
    public static final PreconditionType ACCESSED = new PreconditionType("accessed", 1);

    /**
     * Started condition
     */
    public static final PreconditionType STARTED = new PreconditionType("started", 2);

    /**
     * Completed condition
     */
    public static final PreconditionType COMPLETED = new PreconditionType("completed", 3);

    /**
     * Mastered condition
     */
    public static final PreconditionType MASTERED = new PreconditionType("mastered", 4);

    /**
     * Creates a precondition type.
     * 
     * @param id
     *            the precondition identifier
     * @param strength
     *            the relative strength of the precondition
     * 
     * @throws AssertionError if the precondition identifier is <tt>null</tt>
     */
    private PreconditionType(String id, int strength) {
		assert id != null;
		// Strength goes from 0 for NONE up to 4 for MASTERED; moreRestrictiveThan and
		// lessRestrictiveThan rely on this order.
		assert (strength >= 0) && (strength <= 4);
		this.id = id;
		this.strength = strength;
    }

    /**
     * Returns the identifier associated with this precondition type.
     * 
     * @return the identifier associated with this precondition type
     * 
     */
    public String getId() {
		return this.id;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
    	return id;
    }

    /**
     * Determine if this precondition type is more restrictive than the
     * specified precondition type.
     * 
     * @param preconditionType
     *            another precondition type
     * @return <tt>true</tt> if this precondition type is more restrictive
     *         than the one specified, and <tt>false</tt> otherwise.
     *         
	 * @throws NullPointerException
	 *             if <tt>preconditionType</tt> is <tt>null</tt>.
     * 
     */
    public boolean moreRestrictiveThan(final PreconditionType preconditionType) {
    	if (preconditionType == null) {
    		throw new NullPointerException("'type' cannot be null");
    	}
    	// For example, MASTERED (4) is more restrictive than STARTED (2); equal types are neither
    	// more nor less restrictive than each other.
    	return strength > preconditionType.strength;
    }

    /**
     * Determine if this precondition type is less restrictive than the
     * specified precondition type.
     * 
     * @param preconditionType
     *            another precondition type
     * @return <tt>true</tt> if this precondition type is less restrictive
     *         than the one specified, and <tt>false</tt> otherwise.
     *         
	 * @throws NullPointerException
	 *             if <tt>preconditionType</tt> is <tt>null</tt>
 	 *         
     * 
     */
    public boolean lessRestrictiveThan(final PreconditionType preconditionType) {
    	if (preconditionType == null) {
    		throw new NullPointerException("'type' cannot be null");
    	}
    	return strength < preconditionType.strength;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof PreconditionType)) {
			return false;
		}
		// Equality depends only on the id, so an instance deserialized before readResolve is still
		// equal to its constant.
		return ((PreconditionType)obj).getId().equals(id);
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
    	return id.hashCode();
    }
    
    /**
     * Matching is exact and case-sensitive; null or any unknown id throws
     * IllegalArgumentException.
     */
    public static PreconditionType valueOf(String v) {
    	if (NONE.getId().equals(v)) {
    		return NONE;
    	} else if (ACCESSED.getId().equals(v)) {
    		return ACCESSED;
    	} else if (STARTED.getId().equals(v)) {
    		return STARTED;
    	} else if (COMPLETED.getId().equals(v)) {
    		return COMPLETED;
    	} else if (MASTERED.getId().equals(v)) {
    		return MASTERED;
    	} else {
    		throw new IllegalArgumentException("unsupported precondition type: " + v);
    	}
    }

    /**
     * Returns the unique instance instead of an equivalent one  
     * 
     * @return the unique instance.
     * 
     */
    private Object readResolve() throws ObjectStreamException {
    	// Returns the shared constant so that identity comparisons and the strength ordering hold
    	// after deserialization; an unknown id in the stream throws IllegalArgumentException.
    	return PreconditionType.valueOf(id);
    }

}
