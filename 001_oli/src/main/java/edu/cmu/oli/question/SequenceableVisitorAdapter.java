package edu.cmu.oli.question;

/**
 * An adapter class for {@link SequenceableVisitor} object.
 */
public class SequenceableVisitorAdapter implements SequenceableVisitor {
    //.....................................................
    // SequenceableVisitor methods
    //.....................................................
    public void visit(ContentBlock cb) {
        /* Nothing */
    }

    /**
     * Every visit does nothing, so subclasses override only the node types they care about.
     */
    public void visit(Section s) {
        /* Nothing */
    }

    public void visit(Question q) {
        /* Nothing */
    }

    public void visit(QuestionBankRef r) {
        /* Nothing */
    }

    public void visit(Selection ref) {
        /* Nothing */
    }

    public void visit(InlinePool pool) {
        /* Nothing */
    }
}
