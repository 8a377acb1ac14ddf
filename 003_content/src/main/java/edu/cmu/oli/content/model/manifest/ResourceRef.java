package edu.cmu.oli.content.model.manifest;

import java.io.Serializable;

/**
 * Represents a resource reference that is referenced in a package.
 */
public final class ResourceRef implements Serializable {

    /****************************** Instance Data ******************************/

    /** The optional identifier of the package that contains the target reference. */
    private PackageRef pkgRef;

    /** The identifier of the resource that this is referencing. */
    private final String idref;

    /****************************** Constructors ******************************/

    /**
     * Constructs a resource reference with the specified identifier.
     *
     * @param idref the id of the resource referenced.
     * @throws NullPointerException if {@code idref} is {@code null}.
     */
    public ResourceRef(String idref) {
        // Only idref is required; the package reference may be null, meaning no package is given.
        if (idref == null) {
            throw new NullPointerException("'idref' cannot be null");
        }

        this.idref = idref;
    }

    /**
     * Constructs a resource reference with the specified identifier (and
     * package identifier).
     *
     * @param pkgRef the package reference of the resource referenced.
     * @param idref the id of the resource referenced.
     * @throws NullPointerException if {@code idref} is {@code null}.
     */
    public ResourceRef(PackageRef pkgRef, String idref) {
        if (idref == null) {
            throw new NullPointerException("'idref' cannot be null");
        }

        // A null pkgRef is accepted here and behaves like the one-argument constructor.
        this.pkgRef = pkgRef;
        this.idref = idref;
    }

    
    /******************************* Methods **********************************/

    /**
     * Indicates whether this resource belongs to a package or not.
     *
     * @return {@code true} if the resource <code>idref</code> belongs to a
     *         package; {@code false} otherwise.
     */
    public boolean hasPackageRef() {
        return (this.pkgRef != null);
    }

    /**
     * Gets the {@code PackageRef} used to identify the package that contains
     * the target <code>idref</code>.
     *
     * @return the package reference of the resource target.
     * @see #hasPackageRef()
     * @see #getPackageIdref()
     * @see #getPackageVersion()
     */
    public PackageRef getPackageRef() {
        return this.pkgRef;
    }

    /**
     * Sets the package reference.
     *
     * @param pkgRef the new {@code PackageRef}.
     * @see #getPackageRef()
     */
    public void setPackageRef(PackageRef pkgRef) {
        // The package reference is the only mutable field; changing it changes equals and
        // hashCode, so an instance should not be modified while it sits in a hash set or map.
        this.pkgRef = pkgRef;
    }

    /**
     * Returns null when there is no package reference, rather than throwing.
     */
    public String getPackageIdref() {
        return (this.pkgRef == null) ? null : this.pkgRef.getPackage();
    }

    public String getPackageVersion() {
        return (this.pkgRef == null) ? null : this.pkgRef.getVersion();
    }

    /**
     * Returns the resource id of this resource reference.
     *
     * @return The identifier for this resource reference.
     */
    public String getIdref() {
        return this.idref;
    }

    /**
     * Gets a human-readable, string representation of this {@code ResourceRef}.
     * <p>
     * <b>IMPLEMENTATION NOTE:</b> This is only intended for debugging purposes
     * and not intended to be used to write out the <code>ResourceRef</code>
     * to a manifest file.</p>
     *
     * @return a human-readable, string representation of this
     *         {@code ResourceRef}.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (this.pkgRef != null) {
            // With a package reference the output looks like "pkg-1.0::res"; without one it is
            // just the idref.
            sb.append(this.pkgRef).append("::");
        }
        sb.append(this.idref);
        return sb.toString();
    }

    /**
     * Indicates whether this {@code ResourceRef} is equal to {@code obj}.
     * Equality requires the instances to be referencing the same resource
     * and package reference.
     *
     * @param obj the reference object with which to compare.
     * @return {@code true} if this {@code Object} is the same as the
     *         obj argument; {@code false} otherwise.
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
        else if (!(obj instanceof ResourceRef)) {
            return false;
        }

        ResourceRef rsrcRef = (ResourceRef) obj;

        if (!rsrcRef.getIdref().equals(this.idref)) {
            return false;
        }

        // Two references without a package are equal on idref alone; one with and one without are
        // never equal.
        if (this.pkgRef == null) {
            return (rsrcRef.getPackageRef() == null);
        }

        if (!this.pkgRef.equals(rsrcRef.getPackageRef())) {
            return false;
        }

        // Must be equal
        return true;
    }

    /**
     * Returns a hash code value derived from the resource idref
     * and package reference properties of this resource reference.
     *
     * @return a hash code value for this {@code ResourceRef}.
     * @see #equals
     */
    public int hashCode() {
        int hashCode = 17;

        hashCode = 31 * hashCode + this.idref.hashCode();
        // A missing package reference adds 0, which matches the null handling in equals.
        hashCode = 31 * hashCode + ((this.pkgRef == null) ? 0 :this.pkgRef.hashCode());

        return hashCode;
    }

}
