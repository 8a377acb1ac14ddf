package edu.cmu.oli.content.model;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The scheduling order between the two items of a {@code ScheduleConstraint}: the source is
 * scheduled before the destination (the {@code schedule/before} entries of an organization
 * manifest).
 */
public final class ScheduleOrder
        implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final ScheduleOrder BEFORE = new ScheduleOrder("before");

    /**
     * The unique id of this scheduling order. {@code not-null}
     */
    private final String id;

    private ScheduleOrder(final String pid) {
        assert pid != null;

        id = pid;
    }

    public String getId() {
        return id;
    }

    /**
     * Looks up the shared scheduling order for the given id.
     *
     * @param id The id of the scheduling order to return
     * @return The scheduling order constant identified by {@code id}
     * @throws IllegalArgumentException If no scheduling order has the given id.
     */
    public static ScheduleOrder valueOf(final String id) {
        // A null id falls through to the exception rather than throwing NullPointerException.
        if (BEFORE.getId().equals(id)) {
            return BEFORE;
        }

        throw new IllegalArgumentException("unsupported schedule order: " + id);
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

        if (getClass() != obj.getClass()) {
            return false;
        }

        // The class is final, so the class test above matches instanceof, and id is never null.
        return id.equals(((ScheduleOrder) obj).id);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + id.hashCode();
        return hash;
    }

    private Object readResolve() throws ObjectStreamException {
        // Keeps BEFORE the only instance after deserialization; an unknown id in the stream throws
        // IllegalArgumentException.
        return ScheduleOrder.valueOf(id);
    }

}
