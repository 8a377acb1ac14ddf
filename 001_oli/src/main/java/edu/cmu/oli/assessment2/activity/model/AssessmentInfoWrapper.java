/*
 * Holds one AssessmentActivityInfo in a Serializable box. Its equality and hash follow the wrapped
 * value, so two wrappers around equal infos compare equal and hash alike.
 */
package edu.cmu.oli.assessment2.activity.model;

import edu.cmu.oli.assessment2.activity.portable.AssessmentActivityInfo;

import java.io.Serializable;

public class AssessmentInfoWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public AssessmentActivityInfo assessmentInfo;

	public AssessmentInfoWrapper(AssessmentActivityInfo activityInfo) {
		assessmentInfo = activityInfo;
	}

	public AssessmentActivityInfo getAssessmentInfo() {
		return assessmentInfo;
	}

	public void setAssessmentInfo(AssessmentActivityInfo assessmentInfo) {
		this.assessmentInfo = assessmentInfo;
	}
	
	@Override
    public String toString() {
        return "AssessmentInfoWrapper{" + "assessmentInfo=" + assessmentInfo + '}';
    }

	@Override
	public int hashCode() {
		int hash = 7;

		// With a null info the hash is 23 * 7 + 0 = 161; otherwise it is 161 plus the info's own
		// hash code.
		hash = 23 * hash + (null != this.assessmentInfo ? this.assessmentInfo.hashCode() : 0);

		return hash;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		// This is an exact class match rather than instanceof, so a subclass instance is never
		// equal to a plain wrapper.
		if (getClass() != other.getClass()) {
			return false;
		}
		final AssessmentInfoWrapper wrapper = (AssessmentInfoWrapper) other;

		// The same reference, including both null, counts as equal. A null info here with a
		// non-null one on the other side falls through to false.
		return this.assessmentInfo == wrapper.assessmentInfo 
				|| (null != this.assessmentInfo && this.assessmentInfo.equals(wrapper.assessmentInfo));
	}
}
