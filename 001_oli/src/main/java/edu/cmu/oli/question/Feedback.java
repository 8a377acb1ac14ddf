/*
 * Persistent feedback text that can be tied to particular interactions of a question. Its identity
 * for equality and hashing comes from the body alone, so neither the generated id nor the target
 * set affects it.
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
@Table(name = "feedback")
public class Feedback implements Serializable {

    @Id
    @GeneratedValue
    private Long id;

    @Embedded
    private Material body;

    /**
     * Interactions this feedback explicitly targets, stored through a join table. An empty set
     * means no explicit targets.
     */
    @ManyToMany
    @JoinTable(name = "feedback_target_interaction",
           joinColumns = @JoinColumn(name = "feedback_id"),
           inverseJoinColumns = @JoinColumn(name = "interaction_id"))
    private Set<Interaction> explicitTargets = new HashSet<Interaction>();

    /**
     * Starts with an empty Material, so toString, hashCode and equals work on a new instance
     * without further setup.
     */
    public Feedback() {
        body = new Material();
    }

    public Feedback(Material body) {
        setBody(body);
    }

    public Feedback(String text) {
        setBodyToText(text);
    }

    /**
     * The body comes from Material.from, and a fresh HashSet is filled with the same Interaction
     * objects, so changing one instance's set leaves the other's alone. The id is left unset, so a
     * copy is persisted as a new row.
     */
    public Feedback(Feedback other) {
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
     * Unlike setBody, this has no null check of its own; the body is whatever Material.withText
     * returns.
     */
    public final void setBodyToText(String bodyText) {
        body = Material.withText(bodyText);
    }

    public Set<Interaction> getExplicitTargets() {
        return this.explicitTargets;
    }

    /**
     * Replaces the collection reference itself rather than copying into the existing set.
     */
    public void setExplicitTargets(Set<Interaction> explicitTargets) {
        this.explicitTargets = explicitTargets;
    }

    @Override
    public String toString() {
        return body.toString();
    }

    /**
     * Only the body is hashed, which matches equals, so two feedbacks with the same body but
     * different targets collapse into one entry in a HashSet.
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
        if (!(other instanceof Feedback)) return false;

        // cast to correct type for comparison
        Feedback cast = (Feedback) other;

        // check all fields
        if(!body.equals(cast.getBody()))
            return false;

        return true;
    }
}
