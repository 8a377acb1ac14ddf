package edu.cmu.oli.content.model;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Fixed set of shared constants; readResolve and valueOf keep deserialized copies equal to them.
 */
public final class Audience
        implements Serializable {

    private static final long serialVersionUID = 2L;

    /**
     * Strength sets restriction: NONE (2) is most restrictive, ALL (0) least, and STUDENT and
     * INSTRUCTOR tie at 1.
     */
    public static final Audience NONE = new Audience("none", 2);
    public static final Audience STUDENT = new Audience("student", 1);
    public static final Audience INSTRUCTOR = new Audience("instructor", 1);
    public static final Audience ALL = new Audience("all", 0);

    
    /**
     * The unique id of this audience. {@code not-null}
     */
    private final String id;

    /**
     * The relative strength of this audience to other instances. An integer
     * between 0 and 2 inclusive.
     */
    private final transient int strength;

    /**
     * Asserts only run with assertions on, so the range 0..2 is enforced only by the fixed
     * constants.
     */
    private Audience(final String pid, final int pstrength) {
        assert pid != null;
        assert pstrength >= 0 && pstrength <= 2;

        id = pid;
        strength = pstrength;
    }

    /**
     * The unique id of this audience.
     *
     * @return The id of this audience; never {@code null}.
     */
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }

    /**
     * Whether instances of this class are deemed more restrictive than another
     * one.
     *
     * @param dt The instance of the class to compare.
     * @return {@code true} if this instance entails a more restrictive audience
     * than the argument.
     * @throws NullPointerException If the argument is {@code null}.
     */
    public boolean moreRestrictiveThan(final Audience dt) {
        if (dt == null) {
            throw new NullPointerException("'type' cannot be null");
        }

        // STUDENT and INSTRUCTOR share strength 1, so neither is more restrictive than the other.
        return strength > dt.strength;
    }

    /**
     * Whether instances of this class are deemed less restrictive than another
     * one.
     *
     * @param dt The instance of the class to compare.
     * @return {@code true} if this instance entails a less restrictive
     * audience than the argument.
     * @throws NullPointerException If the argument is {@code null}.
     */
    public boolean lessRestrictiveThan(final Audience dt) {
        if (dt == null) {
            throw new NullPointerException("'type' cannot be null");
        }

        return strength < dt.strength;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof Audience)) {
            return false;
        }

        // Equality uses the id only; strength is transient and not compared.
        return ((Audience) o).getId().equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Looks up the shared audience instance for the given id.
     *
     * @param id The id of the audience to return
     * @return The audience constant identified by {@code id}
     * @throws IllegalArgumentException If no audience has the given id.
     */
    public static Audience valueOf(final String id) {
        if (NONE.getId().equals(id)) {
            return NONE;
        } else if (STUDENT.getId().equals(id)) {
            return STUDENT;
        } else if (INSTRUCTOR.getId().equals(id)) {
        	return INSTRUCTOR;
        } else if (ALL.getId().equals(id)) {
            return ALL;
        } 

        // Null also ends here, since no constant id equals null.
        throw new IllegalArgumentException("unsupported audience: " + id);
    }

    /**
     * Strength is transient and would read back as 0, so the matching constant is returned
     * instead.
     */
    private Object readResolve() throws ObjectStreamException {
        return Audience.valueOf(id);
    }

}
