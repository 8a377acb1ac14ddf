package edu.cmu.oli.content.model.manifest;

import java.io.Serializable;

/**
 * Represents a package dependency.
 */
public final class PackageRef implements Serializable {

    /*----------------------------- Instance Data -----------------------------*/

    /** The identifier of the particular package. */
    private final String idref;

    /** The particular version of the package referenced. */
    private final String version;

    /**
     * Constructs a package reference with the specified identifier and version.
     *
     * @param idref the id of the package referenced.
     * @param version the particular version referenced.
     * @throws NullPointerException if any parameter is {@code null}.
     */
    public PackageRef(String idref, String version) {
        // Both fields must be non-null, since equals and hashCode dereference them without checks.
        if (idref == null) {
            throw new NullPointerException("'idref' cannot be null");
        }

        if (version == null) {
            throw new NullPointerException("'version' cannot be null");
        }

        this.idref = idref;
        this.version = version;
    }

    /**
     * Gets the identifier of this reference's target.
     *
     * @return the package identifier.
     */
    public String getPackage() {
        return this.idref;
    }

    /**
     * Gets the version of this reference's target.
     *
     * @return the particular package version.
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Gets a human-readable, string representation of this {@code PackageRef}.
     * <p>
     * <b>IMPLEMENTATION NOTE:</b> This is only intended for debugging purposes
     * and not intended to be used to write out the <code>PackageRef</code> to
     * a manifest file.</p>
     *
     * @return a human-readable, string representation of this
     *         {@code PackageRef}.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // For example, idref "intro" with version "1.0" prints as "intro-1.0".
        sb.append(this.idref).append("-").append(this.version);
        return sb.toString();
    }

    /**
     * Indicates whether this {@code PackageRef} is equal to {@code obj}.
     * Equality requires the instances to be referencing the same package and
     * version.
     *
     * @param obj the reference object with which to compare.
     * @return {@code true} if this {@code Object} is the same as the obj
     *         argument; {@code false} otherwise.
     * @see #hashCode
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            // Checks for the obvious.
            return true;
        }
        else if (obj == null) {
            // If param is null, then we're clearly not equal.
            return false;
        }
        else if (!(obj instanceof PackageRef)) {
            return false;
        }

        PackageRef pkgRef = (PackageRef) obj;

        // Equality compares idref and version by value, which matches the two fields used in
        // hashCode.
        if (!pkgRef.getPackage().equals(this.idref)) {
            return false;
        }
        else if (!pkgRef.getVersion().equals(this.version)) {
            return false;
        }

        // Must be equal
        return true;
    }

    /**
     * Returns a hash code value derived from the package identifier and package
     * version properties of this package reference.
     *
     * @return a hash code value for this {@code PackageRef}.
     * @see #equals
     */
    public int hashCode() {
        // Seed 17 and multiplier 31 mix both fields, so equal references always give equal hashes.
        int hashCode = 17;

        hashCode = 31 * hashCode + this.idref.hashCode();
        hashCode = 31 * hashCode + this.version.hashCode();
        return hashCode;
    }
}
