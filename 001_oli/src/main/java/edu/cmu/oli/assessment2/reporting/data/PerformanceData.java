/*
 * Accumulates performance counts for a report: participants, practice, hints, errors, corrects and
 * first-attempt corrects. It derives an assistance total and two rates from them, each rate taken
 * relative to the practice count.
 */
package edu.cmu.oli.assessment2.reporting.data;

import java.io.Serializable;

public class PerformanceData implements Serializable {

	private static final long serialVersionUID = 1L;

	private long participants;
	private long practice;
	private long hints;
	private long errors;
	private long corrects;
	private long firstCorrects; // first attempt corrects

	public PerformanceData() {
	}

	public long getParticipants() {
		return participants;
	}

	public void setParticipants(long participants) {
		this.participants = participants;
	}

	public long getPractice() {
		return practice;
	}

	public void setPractice(long practices) {
		this.practice = practices;
	}

	public long getHints() {
		return hints;
	}

	public void setHints(long hints) {
		this.hints = hints;
	}

	public long getErrors() {
		return errors;
	}

	public void setErrors(long errors) {
		this.errors = errors;
	}

	/**
	 * Hints and errors both count as assistance; 3 hints and 5 errors give 8.
	 */
	public long getAssistance() {
		return hints + errors;
	}

	/**
	 * Average assistance per practice: 8 assistance over 4 practice yields 2.0. Zero practice
	 * returns 0 rather than dividing by zero, and the result can exceed 1.
	 */
	public double getAssistanceScore() {
		if (practice == 0) {
			return 0;
		} else {
			return ((double) getAssistance()) / practice;
		}
	}

	public long getCorrects() {
		return corrects;
	}

	public void setCorrects(long corrects) {
		this.corrects = corrects;
	}

	public long getFirstCorrects() {
		return firstCorrects;
	}

	public void setFirstCorrects(long firstCorrects) {
		this.firstCorrects = firstCorrects;
	}

	/**
	 * Share of practice answered correctly on the first attempt, e.g. 3 first corrects over 4
	 * practice gives 0.75; zero practice returns 0.
	 */
	public double getFirstCorrectRate() {
		if (practice == 0) {
			return 0;
		} else {
			return ((double) getFirstCorrects()) / practice;
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("[");
		buf.append("participants=").append(participants).append(", ");
		buf.append("practice=").append(practice).append(", ");
		buf.append("hints=").append(hints).append(", ");
		buf.append("errors=").append(errors).append(", ");
		buf.append("corrects=").append(corrects).append(", ");
		buf.append("firstCorrects=").append(firstCorrects).append("]");
		return buf.toString();
	}
}
