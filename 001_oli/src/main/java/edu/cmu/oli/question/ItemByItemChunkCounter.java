/*
 * Counts chunks by adding one for each section or question node visited; pages and the start and
 * end callbacks leave the count unchanged.
 */
package edu.cmu.oli.question;

public class ItemByItemChunkCounter extends AssessmentNodeVisitorAdapter implements ChunkCounter {

    private int n = 0;
    
    @Override
    public void startOfAssessment() {}

    @Override
    public void visit(Page node) {}

    @Override
    public void visit(SectionNode node) { n++; }

    @Override
    public void visit(QuestionNode node) { n++; }
    
    @Override
    public void endOfAssessment() {}

    @Override
    public int getChunkNumber() {
        return n;
    }
}
