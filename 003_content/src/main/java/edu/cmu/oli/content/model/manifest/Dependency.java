package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.DependencyType;

import java.io.Serializable;

/**
 * A dependency of a segment upon another item or segment of the organization. Identity for
 * equals and hashCode is the idref plus the type.
 */
public final class Dependency implements Serializable {

    private final String idref;
    private final DependencyType type;

    /**
     * @param idref the id of the item depended upon.
     * @param type the type of the dependency.
     * @throws NullPointerException if any argument is {@code null}.
     */
    public Dependency(String idref, DependencyType type) {
        // Both fields are checked here, so equals, hashCode and toString need no null guards.
        if (idref == null) {
            throw new NullPointerException("'idref' cannot be null");
        }
        if (type == null) {
            throw new NullPointerException("'type' cannot be null");
        }

        this.idref = idref;
        this.type = type;
    }

    public String getIdref() {
        return this.idref;
    }

    public DependencyType getType() {
        return this.type;
    }

    @Override
    public String toString() {
        // Gives the type's id, a space, then the idref.
        return this.type.getId() + " " + this.idref;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        // instanceof is false for null, so a null argument returns false here.
        if (!(other instanceof Dependency))
            return false;
        Dependency dep = (Dependency) other;

        return this.idref.equals(dep.getIdref()) && this.type.equals(dep.getType());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + this.idref.hashCode();
        result = 31 * result + this.type.hashCode();
        return result;
    }
}
