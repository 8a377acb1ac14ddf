/*
 * Combines overall user and activity counts with optional participation and performance blocks,
 * and turns them into report rates and whole-number percentages. Each rate returns 0.0 when the
 * block it needs is null or a divisor is zero.
 */
package edu.cmu.oli.assessment2.reporting.data;

import java.io.Serializable;

public class SummaryData implements Serializable {

	private static final long serialVersionUID = 3L;

	private long users;
	private long activities;
	private ParticipationDataX participation;
	private PerformanceData performance;

	public SummaryData() {
	}

	public long getUsers() {
		return users;
	}

	public void setUsers(long users) {
		this.users = users;
	}

	public long getActivities() {
		return activities;
	}

	public void setActivities(long activities) {
		this.activities = activities;
	}

	public ParticipationDataX getParticipation() {
		return participation;
	}

	public void setParticipation(ParticipationDataX participation) {
		this.participation = participation;
	}

	public long getParticipants() {
		if (participation == null) {
			return 0;
		} else {
			return participation.getParticipants();
		}
	}

	/**
	 * Fraction of users who participated: 12 participants out of 40 users gives 0.3.
	 */
	public Double getParticipationRate() {
		if (participation == null) {
			return 0.0;
		}
		if (users == 0) {
			return 0.0;
		}
		return ((double) participation.getParticipants()) / users;
	}

	/**
	 * Rounds half up, so a rate of 0.125 becomes 12.5 and then 13.
	 */
	public int getParticipationRateAsPercent() {
		return (int) Math.round(100.0 * getParticipationRate());
	}

	/**
	 * Practice per participant per activity: 30 practice among 5 participants over 3 activities
	 * gives 30 / 15 = 2.0, so the percent form can exceed 100.
	 */
	public Double getPracticeRate() {
		if (participation == null) {
			return 0.0;
		}

		if ((getParticipants() == 0) || (activities == 0)) {
			return 0.0;
		}

		return ((double) participation.getPractice()) / (getParticipants() * activities);
	}

	public int getPracticeRateAsPercent() {
		return (int) Math.round(100.0 * getPracticeRate());
	}

	public PerformanceData getPerformance() {
		return performance;
	}

	public void setPerformance(PerformanceData performance) {
		this.performance = performance;
	}

	/**
	 * Delegates to PerformanceData, which itself returns 0 when practice is zero.
	 */
	public Double getAssistanceScore() {
		if (performance == null) {
			return 0.0;
		} else {
			return performance.getAssistanceScore();
		}
	}

	public Double getFirstCorrectRate() {
		if (performance == null) {
			return 0.0;
		} else {
			return performance.getFirstCorrectRate();
		}
	}

	public int getFirstCorrectRateAsPercent() {
		return (int) Math.round(100.0 * getFirstCorrectRate());
	}
}
