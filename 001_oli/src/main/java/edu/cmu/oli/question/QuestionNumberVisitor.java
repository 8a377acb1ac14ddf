package edu.cmu.oli.question;

import org.apache.log4j.Logger;

/**
 * AssessmentNode visitor used to apply Question numbers to {@link QuestionNode}s.
 *
 */
public class QuestionNumberVisitor extends AssessmentNodeVisitorAdapter {

    private static final Logger log = Logger.getLogger(QuestionNumberVisitor.class);

    private int questionNumber;

    /**
     * Default constructor. Initializes the current question number to 1.
     */
    public QuestionNumberVisitor() {
        questionNumber = 1;
    }

    /**
     * Associates this node with its corresponding question number. Increments the
     * question number for the next question node.
     *
     * @param questionNode a question node for which a question number should be generated
     */
    public void visit(QuestionNode questionNode) {
        // Post-increment: this node gets the current number and the next question gets the number
        // after it, so the first question is numbered 1.
        int nextNumber = questionNumber++;
        questionNode.setQuestionNumber(nextNumber);
        log.trace("visit(): question=" + questionNode.getQuestion().getId() +
                                " (" + questionNode.getQuestion() + "), number=" +
                                questionNode.getQuestionNumber());
    }

    /**
     * Visits the nodes of the specified section node.
     *
     * @param sectionNode a section node to start numbering questions
     */
    public void visit(SectionNode sectionNode) {
        // Numbering runs through the same visitor instance, so numbers carry on across sections
        // instead of restarting for each one. The trace message is logged after the section's
        // children have been visited.
        sectionNode.getSection().visitNodes(this);
        log.trace("visit(): entering section: " + sectionNode.getSection());
    }
}
