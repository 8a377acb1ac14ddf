/*
 * Maps one version of a resource, identified by its GUID and a version number, to exactly one
 * Assessment, together with two flags and a creation timestamp. The table allows each
 * (resource_guid, version) pair only once. The named queries read that history in several ways:
 * every version newest first, the highest version number, the newest row, its attempt limits, or
 * one exact version. Constructors reject a null GUID, assessment or date, and equality follows the
 * same GUID and version pair that the unique constraint enforces.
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

/**
 * The database rejects a second row with the same resource_guid and version, so whoever writes a
 * new version must pick a number that is not yet taken.
 */
@Entity
@Table(name = "assessment_resource",
       uniqueConstraints = {@UniqueConstraint(columnNames = {"resource_guid", "version"})})
@NamedQueries({
  // findByResource orders by version descending, so its first row is the newest. The three
  // "current" queries below find the newest row through a max(version) subquery and return nothing
  // for an unknown GUID. findCurrentVersionNumber returns null in that case, because max over no
  // rows is null. findCurrentAttemptsAvailable returns (attemptsRecommended, attemptsMaxPossible)
  // rows, which is the argument order of the AttemptsAvailable constructor.
  @NamedQuery(name  = "AssessmentResource.findByResource",
              query = "SELECT r FROM AssessmentResource r " +
                      "WHERE r.resourceGuid = :resourceGuid " +
                      "ORDER BY version DESC"),

  @NamedQuery(name  = "AssessmentResource.findCurrentVersionNumber",
              query = "SELECT max(r.version) FROM AssessmentResource r " +
                      "WHERE r.resourceGuid = :resourceGuid"),

  @NamedQuery(name  = "AssessmentResource.findCurrentMaxAttempts",
              query = "SELECT r1.assessment.attemptsMaxPossible " +
                      "FROM AssessmentResource r1 " +
                      "WHERE r1.resourceGuid = :resourceGuid " +
                      "AND r1.version = " +
                      "(SELECT max(r2.version) " +
                      "FROM AssessmentResource r2 " +
                      "WHERE r2.resourceGuid = :resourceGuid)"),

  @NamedQuery(name  = "AssessmentResource.findCurrentAttemptsAvailable",
              query = "SELECT a.attemptsRecommended, a.attemptsMaxPossible " +
                      "FROM AssessmentResource r1 " +
                      "inner join r1.assessment a " +
                      "WHERE r1.resourceGuid = :resourceGuid " +
                      "AND r1.version = " +
                      "(SELECT max(r2.version) " +
                      "FROM AssessmentResource r2 " +
                      "WHERE r2.resourceGuid = :resourceGuid)"),

  @NamedQuery(name  = "AssessmentResource.findCurrentVersion",
              query = "SELECT r1 " +
                      "FROM AssessmentResource r1 " +
                      "WHERE r1.resourceGuid = :resourceGuid " +
                      "AND r1.version = " +
                      "(SELECT max(r2.version) " +
                      "FROM AssessmentResource r2 " +
                      "WHERE r2.resourceGuid = :resourceGuid)"),

  @NamedQuery(name  = "AssessmentResource.findByResourceAndVersion",
              query = "SELECT r FROM AssessmentResource r " +
                      "WHERE r.resourceGuid = :resourceGuid " +
                      "AND r.version = :version"),
 
})
public class AssessmentResource implements Serializable {
   
    // The persistence provider assigns this key, so it is null until the entity is persisted.
    @Id
    @GeneratedValue
    private Long id;
    
    // Each named query filters on this column, and the index serves those lookups.
    @Column(name = "resource_guid", nullable = false, length = 32)
    @Index(name = "resource_guid_idx")
    private String resourceGuid;
    
    // Starts at 1, so the three-argument constructor always produces a first version.
    @Column(name = "version", nullable = false)
    private Long version = 1L;
    
    // Cascade ALL applies persist, merge and remove on this resource to its Assessment as well.
    // The join column cannot be null, which matches the null check in setAssessment.
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "assessment_id", nullable = false)
    private Assessment assessment;
    
    // Neither flag takes part in equals or hashCode, so toggling them leaves an instance's
    // identity unchanged.
    @Column(name = "dynamic_structure", nullable = false)
    private boolean dynamicStructure = false;
    
    @Column(name = "submit_and_compare", nullable = false)
    private boolean submitAndCompare = false;
    
    // Stored with both date and time.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created", nullable = false)
    private Date dateCreated;
    
    // Used only by JPA, and skips all validation.
    protected AssessmentResource() {
    }

    // Leaves version at its default of 1.
    public AssessmentResource(String resourceGuid, Assessment assessment, Date dateCreated) {
        setResourceGuid(resourceGuid);
        setAssessment(assessment);
        setDateCreated(dateCreated);
    }

    // Validation runs in field order, so a null GUID is reported before a bad version.
    public AssessmentResource(String resourceGuid, Long version, Assessment assessment, Date dateCreated) {
        setResourceGuid(resourceGuid);
        setVersion(version);
        setAssessment(assessment);
        setDateCreated(dateCreated);
    }
    
    public Long getId() {
        return id;
    }

    public String getResourceGuid() {
        return resourceGuid;
    }

    // The GUID, assessment and date setters are private, so these values are fixed once the object
    // is constructed.
    private void setResourceGuid(String resourceGuid) {
        if (resourceGuid == null) {
            throw new NullPointerException("'resourceGuid' cannot be null");
        }
        this.resourceGuid = resourceGuid;
    }

    public Long getVersion() {
        return version;
    }

    // Version is part of equals and hashCode, so changing it on an instance held in a HashSet, or
    // used as a HashMap key, makes that instance unfindable there.
    public void setVersion(Long version) {
        if (version == null) {
            throw new NullPointerException("'version' cannot be null");
        }
        // For example, 0 and -3 are both rejected.
        if (version < 1) {
            throw new IllegalArgumentException("version must be greater than zero");
        }
        this.version = version;
    }

    public Assessment getAssessment() {
        return assessment;
    }

    private void setAssessment(Assessment assessment) {
        if (assessment == null) {
            throw new NullPointerException("'assessment' cannot be null");
        }
        this.assessment = assessment;
    }

    public boolean getDynamicStructure() {
        return dynamicStructure;
    }

    public void setDynamicStructure(boolean dynamicStructure) {
        this.dynamicStructure = dynamicStructure;
    }

    public boolean isSubmitAndCompare() {
        return submitAndCompare;
    }

    public void setSubmitAndCompare(boolean submitAndCompare) {
        this.submitAndCompare = submitAndCompare;
    }
    
    public Date getDateCreated() {
        return dateCreated;
    }

    private void setDateCreated(Date dateCreated) {
        if (dateCreated == null) {
            throw new NullPointerException("'dateCreated' cannot be null");
        }
        this.dateCreated = dateCreated;
    }
    
    @Override
    public String toString() {
        // Produces output such as "[resource=abc, version=2]".
        StringBuilder builder = new StringBuilder("[");
        builder.append("resource=").append(resourceGuid).append(", ");
        builder.append("version=").append(version).append("]");
        return builder.toString();
    }
    
    @Override
    public int hashCode() {
        // With a GUID hash h and version 2, the result is (1*7 + h)*7 + 2 = 51 + 7h. Any overflow
        // wraps silently.
        int hash = 1;
        hash = hash * 7 + resourceGuid.hashCode();
        hash = hash * 7 + version.hashCode();
        return hash;
    }
    
    @Override
    public boolean equals(Object all) {
        // The instanceof test also accepts subclasses.
        if (all == this) {
            return true;
        }
        else if (all == null) {
            return false;
        }
        else if (!(all instanceof AssessmentResource)) {
            return false;
        }
        AssessmentResource resource = (AssessmentResource) all;
        // Only the GUID and version are compared. The id, assessment, flags and date are ignored,
        // so two objects describing the same version are equal.
        if (!resourceGuid.equals(resource.getResourceGuid())) {
            return false;
        }
        if (!version.equals(resource.getVersion())) {
            return false;
        }
        return true;
    }
}
