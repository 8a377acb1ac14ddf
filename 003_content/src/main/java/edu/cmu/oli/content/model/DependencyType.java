package edu.cmu.oli.content.model;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The JAXB-bound type holds only the id; strength stays out of the XML because it is transient.
 */
@XmlRootElement(name = "dependencyType")
@XmlAccessorType(XmlAccessType.FIELD)
public final class DependencyType
        implements Serializable {

    private static final long serialVersionUID = 2L;

    public static final DependencyType UTILIZES = new DependencyType("utilizes", 1);
    public static final DependencyType SUGGESTS = new DependencyType("suggests", 2);
    public static final DependencyType REQUIRES = new DependencyType("requires", 3);
    /**
     * CONTAINS and MEMBEROF both have strength 4, so neither is stronger or weaker than the other.
     */
    public static final DependencyType CONTAINS = new DependencyType("contains", 4);
    public static final DependencyType MEMBEROF = new DependencyType("memberof", 4);
    public static final DependencyType PREREQUISITE = new DependencyType("prerequisite", 5);
    public static final DependencyType POSTREQUISITE = new DependencyType("postrequisite", 6);

    /**
     * The unique id of this dependency type. {@code not-null}
     */
    @XmlElement(name = "type")
    private String id;

    /**
     * The relative strength of this dependency type to other instances. An integer
     * between 1 and 6 inclusive.
     */
    private transient int strength;

    /**
     * JAXB builds instances here with strength 0, which falls outside 1..6; comparisons on such
     * instances are not meaningful.
     */
    protected DependencyType() {
        // for JAXB processor
    }

    private DependencyType(final String pid, final int pstrength) {
        assert pid != null;
        assert pstrength >= 1 && pstrength <= 6;

        id = pid;
        strength = pstrength;
    }

    /**
     * The unique id of this dependency type.
     *
     * @return The id of this dependency type; never {@code null}.
     */
    public String getId() {
        return id;
    }

    /**
     * Whether instances of this class are semantically stronger than another
     * instance.
     *
     * @param dt The instance of the class to compare.
     * @return {@code true} if this instance entails a stronger relation than the
     * argument.
     * @throws NullPointerException If the argument is {@code null}.
     */
    public boolean strongerThan(final DependencyType dt) {
        if (dt == null) {
            throw new NullPointerException("'dependencyType' cannot be null");
        }

        // Compares strength only, so types of equal strength return false both ways.
        return strength > dt.strength;
    }

    /**
     * Whether instances of this class are deemed weaker than another one.
     *
     * @param dt The instance of the class to compare.
     * @return {@code true} if this instance entails a semantically weaker
     * relation than the argument.
     * @throws NullPointerException If the argument is {@code null}.
     */
    public boolean weakerThan(final DependencyType dt) {
        if (dt == null) {
            throw new NullPointerException("'dependencyType' cannot be null");
        }

        return strength < dt.strength;
    }

    /**
     * Looks up the shared dependency type instance for the given id.
     *
     * @param id The id of the dependency type to return
     * @return The dependency type constant identified by {@code id}
     * @throws IllegalArgumentException If no dependency type has the given id.
     */
    public static DependencyType valueOf(final String id) {
        if (UTILIZES.getId().equals(id)) {
            return UTILIZES;
        } else if (SUGGESTS.getId().equals(id)) {
            return SUGGESTS;
        } else if (REQUIRES.getId().equals(id)) {
            return REQUIRES;
        } else if (CONTAINS.getId().equals(id)) {
            return CONTAINS;
        } else if (MEMBEROF.getId().equals(id)) {
        	return MEMBEROF;
        } else if (PREREQUISITE.getId().equals(id)) {
            return PREREQUISITE;
        } else if (POSTREQUISITE.getId().equals(id)) {
            return POSTREQUISITE;
        } 

        // Null also ends here, since no constant id equals null.
        throw new IllegalArgumentException("unsupported sequence category: " + id);
    }

    @Override
    public String toString() {
        return "DependencyType{" + "id=" + id + '}';
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }

        // Exact class check; subclasses never compare equal.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final DependencyType other = (DependencyType) obj;

        if ((id == null) ? (other.id != null) : !id.equals(other.id)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + (id != null ? id.hashCode() : 0);
        return hash;
    }

    /**
     * Restores the strength lost through transient serialization by returning the shared constant.
     */
    private Object readResolve() throws ObjectStreamException {
        return DependencyType.valueOf(id);
    }

}
