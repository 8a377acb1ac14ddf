/*
 * JPA entity holding one AssessmentOptions record per activity, keyed by the activity's GUID in
 * table activity_defaults. The public constructor rejects a null GUID or null options, equals,
 * hashCode and toString rest on the GUID alone, and only the creation date can be changed
 * afterward.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Domain Object for Assessment Activity Defaults
 *
 *
 */
@Entity
@Table(name="activity_defaults")
public class ActivityDefaults
    implements Serializable
{
    @Id
    @Column(name="activity_guid", nullable=false, length=32)
    private String activityGuid;

    /**
     * CascadeType.ALL makes persisting or removing these defaults do the same to the linked
     * options row, and the join column may not be null.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name="assessment_options_id", nullable=false)
    private AssessmentOptions options;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="date_created")
    private Date dateCreated;

    /**
     * No-argument constructor for JPA to instantiate rows; application code should use the public
     * constructor, which sets and checks both fields.
     */
    protected ActivityDefaults() {}

    public ActivityDefaults(String activityGuid, AssessmentOptions options) {
        setActivityGuid(activityGuid);
        setOptions(options);
    }

    public String getActivityGuid() {
        return this.activityGuid;
    }

    public AssessmentOptions getOptions() {
        return options;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String toString() {
        return this.activityGuid;
    }

    /**
     * Starts at 1 and multiplies by 7 before adding the GUID's hash, so a GUID hashing to 10 gives
     * 1*7+10 = 17; this agrees with equals, which also compares only the GUID.
     */
    public int hashCode() {
        int h = 1;
        h = h * 7 + this.activityGuid.hashCode();
        return h;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if ((o instanceof ActivityDefaults) == false) return false;
        ActivityDefaults d = (ActivityDefaults) o;
        if (this.activityGuid.equals(d.getActivityGuid()) == false) return false;
        return true;
    }

    private void setActivityGuid(String activityGuid) {
        if (activityGuid == null) {
            throw new NullPointerException("'activityGuid' cannot be null");
        }
        this.activityGuid = activityGuid;
    }

    private void setOptions(AssessmentOptions options) {
        if (options == null) {
            throw new NullPointerException("'options' cannot be null");
        }
        this.options = options;
    }
}
