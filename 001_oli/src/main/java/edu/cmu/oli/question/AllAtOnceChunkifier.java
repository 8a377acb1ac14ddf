/*
 * Chunkifier that presents a whole assessment as a single chunk.
 */
package edu.cmu.oli.question;

public class AllAtOnceChunkifier
    implements Chunkifier
{
    private final Assessment assessment;

    public AllAtOnceChunkifier(Assessment assessment) {
        if (assessment == null) {
            throw new NullPointerException("'assessment' cannot be null");
        }
        this.assessment = assessment;
    }

    public int getTotalChunks() {
        return 1;
    }

    /**
     * Only index 1 is accepted; the nodes of every page are gathered in page order into one fresh
     * Page numbered 1, so a three-page assessment comes back as one page holding all of its nodes.
     */
    public AssessmentChunk getChunk(int idx) {
        if (idx != 1) {
            throw new IllegalArgumentException("idx must equal one: " + idx);
        }
        Page firstPage = new Page();
        for (Page p : assessment.getPages()) {
            firstPage.getNodes().addAll(p.getNodes());
        }
        firstPage.setNumber(idx);
        AssessmentChunk c = new AssessmentChunk(firstPage, 1, 1);
        return c;
    }

}
