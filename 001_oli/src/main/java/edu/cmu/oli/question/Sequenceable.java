package edu.cmu.oli.question;

/**
 * Implemented by the entries that make up an assessment sequence.
 */
public interface Sequenceable {
    /**
     * Accepts a sequence visitor.
     * @param v the visitor
     */
    void accept(SequenceableVisitor v);
}
