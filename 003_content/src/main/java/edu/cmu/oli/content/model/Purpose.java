package edu.cmu.oli.content.model;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Value class that represents the purpose of a module or a resource. A
 * typed structure instead of simple Strings is used to attempt to
 * ensure that codes are consistent across all tools.
 *
 */
@XmlRootElement(name="purpose")
@XmlAccessorType(XmlAccessType.FIELD)
public class Purpose implements Serializable {

    /**
     * Changing this value makes previously serialized purposes unreadable.
     */
    private static final long serialVersionUID = 4;

    /**
     * Bound to the XML element "type" through field access, so JAXB fills this field directly via
     * the protected no-argument constructor.
     */
    @XmlElement(name="type")
	private String id;

    public static final Purpose ALTERNATE = new Purpose("alternate");
    public static final Purpose CHECKPOINT = new Purpose("checkpoint");
    public static final Purpose DIDIGETTHIS = new Purpose("didigetthis");
    public static final Purpose LAB = new Purpose("lab");
    public static final Purpose LEARNBYDOING = new Purpose("learnbydoing");
    public static final Purpose LEARNMORE = new Purpose("learnmore");
    public static final Purpose MANYSTUDENTSWONDER = new Purpose("manystudentswonder");
    public static final Purpose MYRESPONSE = new Purpose("myresponse");
    public static final Purpose QUIZ = new Purpose("quiz");
    public static final Purpose SIMULATION = new Purpose("simulation");
    public static final Purpose WALKTHROUGH = new Purpose("walkthrough");

    /**
     * Maps every accepted code, current or legacy, to one of the shared constants above; it must
     * be filled after those constants exist, which the declaration order ensures.
     */
    private static final Map idToPurpose = new HashMap();
    static {
        // NOTE: Always use the new identifiers to perform the mapping so that
        // allows for the possibility of removing old identifiers in the
        // future.
        idToPurpose.put(ALTERNATE.getId(), ALTERNATE);
        idToPurpose.put(CHECKPOINT.getId(), CHECKPOINT);
        idToPurpose.put(DIDIGETTHIS.getId(), DIDIGETTHIS);
        idToPurpose.put(LAB.getId(), LAB);
        idToPurpose.put(LEARNBYDOING.getId(), LEARNBYDOING);
        idToPurpose.put(LEARNMORE.getId(), LEARNMORE);
        idToPurpose.put(MANYSTUDENTSWONDER.getId(), MANYSTUDENTSWONDER);
        idToPurpose.put(MYRESPONSE.getId(), MYRESPONSE);
        idToPurpose.put(QUIZ.getId(), QUIZ);
        idToPurpose.put(SIMULATION.getId(), SIMULATION);
        idToPurpose.put(WALKTHROUGH.getId(), WALKTHROUGH);
        // Accept old identifiers but return to new purpose codes.
        idToPurpose.put("altflash", ALTERNATE);
        idToPurpose.put("assess", QUIZ);
        idToPurpose.put("assessment", QUIZ);
        idToPurpose.put("clarify", MANYSTUDENTSWONDER);
        idToPurpose.put("elaborate", LEARNMORE);
        idToPurpose.put("feedback", MYRESPONSE);
        idToPurpose.put("moreinfo", LEARNMORE);
        idToPurpose.put("practice", LEARNBYDOING);
        idToPurpose.put("selfassess", DIDIGETTHIS);
        idToPurpose.put("tutor", LAB);
        idToPurpose.put("wonder", MANYSTUDENTSWONDER);
    }

    /**
     * Used by JAXB, which then sets id from XML; the instance stays distinct from the shared
     * constants until passed through valueOf.
     */
    protected Purpose() {
        this.id = null;
    }

    private Purpose(final String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    @Override
    public String toString() { return this.id; }

    @Override
    public boolean equals(final Object other) {
        if (other == null) return false;
        // Compares classes exactly rather than by instanceof, so a subclass instance never equals
        // a Purpose even with the same id.
        if (getClass() != other.getClass()) return false;
        final Purpose p = (Purpose)other;
        if ((id == null) ? p.id != null : !id.equals(p.id)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 13 * hash + ((id != null) ? id.hashCode() : 0);
        return hash;
    }

    /**
     * Returns an instance of Purpose that represents the given purpose.
     * This routine is used instead of a constructor so that DEFAULT codes
     * can be removed/changed/renamed over time without breaking existing files.
     */
    public static Purpose valueOf(final String id) {
        // Lookup is case-sensitive; null or an unknown code is rejected, so callers always get one
        // of the shared constants.
        final Purpose p = (Purpose)idToPurpose.get(id);
        if (p == null) {
            throw new IllegalArgumentException("unsupported purpose: " + id);
        }
        return p;
    }

    /**
     * Returns the predefined instance of Purpose.  This method is called
     * during Java deserialization.
     */
    private Object readResolve() throws ObjectStreamException {
        // Swaps each deserialized copy for the shared constant, so identity checks against the
        // constants keep working; an id not in the map throws IllegalArgumentException here.
        return Purpose.valueOf(id);
    }

}
