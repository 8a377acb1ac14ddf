/*
 * Holds one QuestionAttemptInfo in a Serializable box. Its equality and hash follow the wrapped
 * value, so two wrappers around equal infos compare equal and share a hash code.
 */
package edu.cmu.oli.assessment2.activity.model;

import edu.cmu.oli.assessment2.activity.portable.QuestionAttemptInfo;

import java.io.Serializable;

public class QuestionAttemptInfoWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public QuestionAttemptInfo questionAttemptInfo;

	public QuestionAttemptInfoWrapper(QuestionAttemptInfo attemptInfo) {
		questionAttemptInfo = attemptInfo;
	}

	public QuestionAttemptInfo getQuestionAttemptInfo() {
		return questionAttemptInfo;
	}

	public void setQuestionAttemptInfo(QuestionAttemptInfo questionAttemptInfo) {
		this.questionAttemptInfo = questionAttemptInfo;
	}

	@Override
    public String toString() {
        return "QuestionAttemptInfoWrapper{" + "questionAttemptInfo=" + questionAttemptInfo + '}';
    }

	@Override
	public int hashCode() {
		int hash = 7;

		// With a null info the hash is 37 * 7 = 259; otherwise it is 259 plus the info's own hash
		// code.
		hash = 37 * hash
				+ (null != this.questionAttemptInfo ? this.questionAttemptInfo
						.hashCode() : 0);

		return hash;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		// This is an exact class match rather than instanceof, so a subclass instance never equals
		// a plain wrapper.
		if (getClass() != other.getClass()) {
			return false;
		}
		final QuestionAttemptInfoWrapper wrapper = (QuestionAttemptInfoWrapper) other;

		// Matching references, including both null, are equal. Otherwise this side's info must be
		// non-null and equal to the other's.
		return this.questionAttemptInfo == wrapper.questionAttemptInfo
				|| (null != this.questionAttemptInfo && this.questionAttemptInfo
						.equals(wrapper.questionAttemptInfo));
	}
}
