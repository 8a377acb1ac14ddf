/*
 * An assessment node whose rows carry the discriminator value question_bank_ref and which points
 * at one QuestionBankRef. It offers that reference as its sequence entry and accepts node visitors
 * by double dispatch. Equality and hashing follow the referenced QuestionBankRef.
 */
package edu.cmu.oli.question;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
@DiscriminatorValue("question_bank_ref")
public class QuestionBankRefNode extends AssessmentNode {

    /**
     * Many-to-one with no cascade, so several nodes may share one reference row, and the reference
     * must be persisted separately.
     */
    @ManyToOne
    @JoinColumn(name = "question_bank_ref_id")
    private QuestionBankRef questionBankRef;

    protected QuestionBankRefNode() {
        // required by Hibernate; do nothing
    }

    public QuestionBankRefNode(QuestionBankRef questionBankRef) {
        if (questionBankRef == null) {
            throw new NullPointerException("'qBankRef' cannot be null");
        }
        this.questionBankRef = questionBankRef;
    }

    public QuestionBankRef getQuestionBankRef() {
        return this.questionBankRef;
    }

    /**
     * Returns the same object as getQuestionBankRef, typed as Sequenceable for callers that walk
     * entries generically.
     */
    @Override
    public Sequenceable getEntry() {
        return this.questionBankRef;
    }

    @Override
    public void accept(AssessmentNodeVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Delegates to the reference, giving 7 + (7 + idref.hashCode()), so nodes are grouped by
     * idref.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 7 + this.questionBankRef.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (!(o instanceof QuestionBankRefNode)) return false;
        QuestionBankRefNode node = (QuestionBankRefNode)o;
        if (!this.questionBankRef.equals(node.getQuestionBankRef())) return false;
        return true;
    }
}
