package edu.cmu.oli.question;

/**
 * Defines a visitor of assessment sequence nodes.
 *
 * @see edu.cmu.oli.question.Sequenceable#accept(SequenceableVisitor)
 */
public interface SequenceableVisitor {
    /**
     * Visits a content block.
     * @param cb the content block
     */
    void visit(ContentBlock cb);

    /**
     * Visits a section.
     * @param s the section
     */
    void visit(Section s);

    /**
     * Visits a question.
     * @param q the question
     */
    void visit(Question q);

    /**
     * Visits a question bank ref.
     * @param ref the question bank reference
     */
    void visit(QuestionBankRef ref);

    /**
     * Visits a pool reference.
     * @param ref the pool reference
     */
    void visit(Selection ref);

    /**
     * Visits a pool.
     * @param pool the pool
     */
    void visit(InlinePool pool);
}
