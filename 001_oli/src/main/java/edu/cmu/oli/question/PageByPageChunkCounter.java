/*
 * Counts the pages seen during an assessment visit and reports that count as the chunk number; it
 * never resets.
 */
package edu.cmu.oli.question;

public class PageByPageChunkCounter extends AssessmentNodeVisitorAdapter
		implements ChunkCounter {
	private int count;
	
	public PageByPageChunkCounter() {
		count = 0;
	}
	
	@Override
	public void startOfAssessment() {
	}

	@Override
	public void visit(Page n) {
		count++;
	}

	@Override
	public void endOfAssessment() {
	}

	@Override
	public int getChunkNumber() {
		return count;
	}
}
