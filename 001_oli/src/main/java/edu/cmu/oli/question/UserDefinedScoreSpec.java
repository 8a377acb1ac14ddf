package edu.cmu.oli.question;

import java.io.Serializable;

/**
 * Score spec that gives a part attempt a score chosen by a user (an instructor grading by hand);
 * the score is never null.
 */
public class UserDefinedScoreSpec implements PartAttemptScoreSpec, Serializable {
	private Integer score;

	public UserDefinedScoreSpec(Integer score) {
		// Goes through the setter so the constructor refuses null too.
		setScore(score);
	}

	public Integer getScore() {
		return score;
	}

	public void setScore(Integer score) {
		// The score is never null afterwards, which toString, hashCode and equals rely on.
		if (score == null) {
			throw new NullPointerException("'score' cannot be null");
		}
		this.score = score;
	}

	//
	// PartAttemptScoreSpec implementation
	//

	@Override
	public void apply(PartAttempt attempt, ScoreSpecApplicator applicator) {
		// Double dispatch, so the applicator picks the overload for user-defined scores.
		applicator.apply(this, attempt);
	}

	//
	// Object implementation
	//

	@Override
	public String toString() {
		// Safe to dereference: setScore refuses null and is the only writer.
		return score.toString();
	}

	@Override
	public int hashCode() {
		int result = 1;
		result = 7 * result + score.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof UserDefinedScoreSpec)) {
			return false;
		} else {
			UserDefinedScoreSpec other = (UserDefinedScoreSpec) obj;
			// Integer.equals compares values, so two specs of the same score are equal.
			if (!score.equals(other.getScore())) {
				return false;
			}
		}
		return true;
	}
}
