/*
 * Value type, embedded in its owning interaction's table, describing one clickable region of an
 * image: an identifier value, a shape, and the shape's coordinate string, plus an optional label.
 * The main constructor checks the value and coordinates before storing anything, so a Hotspot
 * built that way always satisfies HotspotShape.validate; the copy constructor takes the fields as
 * they are. Equality and hashing cover all four fields, with a null label treated as a distinct
 * value.
 */
package edu.cmu.oli.question;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;

import org.hibernate.annotations.Type;

@Embeddable
public class Hotspot implements Serializable {

    @Column(name = "value", nullable = false)
    private String value;

    @Enumerated(EnumType.STRING)
    @Column(name = "shape", nullable = false, length = 25)
    private HotspotShape shape;

    /**
     * Stored as a text LOB because a polygon's coordinate list has no fixed length.
     */
    @Lob @Type(type = "text")
    @Column(name = "coords", nullable = false)
    private String coords;

    @Column(name = "label")
    private String label;

    /**
     * Leaves every field null; only instances built by the other constructors satisfy the non-null
     * columns.
     */
    protected Hotspot() {
        // for hibernate support only
    }

    /**
     * Checks run in order: null value, identifier form, null shape, then coordinates. coords is
     * not checked for null directly, but every shape's validate rejects null. The label starts
     * unset.
     */
    public Hotspot(String value, HotspotShape shape, String coords) {
        if (value == null) {
            String message = "'value' cannot be null";
            throw new NullPointerException(message);
        }
        if (!isValidIdentifier(value)) {
            String message = "value is not a valid identifier: " + value;
            throw new IllegalArgumentException(message);
        }
        if (shape == null) {
            String message = "'shape' cannot be null";
            throw new NullPointerException(message);
        }
        if (!shape.validate(coords)) {
            String message = "invalid coordinates for " + shape + ": " + coords;
            throw new IllegalArgumentException(message);
        }
        this.value = value;
        this.shape = shape;
        this.coords = coords;
    }

    /**
     * Copies fields directly without re-validation, relying on the source having been valid.
     */
    public Hotspot(Hotspot other) {
        if (other == null) {
            String message = "'other' cannot be null";
            throw new NullPointerException(message);
        }
        this.value = other.getValue();
        this.shape = other.getShape();
        this.coords = other.getCoords();
        this.label = other.getLabel();
    }

    public HotspotShape getShape() {
        return this.shape;
    }

    public String getCoords() {
        return this.coords;
    }

    public String getValue() {
        return this.value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Uses a multiplier of 7 over the four fields, with 0 standing in for a null label, so it
     * agrees with equals.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 7 * result + value.hashCode();
        result = 7 * result + shape.hashCode();
        result = 7 * result + coords.hashCode();
        result = 7 * result + (label == null ? 0 : label.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // check for self-comparison
        if (other == this) return true;

        // check for null
        if (other == null) return false;

        // check for instance type
        if (!(other instanceof Hotspot)) return false;

        // cast to correct type for comparison
        Hotspot cast = (Hotspot) other;

        // check all fields
        if(!value.equals(cast.getValue()))
            return false;

        // Shapes are enum constants, so identity comparison is enough.
        if(shape != cast.getShape())
            return false;

        if(!coords.equals(cast.getCoords()))
            return false;

        if (label == null) {
            if (cast.getLabel() != null) {
                return false;
            }
        } else {
            if (!label.equals(cast.getLabel())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tests the string position by position with codePointAt and requires each point to be a
     * Unicode identifier part. For example, "h1" and "hot_spot" pass, while "a b", "a-b", "a,b"
     * and "" fail. Because commas and spaces are rejected, a value can never contain the comma
     * that ImageHotspotInteraction uses to split selection lists.
     */
    public static boolean isValidIdentifier(String value) {
        if (value == null || value.length() == 0) {
            return false;
        }
        int cpCount = value.length();
        int nxtCp;
        for (int current = 0; current < cpCount; current++) {
            nxtCp = value.codePointAt(current);
            if (!Character.isUnicodeIdentifierPart(nxtCp)) {
                return false;
            }
        }
        return true;
    }
}
