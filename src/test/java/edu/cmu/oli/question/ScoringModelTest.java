/*
 * Applies each scoring model to one list of attempt scores and checks the score it picks. AVERAGE
 * is rounded to a whole number, and an empty list gives null for every model.
 */
package edu.cmu.oli.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ScoringModelTest {

    @Test
    public void scoringModels() {
        int[] scores = { 4, 9, 2, 6 };
        assertEquals(Integer.valueOf(4), ScoringModel.FIRST.apply(scores));
        assertEquals(Integer.valueOf(6), ScoringModel.LAST.apply(scores));
        assertEquals(Integer.valueOf(9), ScoringModel.MAXIMUM.apply(scores));
        assertEquals(Integer.valueOf(2), ScoringModel.MINIMUM.apply(scores));
        // 4, 9, 2 and 6 average 21/4 = 5.25, which gives 5; 1 and 2 average 1.5, which gives 2, so
        // halves round up.
        assertEquals(Integer.valueOf(5), ScoringModel.AVERAGE.apply(scores));
        assertEquals(Integer.valueOf(2), ScoringModel.AVERAGE.apply(new int[] { 1, 2 }));
        // Only negative scores: the maximum is -3, not a value starting from zero.
        assertEquals(Integer.valueOf(-3), ScoringModel.MAXIMUM.apply(new int[] { -5, -3 }));
        for (ScoringModel model : ScoringModel.values()) {
            assertNull(model.apply(new int[0]));
        }
    }
}
