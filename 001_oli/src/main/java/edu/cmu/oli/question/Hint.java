/*
 * Persistent hint text that can be aimed at particular interactions of a question. Its identity
 * for equality and hashing depends only on the body, so hints that differ only in id or targets
 * count as equal.
 */
package edu.cmu.oli.question;

import edu.cmu.oli.common.xml.Material;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

@Entity
@Table(name = "hint")
public class Hint implements Serializable {

    @Id
    @GeneratedValue
    private Long id;

    @Embedded
    private Material body;

    /**
     * Interactions this hint explicitly targets, kept in a join table. An empty set means the hint
     * names no particular interaction.
     */
    @ManyToMany
    @JoinTable(name = "hint_target_interaction",
           joinColumns = @JoinColumn(name = "hint_id"),
           inverseJoinColumns = @JoinColumn(name = "interaction_id"))
    private Set<Interaction> explicitTargets = new HashSet<Interaction>();

    /**
     * A new hint gets an empty Material body, so its string form and hash can be computed at once.
     */
    public Hint() {
        body = new Material();
    }

    public Hint(Material body) {
        setBody(body);
    }

    public Hint(String text) {
        setBodyToText(text);
    }

    /**
     * The body comes from Material.from, and the targets go into this instance's own HashSet
     * holding the same Interaction objects. The id stays unset, so persisting a copy creates a new
     * row.
     */
    public Hint(Hint other) {
        if (other == null) {
            String message = "'other' cannot be null";
            throw new NullPointerException(message);
        }
        setBody(Material.from(other.getBody()));
        explicitTargets.addAll(other.getExplicitTargets());
    }

    public Long getId() {
        return id;
    }

    public Material getBody() {
        return body;
    }

    public final void setBody(Material body) {
        if (body == null) {
            String message = "'body' cannot be null";
            throw new NullPointerException(message);
        }
        this.body = body;
    }

    /**
     * No null check here; the body is whatever Material.withText returns for the text.
     */
    public final void setBodyToText(String bodyText) {
        body = Material.withText(bodyText);
    }

    public Set<Interaction> getExplicitTargets() {
        return this.explicitTargets;
    }

    /**
     * Swaps in the caller's set as is, so later changes to that set are seen by this hint.
     */
    public void setExplicitTargets(Set<Interaction> explicitTargets) {
        this.explicitTargets = explicitTargets;
    }

    @Override
    public String toString() {
        return body.toString();
    }

    /**
     * Hashes the body only, matching equals, so hints with equal bodies share a hash bucket
     * whatever their targets.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 7 * result + body.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // check for self-comparison
        if (other == this) return true;

        // check for null
        if (other == null) return false;

        // check for instance type
        if (!(other instanceof Hint)) return false;

        // cast to correct type for comparison
        Hint cast = (Hint) other;

        // check all fields
        if(!body.equals(cast.getBody()))
            return false;

        return true;
    }
}
