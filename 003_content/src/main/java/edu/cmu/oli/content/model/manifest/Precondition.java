package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.PreconditionType;

import java.io.Serializable;

/**
 * Represents a precondition.
 */
public final class Precondition implements Serializable {

    /*----------------------------- Instance Data -----------------------------*/

	/** The identifier of the referenced target. */
	private final String idref;

	/** The type of the precondition. */
	private final PreconditionType condition;

    /*------------------------------ Constructors -----------------------------*/

	/**
	 * Constructs a precondition with the specified identifier and condition.
	 *
	 * @param idref the id of the target referenced.
	 * @param condition the type of the precondition.
     * @throws NullPointerException if any parameter is {@code null}.
	 */
	public Precondition(String idref, PreconditionType condition) {
		// Both fields must be non-null, since equals and hashCode dereference them without checks.
		if (idref == null) {
			throw new NullPointerException("'idref' cannot be null");
		}

		if (condition == null) {
			throw new NullPointerException("'condition' cannot be null");
		}

		this.idref = idref;
		this.condition = condition;
	}

    /*-------------------------------- Methods --------------------------------*/

	/**
	 * Gets the identifier of this reference's target.
	 *
	 * @return the target identifier.
	 */
	public String getIdref() {
		return this.idref;
	}

	/**
	 * Gets the condition type of this reference's target.
	 *
	 * @return the precondition type.
	 */
	public PreconditionType getCondition() {
		return this.condition;
	}

	/**
	 * Gets a human-readable, string representation of this
	 * {@code Precondition}.
	 * <p>
	 * <b>IMPLEMENTATION NOTE:</b> This is only intended for debugging purposes
	 * and not intended to be used to write out the <code>Precondition</code>
	 * to a manifest file.</p>
	 *
	 * @return a human-readable, string representation of this
	 *         {@code Precondition}.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The output shows the condition first, then the idref, separated by a space.
		sb.append(this.condition).append(" ").append(this.getIdref());
		return sb.toString();
	}

	/**
	 * Indicates whether this {@code Precondition} is equal to {@code obj}.
	 * Equality requires the instances to have the same idref and
	 * condition.
	 *
	 * @param obj the reference object with which to compare.
	 * @return {@code true} if this {@code Object} is the same as the
	 *         obj argument; {@code false} otherwise.
	 * @see #hashCode
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			// Checks for the obvious.
			return true;
		}
		else if (obj == null) {
			// If param is null, then we're clearly not equal.
			return false;
		}
		else if (!(obj instanceof Precondition)) {
			return false;
		}

		Precondition pc = (Precondition) obj;

		// Equality compares idref and condition, the same two fields hashCode uses.
		if (!pc.getIdref().equals(this.idref)) {
			return false;
		}
		else if (!pc.getCondition().equals(this.condition)) {
			return false;
		}

		// Must be equal
		return true;
	}

	/**
	 * Returns a hash code value derived from the idref
	 * and condition properties of this precondition.
	 *
	 * @return a hash code value for this {@code Precondition}.
	 * @see #equals
	 */
	public int hashCode() {
		// Seed 17 and multiplier 31 combine both fields, so equal preconditions hash alike.
		int hashCode = 17;

		hashCode = 31 * hashCode + this.idref.hashCode();
		hashCode = 31 * hashCode + this.condition.hashCode();
		return hashCode;
	}
}
