package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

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

/**
 * {@code PoolResource} is a persistent entity that represents a versioned
 * {@link Pool} resource.
 * <p>
 * {@code PoolResource} is a join of a string identifying a pool resource and a
 * versioned object that wraps a {@code Pool} object. The join is needed so that
 * multiple instances of a {@code Pool} object, of different versions, can
 * potentially be assigned the same resource identifier.
 * </p>
 */
@Entity
@Table(
        name = "pool_resource",
        uniqueConstraints = @UniqueConstraint(
                columnNames = { "resource_guid", "version" }))
@NamedQueries({
        // The four queries rely on each (resourceGuid, version) pair being unique, as the table
        // constraint enforces; the current version is the row with the largest version number, so
        // versions need not be contiguous.
        @NamedQuery(
                name = "findPoolResourceByResource",
                query = "SELECT r FROM PoolResource r WHERE r.resourceGuid = :resourceGuid "
                        + "ORDER BY version DESC"),
        @NamedQuery(
                name = "findPoolResourceCurrentVersionNumber",
                query = "SELECT max(r.version) FROM PoolResource r WHERE "
                        + "r.resourceGuid = :resourceGuid"),
        @NamedQuery(
                name = "findPoolResourceCurrentVersion",
                query = "SELECT r1 FROM PoolResource r1 WHERE "
                        + "r1.resourceGuid = :resourceGuid AND r1.version = "
                        + "(SELECT max(r2.version) FROM PoolResource r2 "
                        + "WHERE r2.resourceGuid = :resourceGuid)"),
        @NamedQuery(
                name = "findPoolResourceByResourceAndVersion",
                query = "SELECT r FROM PoolResource r WHERE "
                        + "r.resourceGuid = :resourceGuid "
                        + "AND r.version = :version") })
public class PoolResource implements Serializable {

    @Id
    @GeneratedValue
    private Long id;
    // The column holds at most 32 characters, so a longer identifier passes the null check here
    // but fails at insert time.
    @Column(
            name = "resource_guid",
            nullable = false,
            length = 32)
    @Index(name = "resource_guid_idx")
    private String resourceGuid;
    // New objects start at version 1. The validator floor of 0 is looser than setVersion, which
    // rejects anything below 1, so 0 can only come from a database row.
    @Column(
            name = "version",
            nullable = false)
    @Min(value = 0)
    private Long version = 1L;
    // The cascade makes saving or deleting this resource save or delete its Pool too, so each Pool
    // row should belong to exactly one resource version.
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(
            name = "pool_id",
            nullable = false)
    private Pool pool;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(
            name = "date_created",
            nullable = false)
    private Date dateCreated;

    /**
     * Initializes a newly created {@code PoolResource} object with no data.
     * <p>
     * <strong>Warning:</strong> This constructor should not be used to
     * explicitly create a {@code PoolResource} object. It exists for use by the
     * persistence provider. Instead, use the
     * {@link #PoolResource(String, Pool, Date)} or
     * {@link #PoolResource(String, Long, Pool, Date)} constructor to create a
     * valid, usable {@code PoolResource} object.
     * </p>
     */
    protected PoolResource() {

        // for use by persistence provider only
    }

    /**
     * Initializes a newly created {@code PoolResource} object with a resource
     * identifier string, an initial versioned object that wraps a {@link Pool}
     * object, and a date and time, where the initial version has a value of 1.
     * 
     * @param resourceGuid the resource identifier of the pool resource
     * @param pool the initial versioned {@code Pool} object in the pool
     *        resource
     * @param dateCreated the date and time when the pool resource was created
     * @throws NullPointerException if {@code resourceGuid}, {@code pool}, or
     *         {@code dateCreated} is null
     */
    public PoolResource(String resourceGuid, Pool pool, Date dateCreated) {

        // This constructor never calls setVersion, so the field initializer's value of 1 stands.
        setResourceGuid(resourceGuid);
        setPool(pool);
        setDateCreated(dateCreated);
    }

    /**
     * Initializes a newly created {@code PoolResource} object with a resource
     * identifier string, a value for version, a versioned object that wraps a
     * {@link Pool} object, and a date and time.
     * 
     * @param resourceGuid the resource identifier of the pool resource
     * @param version the version of the versioned {@code Pool} object in the
     *        pool resource
     * @param pool the initial versioned {@code Pool} object in the pool
     *        resource
     * @param dateCreated the date and time when the pool resource was created
     * @throws NullPointerException if {@code resourceGuid}, {@code version},
     *         {@code pool}, or {@code dateCreated} is null
     * @throws IllegalArgumentException if {@code version} is less than 1
     */
    public PoolResource(String resourceGuid, Long version, Pool pool,
            Date dateCreated) {

        setResourceGuid(resourceGuid);
        // setVersion runs before the other setters finish, so a version below 1 throws with the
        // object only partly filled; the instance is discarded anyway.
        setVersion(version);
        setPool(pool);
        setDateCreated(dateCreated);
    }

    /**
     * Returns the identifier of the pool resource.
     * 
     * @return the identifier
     */
    public Long getId() {

        return id;
    }

    /**
     * Returns the resource identifier of the pool resource.
     * 
     * @return the resource identifier
     */
    public String getResourceGuid() {

        return resourceGuid;
    }

    /**
     * Sets a new resource identifier, {@code resourceGuid}.
     * 
     * @param resourceGuid the new resource identifier
     * @throws NullPointerException if {@code resourceGuid} is null
     */
    private void setResourceGuid(String resourceGuid) {

        if (resourceGuid == null) {
            throw new NullPointerException("'resourceGuid' cannot be null");
        }
        this.resourceGuid = resourceGuid;
    }

    /**
     * Returns the version of the versioned {@link Pool} object in the pool
     * resource.
     * 
     * @return the version
     */
    public Long getVersion() {

        return version;
    }

    /**
     * Sets the version of the versioned {@link Pool} object in the pool
     * resource to {@code version}.
     * 
     * @param version the new version
     * @throws NullPointerException if {@code version} is null
     * @throws IllegalArgumentException if {@code version} is less than 1
     */
    public void setVersion(Long version) {

        // The null check must come first, because comparing a null Long with 1 would unbox it and
        // throw a NullPointerException without this message.
        if (version == null) {
            throw new NullPointerException("'version' cannot be null");
        }
        if (version < 1) {
            throw new IllegalArgumentException("version must be greater than "
                    + "zero");
        }
        this.version = version;
    }

    /**
     * Returns the versioned {@link Pool} object in the pool resource.
     * 
     * @return the versioned {@code Pool} object
     */
    public Pool getPool() {

        return pool;
    }

    /**
     * Sets a new versioned {@link Pool} object to be contained by the pool
     * resource.
     * 
     * @param pool the new versioned {@code Pool} object
     * @throws NullPointerException if {@code pool} is null
     */
    private void setPool(Pool pool) {

        if (pool == null) {
            throw new NullPointerException("'pool' cannot be null");
        }
        this.pool = pool;
    }

    /**
     * Returns the date and time when the pool resource was created.
     * 
     * @return the date and time
     */
    public Date getDateCreated() {

        return dateCreated;
    }

    /**
     * Sets a new date and time representing when the pool resource was created.
     * 
     * @param dateCreated the new date and time
     * @throws NullPointerException if {@code dateCreated} is null
     */
    private void setDateCreated(Date dateCreated) {

        if (dateCreated == null) {
            throw new NullPointerException("'dateCreated' cannot be null");
        }
        this.dateCreated = dateCreated;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("[");

        sb.append("resource=");
        sb.append(resourceGuid);
        sb.append(", ");

        sb.append("version=");
        sb.append(version);

        sb.append("]");

        return sb.toString();
    }

    // Only resourceGuid and version feed the hash, matching equals and the unique key; id, pool
    // and date are left out. For example, "a" at version 2 gives (7 + "a".hashCode()) * 7 + 2.
    // Both fields are dereferenced, so calling this on an instance the provider has not yet filled
    // throws.
    @Override
    public int hashCode() {

        int hash = 1;

        hash *= 7;
        hash += resourceGuid.hashCode();

        hash *= 7;
        hash += version.hashCode();

        return hash;
    }

    // Two instances are equal when they name the same resource and version, even if they wrap
    // different Pool objects or were never persisted.
    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof PoolResource)) {
            return false;
        }

        PoolResource that = (PoolResource) obj;

        // resourceGuid is dereferenced directly because the public constructors never leave it
        // null.
        if (!(resourceGuid.equals(that.getResourceGuid()))) {
            return false;
        }

        // Objects.equals is used for version, although it is never null after construction.
        if (!Objects.equals(version, that.getVersion())) {
            return false;
        }

        return true;
    }
}
