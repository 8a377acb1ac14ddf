/*
 * Describes one supplement by the id it refers to, plus an optional title and purpose. The idref
 * is required and fixed, and it alone decides equality, hashing and the string form, so two
 * supplements with the same idref but different titles are equal.
 */
package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.Purpose;

import java.io.Serializable;

public final class Supplement implements Serializable {

    private final String idref;
    private String title;
    private Purpose purpose;

    public Supplement(String idref) {
    	if (idref == null) {
    		throw new NullPointerException("'idref' cannot be null");
    	}
    	this.idref = idref;
    }

    public String getIdref() {
        return this.idref;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Purpose getPurpose() {
        return this.purpose;
    }

    public void setPurpose(Purpose purpose) {
        this.purpose = purpose;
    }

    @Override
    public String toString() {
    	return this.idref;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (!(other instanceof Supplement))
            return false;
        Supplement otherSupplement = (Supplement) other;

        // Title and purpose are not compared.
        if (!otherSupplement.getIdref().equals(idref))
        	return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Hash comes from the idref only, matching equals.
        result = 31 * result + this.idref.hashCode();
        return result;
    }
}
