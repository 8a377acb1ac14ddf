package edu.cmu.oli.assessment2.activity.portable;

import java.io.Serializable;

/**
 * Portable summary of a question attempt, handed to clients inside a
 * {@code QuestionAttemptInfoWrapper}. No member of it is used in this code base.
 */
public class QuestionAttemptInfo implements Serializable {

	/**
	 * A fixed serial version keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 1L;
}
