package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Allows for storing and aggregating score information.
 */
@Embeddable
public class Score implements Serializable {
	
	/**
	 * Null means no override; any non-null value takes precedence over the aggregate.
	 */
	@Column(name = "override_score")
	private Integer overrideScore;
	
	@Column(name = "aggregate_score")
	private Integer aggregateScore;
	
	@Column(name = "aggregate_points_evaluated")
	private Integer aggregatePointsEvaluated;
	
	@Column(name = "score_out_of")
	private Integer scoreOutOf;

	
	// information about the override score
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "date_scored")
	private Date dateScored;
	
	/**
	 * The column holds at most 32 characters.
	 */
	@Column(name = "score_assigned_by", length = 32)
	private String scoreAssignedBy;
	
	@Column(name = "score_explanation")
	private String scoreExplanation;
	
	
	
	
	public Score() {
		// zero-arg constructor for JPA
	}
	
	/**
	 * Every field is copied through its setter. The `Date` instance is shared with `s`, not
	 * cloned. A null `s` throws `NullPointerException`.
	 */
	public Score(Score s) {
		setOverrideScore(s.getOverrideScore());
		setAggregateScore(s.getAggregateScore());
		setAggregatePointsEvaluated(s.getAggregatePointsEvaluated());
		setScoreOutOf(s.getScoreOutOf());
		setDateScored(s.getDateScored());
		setScoreAssignedBy(s.getScoreAssignedBy());
		setScoreExplanation(s.getScoreExplanation());
	}
	
	
	
	
	/**
	 * Returns the score stored within this instance.
	 *
	 * A score comes in two flavors: <em>override</em> and <em>aggregate</em>.  If a score override is present,
	 * it is returned as the score.  Otherwise, the aggregate score is returned.
	 *
	 * @return the score
	 */
	public Integer getScore() {
		// An override wins whenever it is non-null, even if an aggregate score is also set.
		return isScoreOverride() ? getOverrideScore() : getAggregateScore();
	}
	
	/**
	 * Returns the score stored within this instance as a percentage of the maximum score (that is, <em>score
	 * out of</em>).
	 *
	 * A score comes in two flavors: <em>override</em> and <em>aggregate</em>.  If a score override is present,
	 * it is returned as the score.  Otherwise, the aggregate score is returned.
	 *
	 * @return the score as a percentage of the maximum score
	 */
	public Integer getPercentScore() {
		Integer score;
		
		if (getScore() == null || getScoreOutOf() == null) {
			score = null;
		} else {
			// The score is widened to double before dividing, because int division would truncate
			// to 0 for any score below the maximum. For example, 7 out of 9 gives 0.7778, times
			// 100 is 77.78, which rounds to 78.
			score = (int) Math.round(getScore().doubleValue() / getScoreOutOf().intValue() * 100);
		}
		
		return score;
	}
	
	/**
	 * Returns true if the score stored within this instance is an override; false otherwise.
	 *
	 * A score comes in two flavors: <em>override</em> and <em>aggregate</em>.  This method determines which
	 * flavor of score is stored within this instance.
	 *
	 * @return true if the score stored within this instance is an override; false otherwise
	 */
	public boolean isScoreOverride() {
		// Override status depends only on nullness. Setting the override back to null makes every
		// score getter fall back to the aggregate again.
		return (getOverrideScore() != null);
	}
	
	/**
	 * Returns the override score.
	 *
	 * @return the override score
	 */
	public Integer getOverrideScore() {
		return overrideScore;
	}
	
	/**
	 * Sets the override score.
	 *
	 * @param overrideScore -the override score
	 */
	public void setOverrideScore(Integer overrideScore) {
		this.overrideScore = overrideScore;
	}
	
	/**
	 * Adds the specified value to the override score.
	 *
	 * @param delta -the value to add to the override score
	 * @return the new override score
	 */
	public int addToOverrideScore(int delta) {
		// A null override counts as zero, so the first delta becomes the value. Sums follow int
		// arithmetic and wrap on overflow.
		if (overrideScore == null) {
			overrideScore = delta;
		} else {
			overrideScore += delta;
		}
		
		return overrideScore.intValue();
	}
	
	/**
	 * Returns the override score as a percentage of the maximum score (that is, <em>score out of</em>).
	 *
	 * @return the override score as a percentage of the maximum score
	 */
	public Integer getPercentScoreOverride() {
		Integer score;
		
		if (getOverrideScore() == null || getScoreOutOf() == null) {
			score = null;
		} else {
			score = (int) Math.round(getOverrideScore().doubleValue() / getScoreOutOf().intValue() * 100);
		}
		
		return score;
	}
	
	/**
	 * Returns true if the score stored within this instance is an aggregate; false otherwise.
	 *
	 * A score comes in two flavors: <em>override</em> and <em>aggregate</em>.  This method determines which
	 * flavor of score is stored within this instance.
	 *
	 * @return true if the score stored within this instance is an aggregate; false otherwise
	 */
	public boolean isScoreAggregate() {
		return !isScoreOverride();
	}
	
	/**
	 * Returns the aggregate score.
	 *
	 * @return the aggregate score
	 */
	public Integer getAggregateScore() {
		return aggregateScore;
	}
	
	/**
	 * Sets the aggregate score.
	 *
	 * @param aggregateScore -the aggregate score
	 */
	public void setAggregateScore(Integer aggregateScore) {
		this.aggregateScore = aggregateScore;
	}
	
	/**
	 * Adds the specified value to the aggregate score.
	 *
	 * @param delta -the value to add to the aggregate score
	 * @return the new aggregate score
	 */
	public int addToAggregateScore(int delta) {
		if (aggregateScore == null) {
			aggregateScore = delta;
		} else {
			aggregateScore += delta;
		}
		
		return aggregateScore.intValue();
	}
	
	/**
	 * Returns the aggregate score as a percentage of the maximum score (that is, <em>score out of</em>).
	 *
	 * @return the aggregate score as a percentage of the maximum score
	 */
	public Integer getPercentScoreAggregate() {
		Integer score;
		
		if (getAggregateScore() == null || getScoreOutOf() == null) {
			score = null;
		} else {
			score = (int) Math.round(getAggregateScore().doubleValue() / getScoreOutOf().intValue() * 100);
		}
		
		return score;
	}
	
	/**
	 * Returns the number of points evaluated for the aggregate score.
	 *
	 * @return the number of points evaluated for the aggregate score
	 */
	public Integer getAggregatePointsEvaluated() {
		return aggregatePointsEvaluated;
	}
	
	/**
	 * Sets the number of points evaluated for the aggregate score.
	 *
	 * @param aggregatePointsEvaluated -the number of points evaluated for the aggregate score
	 */
	public void setAggregatePointsEvaluated(Integer aggregatePointsEvaluated) {
		this.aggregatePointsEvaluated = aggregatePointsEvaluated;
	}
	
	/**
	 * Adds the specified value to the number of points evaluated for the aggregate score.
	 *
	 * @param delta -the value to add to the number of points evaluated for the aggregate score
	 * @return the new number of points evaluated for the aggregate score
	 */
	public int addToAggregatePointsEvaluated(int delta) {
		if (aggregatePointsEvaluated == null) {
			aggregatePointsEvaluated = delta;
		} else {
			aggregatePointsEvaluated += delta;
		}
		
		return aggregatePointsEvaluated.intValue();
	}
	
	/**
	 * Returns the maximum score (that is, <em>score out of</em>).
	 *
	 * @return the maximum score
	 */
	public Integer getScoreOutOf() {
		return scoreOutOf;
	}
	
	/**
	 * Sets the maximum score (that is, <em>score out of</em>).
	 *
	 * @param scoreOutOf -the maximum score
	 */
	public void setScoreOutOf(Integer scoreOutOf) {
		this.scoreOutOf = scoreOutOf;
	}
	
	/**
	 * Adds the specified value to the maximum score.
	 *
	 * @param delta -the value to add to the maximum score
	 * @return the new maximum score
	 */
	public int addToScoreOutOf(int delta) {
		if (scoreOutOf == null) {
			scoreOutOf = delta;
		} else {
			scoreOutOf += delta;
		}
		
		return scoreOutOf;
	}
	
	/**
	 * Returns the number of points evaluated for the score stored within this instance.
	 *
	 * @return the number of points evaluated for the score stored within this instance
	 */
	public Integer getPointsEvaluated() {
		Integer pointsEvaluated;
		
		if (isScoreOverride()) {
			// An overridden score counts as having evaluated every point. So `isScorePartial` is
			// false for an override whenever a maximum is set, and `getPercentEvaluated` is 100
			// whenever that maximum is non-zero.
			pointsEvaluated = getScoreOutOf();
		} else {
			pointsEvaluated = getAggregatePointsEvaluated();
		}
		
		return pointsEvaluated;
	}
	
	/**
	 * Returns the number of points evaluated for the score stored within this instance as a percentage of
	 * the maximum score (that is, <em>score out of</em>).
	 *
	 * @return the number of points evaluated for the score stored within this instance as a percentage of
	 *              the maximum score
	 */
	public Integer getPercentEvaluated() {
		Integer percentEvaluated;
		
		if (getPointsEvaluated() == null || getScoreOutOf() == null) {
			percentEvaluated = null;
		} else {
			percentEvaluated = (int) Math.round(getPointsEvaluated().doubleValue() / getScoreOutOf().intValue() * 100);
		}
		
		return percentEvaluated;
	}
	
	/**
	 * Returns true if the score stored in this instance is a partial score; false otherwise.  Returns
	 * {@code null} if no maximum score is set.
	 *
	 * @return true if the score stored in this instance is a partial score; false otherwise.
	 */
	public Boolean isScorePartial() {
		Boolean partialScore;
		
		if (getScoreOutOf() == null) {
			partialScore = null;
		} else if (getPointsEvaluated() == null) {
			partialScore = true;
		} else {
			// `equals` compares the Integer values. Comparing with == would test boxed references,
			// which is not a value comparison.
			partialScore = !getPointsEvaluated().equals(getScoreOutOf());
		}
		
		return partialScore;
	}
	
	/**
	 * Returns true if the aggregate score stored in this instance is a partial score; false otherwise.
	 * Returns {@code null} if no maximum score is set.
	 *
	 * @return true if the aggregate score stored in this instance is a partial score; false otherwise.
	 */
	public Boolean isAggregateScorePartial() {
		Boolean partialScore;
		
		if (getScoreOutOf() == null) {
			partialScore = null;
		} else if (getAggregatePointsEvaluated() == null) {
			partialScore = true;
		} else {
			partialScore = !getAggregatePointsEvaluated().equals(getScoreOutOf());
		}
		
		return partialScore;
	}
	
	/**
	 * Returns the score stored in this instance as a percentage of the number of points evaluated.
	 *
	 * @return the score stored in this instance as a percentage of the number of points evaluated
	 */
	public Integer getPercentScorePartial() {
		Integer percentScore;
		
		if (getScore() == null || getPointsEvaluated() == null) {
			percentScore = null;
		} else {
			// This is measured against the points evaluated, not the maximum. For example, a score
			// of 3 with 4 points evaluated gives 75, even if the maximum is 10.
			percentScore = (int) Math.round(getScore().doubleValue() / getPointsEvaluated().intValue() * 100);
		}
		
		return percentScore;
	}
	
	/**
	 * Returns true if this score has been scored, that is, if both a score and a maximum score exist.
	 *
	 * @return true if this score has been scored
	 */
	public boolean isScored() {
		return ((getScore() != null) && (getScoreOutOf() != null));
	}
	
	public Date getDateScored() {
		return dateScored;
	}
	
	public void setDateScored(Date dateScored) {
		this.dateScored = dateScored;
	}
	
	/**
	 * Returns true if the score is set by a user, and false otherwise.
	 *
	 * @return true if the score is set by a user; false otherwise
	 */
	public boolean isUserScored() {
		// Depends only on whether an assigner is recorded, independent of whether an override
		// score is present.
		return (scoreAssignedBy != null);
	}
	
	public String getScoreAssignedBy() {
		return scoreAssignedBy;
	}
	
	public void setScoreAssignedBy(String scoreAssignedBy) {
		this.scoreAssignedBy = scoreAssignedBy;
	}
	
	public String getScoreExplanation() {
		return scoreExplanation;
	}
	
	public void setScoreExplanation(String scoreExplanation) {
		this.scoreExplanation = scoreExplanation;
	}
	
	
	
	
	/**
	 * <p>Aggregates the specified score.  For each property of the specified score, a new value is computed
	 * according to the following:</p>
	 *
	 * <ul>
	 * <li>score: the score of the specified score is added to the existing aggregate score of this instance</li>
	 * <li>number of points evaluated: the points evaluated of the specified score is added to the existing
	 *              aggregate points evaluated of this instance</li>
	 * <li>maximum score: the maximum score of the specified score is added to the existing maximum score
	 *              of this instance</li>
	 * </ul>
	 *
	 * <p>Note that this method does <em>not</em> change the override score of this instance.</p>
	 *
	 * @param s -the score to aggregate
	 */
	public void aggregateScore(Score s) {
		// `s.getScore()` and `s.getPointsEvaluated()` take the override path when `s` has an
		// override. Null parts of `s` are skipped, so a field here stays null until something
		// non-null is added. For example, an empty instance aggregating 3/5 with 4 points
		// evaluated becomes aggregate 3, points 4, out of 5.
		if (s.getScore() != null) {
			addToAggregateScore(s.getScore());
		}
		
		if (s.getPointsEvaluated() != null) {
			addToAggregatePointsEvaluated(s.getPointsEvaluated());
		}
		
		if (s.getScoreOutOf() != null) {
			addToScoreOutOf(s.getScoreOutOf());
		}
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		
		// Inside this branch the maximum is known to be non-null, so `isScorePartial` returns a
		// non-null Boolean and unboxing it cannot throw.
		if (isScored()) {
			if (isScorePartial()) {
				b.append("partial, ");
			}
		} else {
			b.append("unscored, ");
		}
		
		Integer score = getScore();
		if (score == null) {
			b.append("?");
		} else {
			b.append(score);
		}
		
		b.append("/");
		
		if (getScoreOutOf() == null) {
			b.append("?");
		} else {
			b.append(getScoreOutOf());
		}
		
		Integer percentScore = getPercentScore();
		
		if (percentScore != null) {
			b.append(" (").append(percentScore).append("%)");
		}
		
		if (getScoreAssignedBy() != null) {
			b.append(", ").append(getScoreAssignedBy());
		}
		
		return b.toString();
	}
	
	/**
	 * Shows the raw aggregate fields without applying the override, so it can differ from the
	 * `toString` prefix.
	 */
	public String toStringDetailed() {
		StringBuilder b = new StringBuilder(toString()).append(" [");
		
		b.append("aggregateScore: ");
		
		if (aggregateScore == null) {
			b.append("?");
		} else {
			b.append(aggregateScore);
		}
		
		b.append("/");
		
		if (scoreOutOf == null) {
			b.append("?");
		} else {
			b.append(scoreOutOf);
		}
		
		b.append(", ");
		
		b.append("aggregatePointsEvaluated: ");
		
		if (aggregatePointsEvaluated == null) {
			b.append("?");
		} else {
			b.append(aggregatePointsEvaluated);
		}
		
		b.append("/");
		
		if (scoreOutOf == null) {
			b.append("?");
		} else {
			b.append(scoreOutOf);
		}
		
		b.append("]");
		
		return b.toString();
	}
	
	@Override
	public int hashCode() {
		int result = 1;
		// Hashes the same seven fields that `equals` compares, keeping the two consistent.
		result = 7 * result + ((overrideScore == null) ? 0 : overrideScore.hashCode());
		result = 7 * result + ((aggregateScore == null) ? 0 : aggregateScore.hashCode());
		result = 7 * result + ((aggregatePointsEvaluated == null) ? 0 : aggregatePointsEvaluated.hashCode());
		result = 7 * result + ((scoreOutOf == null) ? 0 : scoreOutOf.hashCode());
		result = 7 * result + ((dateScored == null) ? 0 : dateScored.hashCode());
		result = 7 * result + ((scoreAssignedBy == null) ? 0 : scoreAssignedBy.hashCode());
		result = 7 * result + ((scoreExplanation == null) ? 0 : scoreExplanation.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null) return false;
		if (!(obj instanceof Score)) return false;
		
		final Score score = (Score) obj;
		
		if (overrideScore == null) {
			if (score.getOverrideScore() != null) return false;
		} else if (!overrideScore.equals(score.getOverrideScore())) return false;
		
		if (aggregateScore == null) {
			if (score.getAggregateScore() != null) return false;
		} else if (!aggregateScore.equals(score.getAggregateScore())) return false;
		
		if (aggregatePointsEvaluated == null) {
			if (score.getAggregatePointsEvaluated() != null) return false;
		} else if (!aggregatePointsEvaluated.equals(score.getAggregatePointsEvaluated())) return false;
		
		if (scoreOutOf == null) {
			if (score.getScoreOutOf() != null) return false;
		} else if (!scoreOutOf.equals(score.getScoreOutOf())) return false;
		
		if (dateScored == null) {
			if (score.getDateScored() != null) return false;
		} else if (!dateScored.equals(score.getDateScored())) return false;
		
		if (scoreAssignedBy == null) {
			if (score.getScoreAssignedBy() != null) return false;
		} else if (!scoreAssignedBy.equals(score.getScoreAssignedBy())) return false;
		
		if (scoreExplanation == null) {
			if (score.getScoreExplanation() != null) return false;
		} else if (!scoreExplanation.equals(score.getScoreExplanation())) return false;
		
		return true;
	}// equals(Object)
}
