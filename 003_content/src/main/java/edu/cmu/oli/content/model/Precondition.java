package edu.cmu.oli.content.model;

import java.io.Serializable;

/**
 * 
 * Represents a precondition between an item in the source resource and an item
 * in the destination resource.
 * 
 * 
 * 
 */
public final class Precondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private String guid;
    /**
     * The source and destination are final, so only the condition can change after construction.
     */
    private final Item src;
    private PreconditionType condition;
    private final Item dst;

    /**
     * Creates a precondition.
     * 
     * @param src
     *            the source resource item
     * @param condition
     *            the precondition type
     * @param dst
     *            the destination resource item
     * 
     * @throws NullPointerException
     *             if any of the arguments is <tt>null</tt>
     */
    public Precondition(final Item src, final PreconditionType condition,
	    final Item dst) {
	if (src == null) {
	    throw new NullPointerException("'src' cannot be null");
	}
	if (condition == null) {
	    throw new NullPointerException("'condition' cannot be null");
	}
	if (dst == null) {
	    throw new NullPointerException("'dst' cannot be null");
	}
	// Self-preconditions are rejected: an item cannot be a precondition of itself.
	if (src.equals(dst)) {
	    throw new IllegalArgumentException("'src' cannot equals 'dst'");
	}
	this.src = src;
	this.condition = condition;
	this.dst = dst;
    }
    
    /**
	 * Returns this precondition guid.
	 * 
	 * @return a guid value.
	 */
	public String getGuid() {
		return guid;
	}
	
	/**
	 * Sets this precondition guid.
	 * 
	 * @param guid
	 */
	public void setGuid(String guid) {
		this.guid = guid;
	}


    /**
     * Returns the source item described by this precondition.
     * 
     * @return the source item
     * 
     */
    public Item getSource() {
	return this.src;
    }

    /**
     * Returns the condition associated with the source item to the
     * destination item described by this precondition.
     * 
     * @return the condition associated with the source item to the
     * destination item described by this precondition.
     * 
     */
    public PreconditionType getCondition() {
	return condition;
    }

    /**
     * Sets the condition associated with the source item to the
     * destination item described by this precondition.
     * 
     * @param condition the condition associated with the source item to the
     * destination item described by this precondition.
     * 
	 * @throws NullPointerException
	 *             if 'condition' is <tt>null</tt>.
     * 
     */
    public void setCondition(final PreconditionType condition) {
    	// The constructor and this setter both refuse null, so condition is never null.
    	if (condition == null) {
    		throw new NullPointerException("'condition' cannot be null");
    	}
    	// Changing the condition changes both equals and hashCode, so a precondition must not be
    	// mutated while it is stored in a hash-based collection.
    	this.condition = condition;
    }

    /**
     * Returns the destination item described by this precondition.
     * 
     * @return the destination item described by this precondition
     * 
     */
    public Item getDestination() {
	return dst;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
	StringBuffer buffer = new StringBuffer();
	// For example, the output looks like "srcItem _completed_ dstItem".
	buffer.append(src).append(" _").append(condition).append("_ ").append(
		dst);
	return buffer.toString();
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
	if (this == obj) {
	    return true;
	}
	if (obj == null) {
	    return false;
	}
	if (!(obj instanceof Precondition)) {
	    return false;
	}
	Precondition precondition = (Precondition) obj;
	if (!precondition.getSource().equals(src)) {
	    return false;
	}
	if (!precondition.getCondition().equals(condition)) {
	    return false;
	}
	if (!precondition.getDestination().equals(dst)) {
	    return false;
	}
	return true;
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
	int result = 17;
	result = 31 * result + src.hashCode();
	result = 31 * result + condition.hashCode();
	result = 31 * result + dst.hashCode();
	return result;
    }
}
