/*
 * Computes an attempt's forward progress as a chunk number. It walks the assessment's pages and
 * nodes in order and feeds nodes to the chunking method's counter until it reaches a question
 * whose current attempt is unsubmitted.
 */
package edu.cmu.oli.question;

import org.apache.log4j.Logger;

public final class NavigationUtil {
	
	private NavigationUtil() {
		// static functions only
	}
	
	private static class ForwardProgressVisitor extends AssessmentNodeVisitorAdapter {
		
		private final static Logger log = Logger.getLogger(ForwardProgressVisitor.class);
		
		private final AssessmentAttempt attempt;
		/**
		 * The flag starts true and is only ever set to false, so a single unsubmitted question
		 * keeps it false for the rest of the walk.
		 */
		private boolean submitted = true;
        
		public ForwardProgressVisitor(AssessmentAttempt attempt) {
			this.attempt = attempt;
		}
		
		public boolean isSubmitted() {
			return submitted;
		}
		
		public void visit(SectionNode node) {
			// Section nodes are descended into so that the questions nested inside them are
			// checked as well.
			node.getSection().visitNodes(this);
		}
		
		public void visit(QuestionNode node) {
			Question question = node.getQuestion();
			QuestionAttempt q = attempt.getCurrentQuestionAttempt(question);
			// A missing question attempt counts as unsubmitted, the same as one that has not been
			// submitted.
			if (q == null || !q.isSubmitted()) {
				log.trace("visit(): question attempt not submitted: question=" + question
						+ ", attempt=" + q);
				submitted = false;
			}
		}

	}
	
	public static int findForwardProgress(AssessmentAttempt attempt, ChunkingMethod methodType) {
	    Assessment assessment = attempt.getAssessment();
	    ChunkCounter chunkCounter = methodType.getChunkCounter();
	    ForwardProgressVisitor visitor = new ForwardProgressVisitor(attempt);      
	    
	    // use chunk counter to calculate current progress so far
	    chunkCounter.startOfAssessment();
	    for (Page page : assessment.getPages()) {
	    	for (AssessmentNode node : page.getNodes()) {
                // The visitor runs before the counter. The first unsubmitted node is therefore
                // never counted, and the chunk reached so far is returned.
                node.accept(visitor);                
                if (visitor.isSubmitted()) {
                    node.accept(chunkCounter);
                }
                else {
                    // This early return skips endOfAssessment, which only runs when every question
                    // has been submitted.
                    return chunkCounter.getChunkNumber();
                }
            }
	        // The counter is told about each page only after all of that page's nodes have been
	        // processed.
	        chunkCounter.visit(page);
	    }
	    chunkCounter.endOfAssessment();
	    return chunkCounter.getChunkNumber();
	}

}
