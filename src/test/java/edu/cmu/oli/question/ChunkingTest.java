/*
 * Checks how each chunking method splits the sample assessment into numbered chunks, and how
 * forward progress counts the chunks that are finished. The sample is parsed once for the class,
 * and both tests share it without changing it.
 */
package edu.cmu.oli.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three chunking methods on the sample assessment: two pages holding a content block, two
 * questions, a section and two more questions.
 */
public class ChunkingTest {

    private static Assessment sample;

    @BeforeClass
    public static void readSample() throws Exception {
        sample = OLIAssessmentReader.parseAssessment(OLIAssessmentReaderTest.SAMPLE);
    }

    @Test
    public void chunkifiers() {
        // Page by page gives one chunk per page, numbered from 1, so chunk 2 holds page index 1.
        Chunkifier pages = ChunkingMethod.PAGE_BY_PAGE.getChunkifier(sample);
        assertEquals(2, pages.getTotalChunks());
        assertSame(sample.getPage(1), pages.getChunk(2).getPage());

        // All at once puts both pages into one chunk: a content block and 2 questions from page
        // one, plus a section and 2 questions from page two, which makes 6 nodes.
        Chunkifier all = ChunkingMethod.ALL_AT_ONCE.getChunkifier(sample);
        assertEquals(1, all.getTotalChunks());
        assertEquals(6, all.getChunk(1).getPage().getNumNodes());

        // a content block joins the item after it
        Chunkifier items = ChunkingMethod.ITEM_BY_ITEM.getChunkifier(sample);
        // Item by item: the content block shares chunk 1 with the first question, and each later
        // node gets its own chunk (question, section, question, question), which makes 5.
        assertEquals(5, items.getTotalChunks());
        Page first = items.getChunk(1).getPage();
        assertEquals(2, first.getNumNodes());
        assertTrue(first.getNode(0) instanceof ContentBlock);
        assertTrue(items.getChunk(3).getPage().getNode(0) instanceof Section);
        assertEquals(5, items.getChunk(5).getNumber());

        // Valid chunk numbers run from 1 to getTotalChunks(); both 0 and one past the end must
        // throw IllegalArgumentException for every method.
        for (ChunkingMethod method : ChunkingMethod.values()) {
            Chunkifier c = method.getChunkifier(sample);
            for (int outside : new int[] { 0, c.getTotalChunks() + 1 }) {
                try {
                    c.getChunk(outside);
                    fail(method + " " + outside);
                } catch (IllegalArgumentException expected) {
                }
            }
        }
    }

    /**
     * Forward progress counts the chunks whose questions are all submitted, with each method's
     * counter; here the questions of the first page are.
     */
    @Test
    public void chunkCountersFollowTheChunkifiers() {
        // Submits both questions on page one. That completes page chunk 1 and item chunks 1 and 2,
        // but not the single all-at-once chunk, giving 1, 2 and 0.
        AssessmentAttempt attempt = new AssessmentAttempt(new AssessmentActivity("sample", "u"), 1);
        attempt.setAssessment(sample);
        for (int node = 1; node <= 2; node++) {
            Question q = (Question) sample.getPage(0).getNode(node);
            QuestionAttempt qa = new QuestionAttempt(attempt, q, 1);
            qa.setDateSubmitted(new Date());
            attempt.getCurrentQuestionAttempts().put(q, qa);
        }
        assertEquals(1, NavigationUtil.findForwardProgress(attempt, ChunkingMethod.PAGE_BY_PAGE));
        assertEquals(2, NavigationUtil.findForwardProgress(attempt, ChunkingMethod.ITEM_BY_ITEM));
        assertEquals(0, NavigationUtil.findForwardProgress(attempt, ChunkingMethod.ALL_AT_ONCE));
    }
}
