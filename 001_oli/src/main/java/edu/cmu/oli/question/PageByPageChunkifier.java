/*
 * Treats each page of an assessment as one chunk, numbered from one.
 */
package edu.cmu.oli.question;

public class PageByPageChunkifier implements Chunkifier {
	private final Assessment assessment;

	public PageByPageChunkifier(Assessment assessment) {
		if (assessment == null) {
			throw new NullPointerException("'assessment' cannot be null");
		}
		this.assessment = assessment;
	}

	@Override
	public int getTotalChunks() {
		return assessment.getNumPages();
	}

	@Override
	public AssessmentChunk getChunk(int idx) {
		// Chunks run from 1 to the page count, so chunk 1 wraps page index 0 and, with 3 pages,
		// chunk 3 wraps index 2.
		if (idx < 1) {
			throw new IllegalArgumentException("idx cannot be less than one: " + idx);
		}
		if (idx > assessment.getNumPages()) {
			throw new IllegalArgumentException("idx is greater than total chunks: " + idx);
		}
		return new AssessmentChunk(assessment.getPage(idx - 1), idx, assessment
				.getNumPages());
	}
}
