/*
 * Stores a reference to a question bank as a non-null string idref and can stand as an entry that
 * a SequenceableVisitor visits. Equality and hashing use only the idref, so distinct rows with the
 * same idref compare equal.
 */
package edu.cmu.oli.question;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "question_bank_ref")
public class QuestionBankRef implements Sequenceable, Serializable {

    @Id
    @GeneratedValue
    private Long id;

    @Column(name = "idref", nullable = false)
    private String idref;

    protected QuestionBankRef() {
        // required by Hibernate; do nothing
    }

    public QuestionBankRef(String idref) {
        setQuestionBankIdref(idref);
    }

    /**
     * Copies only the idref; the id stays null, so persisting the copy creates a new row.
     */
    public QuestionBankRef(QuestionBankRef other) {
        if (other == null) throw new NullPointerException("'other' cannot be null");
        setQuestionBankIdref(other.getQuestionBankIdref());
    }

    public Long getId() {
        return this.id;
    }

    public String getQuestionBankIdref() {
        return this.idref;
    }

    public void setQuestionBankIdref(String idref) {
        if (idref == null) {
            throw new NullPointerException("'idref' cannot be null");
        }
        this.idref = idref;
    }

    /**
     * Double dispatch: the call resolves to the visitor's overload for QuestionBankRef.
     */
    @Override
    public void accept(SequenceableVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return this.idref;
    }

    /**
     * Equals 7 + idref.hashCode(), consistent with equals comparing the idref alone.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 7 + this.idref.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (!(o instanceof QuestionBankRef)) return false;
        QuestionBankRef ref = (QuestionBankRef)o;
        if (!this.idref.equals(ref.getQuestionBankIdref())) return false;
        return true;
    }
}
