package edu.cmu.oli.question;

/**
 * A {@code Chunkifier} encalsulates the result of partitioning an assessment into logical
 * chunks for presentation to and response from a user.  Assessment subdivision into 
 * logical {@link AssessmentChunk} instances is a part of the process of managing learner 
 * progress and flow through an assessment.
 */
public interface Chunkifier {

    /**
     * Returns the count of chunks an assessment is paritioned into.
     * 
     * @return the  chunk count
     */
    public int getTotalChunks();
    
    /**
     * Returns the {@link AssessmentChunk} instance representing the given index.
     * 
     * @param index  the position of the desired {@code AssessmentChunk} it the partioned list
     * @return the {@link AssessmentChunk} instance
     */
    public AssessmentChunk getChunk(int index);
}
