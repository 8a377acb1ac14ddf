/*
 * Carries participation counts for a report: participants, activities and practice. From these it
 * derives the average practice per participant.
 */
package edu.cmu.oli.assessment2.reporting.data;

import java.io.Serializable;

public class ParticipationDataX implements Serializable {

	private static final long serialVersionUID = 2L;

	private long participants;
	private long activities;
	private long practice;

	public ParticipationDataX() {
	}

	public long getParticipants() {
		return participants;
	}

	public void setParticipants(long participants) {
		this.participants = participants;
	}

	public long getActivities() {
		return activities;
	}

	public void setActivities(long activities) {
		this.activities = activities;
	}

	public long getPractice() {
		return practice;
	}

	public void setPractice(long practice) {
		this.practice = practice;
	}

	/**
	 * Rounds to the nearest whole number, so 7 practice over 2 participants gives 3.5 and returns
	 * 4; zero participants returns 0 instead of dividing by zero.
	 */
	public long getPracticePerParticipant() {
		if (participants == 0) {
			return 0;
		} else {
			return Math.round(((double) practice) / participants);
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("[");
		buf.append("participants=").append(participants).append(", ");
		buf.append("activities=").append(activities).append(", ");
		buf.append("practice=").append(practice).append("]");
		return buf.toString();
	}
}
