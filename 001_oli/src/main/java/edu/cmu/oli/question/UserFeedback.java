/*
 * Stores a user's free-text feedback with a creation time and a last-modified time. The setters
 * reject null values and keep the creation time no later than the last-modified time. The user
 * identifier and the creation date can only be set inside this class, through the constructors, so
 * callers can change only the text and the last-modified time. Equality and hashing use the user
 * identifier and the text alone.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "user_feedback")
public class UserFeedback implements Serializable {
    @Id @GeneratedValue
    private Long id;

    @Column(name = "user_guid", length = 32, nullable = false)
    private String userGuid;

    /**
     * The feedback text is a large object with no length limit and cannot be null.
     */
    @Lob @Column(name = "feedback", nullable = false)
    private String feedback;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created", nullable = false)
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_modified")
    private Date lastModified;

    // For JPA
    protected UserFeedback() {
    }

    /**
     * The creation date is set first, while lastModified is still null, so that check is skipped.
     * setLastModified then compares two equal dates, and after() returns false, so construction
     * succeeds.
     */
    public UserFeedback(String userGuid, String feedback, Date dateCreated) {
        setUserGuid(userGuid);
        setFeedback(feedback);
        setDateCreated(dateCreated);
        setLastModified(dateCreated);
    }

    /**
     * The id is not copied, so the copy is a new entity. The dates are cloned, so changing a Date
     * in the copy does not change the original. lastModified is copied only when the source has
     * one.
     */
    public UserFeedback(UserFeedback feedback) {
        if(feedback == null)
            throw new NullPointerException("'other' cannot be null");

        setUserGuid(feedback.getUserGuid());
        setFeedback(feedback.getFeedback());
        setDateCreated((Date)feedback.getDateCreated().clone());
        if(feedback.getLastModified() != null)
            setLastModified((Date)feedback.getLastModified().clone());
    }

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @return the userGuid
     */
    public String getUserGuid() {
        return userGuid;
    }

    /**
     * @param userGuid the userGuid to set
     */
    private void setUserGuid(String userGuid) {
        // A private setter means the user identifier is fixed once construction finishes.
        if(userGuid == null)
            throw new NullPointerException("'userGuid' cannot be null");
        this.userGuid = userGuid;
    }

    /**
     * @return the feedback
     */
    public String getFeedback() {
        return feedback;
    }

    /**
     * @param feedback the feedback to set
     */
    public void setFeedback(String feedback) {
        if(feedback == null)
            throw new NullPointerException("'feedback' cannot be null");
        this.feedback = feedback;
    }

    /**
     * @return the dateCreated
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * @param dateCreated the dateCreated to set
     */
    private void setDateCreated(Date dateCreated) {
        if(dateCreated == null)
            throw new NullPointerException("'dateCreated' cannot be null");

        // Equal timestamps are allowed. Only a creation date strictly after lastModified is
        // rejected.
        if(lastModified != null) {
            if(dateCreated.after(lastModified))
                throw new IllegalArgumentException("date created cannot occur after last modified");
        }
        this.dateCreated = dateCreated;
    }

    /**
     * @return lastModified
     */
    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        if(lastModified == null)
            throw new NullPointerException("'lastModified' cannot be null");

        // For example, with dateCreated at 10:00, passing 09:00 throws IllegalArgumentException
        // and leaves the old value in place.
        if(dateCreated != null) {
            if(dateCreated.after(lastModified))
                throw new IllegalArgumentException("date created cannot occur after last modified");
        }
        this.lastModified = lastModified;
    }

    @Override
    public String toString() {
        // Only the feedback text is returned, without the user or the dates.
        return this.feedback;
    }

    @Override
    public int hashCode() {
        int hash = 1;

        // The hash is (1*7 + userHash)*7 + feedbackHash, wrapping on overflow, and it matches the
        // fields compared in equals.
        hash = hash * 7 + this.userGuid.hashCode();
        hash = hash * 7 + this.feedback.hashCode();

        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (!(object instanceof UserFeedback)) {
            return false;
        }

        UserFeedback obj = (UserFeedback) object;

        // The id and both dates are ignored, so two rows from one user with the same text are
        // equal.
        if (!this.userGuid.equals(obj.getUserGuid())) {
            return false;
        }
        if (!this.feedback.equals(obj.getFeedback())) {
            return false;
        }

        return true;
    }
}
