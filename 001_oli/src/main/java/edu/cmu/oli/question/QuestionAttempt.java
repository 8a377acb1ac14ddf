/*
 * Persists one numbered try at a question within an assessment attempt, with its score,
 * correctness, timing and page, and owns the responses and part attempts recorded during it. The
 * assessment attempt, question and attempt number are checked by the public constructor, have only
 * private setters, and together form the object's identity in equals and hashCode. Started and
 * submitted states are derived from whether the matching date is set rather than stored as flags.
 * Responses and part attempts are each mapped twice, once as the full list and once as a map of
 * only the rows whose current column is 1.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Where;

@Entity
@Table(name = "question_attempt")
@NamedQueries({
    // The current-attempt query picks the row with the highest attempt number for the given
    // assessment attempt and question id, without looking at the current column; with attempts 1,
    // 2 and 3 stored it returns attempt 3.
    @NamedQuery(
        name = "QuestionAttempt.findByAssessmentAttemptAndId",
        query = "SELECT a " +
                "FROM QuestionAttempt a " +
                "WHERE a.assessmentAttempt = :assessmentAttempt AND a.id = :id"),
    @NamedQuery(
        name = "QuestionAttempt.findCurrentAttempt",
        query = "SELECT a1 " +
                "FROM QuestionAttempt a1 " +
                "WHERE a1.assessmentAttempt = :assessmentAttempt AND a1.question.id = :question AND a1.attemptNumber = " +
                    "(SELECT max(a2.attemptNumber) FROM QuestionAttempt a2 " +
                    "WHERE a2.assessmentAttempt = :assessmentAttempt AND a2.question.id = :question)")
})
public class QuestionAttempt implements Serializable {

    // Generated key, null until the entity is persisted; equals and hashCode never read it.
    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne
    @JoinColumn(name = "assessment_attempt_id", nullable = false)
    private AssessmentAttempt assessmentAttempt;

    @ManyToOne
    @JoinColumn(name = "question_id", nullable = false)
    private Question question;

    // Starts at 1, as setAttemptNumber enforces, and is indexed because the current-attempt query
    // filters and aggregates on it.
    @Column(name = "attempt_number", nullable = false)
    @Index(name = "attempt_number_idx")
    private int attemptNumber;

    // Never computed here; whatever sets it must keep it consistent with the other attempts for
    // the same question.
    @Column(name = "current", nullable = false)
    private boolean current;

    @Deprecated
    @Column(name = "random_seed")
    private int randomSeed;

    // May be null, in which case isScored returns false and getPercentScore returns null.
    @Embedded
    private Score score;

    // Boxed so that the column can stay null when correctness has not been decided, giving three
    // states instead of two.
    @Column(name = "correct")
    private Boolean correct;

    @Column(name = "no_response")
    private Boolean noResponse;

    @Column(name = "page_number", nullable = true)
    private Integer pageNumber;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_started")
    private Date dateStarted;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_submitted")
    private Date dateSubmitted;

    // Every response that points at this attempt, loaded lazily; CascadeType.ALL makes persist,
    // merge and remove on this attempt apply to them too.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "questionAttempt", fetch = FetchType.LAZY)
    private List<Response> responses = new ArrayList<Response>();

    // Same response rows as the list above, narrowed by the SQL clause current = 1 and keyed by
    // each response's interaction property.
    @MapKey(name = "interaction")
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "questionAttempt")
    @Where(clause = "current = 1")
    private Map<Interaction, Response> currentResponses = new HashMap<Interaction, Response>();

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "questionAttempt", fetch = FetchType.LAZY)
    private List<PartAttempt> partAttempts = new ArrayList<PartAttempt>();

    // Part attempts whose current column is 1, keyed by each one's part, alongside the unfiltered
    // list above.
    @MapKey(name = "part")
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "questionAttempt")
    @Where(clause = "current = 1")
    private Map<Part, PartAttempt> currentPartAttempts = new HashMap<Part, PartAttempt>();

    // Optimistic-locking counter managed by the persistence provider; flushing an update made from
    // a stale copy fails instead of overwriting newer data.
    @Version
    @Column(name = "version")
    private Long version;

    protected QuestionAttempt() {
        // required by Hibernate; do nothing
    }

    // Each setter throws on bad input, so no instance built here lacks its attempt, its question
    // or a number of at least 1.
    public QuestionAttempt(AssessmentAttempt attempt, Question question, int attemptNumber) {
        setAssessmentAttempt(attempt);
        setQuestion(question);
        setAttemptNumber(attemptNumber);
    }

    public Long getId() {
        return this.id;
    }

    public AssessmentAttempt getAssessmentAttempt() {
        return this.assessmentAttempt;
    }

    private void setAssessmentAttempt(AssessmentAttempt assessmentAttempt) {
        if (assessmentAttempt == null) {
            throw new NullPointerException("'attempt' cannot be null");
        }
        this.assessmentAttempt = assessmentAttempt;
    }

    public Question getQuestion() {
        return this.question;
    }

    private void setQuestion(Question question) {
        if (question == null) {
            throw new NullPointerException("'question' cannot be null");
        }
        this.question = question;
    }

    public int getAttemptNumber() {
        return this.attemptNumber;
    }

    // Rejects 0 and negatives, so numbering begins at 1.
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

    @Deprecated
    public int getRandomSeed() {
        return this.randomSeed;
    }

    @Deprecated
    public void setRandomSeed(int randomSeed) {
        this.randomSeed = randomSeed;
    }

    // Delegates to the embedded score and treats a missing score as unscored.
    public boolean isScored() {
        return (this.score == null ? false : this.score.isScored());
    }

    public Score getScore() {
        return this.score;
    }

    public void setScore(Score score) {
        this.score = score;
    }

    public Integer getPercentScore() {
        return (this.score == null ? null : this.score.getPercentScore());
    }

    // True only when the attempt has a submission date and a score reporting itself as partial; an
    // unsubmitted attempt returns false even with a partial score.
    public boolean isUserScoringRequired() {
        if (isSubmitted()) {
            return (this.score == null ? false : this.score.isScorePartial());
        }
        return false;
    }

    // Returns null when correctness was never set, so unboxing the result directly would throw a
    // NullPointerException.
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

    // Started means a start date has been recorded; clearing the date with null makes this false
    // again.
    public boolean isStarted() {
        return (this.dateStarted != null);
    }

    public Date getDateStarted() {
        return this.dateStarted;
    }

    public void setDateStarted(Date date) {
        this.dateStarted = date;
    }

    public boolean isSubmitted() {
        return (this.dateSubmitted != null);
    }

    public Date getDateSubmitted() {
        return this.dateSubmitted;
    }

    public void setDateSubmitted(Date date) {
        this.dateSubmitted = date;
    }

    public List<Response> getResponses() {
        return this.responses;
    }

    public void setResponses(List<Response> responses) {
        this.responses = responses;
    }

    // Returns null when no current response exists for the interaction.
    public Response getCurrentResponse(Interaction interaction) {
        return getCurrentResponses().get(interaction);
    }

    public Map<Interaction, Response> getCurrentResponses() {
        return this.currentResponses;
    }

    public void setCurrentResponses(Map<Interaction, Response> currentResponses) {
        this.currentResponses = currentResponses;
    }

    public List<PartAttempt> getPartAttempts() {
        return this.partAttempts;
    }

    public void setPartAttempts(List<PartAttempt> partAttempts) {
        this.partAttempts = partAttempts;
    }

    // Returns null when no current part attempt exists for the part.
    public PartAttempt getCurrentPartAttempt(Part part) {
        return getCurrentPartAttempts().get(part);
    }

    public Map<Part, PartAttempt> getCurrentPartAttempts() {
        return this.currentPartAttempts;
    }

    public void setCurrentPartAttempts(Map<Part, PartAttempt> currentPartAttempts) {
        this.currentPartAttempts = currentPartAttempts;
    }

    public Integer getPageNumber() {
        return this.pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        builder.append(this.assessmentAttempt).append(", ");
        builder.append(this.question).append(", ");
        builder.append(this.attemptNumber).append("]");
        return builder.toString();
    }

    // Mixes the three identity fields with a multiplier of 7, giving 343 + 49·a + 7·q + n for
    // attempt hash a, question hash q and number n, which matches the fields compared in equals.
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 7 + this.assessmentAttempt.hashCode();
        hash = hash * 7 + this.question.hashCode();
        hash = hash * 7 + this.attemptNumber;
        return hash;
    }

    // Compares assessment attempt, question and attempt number only, so two instances with the
    // same three values are equal even if their ids or versions differ.
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (!(o instanceof QuestionAttempt)) return false;
        QuestionAttempt attempt = (QuestionAttempt)o;
        if (!this.assessmentAttempt.equals(attempt.getAssessmentAttempt())) return false;
        if (!this.question.equals(attempt.getQuestion())) return false;
        if (this.attemptNumber != attempt.getAttemptNumber()) return false;
        return true;
    }
}
