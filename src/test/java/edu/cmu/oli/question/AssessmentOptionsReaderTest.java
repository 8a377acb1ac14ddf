/*
 * Checks that the options reader maps each setting of the sample options file onto
 * AssessmentOptions, with no password and hints off. It also checks that a scoring model that is
 * not one of the ScoringModel values makes parsing from a stream fail with
 * InvalidDocumentException.
 */
package edu.cmu.oli.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;

public class AssessmentOptionsReaderTest {

    @Test
    public void readsOptions() throws Exception {
        AssessmentOptions options = AssessmentOptionsReader.parseAssessmentOptions(
                new File("src/test/resources/question/options.xml"));
        assertEquals(Integer.valueOf(2), options.getMaxAttempts());
        assertEquals(ScoringModel.MAXIMUM, options.getScoringModel());
        assertEquals(Integer.valueOf(30), options.getTimeLimit());
        assertEquals(0, options.getGracePeriod());
        assertEquals(LateSubmissionMode.DO_NOT_ACCEPT, options.getLateMode());
        assertEquals(ChunkingMethod.ITEM_BY_ITEM, options.getChunkingMethod());
        assertEquals(Navigation.CLOSED, options.getNavigation());
        assertFalse(options.getEnableHints());
        assertFalse(options.hasPassword());
        assertEquals(FeedbackMode.AFTER_DEADLINE, options.getFeedbackMode());
    }

    @Test
    public void refusesUnknownScoringModel() throws Exception {
        // The DOCTYPE is included so that the input differs from an accepted document only in its
        // scoring model value, BEST.
        String xml = "<!DOCTYPE options PUBLIC \"-//Carnegie Mellon University//DTD Assessment Options 1.0//EN\""
                + " \"options.dtd\"><options><scoring model=\"BEST\"/></options>";
        // Reaching fail means BEST was accepted; only InvalidDocumentException passes, and any
        // other exception fails the test.
        try {
            AssessmentOptionsReader.parseAssessmentOptions(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            fail("BEST is no scoring model");
        } catch (InvalidDocumentException expected) {
        }
    }
}
