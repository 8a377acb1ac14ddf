package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.GrainSize;

/**
 * A reference to a segment of another organization, included in this one. Identity for equals
 * and hashCode is the organization, version and idref.
 */
public final class Include extends ItemRef {

    private final String organization;
    private final String version;
    private final GrainSize grainSize;
    private final String title;

    /**
     * @param organization the id of the other organization.
     * @param version the version of the other organization.
     * @param idref the id of the included segment.
     * @param grainSize the grain size of the included segment; may be {@code null}.
     * @param title the title shown for the included segment; may be {@code null}.
     * @throws NullPointerException if {@code organization}, {@code version} or {@code idref}
     *         is {@code null}.
     */
    public Include(String organization, String version, String idref, GrainSize grainSize,
            String title) {
        // ItemRef checks idref first, so a null idref is reported before a null organization or
        // version.
        super(idref);

        if (organization == null) {
            throw new NullPointerException("'organization' cannot be null");
        }
        if (version == null) {
            throw new NullPointerException("'version' cannot be null");
        }

        this.organization = organization;
        this.version = version;
        // Grain size and title are optional and take no part in equals or hashCode.
        this.grainSize = grainSize;
        this.title = title;
    }

    /**
     * Copies the include, with its place in the sequence, for another version of the included
     * organization.
     */
    public Include(Include other, String newVersion) {
        this(other.getOrganization(), newVersion, other.getIdref(), other.getGrainSize(),
                other.getTitle());
        // Only the version changes. Position, parent, grain size and title are carried over from
        // the original.
        setPosition(other.getPosition());
        this.parent = other.parent;
    }

    public String getOrganization() {
        return this.organization;
    }

    public String getVersion() {
        return this.version;
    }

    public GrainSize getGrainSize() {
        return this.grainSize;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * @return {@code false}: the included segment is in another organization.
     */
    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public String toString() {
        // Example: organization "org", version "1.0" and idref "seg" give "org-1.0::seg".
        return this.organization + "-" + this.version + "::" + getIdref();
    }

    @Override
    public boolean equals(Object other) {
        // ItemRef.equals compares classes and idrefs, so once it returns true the argument is an
        // Include and the cast below holds.
        if (!super.equals(other))
            return false;

        Include include = (Include) other;
        return this.organization.equals(include.getOrganization())
                && this.version.equals(include.getVersion());
    }

    @Override
    public int hashCode() {
        // Starts from the idref hash, then folds in organization and version, matching the three
        // fields equals compares.
        int result = super.hashCode();
        result = 31 * result + this.organization.hashCode();
        result = 31 * result + this.version.hashCode();
        return result;
    }
}
