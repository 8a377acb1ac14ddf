/*
 * Persistent grading rule that pairs descriptive Material with an Outcome carrying the score,
 * feedback and display name. The criteria owns its Outcome: the one-to-one mapping cascades every
 * operation, and the copy constructor builds a new Outcome rather than sharing one. Score,
 * feedback and display name are read through this class, which delegates to the outcome and falls
 * back to a shortened body text when the outcome has no display name.
 */
package edu.cmu.oli.question;

import edu.cmu.oli.common.xml.Material;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "grading_criteria")
public class GradingCriteria implements Serializable {

    @Id
    @GeneratedValue
    private Long id;

    @Embedded
    private Material body;

    /**
     * Cascade ALL means the outcome is saved and deleted along with this row. The non-nullable
     * join column matches the null checks in setOutcome.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "outcome_id", nullable = false)
    private Outcome outcome;

    /**
     * Only the outcome is created here. The body stays null until setBody or setBodyToText runs,
     * and toString, hashCode and equals all read it.
     */
    public GradingCriteria() {
        outcome = new Outcome();
    }

    public GradingCriteria(Material body, Outcome outcome) {
        setBody(body);
        setOutcome(outcome);
    }

    public GradingCriteria(String bodyText, Outcome outcome) {
        setBodyToText(bodyText);
        setOutcome(outcome);
    }

    /**
     * The outcome is rebuilt with the Outcome copy constructor, so the copy does not share the
     * original's Outcome. The id is left unset.
     */
    public GradingCriteria(GradingCriteria other) {
        if (other == null) {
            String message = "'other' cannot be null";
            throw new NullPointerException(message);
        }
        setBody(Material.from(other.getBody()));
        setOutcome(new Outcome(other.getOutcome()));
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

    public final void setBodyToText(String bodyText) {
        body = Material.withText(bodyText);
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public final void setOutcome(Outcome outcome) {
        if (outcome == null) {
            String message = "'outcome' cannot be null";
            throw new NullPointerException(message);
        }
        this.outcome = outcome;
    }

    /**
     * Delegates to the owned outcome; the result may be null if the outcome carries no score.
     */
    public Integer getScore() {
        return outcome.getScore();
    }

    public List<Feedback> getFeedback() {
        return outcome.getFeedback();
    }

    /**
     * Prefers the outcome's own name; otherwise it uses the normalized body text, shortened when
     * longer than 15 characters. For example, a 20-character text becomes its first 12 characters
     * plus "...", 15 in all, while a text of exactly 15 characters is returned whole.
     */
    public String getDisplayName() {
        if (outcome.getDisplayName() == null) {
            final String text = getBody().getTextNormalize();
            if (text.length() > 15) {
                return text.substring(0, 12) + "...";
            } else {
                return text;
            }
        } else {
            return outcome.getDisplayName();
        }
    }

    @Override
    public String toString() {
        return body.toString();
    }

    /**
     * Combines body and outcome with a multiplier of 7, matching the two fields that equals
     * compares.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 7 * result + body.hashCode();
        result = 7 * result + outcome.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // check for self-comparison
        if (other == this) return true;

        // check for null
        if (other == null) return false;

        // check for instance type
        if (!(other instanceof GradingCriteria)) return false;

        // cast to correct type for comparison
        GradingCriteria cast = (GradingCriteria) other;

        // check all fields
        if(!body.equals(cast.getBody()))
            return false;

        if(!outcome.equals(cast.getOutcome()))
            return false;

        return true;
    }
}
