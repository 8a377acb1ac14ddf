package edu.cmu.oli.assessment2.activity.portable;

import java.io.Serializable;

/**
 * Portable summary of an assessment activity, handed to clients inside an
 * {@code AssessmentInfoWrapper}. No member of it is used in this code base.
 */
public class AssessmentActivityInfo implements Serializable {

	/**
	 * A fixed serial version keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 1L;
}
