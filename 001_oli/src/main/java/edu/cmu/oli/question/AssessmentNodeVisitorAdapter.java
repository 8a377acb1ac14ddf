package edu.cmu.oli.question;

/**
 * No-op implementation of {@link AssessmentNodeVisitor}; subclasses override
 * only the visits they need.
 */
public class AssessmentNodeVisitorAdapter implements AssessmentNodeVisitor {
   /**
    * Every visit is empty, so any node type a subclass does not override is skipped silently.
    */
   public void visit(ContentBlockNode blockNode) { }

   public void visit(SectionNode sectionNode) {
   }

   public void visit(QuestionNode questionNode) {
   }

   public void visit(QuestionBankRefNode refNode) {
   }

   public void visit(SelectionNode selectionNode) {
   }

   public void visit(InlinePoolNode inlinePoolNode) {
   }
}
