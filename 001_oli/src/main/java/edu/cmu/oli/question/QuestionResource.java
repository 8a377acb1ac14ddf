package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Index;

/**
 * Knows about the resource guid and keeps track of the version number for a question resource.
 *
 */
@Entity
@Table(name="question_resource")
@NamedQueries( {
    // Rows share a resource GUID and differ by version. The "AllVersions" query returns the version
    // rows in ascending version order.
    @NamedQuery(name="findQuestionResourceByResource",
                query="SELECT r FROM QuestionResource r WHERE r.resourceGuid = :resourceGuid ORDER BY version ASC"
    ),
    @NamedQuery(name="findQuestionResourceAllVersions",
                query="SELECT r FROM QuestionResource r WHERE r.resourceGuid = :resourceGuid AND r.question.questionId = :localId ORDER BY r.version ASC"
    ),
    @NamedQuery(name="findQuestionResourceCurrentVersionNumber",
                query="SELECT max(r.version) FROM QuestionResource r WHERE r.resourceGuid = :resourceGuid AND r.question.questionId = :localId"
    ),
    @NamedQuery(name="findQuestionResourceCurrentVersion",
                query="SELECT r1 FROM QuestionResource r1 WHERE r1.resourceGuid = :resourceGuid AND r1.question.questionId = :localId AND r1.version = " +
                    "(SELECT max(r2.version) FROM QuestionResource r2 WHERE r2.resourceGuid = :resourceGuid AND r2.question.questionId = :localId)"
    ),
    @NamedQuery(name="findQuestionResourceSpecificVersion",
                query="SELECT r FROM QuestionResource r WHERE r.resourceGuid = :resourceGuid AND r.question.questionId = :localId AND r.version = :version"
    ),
    }
)
public class QuestionResource implements Serializable {

    /**
     * Database ID.
     */
    @Id
    @GeneratedValue
    private Long id;

    /**
     * Resource GUID without the version.
     */
    @Column(name="resource_guid", nullable=false, length=32)
    @Index(name="resource_guid_idx")
    private String resourceGuid;

    /**
     * Resource version.
     */
    @Column(name="version", nullable=false)
    private Long version = 1L;

    /**
     * Question for this version resource.
     */
    @OneToOne(cascade={CascadeType.ALL})
    @JoinColumn(name="question_id", nullable=false)
    private Question question;

    /**
     * Date and time this resource was created.
     */
    @Temporal(value=TemporalType.TIMESTAMP)
    @Column(name="date_created", nullable=false)
    private Date dateCreated;


    /**
     * Default constructor for JPA.
     */
    protected QuestionResource() {
    }

    /**
     * Creates a Question Resource with specified resource GUID and Question that is initialized at
     * version 1.
     *
     * @param resourceGuid the globally unique identifier for this Question Resource
     * @param question the current version of the Question content
     * @param dateCreated the Date and Time this resource version was created
     */
    public QuestionResource(String resourceGuid, Question question, Date dateCreated) {
        // Leaves version at its field default of 1.
        setResourceGuid(resourceGuid);
        setQuestion(question);
        setDateCreated(dateCreated);
    }

    /**
     * Creates a Question Resource with the specified version resource GUID and Question.
     *
     * @param resourceGuid the globally unique identifier for this Question Resource
     * @param version the version number of this Question Resource
     * @param question the current version of the Question content
     * @param dateCreated the Date and Time this resource version was created
     */
    public QuestionResource(String resourceGuid, Long version, Question question, Date dateCreated) {
        // Goes through setVersion so the version >= 1 rule is enforced here too.
        setResourceGuid(resourceGuid);
        setVersion(version);
        setQuestion(question);
        setDateCreated(dateCreated);
    }

    /**
     * Returns the primary database ID.
     *
     * @return database ID (may be null)
     */
    public Long getId() {
        return this.id;
    }

    /**
     * Returns the resource GUIS without version information.
     *
     * @return resource GUID string
     */
    public String getResourceGuid() {
        return resourceGuid;
    }

    /**
     * Sets the resource GUID without version information.  Only the primary database key
     * has control of this value.
     *
     * @param resourceGuid resource GUID string without version information
     */
    private void setResourceGuid(String resourceGuid) {
        // Explicit null checks mirror the non-null columns, so bad input fails at construction
        // instead of at flush.
        if (resourceGuid == null) {
            throw new NullPointerException("'resourceGuid' cannot be null");
        }
        this.resourceGuid = resourceGuid;
    }

    /**
     * Get the version of the resource.
     *
     * @return Version of this resource
     */
    public Long getVersion() {
        return version;
    }

    /**
     * Updates the resource version. Monotonically increasing version numbers conform
     * to <code>version >= 1</code>.
     *
     * @param version version number
     */
    public void setVersion(Long version) {
        if (version == null) {
            throw new NullPointerException("'version' cannot be null");
        }
        // Zero and negative versions are rejected. Version 1 is the first valid value.
        if (version < 1) {
            throw new IllegalArgumentException("version must be greater than zero");
        }
        this.version = version;
    }

    /**
     * Retrieves the Question content for the version of this resource.
     *
     * @return Question content for this version
     */
    public Question getQuestion() {
        return this.question;
    }

    /**
     * Changes the Question content for this version resource.
     *
     * @param question the question content
     */
    private void setQuestion(Question question) {
        if (question == null) {
            throw new NullPointerException("'question' cannot be null");
        }
        this.question = question;
    }

    /**
     * Returns the date and time this resource was created.
     *
     * @return date this version of the resource was created
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Sets the date and time this version of the resource was created.
     *
     * @param dateCreated Date and Time this version of the resource was created
     */
    private void setDateCreated(Date dateCreated) {
        if (dateCreated == null) {
            throw new NullPointerException("'dateCreated' cannot be null");
        }
        this.dateCreated = dateCreated;
    }

    // Used in log output; it shows only the GUID and version, not the question.
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        sb.append("resource=").append(resourceGuid).append(", ");
        sb.append("version=").append(version).append("]");
        return sb.toString();
    }

    // Identity is resource GUID plus version, matching equals. Both fields are non-null after
    // either public constructor, but an instance built by JPA's protected constructor relies on
    // loaded data for that. The question and database id take no part, so two unsaved objects with
    // the same GUID and version are equal.
    public int hashCode() {
        int result = 1;
        result = 7 * result + resourceGuid.hashCode();
        result = 7 * result + version.hashCode();
        return result;
    }

    public boolean equals(Object o) {
        if(o == this) return true;
        if(o == null) return false;
        if(!(o instanceof QuestionResource)) return false;
        QuestionResource qr = (QuestionResource)o;
        // Uses the getters on the other object, which works with a JPA proxy whose fields are not
        // loaded.
        if (!this.resourceGuid.equals(qr.getResourceGuid())) return false;
        if (!this.version.equals(qr.getVersion())) return false;
        return true;
    }

}
