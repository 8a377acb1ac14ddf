package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.hibernate.annotations.Index;

/**
 * AssessmentActivity represents an assessment that a user has encountered within course
 * content along with the user's activity related to that assessment. There may be only
 * one activity record per assessment per user.
 * 
 */
@Entity
@Table(name="assessment_activity", uniqueConstraints=@UniqueConstraint(columnNames={"activity_guid","user_guid"}))
@NamedQueries( {
    // Each query matches on the guid columns only. Under the unique constraint on (activity_guid,
    // user_guid), findByActivityAndUser yields at most one row.
    @NamedQuery(name="AssessmentActivity.findByActivityAndUser", query="SELECT a FROM AssessmentActivity a WHERE a.activityGuid = :activityGuid AND a.userGuid = :userGuid"),
    @NamedQuery(name="AssessmentActivity.findByActivity", query="SELECT a FROM AssessmentActivity a WHERE a.activityGuid = :activityGuid"),
    @NamedQuery(name="AssessmentActivity.findByUser", query="SELECT a FROM AssessmentActivity a WHERE a.userGuid = :userGuid")
})
public class AssessmentActivity implements Serializable {
    
    // ID used internally for database operations
    @Id @GeneratedValue
    private Long id;
    
	// Set once through the constructor's null check and never changed afterwards. This keeps
	// hashCode and equals stable while the object sits in a hash-based collection.
	@Column(name="activity_guid", nullable=false)
    @Index(name="activity_guid_idx")
    private String activityGuid;
    
    // Same rule as activityGuid: non-null, fixed at construction, and part of equals and hashCode.
    @Column(name="user_guid", nullable=false)
    @Index(name="user_guid_idx")
    private String userGuid;
    
    // Nullable wrapper, so null means no score is recorded. This is distinct from a score of zero.
    @Column(name="overall_score")
    private Integer overallScore;
    
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="last_accessed")
    private Date lastAccessed;
    
    // A non-null value is what isStarted reports. isUserScoringRequired depends on it.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="date_started")
    private Date dateStarted;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="last_modified")
    private Date lastModified;
    
    // A non-null value is what isScored reports. Clearing it makes a started activity require
    // scoring again.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="date_scored")
    private Date dateScored;
    
    // A non-null value is what isCompleted reports. No other field affects completion.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="date_completed")
    private Date dateCompleted;

    // Not persisted. It is null after loading from the database until setOptions is called.
    @Transient
    private AssessmentOptions options;
    
    // Chosen separately from the attempts list and may be null. It can differ from
    // findCurrentAttempt, which picks by start date. With CascadeType.ALL, persist and remove also
    // apply to the referenced attempt.
    @OneToOne(cascade=CascadeType.ALL)
    @JoinColumn(name="current_attempt_id", nullable=true)
    private AssessmentAttempt currentAttempt;
    
    // AssessmentAttempt.activity owns this relation. Adding to this list alone does not set the
    // foreign key, so each attempt must be built with this activity. The order by attemptNumber
    // applies only when the list is loaded.
    @OneToMany(cascade=CascadeType.ALL, mappedBy="activity")
    @OrderBy("attemptNumber ASC")
    private List<AssessmentAttempt> attempts = new ArrayList<AssessmentAttempt>();
    
    // Used for optimistic locking. A concurrent update of the same row fails on a stale version
    // rather than overwriting it.
    @Version
    @Column(name="version")
    private Long version;
    
    
    /**
     * Constructor used internally by Object/Relational Mapping mechanism.
     */
    protected AssessmentActivity() {
        
    }
    
    /**
     * Constructs an AssessmentActivity with the given assessment and user identifiers.
     * 
     * @param activityGuid assessment identifier
     * @param userGuid user identifier
     */
    public AssessmentActivity(String activityGuid, String userGuid) {
        // Both setters reject null, so a constructed instance always has both guids. equals,
        // hashCode and toString depend on this.
        setActivityGuid(activityGuid);
        setUserGuid(userGuid);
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
     * Returns the id of this activity's Assessment.
     * 
     * @return currently assigned assessment id
     */
	public String getActivityGuid() {
		return activityGuid;
	}

	/**
	 * Assigns the id of this activity's Assessment.
	 * 
	 * @param activityGuid currently assigned assessment id
	 */
	private void setActivityGuid(String activityGuid) {
        if (activityGuid == null)
            throw new NullPointerException("'activityGuid' cannot be null");
		this.activityGuid = activityGuid;
	}

	/**
	 * Returns the id of the user this activity belongs to.
	 * 
	 * @return user id
	 */
	public String getUserGuid() {
		return userGuid;
	}

    /**
     * Assigns the id of the user this activity belongs to.
     * 
     * @param userGuid user id
     */
	private void setUserGuid(String userGuid) {
        if (userGuid == null)
            throw new NullPointerException("'userGuid' cannot be null");
		this.userGuid = userGuid;
	}

	/**
	 * Returns the overall score of this activity.
	 * 
	 * @return score out of 100
	 */
	public Integer getOverallScore() {
		return overallScore;
	}

	/**
	 * Assigns the overall score of this activity.
	 * 
	 * @param overallScore score out of 100
	 */
	public void setOverallScore(Integer overallScore) {
		this.overallScore = overallScore;
	}

	/**
	 * Returns the date this activity was last accessed.
	 * 
	 * @return last accessed date
	 */
	public Date getLastAccessed() {
        return lastAccessed;
    }

    /**
     * Assigns the date this activity was last accessed.
     * 
     * @param lastAccessed last accessed date
     */
    public void setLastAccessed(Date lastAccessed) {
        this.lastAccessed = lastAccessed;
    }
	
	/**
	 * Returns true if this activity has been started or false if not.
	 * 
	 * @return true if started else false
	 */
	public boolean isStarted() {
	    return this.dateStarted != null;
	}
    
    /**
     * Returns the date this activity was started (first access).
     * 
     * @return date started
     */
	public Date getDateStarted() {
        return dateStarted;
    }

    /**
     * Assigns the date this activity was started.
     * 
     * @param dateStarted date started
     */
    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    /**
     * Returns the date this activity was last modified.
     * 
     * @return last modified date
     */
	public Date getLastModified() {
        return lastModified;
    }

    /**
     * Assigns the date this activity was last modified.
     * 
     * @param lastModified last modified date
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
	
    /**
	 * Returns true if this activity has been scored or false if not.
	 * 
	 * @return true if scored else false
	 */
	public boolean isScored() {
	    return this.dateScored != null;
	}
	
    /**
     * Returns the date this activity was scored.
     * 
     * @return date scored
     */
	public Date getDateScored() {
        return dateScored;
    }

    /**
     * Assigns the date this activity was scored.
     * 
     * @param dateScored date scored
     */
    public void setDateScored(Date dateScored) {
        this.dateScored = dateScored;
    }

    /**
     * Returns true if this activity has been completed or false if not.
     * 
     * @return true if completed else false
     */
    public boolean isCompleted() {
        return this.dateCompleted != null;
    }

    /**
     * Returns the date this activity was completed.
     * 
     * @return date completed
     */
    public Date getDateCompleted() {
        return dateCompleted;
    }

    /**
     * Assigns the date this activity was completed.
     * 
     * @param dateCompleted date completed
     */
    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    /**
     * Returns the options for this activity.
     * 
     * @return assessment options
     */
    public AssessmentOptions getOptions() {
        return options;
    }

    /**
     * Assigns the options for this activity
     * 
     * @param options assessment options
     */
    public void setOptions(AssessmentOptions options) {
        this.options = options;
    }

    /**
     * Returns the attempt for this assessment currently chosen by the user or instructor
     * for submission.
     * 
     * @return attempt currently chosen for submission or null if no attempt has been chosen
     */
    public AssessmentAttempt getCurrentAttempt() {
        return currentAttempt;
    }

    /**
     * Assigns the current attempt for this assessment.
     * 
     * @param currentAttempt attempt currently chosen for submission
     */
    public void setCurrentAttempt(AssessmentAttempt currentAttempt) {
        this.currentAttempt = currentAttempt;
    }
	
    /**
     * Returns the most recently started attempt.
     * 
     * @return latest started attempt or null if no attempt has been started
     */
    public AssessmentAttempt findCurrentAttempt() {
        AssessmentAttempt currentAttempt = null;
        
        // This is a linear scan with no dependence on list order. Attempts with a null start date
        // are skipped.
        for (AssessmentAttempt attempt : attempts) {
            if (attempt.getDateStarted() != null) {
                // Only a strictly later date replaces the candidate. On equal start dates the
                // first one in list order wins.
                if (currentAttempt == null)
                    currentAttempt = attempt;
                else if (attempt.getDateStarted().after(currentAttempt.getDateStarted()))
                    currentAttempt = attempt;
            }
        }
        
        // Returns null when the list is empty or when no attempt has a start date.
        return currentAttempt;
    }

    /**
     * Returns a list of all attempts that this user has made for this assessment.
     * 
     * @return list of attempt records
     */
    public List<AssessmentAttempt> getAttempts() {
        // Returns the live list rather than a copy. Changes made through it change this entity's
        // mapped collection.
        return attempts;
    }

    /**
     * Assigns the list of all attempts that this user has made for this assessment.
     * 
     * @param attempts list of attempt records
     */
    public void setAttempts(List<AssessmentAttempt> attempts) {
        // Replacing the list bypasses addAttempt's null check. Passing null makes hasAttempts and
        // getNumAttempts throw.
        this.attempts = attempts;
    }
    
    /**
     * Returns true if this activity requires user scoring or false if not.
     * 
     * @return true if user scoring required else false
     */
    public boolean isUserScoringRequired() {
        
        // Scoring is required only if this activity has been started
        if (!isStarted())
            return false;
        
        // Is scoring complete?
        return !isScored();
    }
    
    /**
     * Returns true if this activity has an attempt to process or false if not.
     * 
     * @return true if attempt exists else false
     */
    public boolean hasAttempts() {
        return !attempts.isEmpty();
    }
    
    /**
     * Returns the number of attempts for this activity.
     * 
     * @return number of attempts
     */
    public int getNumAttempts() {
        return attempts.size();
    }
    
    /**
     * Returns the activity attempt that corresponds to the given index.
     * 
     * @return activity attempt
     */
    public AssessmentAttempt getAttempt(int index) {
        // Throws IndexOutOfBoundsException outside 0..size-1. The index is a list position, not an
        // attempt number.
        return attempts.get(index);
    }

    /**
     * Adds a new attempt to the list of attempts.
     * 
     * @param attempt non-null activity attempt
     */
    public void addAttempt(AssessmentAttempt attempt) {
        if(attempt == null)
            throw new NullPointerException("'attempt' cannot be null");
       
        // Attempt numbers and ordering are not checked here. Duplicates hit the unique constraint
        // only on flush.
        this.attempts.add(attempt);
    }
    
    /**
     * Returns an iterator over all attempts.
     * 
     * @return iterator over all attempts
     */
    public Iterator<AssessmentAttempt> attempts() {
        return getAttempts().iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        b.append(this.activityGuid).append(", ");
        b.append(this.userGuid).append("]");
        return b.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals. For example, with guid hashes 2 and 3 the result is
        // ((7 + 2) * 7) + 3 = 66.
        return (((1 * 7) + this.activityGuid.hashCode()) * 7) + this.userGuid.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        AssessmentActivity objAa;
        
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        // An instanceof check rather than getClass, so ORM proxy subclasses of this entity can
        // still compare equal.
        if (!(obj instanceof AssessmentActivity))
            return false;

        objAa = (AssessmentActivity) obj;
        
        // The id is ignored. Two unsaved instances with the same guids are equal, which matches
        // the unique constraint.
        if (!this.activityGuid.equals(objAa.getActivityGuid()))
            return false;
        if (!this.userGuid.equals(objAa.getUserGuid()))
            return false;

        return true;
    }
}
