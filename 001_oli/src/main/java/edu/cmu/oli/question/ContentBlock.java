/*
 * Stores a block of Material content together with an Availability level, and takes part in
 * sequencing as a Sequenceable. accept passes the block to the visitor's ContentBlock overload.
 * setBody keeps the body non-null, and availability defaults to ALWAYS and rejects null. equals
 * and hashCode depend on the body alone.
 */
package edu.cmu.oli.question;

import edu.cmu.oli.common.xml.Material;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "content_block")
public class ContentBlock implements Sequenceable, Serializable{
    
    @Id
    @GeneratedValue
    private Long id;
    
    @Embedded
    private Material body;
    
    /**
     * Stored by constant name in a column of up to 25 characters, so renaming a constant breaks
     * existing rows while reordering the constants does not.
     */
    public enum Availability {

        ALWAYS,
        INSTRUCTOR_ONLY,
        FEEDBACK_ONLY,
        NEVER
    }
    
    @Enumerated(EnumType.STRING)
    @Column(name = "availability", nullable = false, length = 25)
    private Availability availability = Availability.ALWAYS;

    /**
     * Starts with an empty Material rather than a null body.
     */
    public ContentBlock() {
        this.body = new Material();
    }

    public ContentBlock(Material newBody) {
        setBody(newBody);
    }

    /**
     * The body comes from Material.withText and is not checked for null here.
     */
    public ContentBlock(String text) {
        setBodyToText(text);
    }

    /**
     * Only the body is copied, through Material.from, so the copy starts with availability ALWAYS.
     */
    public ContentBlock(ContentBlock other) {
        if (other == null) {
            throw new NullPointerException("'other' cannot be null");
        }
        setBody(Material.from(other.getBody()));
    }

    public Long getId() {
        return id;
    }

    public Material getBody() {
        return body;
    }

    public final void setBody(Material body) {
        if (body == null) {
            throw new NullPointerException("'body' cannot be null");
        }
        this.body = body;
    }

    public final void setBodyToText(String text) {
        body = Material.withText(text);
    }

    public Availability getAvailability() {
        return availability;
    }

    public void setAvailability(Availability availability) {
        if (availability == null) {
            throw new NullPointerException("'availability' cannot be null");
        }
        this.availability = availability;
    }

    /**
     * accept calls back with this object, so the visitor's ContentBlock overload is selected at
     * compile time.
     */
    @Override
    public void accept(SequenceableVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return body.toString();
    }
    
    @Override
    public int hashCode() {
        // Equals 7 plus the body's hash, consistent with equals, which also ignores id and
        // availability.
        int hash = 1;
        hash = hash * 7 + body.hashCode();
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
        else if (!(all instanceof ContentBlock)) {
            return false;
        }
        ContentBlock other = (ContentBlock) all;
        if (!body.equals(other.getBody())) {
            return false;
        }
        return true;
    }
}
