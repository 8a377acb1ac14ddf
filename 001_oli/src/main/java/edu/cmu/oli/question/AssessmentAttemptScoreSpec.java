package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.Map;

/**
 * Specifies scoring information for an assessment attempt.
 *
 */
public class AssessmentAttemptScoreSpec implements Serializable {

    /**
     * No setter checks for null. hashCode and equals dereference activityGuid and userGuid and
     * throw if either is unset.
     */
    private String activityGuid;
    private String userGuid;
    private int attemptNumber;
    /**
     * Keyed by a Long per question part. The map may be null until setScoreSpecs is called.
     */
    private Map<Long, PartAttemptScoreSpec> scoreSpecs;
    
    /**
     * Returns the id of this attempts Assessment.
     * 
     * @return currently assigned assessment id
     */
    public String getActivityGuid() {
        return activityGuid;
    }

    /**
     * Assigns the id of this attempts Assessment.
     * 
     * @param activityGuid currently assigned assessment id
     */
    public void setActivityGuid(String activityGuid) {
        this.activityGuid = activityGuid;
    }

    /**
     * Returns the id of the user this attempt belongs to.
     * 
     * @return user id
     */
    public String getUserGuid() {
        return userGuid;
    }

    /**
     * Assigns the id of the user this attempt belongs to.
     * 
     * @param userGuid user id
     */
    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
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
    public void setAttemptNumber(int attemptNumber) {
        this.attemptNumber = attemptNumber;
    }
    
    /**
     * Returns the scoring specifications for each question part of this assessment.
     * 
     * @return scoring specifications
     */
    public Map<Long, PartAttemptScoreSpec> getScoreSpecs() {
        return scoreSpecs;
    }

    /**
     * Assigns the scoring specifications for each question part of this assessment.
     * 
     * @param scoreSpecs scoring specifications
     */
    public void setScoreSpecs(Map<Long, PartAttemptScoreSpec> scoreSpecs) {
        this.scoreSpecs = scoreSpecs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        b.append(this.activityGuid).append(", ");
        b.append(this.userGuid).append(", ");
        b.append(this.attemptNumber).append("]");
        return b.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares. For example, guid hashes 2 and 3 with
        // attempt 1 give ((7 + 2) * 7 + 3) * 7 + 1 = 463.
        return (((((1 * 7) + this.activityGuid.hashCode()) * 7) + this.userGuid.hashCode()) * 7) + this.attemptNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        AssessmentAttemptScoreSpec spec;
        
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof AssessmentAttemptScoreSpec))
            return false;

        spec = (AssessmentAttemptScoreSpec) obj;
        
        // scoreSpecs is not compared. Specs for the same attempt are equal whatever their
        // contents.
        if (!this.activityGuid.equals(spec.getActivityGuid()))
            return false;
        if (!this.userGuid.equals(spec.getUserGuid()))
            return false;
        if (this.attemptNumber != spec.getAttemptNumber())
            return false;

        return true;
    }
}
