/*
 * Places a pool Selection into an assessment sequence as a node, holding it through a many-to-one
 * join on selection_id so several nodes may share one Selection row. Identity, hashing and the
 * Sequenceable entry all come from that Selection.
 */
package edu.cmu.oli.question;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A selection reference in an assessment sequence. An instance of this
 * class is added to an assessment sequence when it reaches that pool 
 * {@link Selection} in the seqeunce.
 */
@Entity
@DiscriminatorValue("selection")
public class SelectionNode extends AssessmentNode {
    //....................................................
    // Properties
    //....................................................
    @ManyToOne
    @JoinColumn(name="selection_id")
    private Selection selection;

    //....................................................
    // Constructors
    //....................................................
    protected SelectionNode() {
        // constructor used by Hibernate
    }

    /**
     * Rejects null because hashCode and equals dereference selection directly.
     */
    public SelectionNode(Selection selection) {
        if (selection == null)
            throw new NullPointerException("'selection' cannot be null");

        this.selection = selection;
    }

    //....................................................
    // Methods
    //....................................................
    public Selection getSelection() {
        return selection;
    }

    //....................................................
    // AssessmentNode interface
    //....................................................
    public Sequenceable getEntry() {
        return selection;
    }

    /**
     * Double dispatch: the call resolves to the visitor's SelectionNode overload.
     */
    public void accept(AssessmentNodeVisitor v) {
        v.visit(this);
    }

    //....................................................
    // Object methods
    //....................................................
    public int hashCode() {
        int hash = 1;
        hash = hash * 7 + selection.hashCode();
        return hash;
    }

    /**
     * Two nodes are equal when their Selections are, which compares pool idref and selection spec
     * rather than entity ids, so distinct rows pointing at equivalent selections match.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof SelectionNode)) {
            return false;
        }

        SelectionNode other = (SelectionNode) obj;
        if (!selection.equals(other.getSelection())) {
            return false;
        }

        return true;
    }
}
