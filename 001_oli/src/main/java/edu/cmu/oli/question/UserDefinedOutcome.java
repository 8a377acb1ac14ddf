/*
 * Records an outcome defined by a user for one part of an activity. Each row links to a Part
 * entity and owns one Outcome entity through a join column. The named queries fetch these rows by
 * activity, or by activity and part. Equality and hashing depend only on the activity identifier,
 * the part and the outcome, so two rows created by different users with the same three values are
 * equal.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "user_defined_outcome")
@NamedQueries(
    {
        // The second query binds a Part entity, not an id, so callers pass the same part object
        // that this row references.
        @NamedQuery(name= "UserDefinedOutcome.findByActivity", query = "SELECT o FROM UserDefinedOutcome o WHERE o.activityGuid = :activityGuid"),
        @NamedQuery(name= "UserDefinedOutcome.findByActivityAndPart", query = "SELECT o FROM UserDefinedOutcome o WHERE o.activityGuid = :activityGuid AND o.part = :part")
    }
)
public class UserDefinedOutcome implements Serializable {
    @Id @GeneratedValue
    private Long id;

    // The index on activity_guid supports the two named queries, which both filter on this column.
    @Column(name = "activity_guid", length = 32, nullable = false)
    @Index(name = "activity_guid_idx")
    private String activityGuid;

    // Many outcome rows may point to one part, and the foreign key column cannot be null.
    @ManyToOne
    @JoinColumn(name = "part_id", nullable = false)
    private Part part;

    // With cascade ALL, persisting, merging or removing this row does the same to its Outcome, and
    // eager fetching loads the Outcome together with this row.
    @OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @JoinColumn(name = "outcome_id", nullable = false)
    private Outcome outcome;

    // This field is required in the table but plays no part in equals or hashCode.
    @Column(name = "user_guid", length = 32, nullable = false)
    private String userGuid;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    private Date dateCreated;

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @return the activityGuid
     */
    public String getActivityGuid() {
        return activityGuid;
    }

    /**
     * @param activityGuid the activityGuid to set
     */
    public void setActivityGuid(String activityGuid) {
        this.activityGuid = activityGuid;
    }

    /**
     * @return the part
     */
    public Part getPart() {
        return part;
    }

    /**
     * @param part the part to set
     */
    public void setPart(Part part) {
        this.part = part;
    }

    /**
     * @return the outcome
     */
    public Outcome getOutcome() {
        return outcome;
    }

    /**
     * @param outcome the outcome to set
     */
    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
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
    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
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
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public String toString() {
        // Only the activity identifier and the part's own string form are printed. The outcome,
        // user and date are left out.
        StringBuilder sb = new StringBuilder("[");
        sb.append(getActivityGuid()).append(", ");
        sb.append(getPart()).append("]");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // For example, with field hashes a, b and c the result is ((1*7 + a)*7 + b)*7 + c,
        // wrapping on int overflow. All three fields must be set, or dereferencing them throws
        // NullPointerException.
        int hash = 1;

        hash = hash * 7 + this.activityGuid.hashCode();
        hash = hash * 7 + this.part.hashCode();
        hash = hash * 7 + this.outcome.hashCode();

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
        // The instanceof check lets subclasses compare equal to this class, unlike the exact-class
        // check in UserAssessmentOptions.
        if (!(object instanceof UserDefinedOutcome)) {
            return false;
        }

        UserDefinedOutcome obj = (UserDefinedOutcome) object;

        // The comparison follows the same three fields as hashCode, which keeps equal objects
        // hashing alike. The id, user and creation date are ignored.
        if (!this.activityGuid.equals(obj.getActivityGuid())) {
            return false;
        }
        if (!this.part.equals(obj.getPart())) {
            return false;
        }
        if (!this.outcome.equals(obj.getOutcome())) {
            return false;
        }

        return true;
    }
}
