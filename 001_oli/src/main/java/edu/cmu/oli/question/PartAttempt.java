/*
 * Persists one numbered attempt at a Part within a QuestionAttempt. It holds the score, the
 * correctness and no-response flags, the assigned and evaluated outcomes, the hint shown, and
 * whether feedback and hint are visible. The public constructor requires a non-null question
 * attempt and part and an attempt number of at least 1. The table enforces uniqueness of the
 * (question attempt, part, attempt number) triple, and equals and hashCode use that same triple.
 * The version field provides JPA optimistic locking.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.hibernate.annotations.Index;

/*
 * Represents an attempt at a Part. Recall that a Part can 
 * have multiple attempts. 
 */
@Entity
@Table(
    name="part_attempt",
    uniqueConstraints=@UniqueConstraint(
	columnNames={ "question_attempt_id", "part_id", "attempt_number" }
    )
)
@NamedQueries({
  // The lookup matches the id only within the given assessment attempt, so an id belonging to
  // another assessment attempt returns nothing.
  @NamedQuery(
      name = "PartAttempt.findByAssessmentAttemptAndId",
      query="SELECT a FROM PartAttempt a " +
           "WHERE a.questionAttempt.assessmentAttempt = :assessmentAttempt " +
           "AND a.id = :id"
  )
})
public class PartAttempt implements Serializable {

  @Id
  @GeneratedValue
  private Long id;

  @ManyToOne
  @JoinColumn(name="question_attempt_id", nullable=false)
  private QuestionAttempt questionAttempt;
	
  @ManyToOne
  @JoinColumn(name="part_id", nullable=false)
  private Part part;
	
  @Column(name="attempt_number", nullable=false)
  @Index(name="attempt_number_idx")
  private int attemptNumber;
	
  @Column(name="current", nullable=false)
  private boolean current;
  
  @Embedded
  private Score score;

  // This is a nullable Boolean, returned as is by isCorrect, so callers must handle null. The same
  // holds for noResponse.
  @Column(name="correct")
  private Boolean correct;
  
  @Column(name="no_response")
  private Boolean noResponse;
  
  /* 
   * The Outcome assigned to this attempt, or null if an Outcome hasn't
   * been assigned yet
   */
  @ManyToOne
  @JoinColumn(name="outcome_id")
  private Outcome outcome;
	
  @Column(name="feedback_visible", nullable=false)
  private boolean feedbackVisible;
  
  @ManyToOne
  @JoinColumn(name="hint_id")
  private Hint hint;
  
  @Column(name="hint_visible", nullable=false)
  private boolean hintVisible;
	
  // The column holds at most 32 characters.
  @Column(name="outcome_assigned_by", length=32)
  private String outcomeAssignedBy;
  
  // This field is kept apart from outcome. hasEvaluatedOutcome checks only this field.
  @ManyToOne
  @JoinColumn(name="evaluated_outcome_id")
  private Outcome evaluatedOutcome;
  
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name="date_evaluated")
  private Date dateEvaluated; 
  
  // JPA increments the version on each update. A concurrent update made with a stale version fails
  // with an optimistic lock exception.
  @Version
  @Column(name="version")
  private Long version;
  
  // JPA uses this constructor when it loads rows from the database.
  protected PartAttempt() {
  }
  
  public PartAttempt(QuestionAttempt questionAttempt, Part part,
      int attemptNumber) {
    this.setQuestionAttempt(questionAttempt);
    this.setPart(part);
    this.setAttemptNumber(attemptNumber);
  }
	
  public Long getId() {
    return this.id;
  }
	
  public QuestionAttempt getQuestionAttempt() {
    return this.questionAttempt;
  }

  private void setQuestionAttempt(QuestionAttempt questionAttempt) {
    if (questionAttempt == null) {
      throw new NullPointerException("'questionAttempt' cannot be null");
    }
    this.questionAttempt = questionAttempt;
  }

  public Part getPart() {
    return this.part;
  }

  private void setPart(Part part) {
    if (part == null) {
      throw new NullPointerException("'part' cannot be null");
    }
    this.part = part;
  }
	
  public int getAttemptNumber() {
    return attemptNumber;
  }
	
  // Numbering starts at 1, so 0 or any negative number throws.
  private void setAttemptNumber(int attemptNumber) {
    if (attemptNumber < 1) {
      throw new IllegalArgumentException("attempt number cannot be less than one");
    }
    this.attemptNumber = attemptNumber;
  }

  public boolean isCurrent() {
    return this.current;
  }
  
  public void setCurrent(boolean current) {
    this.current = current;
  }
  
  // A missing score counts as not scored. Otherwise the check is delegated to Score.
  public boolean isScored() {
    return this.score == null ? false : this.score.isScored();
  }
  
  public Score getScore() {
    return this.score;
  }
  
  public void setScore(Score score) {
    this.score = score;
  }
	
  public Boolean isCorrect() {
    return this.correct;
  }
	
  public void setCorrect(Boolean correct) {
    this.correct = correct;
  }
	
  public Boolean isNoResponse() {
    return this.noResponse;
  }
	
  public void setNoResponse(Boolean noResponse) {
    this.noResponse = noResponse;
  }
	
  public boolean hasOutcome() {
    return this.outcome != null;
  }

  public Outcome getOutcome() {
    return this.outcome;
  }

  public void setOutcome(Outcome outcome) {
    this.outcome = outcome;
  }
	
  public boolean hasHint() {
    return this.hint != null;
  }
  
  public Hint getHint() {
    return this.hint;
  }
  
  public void setHint(Hint hint) {
    this.hint = hint;
  }
  
  public boolean isFeedbackVisible() {
    return this.feedbackVisible;
  }
	
  public void setFeedbackVisible(boolean v) {
    this.feedbackVisible = v;
  }
  
  public boolean isHintVisible() {
    return this.hintVisible;
  }

  public void setHintVisible(boolean v) {
    this.hintVisible = v;
  }
  
  public String getOutcomeAssignedBy() {
    return this.outcomeAssignedBy;
  }
	
  public void setOutcomeAssignedBy(String outcomeAssignedBy) {
    this.outcomeAssignedBy = outcomeAssignedBy;
  }
	
  public boolean hasEvaluatedOutcome() {
    return this.evaluatedOutcome != null;
  }
	
  public Outcome getEvaluatedOutcome() {
    return this.evaluatedOutcome;
  }
	
  public void setEvaluatedOutcome(Outcome evaluatedOutcome) {
    this.evaluatedOutcome = evaluatedOutcome;
  }
  
  // Whether the attempt counts as evaluated depends only on dateEvaluated, not on
  // evaluatedOutcome.
  public boolean isEvaluated() {
	return (this.dateEvaluated != null);
  }
  
  public Date getDateEvaluated() {
    return this.dateEvaluated;
  }
  
  /*
   * Sets the Date on which this PartAttempt was last evaluated
   */
  public void setDateEvaluated(Date dateEvaluated) {
    this.dateEvaluated = dateEvaluated;
  }
  
  @Override
  public String toString() {
    // The output looks like "[questionAttempt, partId]", because Part.toString returns its partId.
    StringBuilder buf = new StringBuilder("[");
    buf.append(this.questionAttempt).append(", ");
    buf.append(this.part).append("]");
    return buf.toString();
  }
  
  @Override
  public int hashCode() {
    int result = 1;
    result = 7 * result + this.questionAttempt.hashCode();
    result = 7 * result + this.part.hashCode();
    result = 7 * result + this.attemptNumber;
    return result;
  }
  
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null) return false;
    if (!(o instanceof PartAttempt)) return false;
    
    PartAttempt a = (PartAttempt) o;
    
    // Part does not override equals, so two attempts match only when they refer to the same Part
    // instance.
    if (!this.questionAttempt.equals(a.getQuestionAttempt())) return false;
    if (!this.part.equals(a.getPart())) return false;
    if (this.attemptNumber != a.getAttemptNumber()) return false;
    
    return true;
  }
}
