/*
 * Stores a choice as an embedded value made of an identifier-style string and an optional Material
 * body, both kept in the owning entity's table. Each constructor that takes a value validates it
 * through setValue. The body may be null, set directly, built from text, or, in the copy
 * constructor, rebuilt with Material.from. equals and hashCode cover both the value and the body.
 */
package edu.cmu.oli.question;

import edu.cmu.oli.common.xml.Material;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import org.hibernate.annotations.AccessType;

/**
 * With field access Hibernate reads and writes the fields directly, so setValue's checks do not
 * run when a row is loaded.
 */
@Embeddable
@AccessType("field")
public class Choice implements Serializable {

    @Column(name = "value", nullable = false)
    private String value;

    @Embedded
    private Material body;
    
    /**
     * Used only by JPA, and leaves value unset.
     */
    protected Choice() {
    }
    
    public Choice(String value) {
        setValue(value);
    }

    public Choice(String value, Material body) {
        setValue(value);
        setBody(body);
    }
    
    public Choice(String value, String text) {
        setValue(value);
        setBodyToText(text);
    }
    
    /**
     * The body is rebuilt through Material.from instead of sharing the same reference, and a null
     * body stays null.
     */
    public Choice(Choice other) {
        if (other == null) {
            throw new NullPointerException("'other' cannot be null");
        }
        setValue(other.getValue());
        if (other.getBody() != null) {
            setBody(Material.from(other.getBody()));
        }
    }
    
    public String getValue() {
        return value;
    }
    
    /**
     * A null value throws NullPointerException. Otherwise the value must pass isValidIdentifier,
     * so "A1" is accepted while "" and "a b" are rejected.
     */
    private void setValue(String value) {
        if (value == null) {
            throw new NullPointerException("'value' cannot be null");
        }
        if (!isValidIdentifier(value)) {
            String message = "value is not a valid identifier: " + value;
            throw new IllegalArgumentException(message);
        }
        this.value = value;
    }

    public Material getBody() {
        return body;
    }
    
    public final void setBody(Material body) {
        this.body = body;
    }
    
    /**
     * Replaces the body with the result of Material.withText, without any null check.
     */
    public final void setBodyToText(String text) {
        body = Material.withText(text);
    }

    @Override
    public String toString() {
        return value;
    }
    
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 7 + value.hashCode();
        hash = hash * 7 + (body != null ? body.hashCode() : 0);
        return hash;
    }
    
    @Override
    public boolean equals(Object all) {
        if (all == this) {
            return true;
        }
        else if (all == null) {
            return false;
        }
        else if (!(all instanceof Choice)) {
            return false;
        }
        Choice other = (Choice) all;
        if (!value.equals(other.getValue())) {
            return false;
        }
        // Two null bodies count as equal, and a null body never equals a non-null one.
        if (body == null ? other.getBody() != null : !body.equals(other.getBody())) {
            return false;
        }
        return true;
    }
    
    /**
     * Every char position must be a Unicode identifier part. "choice_1" passes because underscore
     * qualifies, while "a-b" fails at the hyphen.
     */
    public static boolean isValidIdentifier(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        int length = text.length();
        for (int i = 0; i < length; i++) {
            int point = text.codePointAt(i);
            if (!Character.isUnicodeIdentifierPart(point)) {
                return false;
            }
        }
        return true;
    }
}
