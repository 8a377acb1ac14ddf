/*
 * Persists one JSON string of options per pairing of a user identifier and an activity identifier,
 * along with creation and update timestamps. The two named queries look rows up by activity alone
 * or by user and activity together. The constructor fills only the identifiers and the JSON.
 * Nothing in this class sets the id or the dates. Equality and hashing use the id, both
 * identifiers and the JSON, and ignore the dates.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "user_assessment_options")
@NamedQueries(
        {
                // The two queries bind the named parameters activityGuid, and userGuid plus
                // activityGuid, against the mapped field names rather than the column names.
                @NamedQuery(name = "UserAssessmentOptions.findByActivity", query = "SELECT d FROM UserAssessmentOptions d WHERE d.activityGuid = :activityGuid"),
                @NamedQuery(name = "UserAssessmentOptions.findByUserAndActivity", query = "SELECT d FROM UserAssessmentOptions d WHERE d.userGuid = :userGuid AND d.activityGuid = :activityGuid")
        }
)
public class UserAssessmentOptions implements Serializable {
    @Id @GeneratedValue
    private Long id;

    @Column(name = "user_guid", length = 32, nullable = false)
    private String userGuid;

    @Column(name = "activity_guid", length = 32, nullable = false)
    private String activityGuid;

    // The options are stored as a large object because the JSON text has no length limit here, and
    // the column rejects null.
    @Lob @Column(name = "options_json", nullable = false)
    private String optionsJson;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_updated")
    private Date dateUpdated;

    public UserAssessmentOptions() { }

    // The id stays null until the persistence provider assigns one through @GeneratedValue, and
    // both dates stay null unless their setters are called.
    public UserAssessmentOptions(String userGuid, String activityGuid, String optionsJson) {
        this.userGuid = userGuid;
        this.activityGuid = activityGuid;
        this.optionsJson = optionsJson;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getUserGuid() { return userGuid; }
    public void setUserGuid(String userGuid) { this.userGuid = userGuid; }

    public String getActivityGuid() { return activityGuid; }
    public void setActivityGuid(String activityGuid) { this.activityGuid = activityGuid; }

    public String getOptionsJson() { return optionsJson; }
    public void setOptionsJson(String optionsJson) { this.optionsJson = optionsJson; }

    public Date getDateCreated() { return dateCreated; }
    public void setDateCreated(Date dateCreated) { this.dateCreated = dateCreated; }

    public Date getDateUpdated() { return dateUpdated; }
    public void setDateUpdated(Date dateUpdated) { this.dateUpdated = dateUpdated; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact runtime class must match, so an instance of any subclass never equals a plain
        // instance, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        UserAssessmentOptions that = (UserAssessmentOptions) o;
        // The id and the JSON are compared null-safely, but userGuid and activityGuid are
        // dereferenced directly, so a null identifier on this object throws NullPointerException.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (!userGuid.equals(that.userGuid)) return false;
        if (!activityGuid.equals(that.activityGuid)) return false;
        return optionsJson != null ? optionsJson.equals(that.optionsJson) : that.optionsJson == null;
    }

    @Override
    public int hashCode() {
        // The hash uses the same four fields as equals, so equal objects hash alike. For example,
        // with a null id the result starts at 0, and each later field adds its hash after a
        // multiplication by 31, wrapping on int overflow.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + userGuid.hashCode();
        result = 31 * result + activityGuid.hashCode();
        result = 31 * result + (optionsJson != null ? optionsJson.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserAssessmentOptions{");
        sb.append("id=").append(id);
        sb.append(", userGuid='").append(userGuid).append('\'');
        sb.append(", activityGuid='").append(activityGuid).append('\'');
        // The full JSON text is included, so the output grows with the stored options.
        sb.append(", optionsJson='").append(optionsJson).append('\'');
        sb.append(", dateCreated=").append(dateCreated);
        sb.append(", dateUpdated=").append(dateUpdated);
        sb.append('}');
        return sb.toString();
    }
}
