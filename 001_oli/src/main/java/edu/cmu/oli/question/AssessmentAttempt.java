/*
 * A JPA entity for one numbered attempt by a user at an assessment, owned by an AssessmentActivity
 * and identified by that activity plus its attempt number, which the table's unique constraint and
 * equals/hashCode both enforce. Most status checks (started, submitted, processed) are derived
 * from whether a date field is null, so setting or clearing a date changes the status. The
 * embedded score and the acceptance flag feed the scoring helpers. Child collections cascade all
 * operations from the attempt. The version field gives optimistic locking, while the deadline is
 * held only in memory.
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
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Where;

/**
 * AssessmentAttempt represents a specific attempt by a user to complete an assessment.
 *
 */
@Entity
@Table(name="assessment_attempt", uniqueConstraints=@UniqueConstraint(columnNames={"assessment_activity_id","attempt_number"}))
@NamedQueries( {
    // The first two queries read the attempt through the activity's currentAttempt link rather
    // than searching attempt rows, so they return nothing until an activity has a current attempt
    // assigned.
    @NamedQuery(name="AssessmentAttempt.findCurrentAttemptNumber", query="SELECT a.currentAttempt.attemptNumber FROM AssessmentActivity a WHERE a.activityGuid = :activityGuid AND a.userGuid = :userGuid"),
    @NamedQuery(name="AssessmentAttempt.findCurrentAttempt", query="SELECT a.currentAttempt FROM AssessmentActivity a WHERE a.activityGuid = :activityGuid AND a.userGuid = :userGuid"),
    @NamedQuery(name="AssessmentAttempt.findByActivityUserAndNumber", query="SELECT a FROM AssessmentAttempt a WHERE a.activity.activityGuid = :activityGuid AND a.activity.userGuid = :userGuid AND a.attemptNumber = :number"),
    @NamedQuery(name="AssessmentAttempt.findByActivityAndUser", query="SELECT a FROM AssessmentAttempt a WHERE a.activity.activityGuid = :activityGuid AND a.activity.userGuid = :userGuid ORDER BY a.attemptNumber"),
    @NamedQuery(name="AssessmentAttempt.findByActivity", query="SELECT a FROM AssessmentAttempt a WHERE a.activity.activityGuid = :activityGuid"),
    @NamedQuery(name="AssessmentAttempt.findAssessmentInstancesByActivity", query="SELECT a.assessment FROM AssessmentAttempt a WHERE a.activity.activityGuid = :activityGuid and a.instancedAssessment = true"),
    @NamedQuery(name="AssessmentAttempt.findByUser", query="SELECT a FROM AssessmentAttempt a WHERE a.activity.userGuid = :userGuid")
})
public class AssessmentAttempt implements Serializable {
    
    // ID used internally for database operations
    @Id @GeneratedValue
    private Long id;
    
	// Owning side of the relation that AssessmentActivity maps as attempts; the user and activity
	// guids, toString, equals and hashCode all read through this reference.
	@ManyToOne
	@JoinColumn(name="assessment_activity_id", nullable=false)
	private AssessmentActivity activity;

	// Kept at one or more by setAttemptNumber, and unique together with the activity, so a second
	// attempt with the same number for one activity fails at the database.
	@Column(name="attempt_number", nullable=false)
	@Index(name="attempt_number_idx")
	private int attemptNumber;
    
	// Unlike activity, this join column allows null, so an attempt may exist without a linked
	// assessment.
	@ManyToOne
    @JoinColumn(name="assessment_id")
    private Assessment assessment;
	
	// Only attempts with this flag set are returned by the findAssessmentInstancesByActivity
	// query.
	@Column(name="instanced_assessment", nullable=false)
    private boolean instancedAssessment = false;
	
	// Embedded, so its columns live in the assessment_attempt row itself rather than in a separate
	// table.
	@Embedded
	private NavigationState navigationState;
	
	// May be null; isScored, getPercentScore and isUserScoringRequired each check for null before
	// reading it.
	@Embedded
	private Score score;
	
	// Stored as the enum constant's name in a column of at most 25 characters, so renaming a
	// constant breaks existing rows.
	@Enumerated(EnumType.STRING)
	@Column(name="chunking_method", length=25)
	private ChunkingMethod chunkingMethod;
	
	// Rows point back through their assessmentAttempt field, and the list is loaded in ascending
	// chunkNumber order.
	@OneToMany(cascade=CascadeType.ALL, mappedBy="assessmentAttempt")
	@OrderBy("chunkNumber ASC")
	private List<ChunkProgress> chunkProgressList = new ArrayList<ChunkProgress>();
	
	// Transient, so it is not saved and reads as null after loading until something sets it again.
	@Transient
	private Date deadline;
	
	@Temporal(TemporalType.TIMESTAMP)
    @Column(name="date_created")
    private Date dateCreated;
	
	@Temporal(TemporalType.TIMESTAMP)
    @Column(name="date_started")
    private Date dateStarted;
	
	@Temporal(TemporalType.TIMESTAMP)
    @Column(name="last_accessed")
    private Date lastAccessed;

	@Temporal(TemporalType.TIMESTAMP)
    @Column(name="last_modified")
    private Date lastModified;

	@Temporal(TemporalType.TIMESTAMP)
    @Column(name="date_submitted")
    private Date dateSubmitted;
	
	@Column(name="late_submission", nullable=false)
    private boolean lateSubmission = false;
	
	// Three states: null means no decision, true means accepted, false means rejected; isAccepted
	// and isRejected both return false for null.
	@Column(name="accepted")
	private Boolean accepted = null;
	
	@Temporal(TemporalType.TIMESTAMP)
    @Column(name="date_processed")
    private Date dateProcessed;
    
    @Column(name="processed_by", length=32)
    private String processedBy;
    
    // Uses a join table, and the position index column keeps the list order when the list is saved
    // and reloaded.
    @OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY)
    @JoinTable(name="assessment_attempt_user_feedback", 
            joinColumns = @JoinColumn(name="assessment_attempt_id"), inverseJoinColumns = @JoinColumn(name="user_feedback_id") )
    @IndexColumn(name="position")
    private List<UserFeedback> userFeedback = new ArrayList<UserFeedback>();

    // Loaded lazily and sorted by question, then by attempt number.
    @OneToMany(cascade=CascadeType.ALL, mappedBy="assessmentAttempt", fetch=FetchType.LAZY)
    @OrderBy("question, attemptNumber ASC")
    private List<QuestionAttempt> questionAttempts = new ArrayList<QuestionAttempt>();

    // Maps the same question attempt rows as questionAttempts, filtered by the SQL clause current
    // = 1 and keyed by question, so one QuestionAttempt may appear in both collections.
    @MapKey(name="question")
    @OneToMany(cascade=CascadeType.ALL, mappedBy="assessmentAttempt", fetch=FetchType.LAZY)
    @Where(clause = "current = 1")
    private Map<Question, QuestionAttempt> currentQuestionAttempts = new HashMap<Question, QuestionAttempt>();
    
    // Incremented by the persistence provider on each update; a stale copy fails to save instead
    // of overwriting newer data.
    @Version
    @Column(name="version")
    private Long version;
    
    
    /**
     * Constructor used internally by Object/Relational Mapping mechanism.
     */
    protected AssessmentAttempt() {
        
    }
    
    /**
     * Constructs an AssessmentAttempt with the given assessment activity and attempt number.
     * 
     * @param activity assessment activity
     * @param attemptNumber attempt number
     */
    public AssessmentAttempt(AssessmentActivity activity, int attemptNumber) {
        // Both setters validate, so this throws NullPointerException for a null activity and
        // IllegalArgumentException for a number below one. It does not add the attempt to the
        // activity's attempts list; that list changes only through the activity's own addAttempt
        // or setAttempts.
        setActivity(activity);
        setAttemptNumber(attemptNumber);
    }
    
    /**
     * Returns the internal identifier that is unique to this object in the database.
     * 
     * @return internal database identifier
     */
    public Long getId() {
        return id;
    }

    /**
     * Returns the assessment activity that this object corresponds to.
     * 
     * @return assessment activity
     */
    public AssessmentActivity getActivity() {
        return activity;
    }

    /**
     * Assigns the assessment activity that this object corresponds to.
     * 
     * @param activity assessment activity
     */
    private void setActivity(AssessmentActivity activity) {
        if (activity == null)
            throw new NullPointerException("'activity' cannot be null");
        this.activity = activity;
    }
    
    /**
     * Returns the id of the user this attempt belongs to.
     * 
     * @return user id
     */
    public String getUserGuid() {
        return activity.getUserGuid();
    }
    
    /**
     * Returns the id of this attempts Assessment.
     * 
     * @return currently assigned assessment id
     */
    public String getActivityGuid() {
    	return activity.getActivityGuid();
    }

    /**
     * Returns the attempt number of this assessment attempt.
     * 
     * @return attempt number
     */
	public int getAttemptNumber() {
		return attemptNumber;
	}

    /**
     * Assigns the attempt number of this assessment attempt.
     * 
     * @param attemptNumber attempt number
     */
	private void setAttemptNumber(int attemptNumber) {
	    // For example, 0 or -1 is rejected here, while 1 is the lowest accepted number.
	    if (attemptNumber < 1)
	        throw new IllegalArgumentException("attempt number cannot be less than one");
		this.attemptNumber = attemptNumber;
	}
	
	public Assessment getAssessment() {
        return assessment;
    }

    public void setAssessment(Assessment assessment) {
        this.assessment = assessment;
    }

    public boolean getInstancedAssessment() {
        return instancedAssessment;
    }

    public void setInstancedAssessment(boolean instancedAssessment) {
        this.instancedAssessment = instancedAssessment;
    }

    /**
     * Returns the user's navigation state for this assessment attempt.
     * 
     * @return navigation state
     */
    public NavigationState getNavigationState() {
        return navigationState;
    }

    /**
     * Assigns the user's navigation state for this assessment attempt.
     *
     * @param navigationState navigation state
     */
    public void setNavigationState(NavigationState navigationState) {
        this.navigationState = navigationState;
    }
    
    // True only when a score exists and it reports itself scored; a null score counts as not
    // scored.
    public boolean isScored() {
        return this.score != null && this.score.isScored();
    }
	
	public Score getScore() {
        return score;
    }

    public void setScore(Score score) {
        this.score = score;
    }
    
    // Returns null rather than zero when no score exists, so callers can tell "no score" from a
    // score of zero.
    public Integer getPercentScore() {
        return score == null ? null : score.getPercentScore();
    }
    
    /**
     * Returns true if this attempt requires user scoring or false if not.
     * 
     * @return true if user scoring required else false
     */
    public boolean isUserScoringRequired() {
        
        // Case 1: if submitted and not processed then not scored
        if (isSubmitted() && !isProcessed())
            return true;
        
        // Case 2: if submitted and the score is only partial then at least one
        // question is not scored
        if (isSubmitted() && this.score != null && this.score.isScorePartial())
            return true;
        
        // Complete scoring in all other cases
        return false;
    }

    /**
     * Returns the deadline for this activity.
     * 
     * @return deadline date or null if no deadline exists
     */
    public Date getDeadline() {
        // Null either when there is no deadline or when none has been set since loading, because
        // the field is not persisted.
        return deadline;
    }

    /**
     * Assigns the the deadline for this activity.
     * 
     * @param deadline deadline date or null if no deadline exists
     */
    public void setDeadline(Date deadline) {
        this.deadline = deadline;
    }

    public ChunkingMethod getChunkingMethod() {
        return chunkingMethod;
    }

    public void setChunkingMethod(ChunkingMethod chunkingMethod) {
        this.chunkingMethod = chunkingMethod;
    }

    public List<ChunkProgress> getChunkProgressList() {
        return chunkProgressList;
    }
    
    public void setChunkProgressList(List<ChunkProgress> chunkProgressList) {
        this.chunkProgressList = chunkProgressList;
    }

	public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    // Started means dateStarted has been set; clearing it with null makes the attempt count as not
    // started again.
    public boolean isStarted() {
	    return this.dateStarted != null;
	}
    
    public Date getDateStarted() {
		return dateStarted;
	}

	public void setDateStarted(Date dateStarted) {
		this.dateStarted = dateStarted;
	}

	public Date getLastAccessed() {
		return lastAccessed;
	}

	public void setLastAccessed(Date lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    // Submission status, like isProcessed below, comes only from whether its date is set.
    public boolean isSubmitted() {
	    return this.dateSubmitted != null;
	}

    public Date getDateSubmitted() {
        return dateSubmitted;
    }

    public void setDateSubmitted(Date dateSubmitted) {
        this.dateSubmitted = dateSubmitted;
    }

    public boolean isLateSubmission() {
        return lateSubmission;
    }

    public void setLateSubmission(boolean lateSubmission) {
        this.lateSubmission = lateSubmission;
    }

    public boolean isProcessed() {
        return dateProcessed != null;
    }
    
    // Comparing against null first avoids unboxing a null Boolean, which would throw
    // NullPointerException.
    public boolean isAccepted() {
        return accepted != null && accepted;
    }
    
    public boolean isRejected() {
        return accepted != null && !accepted;
    }
    
    public Boolean getAccepted() {
        return accepted;
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }
    
    public Date getDateProcessed() {
		return dateProcessed;
	}

	public void setDateProcessed(Date dateProcessed) {
		this.dateProcessed = dateProcessed;
	}

	public String getProcessedBy() {
		return processedBy;
	}

	public void setProcessedBy(String processedBy) {
		this.processedBy = processedBy;
	}
	
	/**
     * @return the userFeedback
     */
    public List<UserFeedback> getUserFeedback() {
        return userFeedback;
    }

    /**
     * Sets the list of {@link UserFeedback}.
     * 
     * @param userFeedback to set
     */
    public void setUserFeedback(List<UserFeedback> userFeedback) {
        this.userFeedback = userFeedback;
    }
    

	public List<QuestionAttempt> getQuestionAttempts() {
        return questionAttempts;
    }

    public void setQuestionAttempts(List<QuestionAttempt> questionAttempts) {
        this.questionAttempts = questionAttempts;
    }
    
    // Looks the question up by its equals and hashCode, and returns null when the question has no
    // current attempt.
    public QuestionAttempt getCurrentQuestionAttempt(Question question){
        return this.getCurrentQuestionAttempts().get(question);
    }

    public Map<Question, QuestionAttempt> getCurrentQuestionAttempts() {
        return currentQuestionAttempts;
    }

    public void setCurrentQuestionAttempts(Map<Question, QuestionAttempt> currentQuestionAttempts) {
        this.currentQuestionAttempts = currentQuestionAttempts;
    }
    
    // Compares the argument against each entry's chunk number, scanning in list order and
    // returning the first match, or null when none matches or the list is empty.
    public ChunkProgress getChunkProgressByQuestionId(int questionId) {
        for (ChunkProgress chunkProgress : this.chunkProgressList){
            if (chunkProgress.getChunkNumber() == questionId){
                return chunkProgress;
            }
        }
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Reads the guids through the activity, so the output looks like [activityGuid, userGuid,
        // 2] for attempt number two.
        StringBuilder b = new StringBuilder("[");
        b.append(getActivityGuid()).append(", ");
        b.append(getUserGuid()).append(", ");
        b.append(getAttemptNumber()).append("]");
        return b.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Built from the activity's hash, which itself comes from its activity and user guids, and
        // the attempt number; with activity hash h and attempt 2 the result is (7 + h) * 7 + 2.
        // The generated id is not used, so the hash stays the same before and after saving.
        return (((1 * 7) + this.activity.hashCode()) * 7) + this.attemptNumber;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        AssessmentAttempt objAa;
        
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof AssessmentAttempt))
            return false;

        objAa = (AssessmentAttempt) obj;
        
        // Delegates to the activity's equality on its two guids, so attempts under separate
        // activity instances with the same guids and the same number count as equal.
        if (!this.activity.equals(objAa.getActivity()))
            return false;
        if (this.attemptNumber != objAa.getAttemptNumber())
            return false;

        return true;
    }
}
