/*
 * Persists one part of a Question together with the rules used to score it: ordered response
 * conditions, grading criteria and hints, an optional no-response outcome and an explanation.
 * Scores are derived on demand. getMaximumScore takes the highest score found across the
 * no-response outcome, the response conditions and the grading criteria. getScoreOutOf falls back
 * to that maximum when no explicit value is stored, and getCorrectThreshold in turn falls back to
 * getScoreOutOf. The collection getters return the live fields, so changes made through them
 * change the part.
 */
package edu.cmu.oli.question;

import edu.cmu.oli.assessment2.activity.model.PerformanceSummary;
import edu.cmu.oli.common.xml.Material;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.IndexColumn;

/**
 * The constraint lets a given partId appear only once within a question.
 */
@Entity
@Table(
    name="part",
    uniqueConstraints=@UniqueConstraint(columnNames={ "question_id", "part_id" })
)
public class Part implements Serializable {

  @Id
  @GeneratedValue
  private Long id;
	
  @ManyToOne
  @JoinColumn(name="question_id", nullable=false)
  private Question question;
	
  // The backticks make Hibernate quote the column name in the SQL it generates.
  @Column(name="`position`")
  private Integer position;
	
  @Column(name="part_id", nullable=false)
  private String partId;
	
  @Column(name="title")
  private String title;

  // Null means no explicit threshold, and getCorrectThreshold then uses getScoreOutOf.
  @Column(name="correct_threshold")
  private Integer correctThreshold;
	
  // Null means the value is derived from getMaximumScore. setScoreOutOfExplicit rejects negative
  // values.
  @Column(name="score_out_of")
  private Integer scoreOutOf;
  
  /*
   * Specifies the Interactions of a Question to which a Part is
   * directly related. If this Set is empty, then the referenced
   * Interactions or, failing those, all of the Interactions of its
   * Question are used.
   */
  @ManyToMany
  @JoinTable(
	      name="part_target_interaction",
	      joinColumns=@JoinColumn( name="part_id" ),
	      inverseJoinColumns=@JoinColumn( name="interaction_id" )
	    )
  private Set<Interaction> explicitTargets = new HashSet<Interaction>();

  // The position index column keeps list order in the database. CascadeType.ALL saves and deletes
  // the conditions together with the part.
  @OneToMany(cascade=CascadeType.ALL)
  @JoinColumn(name="part_id")
  @IndexColumn(name="position")
  private List<ResponseCondition> responseConditions = new ArrayList<ResponseCondition>();

  /*
   * The no-response outcome for this part. If null, then the no-response
   * score is assumed to be zero.
   */
  @OneToOne(cascade=CascadeType.ALL)
  @JoinColumn(name="no_response_outcome_id")
  private Outcome noResponseOutcome;
  
  @OneToMany(cascade=CascadeType.ALL)
  @JoinColumn(name="part_id")
  @IndexColumn(name="position")
  private List<GradingCriteria> gradingCriteria = new ArrayList<GradingCriteria>();

  // Hints are linked through the part_hint join table and keep their order in its position column.
  @OneToMany(cascade=CascadeType.ALL)
  @JoinTable(
    name="part_hint",
    joinColumns=@JoinColumn(name="part_id"),
    inverseJoinColumns=@JoinColumn(name="hint_id")
  )
  @IndexColumn(name="position")
  private List<Hint> hints = new ArrayList<Hint>();

  /*
   * A Material element providing extra detail or explanation.
   */
  @Embedded
  @AttributeOverride(name="contentAsXML", column=@Column(name="explanation"))
  private Material explanation;
	
  // The owning side of this relation is UserDefinedOutcome.part. Deleting a Part cascades the
  // delete to these outcomes.
  @OneToMany(
    cascade=CascadeType.REMOVE, 
    mappedBy="part"
  )
  private List<UserDefinedOutcome> userDefinedOutcomes;

  // Like userDefinedOutcomes, the owning side is PerformanceSummary.part, and removal cascades.
  @OneToMany(
	cascade=CascadeType.REMOVE, 
	mappedBy="part"
  )
	private List<PerformanceSummary> performanceSummaries;
	
  // JPA uses this no-argument constructor when it loads rows from the database.
  protected Part() {
  }
	
  // Both setters throw on null, so a part built this way always has a question and a partId.
  public Part(Question question, String partId) {
    setQuestion(question);
    setPartId(partId);
  }

  public Long getId() {
    return this.id;
  }

  public Question getQuestion() {
    return this.question;
  }
	
  // The method is final, so the constructor's call to it cannot reach a subclass override.
  protected final void setQuestion(Question question) {
    if (question == null) {
      throw new NullPointerException("'question' cannot be null");
    }
    this.question = question;
  }
	
  public Integer getPosition() {
    return this.position;
  }
	
  // The method is package-private, so only code in this package assigns the position.
  void setPosition(Integer position) {
    this.position = position;
  }
	
  public String getPartId() {
    return this.partId;
  }
	
  final public void setPartId(String partId) {
    if (partId == null) {
      throw new NullPointerException("'partId' cannot be null");
    }
    this.partId = partId;
  }

  public String getTitle() {
    return this.title;
  }
	
  public void setTitle(String title) {
    this.title = title;
  }

  public int getNoResponseScore() {
    return (this.noResponseOutcome == null) ? 0 : this.noResponseOutcome.getScore();
  }
  
  // For example, with no explicit value, a no-response score of 0 and conditions scoring 5 and 10,
  // the result is 10.
  public int getScoreOutOf() {
    if (this.scoreOutOf == null) {
      return this.getMaximumScore();
    }
    return this.scoreOutOf;
  }
  
  public Integer getScoreOutOfExplicit() {
    return this.scoreOutOf;
  }
	
  public void setScoreOutOfExplicit(Integer scoreOutOf) {
    if (scoreOutOf != null && scoreOutOf < 0) {
      throw new IllegalArgumentException("scoreOutOf cannot be less than zero");
    }
    this.scoreOutOf = scoreOutOf;
  }

  // The fallback chains: if both the threshold and scoreOutOf are null, the result is
  // getMaximumScore. If only scoreOutOf is set, say to 8, the result is 8.
  public int getCorrectThreshold() {
    if (this.correctThreshold == null) {
      return this.getScoreOutOf();
    }
    return this.correctThreshold;
  }
	
  public Integer getCorrectThresholdExplicit() {
    return this.correctThreshold;
  }
	
  public void setCorrectThresholdExplicit(Integer correctThreshold) {
    this.correctThreshold = correctThreshold;
  }
	
  /*
   * Computes the maximum possible score that can be received by a student for
   * this part.
   */
  public int getMaximumScore() {
    // The search starts from the no-response score, so the result is never below it. With no
    // outcome, conditions or criteria the result is 0. For example, conditions scoring 2 and 5
    // plus a criterion scoring 3 give 5.
    int maxScore = this.getNoResponseScore();
    for (ResponseCondition r : this.responseConditions) {
      if (r.getScore() > maxScore) {
        maxScore = r.getScore();
      }
    }
    for (GradingCriteria c : this.gradingCriteria) {
      if (c.getScore() > maxScore) {
        maxScore = c.getScore();
      }
    }
    return maxScore;
  }

  public Set<Interaction> getTargetInteractions() {
    // The method builds a new set on each call, so callers can change the result without affecting
    // the part. Only the first non-empty source among the three is used.
    Set<Interaction> set = new HashSet<Interaction>();
    // See if we have any explicit targets
    set.addAll(this.explicitTargets);
    if (set.isEmpty()) {
      // See if we have any referenced interactions
      set.addAll(this.getReferencedInteractions());
      if (set.isEmpty()) {
        // Return the interactions of the enclosing question
        set.addAll(this.question.getInteractions());
      }
    }
    return set;
  }
	
  // The live field is returned, so adding to it changes this part's explicit targets.
  public Set<Interaction> getExplicitTargets() {
    return this.explicitTargets;
  }
  
  // The caller's set itself becomes the field.
  public void setExplicitTargets(Set<Interaction> interactions) {
    this.explicitTargets = interactions;
  }
  
  // Every criterion of every response condition contributes its interaction. The HashSet keeps
  // each interaction once, even when several criteria share it.
  public Set<Interaction> getReferencedInteractions() {
    Set<Interaction> set = new HashSet<Interaction>();
    for (ResponseCondition r : this.responseConditions) {
      for (ResponseCriteria c : r.getCriteria()) {
        set.add(c.getInteraction());
      }
    }
    return set;
  }
	
  public boolean hasResponseConditions() {
    return !this.responseConditions.isEmpty();
  }
	
  public int getNumResponseConditions() {
    return this.responseConditions.size();
  }
	
  // An index outside 0..size-1 throws IndexOutOfBoundsException, per the List contract.
  public ResponseCondition getResponseCondition(int index) {
    return this.responseConditions.get(index);
  }
  
  public List<ResponseCondition> getResponseConditions() {
    return this.responseConditions;
  }

  // The condition is appended, so its persisted position follows list order.
  public void addResponseCondition(ResponseCondition r) {
    if (r == null) {
      throw new NullPointerException("'r' cannot be null");
    }
    this.responseConditions.add(r);
  }
	
  // The iterator runs over the live list, so calling remove on it deletes the condition from the
  // part.
  public Iterator<ResponseCondition> responseConditions() {
    return this.getResponseConditions().iterator();
  }
	
  public Outcome getNoResponseOutcome() {
    return this.noResponseOutcome;
  }

  public void setNoResponseOutcome(Outcome outcome) {
    this.noResponseOutcome = outcome;
  }
	
  public boolean hasGradingCriteria() {
    return !this.gradingCriteria.isEmpty();
  }
	
  public int getNumGradingCriteria() {
    return this.gradingCriteria.size();
  }
	
  public GradingCriteria getGradingCriteria(int index) {
    return this.gradingCriteria.get(index);
  }
  
  public List<GradingCriteria> getGradingCriteria() {
    return this.gradingCriteria;
  }

  public void addGradingCriteria(GradingCriteria c) {
    if (c == null) {
      throw new NullPointerException("'c' cannot be null");
    }
    this.gradingCriteria.add(c);
  }
	
  public Iterator<GradingCriteria> gradingCriteria() {
    return this.getGradingCriteria().iterator();
  }

  public boolean hasHints() {
    return !this.hints.isEmpty();
  }

  public int getNumHints() {
    return this.hints.size();
  }

  public List<Hint> getHints() {
    return this.hints;
  }
  
  public void addHint(Hint h) {
    if (h == null) {
      throw new NullPointerException("'h' cannot be null");
    }
    this.hints.add(h);
  }

  public Iterator<Hint> hints() {
    return this.getHints().iterator();
  }
  
  public Material getExplanation() {
    return this.explanation;
  }

  public void setExplanation(Material explanation) {
    this.explanation = explanation;
  }

  // This replaces the whole explanation, rather than appending text to it.
  public void setExplanationToText(String text) {
    this.explanation = Material.withText(text);
  }
  
  @Override
  public String toString() {
    return this.partId;
  }

}
