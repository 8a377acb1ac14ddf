package edu.cmu.oli.content.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Container for label values.
 */
public final class Labels implements Serializable {

    /**
     * The version number to use for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The resource GUID.
     */
    private String guid;

    /**
     * Sequence title.
     */
    private String sequence;

    /**
     * Unit title.
     */
    private String unit;

    /**
     * Module title.
     */
    private String module;

    /**
     * Section title.
     */
    private String section;

    /**
     * Labels keyed by grain size (rebuilt after deserialization).
     */
    private transient Map labelMap;


    /**
     * New <code>Labels</code> instance.
     */
    public Labels() {
        // Every setter writes into labelMap, so it must exist before any title is set; the
        // capacity is only a sizing hint.
        this.labelMap = new HashMap(6);
    }

    /**
     * Copy constructor.
     *
     * @exception NullPointerException if <code>other</code> is <code>null</code>.
     */
    public Labels(final Labels other) {
        if (other == null) {
            throw new NullPointerException("'other' cannot be null");
        }

        // The map is created before the setters run, because each setter also writes its grain
        // size into it.
        this.labelMap = new HashMap(6);

        // The GUID is not copied, so the copy starts with a null GUID, and equals ignores the GUID
        // anyway.
        this.setSequence(other.getSequence());
        this.setUnit(other.getUnit());
        this.setModule(other.getModule());
        this.setSection(other.getSection());
    }

    /**
     * Gets the resource GUID.
     *
     * @return The resource GUID.
     */
    public String getGuid() {
        return this.guid;
    }

    /**
     * Sets the resource GUID.
     */
    public void setGuid(final String guid) {
        this.guid = guid;

        return;
    }

    /**
     * Gets the sequence title.
     *
     * @return The sequence title.
     */
    public String getSequence() {
        return this.sequence;
    }

    /**
     * Sets the sequence title.
     */
    public void setSequence(final String title) {
        this.sequence = title;

        // The field and the map entry are kept in step so getLabel returns the same value as
        // getSequence, including null.
        this.labelMap.put(GrainSize.SEQUENCE, this.sequence);
        return;
    }

    /*
     * Returns the unit title.
     *
     * @return The unit title.
    */
    public String getUnit() {
        return this.unit;
    }

    /**
     * Sets the unit title.
     */
    public void setUnit(final String title) {
        this.unit = title;

        this.labelMap.put(GrainSize.UNIT, this.unit);
        return;
    }

    /**
     * Gets the module title.
     *
     * @return The module title.
     */
    public String getModule() {
        return this.module;
    }

    /**
     * Sets the module title.
     */
    public void setModule(final String title) {
        this.module = title;

        this.labelMap.put(GrainSize.MODULE, this.module);
        return;
    }

    /**
     * Gets the section title.
     *
     * @return The section title.
     */
    public String getSection() {
        return this.section;
    }

    /**
     * Sets the section title.
     */
    public void setSection(final String title) {
        this.section = title;

        this.labelMap.put(GrainSize.SECTION, this.section);
        return;
    }

    /**
     * Gets the label for the specified grain size.
     * 
     * @exception NullPointerException Thrown if <code>grainSize</code> is <code>null</code>.
     */
    public String getLabel(final GrainSize grainSize) {
        if (grainSize == null) {
            throw new NullPointerException("'grainSize' cannot be null");
        }

        // Only SEQUENCE, UNIT, MODULE and SECTION are ever stored, so any other grain size yields
        // null, as does one whose title was set to null.
        return (String)this.labelMap.get(grainSize);
    }


    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        else if (other == null) {
            return false;
        }
        else if (!(other instanceof Labels)) {
            return false;
        }

        final Labels labels = (Labels)other;

        // Titles are compared null-safely, field by field; the GUID and labelMap take no part in
        // equality.
        if (this.sequence != null) {
            if (!this.sequence.equals(labels.getSequence())) {
                return false;
            }
        }
        else if (labels.getSequence() != null) {
            return false;
        }

        if (this.unit != null) {
            if (!this.unit.equals(labels.getUnit())) {
                return false;
            }
        }
        else if (labels.getUnit() != null) {
            return false;
        }

        if (this.module != null) {
            if (!this.module.equals(labels.getModule())) {
                return false;
            }
        }
        else if (labels.getModule() != null) {
            return false;
        }

        if (this.section != null) {
            if (!this.section.equals(labels.getSection())) {
                return false;
            }
        }
        else if (labels.getSection() != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int hc = 17;

        // This uses the same four titles as equals, so equal instances hash alike. An all-null
        // instance hashes to 17*31^4 = 15699857.
        hc = 31 * hc + (this.sequence == null ? 0 : this.sequence.hashCode());
        hc = 31 * hc + (this.unit == null ? 0 : this.unit.hashCode());
        hc = 31 * hc + (this.module == null ? 0 : this.module.hashCode());
        hc = 31 * hc + (this.section == null ? 0 : this.section.hashCode());

        return hc;
    }

    /**
     * Gets the default labels.
     *
     * @return The default <code>Labels</code> instance.
     */
    public static final Labels getDefaultLabels() {
        // Each call returns a fresh mutable instance, so callers may change it without affecting
        // other callers.
        final Labels labels = new Labels();

        labels.setSequence("Sequence");
        labels.setUnit("Unit");
        labels.setModule("Module");
        labels.setSection("Section");

        return labels;
    }

    /**
     * Writes the object to the stream.
     *
     * @param out The stream to write to.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        assert out != null;

        out.defaultWriteObject();

        return;
    }

    /**
     * Reads the object from the stream.
     *
     * @param in The stream to read from.
     *
     * @throws IOException
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        assert in != null;

        // The map is transient and so comes back null; it is rebuilt from the restored titles, or
        // getLabel and the setters would throw NullPointerException.
        in.defaultReadObject();

        this.labelMap = new HashMap(6);

        this.labelMap.put(GrainSize.SEQUENCE, this.sequence);
        this.labelMap.put(GrainSize.UNIT, this.unit);
        this.labelMap.put(GrainSize.MODULE, this.module);
        this.labelMap.put(GrainSize.SECTION, this.section);

        return;
    }
}
