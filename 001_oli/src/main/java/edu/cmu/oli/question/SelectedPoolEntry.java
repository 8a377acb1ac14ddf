/*
 * Persists one record per pool entry chosen for a user in a section, keyed by section, user,
 * resource and pool GUID strings plus the chosen entry ID and a creation timestamp. The named
 * queries read back or delete these records either for a section, user and pool, or narrowed
 * further by resource. Two more queries bulk-remove every record of a resource or of a section.
 * Equality and hashing cover the five identifying strings and leave out the generated id and the
 * timestamp, so an unsaved entry and its stored copy compare equal.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Index;

@Entity
@Table(name="selected_pool_entry")
@NamedQueries({
    // The two Resource variants add e.resourceGuid to the filter of their Section counterparts, so
    // a Section lookup returns the entries a user got from a pool across every resource in the
    // section. The DELETE statements are bulk JPQL operations run through executeUpdate, so they
    // remove rows without loading the entities.
    @NamedQuery(name="removeSelectedPoolEntriesByResource", 
                query="DELETE FROM SelectedPoolEntry e " +
                      "WHERE e.resourceGuid = :resourceGuid"),
    @NamedQuery(name="removeSelectedPoolEntriesBySection", 
                query="DELETE FROM SelectedPoolEntry e " +
                      "WHERE e.sectionGuid = :sectionGuid"),
    @NamedQuery(name="findSelectedPoolEntriesSection",
                query="SELECT e FROM SelectedPoolEntry e " +
                      "WHERE e.sectionGuid = :sectionGuid AND " +
                            "e.userGuid = :userGuid AND " +
                            "e.poolId = :poolId"),
    @NamedQuery(name="findSelectedPoolEntriesResource",
                query="SELECT e FROM SelectedPoolEntry e " +
                      "WHERE e.sectionGuid = :sectionGuid AND " +
                            "e.userGuid = :userGuid AND " +
                            "e.resourceGuid = :resourceGuid AND " +
                            "e.poolId = :poolId"),
    @NamedQuery(name="clearSelectedPoolEntryHistorySection",
                query="DELETE FROM SelectedPoolEntry e " +
                      "WHERE e.sectionGuid = :sectionGuid AND " +
                            "e.userGuid = :userGuid AND " +
                            "e.poolId = :poolId"),
    @NamedQuery(name="clearSelectedPoolEntryHistoryResource",
                query="DELETE FROM SelectedPoolEntry e " +
                      "WHERE e.sectionGuid = :sectionGuid AND " +
                            "e.userGuid = :userGuid AND " +
                            "e.resourceGuid = :resourceGuid AND " +
                            "e.poolId = :poolId")  
})
public class SelectedPoolEntry implements Serializable {
    //....................................................
    // Properties
    //....................................................
    @Id
    @GeneratedValue
    private Long id;

    // Section and resource GUID columns each carry a Hibernate index, matching the lookups and
    // bulk deletes that filter on them; GUID columns are limited to 32 characters, while pool and
    // entry IDs have no set length.
    @Column(name="section_guid", nullable=false, length=32)
    @Index(name="section_guid_idx")
    private String sectionGuid;

    @Column(name="user_guid", nullable=false, length=32)
    private String userGuid;

    @Column(name="resource_guid", nullable=false, length=32)
    @Index(name="resource_guid_idx")
    private String resourceGuid;

    @Column(name="pool_id", nullable=false)
    private String poolId;

    @Column(name="entry_id", nullable=false)
    private String entryId;

    // Stored as a full date-and-time value; the column is non-null, so callers must set it before
    // the entity is persisted.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="date_created", nullable=false)
    private java.util.Date dateCreated;

    //....................................................
    // Methods
    //....................................................
    public Long getId() {
        // Null until the persistence provider assigns a generated value on persist.
        return this.id;
    }

    public String getSectionGuid() {
        return this.sectionGuid;
    }

    public void setSectionGuid(String sectionGuid) {
        this.sectionGuid = sectionGuid;
    }

    public String getUserGuid() {
        return this.userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public String getResourceGuid() {
        return this.resourceGuid;
    }

    public void setResourceGuid(String resourceGuid) {
        this.resourceGuid = resourceGuid;
    }

    public String getPoolId() {
        return this.poolId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }

    public String getEntryId() {
        return this.entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof SelectedPoolEntry)) {
            return false;
        }

        final SelectedPoolEntry other = (SelectedPoolEntry) obj;

        // Each of the five comparisons treats two nulls as equal and a null against a value as
        // unequal, then falls back to String.equals, which is case-sensitive.
        if ((this.sectionGuid == null) ? (other.sectionGuid != null) : 
            !this.sectionGuid.equals(other.sectionGuid)) {
            return false;
        }

        if ((this.userGuid == null) ? (other.userGuid != null) :
            !this.userGuid.equals(other.userGuid)) {
            return false;
        }

        if ((this.resourceGuid == null) ? (other.resourceGuid != null) :
            !this.resourceGuid.equals(other.resourceGuid)) {
            return false;
        }

        if ((this.poolId == null) ? (other.poolId != null) : 
            !this.poolId.equals(other.poolId)) {
            return false;
        }

        if ((this.entryId == null) ? (other.entryId != null) :
            !this.entryId.equals(other.entryId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same five fields as equals, using 0 for null, so equal entries hash alike.
        // With every field null the result is 3 × 53^5 = 1254586479; larger values wrap around in
        // int arithmetic.
        int hash = 3;
        hash = 53 * hash + ((this.sectionGuid != null) ? 
                                 this.sectionGuid.hashCode() : 0);
        hash = 53 * hash + ((this.userGuid != null) ? 
                                 this.userGuid.hashCode() : 0);
        hash = 53 * hash + ((this.resourceGuid != null) ?
                                 this.resourceGuid.hashCode() : 0);
        hash = 53 * hash + ((this.poolId != null) ?
                                 this.poolId.hashCode() : 0);
        hash = 53 * hash + ((this.entryId != null) ?
                                 this.entryId.hashCode() : 0);
        return hash;
    }
}
