package edu.cmu.oli.question;

/**
 * Traverses the components of an {@link Assessment}. Implements the visitor
 * design pattern.
 */
public interface AssessmentNodeVisitor {
   /**
    * Invoked when encountering a {@link ContentBlock}.
    * @param blockNode representing a {@link ContentBlock}.
    */
   void visit(ContentBlockNode blockNode);

   /**
    * Invoked when encountering a {@link Section}.
    * @param sectionNode walks a {@link Section}.
    */
   void visit(SectionNode sectionNode);

   /**
    * Invoked when encountering a {@link Question}.
    * @param questionNode representing a question
    */
   void visit(QuestionNode questionNode);

   /**
    * Invoked when encountering a selection of {@link Question}s from a
    * previously fixed instructor-driven pool.
    * @param refNode representing a reference to a previously fixed
    * instructor-driven pool.
    */
   void visit(QuestionBankRefNode refNode);

   /**
    * Invoked when encountering a selection of {@link Question}s from an
    * experimenter-orchestrated, personalized pool.
    * @param selectionNode representing an experimenter-orchestrated pool
    */
   void visit(SelectionNode selectionNode);

   /**
    * Invoked when encountering a selection of {@link Question}s from an
    * alternatives pool.
    * @param inlinePoolNode representing an assessment 'embedded' pool.
    */
   void visit(InlinePoolNode inlinePoolNode);
}
