package edu.cmu.oli.content.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A read-only summary of a content package, taken from it when the summary is made. Identity for
 * equals and hashCode is the id plus the version, as for the content package itself.
 */
public final class PackageInfo implements ContentInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private final String guid;
    private final String id;
    private final String version;
    private final String title;
    private final String description;
    private final Date dateCreated;
    private final Date dateUpdated;
    private final Date expiration;

    /**
     * Creates the summary of the given content package.
     *
     * @param pkg The content package to summarize.
     * @throws NullPointerException If {@code pkg} is {@code null}.
     */
    public PackageInfo(final Package pkg) {
        if (pkg == null) {
            throw new NullPointerException("'pkg' cannot be null");
        }

        // Values are read once here; later setter calls on the package do not change this summary.
        this.guid = pkg.getGuid();
        this.id = pkg.getId();
        this.version = pkg.getVersion();
        this.title = pkg.getTitle();
        this.description = pkg.getDescription();
        this.dateCreated = pkg.getDateCreated();
        this.dateUpdated = pkg.getDateUpdated();
        this.expiration = pkg.getExpiration();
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

    public Date getDateUpdated() {
        return dateUpdated;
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
        } else if (!(obj instanceof PackageInfo)) {
            return false;
        }

        final PackageInfo other = (PackageInfo) obj;

        // Only id and version count; guid, title, description and all three dates are ignored.
        return id.equals(other.getId()) && version.equals(other.getVersion());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + id.hashCode();
        // Throws NullPointerException if the package had a null id or version, since neither is
        // checked at construction.
        result = 31 * result + version.hashCode();
        return result;
    }

}
