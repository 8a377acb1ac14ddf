package edu.cmu.oli.content.model;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The kind of a directed edge between two resources: the source links to, inlines or supplements
 * the destination. Instances are shared constants, so they may be compared with {@code ==}.
 */
public final class Relationship
        implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Relationship LINKS = new Relationship("links");
    public static final Relationship INLINES = new Relationship("inlines");
    public static final Relationship SUPPLEMENTS = new Relationship("supplements");

    /**
     * The unique id of this relationship, as written in {@code edge@relationship}.
     * {@code not-null}
     */
    private final String id;

    private Relationship(final String pid) {
        assert pid != null;

        id = pid;
    }

    /**
     * The unique id of this relationship.
     *
     * @return The id of this relationship; never {@code null}.
     */
    public String getId() {
        return id;
    }

    /**
     * Looks up the shared relationship instance for the given id.
     *
     * @param id The id of the relationship to return
     * @return The relationship constant identified by {@code id}
     * @throws IllegalArgumentException If no relationship has the given id.
     */
    public static Relationship valueOf(final String id) {
        // Comparing each constant's id to the argument means a null id falls through to the
        // exception instead of throwing NullPointerException.
        if (LINKS.getId().equals(id)) {
            return LINKS;
        } else if (INLINES.getId().equals(id)) {
            return INLINES;
        } else if (SUPPLEMENTS.getId().equals(id)) {
            return SUPPLEMENTS;
        }

        throw new IllegalArgumentException("unsupported relationship: " + id);
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }

        // The class is final, so this class test matches instanceof; id is never null, so no null
        // guard is needed below.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final Relationship other = (Relationship) obj;

        return id.equals(other.id);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + id.hashCode();
        return hash;
    }

    /**
     * Returns the shared constant, so that {@code ==} comparisons hold after deserialization.
     */
    private Object readResolve() throws ObjectStreamException {
        // An id not known to valueOf makes deserialization fail with IllegalArgumentException
        // rather than yield a new, unshared instance.
        return Relationship.valueOf(id);
    }

}
