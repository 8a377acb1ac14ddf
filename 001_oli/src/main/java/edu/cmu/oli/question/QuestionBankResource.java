/*
 * Stores successive versions of a question bank under one resource GUID, one row per GUID and
 * version, with the pair unique at the table level. Named queries return the highest version
 * number, a specific version, every version newest first, or the newest row itself. A new resource
 * gets version 1 unless the four-argument constructor supplies one, and identity in equals and
 * hashCode is the GUID plus version.
 */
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
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Index;
import org.hibernate.validator.Min;

@Entity
@Table(name = "question_bank_resource",
    uniqueConstraints = @UniqueConstraint(columnNames = { "resource_guid", "version" })
)
@NamedQueries({
    // max over no rows yields null, so this returns null for a GUID that has never been stored.
    @NamedQuery(
        name = "QuestionBankResource.findCurrentVersionNumber",
        query = "SELECT max(r.version) FROM QuestionBankResource r WHERE r.resourceGuid = :resourceGuid"),
    @NamedQuery(
        name = "QuestionBankResource.findByResourceAndVersion",
        query = "SELECT r " +
                "FROM QuestionBankResource r " +
                "WHERE r.resourceGuid = :resourceGuid AND r.version = :version"),
    @NamedQuery(
        name = "QuestionBankResource.findByResource",
        query = "SELECT r " +
                "FROM QuestionBankResource r " +
                "WHERE r.resourceGuid = :resourceGuid " +
                "ORDER BY version DESC"),
    @NamedQuery(
        name = "QuestionBankResource.findCurrentVersion",
        query = "SELECT r1 " +
                "FROM QuestionBankResource r1 " +
                "WHERE r1.resourceGuid = :resourceGuid AND r1.version = " +
                    "(SELECT max(r2.version) FROM QuestionBankResource r2 " +
                    "WHERE r2.resourceGuid = :resourceGuid)")
})
public class QuestionBankResource implements Serializable {

    @Id
    @GeneratedValue
    private Long id;

    // Limited to 32 characters and indexed because every named query filters on it.
    @Column(name = "resource_guid", nullable = false, length = 32)
    @Index(name = "resource_guid_idx")
    private String resourceGuid;

    // Starts at 1 so the three-argument constructor yields a first version without calling
    // setVersion.
    @Column(name = "version", nullable = false)
    @Min(0)
    private Long version = 1L;

    // Cascade ALL means persisting or removing this resource does the same to its bank; each
    // resource must have a bank.
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "question_bank_id", nullable = false)
    private QuestionBank questionBank;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created", nullable = false)
    private Date dateCreated;

    protected QuestionBankResource() {
        // required by Hibernate; do nothing
    }

    // Leaves version at its default of 1.
    public QuestionBankResource(String resourceGuid, QuestionBank bank, Date dateCreated) {
        setResourceGuid(resourceGuid);
        setQuestionBank(bank);
        setDateCreated(dateCreated);
    }

    // Validates the version through setVersion, so null or values below 1 throw here.
    public QuestionBankResource(String resourceGuid, Long version, QuestionBank bank, Date dateCreated) {
        setResourceGuid(resourceGuid);
        setVersion(version);
        setQuestionBank(bank);
        setDateCreated(dateCreated);
    }

    public Long getId() {
        return this.id;
    }

    public String getResourceGuid() {
        return this.resourceGuid;
    }

    private void setResourceGuid(String resourceGuid) {
        if (resourceGuid == null) {
            throw new NullPointerException("'resourceGuid' cannot be null");
        }
        this.resourceGuid = resourceGuid;
    }

    public Long getVersion() {
        return this.version;
    }

    // The only public setter on an identity field; changing the version of an instance already in
    // a hash-based collection changes its hash code, so it can no longer be found there.
    public void setVersion(Long version) {
        if (version == null) {
            throw new NullPointerException("'version' cannot be null");
        }
        if (version < 1) {
            throw new IllegalArgumentException("version must be greater than zero");
        }
        this.version = version;
    }

    public QuestionBank getQuestionBank() {
        return this.questionBank;
    }

    private void setQuestionBank(QuestionBank questionBank) {
        if (questionBank == null) {
            throw new NullPointerException("'questionBank' cannot be null");
        }
        this.questionBank = questionBank;
    }

    public Date getDateCreated() {
        return this.dateCreated;
    }

    private void setDateCreated(Date dateCreated) {
        if (dateCreated == null) {
            throw new NullPointerException("'dateCreated' cannot be null");
        }
        this.dateCreated = dateCreated;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        builder.append("resource=").append(this.resourceGuid).append(", ");
        builder.append("version=").append(this.version).append("]");
        return builder.toString();
    }

    // Gives 49 + 7·g + v for GUID hash g and version hash v, matching the two fields compared in
    // equals.
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 7 + this.resourceGuid.hashCode();
        hash = hash * 7 + this.version.hashCode();
        return hash;
    }

    // Compares GUID and version only, so the generated id and the bank contents play no part in
    // equality.
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (!(o instanceof QuestionBankResource)) return false;
        QuestionBankResource resource = (QuestionBankResource)o;
        if (!this.resourceGuid.equals(resource.getResourceGuid())) return false;
        if (!this.version.equals(resource.getVersion())) return false;
        return true;
    }
}
