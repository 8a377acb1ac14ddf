package edu.cmu.oli.content.model.manifest;

import java.io.Serializable;

/**
 * A reference, placed in a sequence or segment, to an item of the same organization manifest.
 * Identity for equals and hashCode is the idref.
 */
public class ItemRef extends Sequenceable implements Serializable {

    private final String idref;

    /**
     * @param idref the id of the referenced item.
     * @throws NullPointerException if {@code idref} is {@code null}.
     */
    public ItemRef(String idref) {
        if (idref == null) {
            throw new NullPointerException("'idref' cannot be null");
        }
        this.idref = idref;
    }

    public String getIdref() {
        return this.idref;
    }

    /**
     * @return {@code true}: the referenced item is in the same manifest.
     */
    public boolean isLocal() {
        // Include overrides this to return false.
        return true;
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
        // A class test rather than instanceof, so an ItemRef and an Include with the same idref
        // are never equal. Include.equals relies on this before it casts.
        if (getClass() != other.getClass())
            return false;

        return this.idref.equals(((ItemRef) other).getIdref());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + this.idref.hashCode();
        return result;
    }
}
