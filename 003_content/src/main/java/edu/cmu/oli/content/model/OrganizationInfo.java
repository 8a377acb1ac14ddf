package edu.cmu.oli.content.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A read-only summary of a content organization, taken from it when the summary is made. Identity for
 * equals and hashCode is the id plus the version, as for the content organization itself.
 */
public final class OrganizationInfo implements ContentInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private final String guid;
    private final String id;
    private final String version;
    private final String title;
    private final String description;
    private final Date dateCreated;
    private final Date expiration;

    /**
     * Creates the summary of the given content organization.
     *
     * @param org The content organization to summarize.
     * @throws NullPointerException If {@code org} is {@code null}.
     */
    public OrganizationInfo(final Organization org) {
        if (org == null) {
            throw new NullPointerException("'org' cannot be null");
        }

        // Values are read once here; later setter calls on the organization do not change this
        // summary.
        this.guid = org.getGuid();
        this.id = org.getId();
        this.version = org.getVersion();
        this.title = org.getTitle();
        this.description = org.getDescription();
        this.dateCreated = org.getDateCreated();
        this.expiration = org.getExpiration();
    }

    public String getGuid() {
        return guid;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getExpiration() {
        return expiration;
    }

    @Override
    public String toString() {
        // For example, id "intro" and version "1.0" give "intro-1.0".
        return id + "-" + version;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof OrganizationInfo)) {
            return false;
        }

        final OrganizationInfo other = (OrganizationInfo) obj;

        // Only id and version count; guid, title, description and dates are ignored.
        return id.equals(other.getId()) && version.equals(other.getVersion());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + id.hashCode();
        // Throws NullPointerException if the organization had a null id or version, since neither
        // is checked at construction.
        result = 31 * result + version.hashCode();
        return result;
    }

}
