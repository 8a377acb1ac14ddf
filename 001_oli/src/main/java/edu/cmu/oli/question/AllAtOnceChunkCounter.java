package edu.cmu.oli.question;

/**
 * Implementation of ChunkCounter that treats an assessment as a
 * single chunk.
 *
 */
public class AllAtOnceChunkCounter
    extends AssessmentNodeVisitorAdapter
    implements ChunkCounter
{
    /**
     * Stays zero until endOfAssessment, then becomes one, because the whole assessment forms one
     * chunk.
     */
    private int chunkNumber = 0;

    @Override
    public void startOfAssessment() {
    }

    @Override
    public void visit(Page p) {
    }

    @Override
    public void endOfAssessment() {
        chunkNumber = 1;
    }

    @Override
    public int getChunkNumber() {
        return chunkNumber;
    }
}
