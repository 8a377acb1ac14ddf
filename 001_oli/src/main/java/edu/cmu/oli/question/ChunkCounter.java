package edu.cmu.oli.question;

/**
 * A {@code ChunkCounter} encalsulates the result of partitioning an assessment into logical
 * chunks for presentation to and response from a user.  Assessment subdivision into 
 * logical {@link AssessmentChunk} instances is a part of the process of managing learner 
 * progress and flow through an assesment.
 */
public interface ChunkCounter extends AssessmentNodeVisitor {
    
    /**
     * Called once before any node is visited, so the counter can reset its state.
     */
    public void startOfAssessment();
    
    public void visit(Page page);
    
    public void endOfAssessment();
    
    /**
     * Returns the chunk number reached by the visits so far.
     */
    public int getChunkNumber();
}
