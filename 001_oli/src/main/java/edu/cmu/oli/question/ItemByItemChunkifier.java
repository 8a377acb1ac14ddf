/*
 * Splits an assessment into numbered chunks by walking the nodes of every page, in page order,
 * with a new collector on each call, so nothing is cached between calls. Any run of content blocks
 * joins the section or question that follows it, and each section or question closes its chunk.
 * getTotalChunks walks with target zero just to count; getChunk walks again to gather the nodes of
 * one chunk into a new page.
 */
package edu.cmu.oli.question;

public class ItemByItemChunkifier implements Chunkifier {
    
    private final Assessment assessment;
    
    public ItemByItemChunkifier(Assessment assessment) {
        if (assessment == null) throw new NullPointerException("'assessment' cannot be null");
        
        this.assessment = assessment;
    }
    
    @Override
    public int getTotalChunks() {
        ItemByItemChunkCollector collector = collectChunks(0);
        
        return collector.getTotalChunks();
    }

    @Override
    public AssessmentChunk getChunk(int chunkNumber) {
        // Chunks are numbered from one; the upper bound can only be checked after the walk has
        // counted them.
        if (chunkNumber < 1) throw new IllegalArgumentException("idx cannot be less than one: " + chunkNumber);
        
        ItemByItemChunkCollector collector = collectChunks(chunkNumber);
        
        Page chunkAsPage = collector.getChunkAsPage();
        int chunk = chunkNumber;
        int totalChunks = collector.getTotalChunks();
        
        if (chunk > totalChunks) throw new IllegalArgumentException("idx is greater than total chunks: " + chunkNumber);
        
        // The gathered page takes the chunk number as its page number.
        chunkAsPage.setNumber(chunk);
        
        return new AssessmentChunk(chunkAsPage, chunk, totalChunks);
    }
    
    private ItemByItemChunkCollector collectChunks(int chunkNumber) {
        ItemByItemChunkCollector collector = new ItemByItemChunkCollector(chunkNumber);
        
        for (Page page: assessment.getPages()) {
            page.visitNodes(collector);
        }
        
        return collector;
    }
    
    private static final class ItemByItemChunkCollector extends AssessmentNodeVisitorAdapter {
        
        private final Page page;
        private final int n;
        
        private int m = 0;
        /**
         * Starts true so the first node opens chunk one; a content block clears it so the nodes
         * after it stay in the same chunk.
         */
        private boolean atEndOfChunk = true;
        
        public ItemByItemChunkCollector(int n) {
            // Target zero only counts: m is at least one by the first comparison, so the null page
            // is never touched.
            this.page = n == 0 ? null : new Page();
            this.n = n;
        }
        
        /**
         * Trace for nodes C, C, Q, S, C, Q: chunk one holds C, C, Q, chunk two holds S, chunk
         * three holds C, Q, and the total is three.
         */
        @Override
        public void visit(ContentBlockNode node) {
            if (atEndOfChunk) {
                m++;
            }
            
            if (m == n) this.page.getNodes().add(node);
            
            atEndOfChunk = false;
        }
        
        @Override
        public void visit(SectionNode node) {
            if (atEndOfChunk) {
                m++;
            }
            
            if (m == n) this.page.getNodes().add(node);
            
            atEndOfChunk = true;
        }
        
        @Override
        public void visit(QuestionNode node) {
            if (atEndOfChunk) {
                m++;
            }
            
            if (m == n) this.page.getNodes().add(node);
            
            atEndOfChunk = true;
        }
        
        public int getTotalChunks() {
            return m;
        }
        
        public Page getChunkAsPage() {
            return page;
        }
    }
    
}
