/*
 * Points at an outcome by its id so it can serve as a part-attempt score spec. Applying it passes
 * itself and the attempt to the applicator, which decides what the reference means. Text form,
 * hashing and equality all come from the id alone.
 */
package edu.cmu.oli.question;

import java.io.Serializable;

public class OutcomeReference implements PartAttemptScoreSpec, Serializable {
	private Long outcomeId;

	public OutcomeReference(Long outcomeId) {
		setOutcomeId(outcomeId);
	}

	public Long getOutcomeId() {
		return outcomeId;
	}

	/**
	 * Null is refused here, and the constructor goes through this setter, so toString, hashCode
	 * and equals never meet a null id.
	 */
	public void setOutcomeId(Long id) {
		if (id == null) {
			throw new NullPointerException("'outcomeId' cannot be null");
		}
		outcomeId = id;
	}

	//
	// PartAttemptScoreSpec implementation
	//

	@Override
	public void apply(PartAttempt attempt, ScoreSpecApplicator applicator) {
		applicator.apply(this, attempt);
	}

	//
	// Object implementation
	//

	@Override
	public String toString() {
		return outcomeId.toString();
	}
	
	@Override
	public int hashCode() {
		int result = 1;
		result = 7 * result + outcomeId.hashCode();
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof OutcomeReference)) {
			return false;
		} else {
			OutcomeReference other = (OutcomeReference) obj;
			if (!outcomeId.equals(other.getOutcomeId())) {
				return false;
			}
		}
		return true;
	}
}
