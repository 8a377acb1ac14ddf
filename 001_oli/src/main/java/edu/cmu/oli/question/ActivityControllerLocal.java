/*
 * Local EJB contract behind assessment delivery and grading. Delivery and review methods return
 * JDOM documents built for a given principal, time and message bundle, while saving an attempt
 * returns a Gson JSON object instead. Student-side methods locate the activity through a
 * UserActivityContext, whereas the instructor-side review, feedback and scoring methods name it by
 * section slug and assessment id and declare AuthorizationException. Attempts are addressed by an
 * int number within the assessment, and responses travel as maps from a Long key to a String
 * value.
 */
package edu.cmu.oli.question;

import com.beginmind.login.model.LoginServicePrincipal;
import com.google.gson.JsonObject;

import edu.cmu.oli.authorization.service.AuthorizationException;
import edu.cmu.oli.syllabus.model.Activity;
import edu.cmu.oli.syllabus.model.UserActivityContext;

import java.util.Date;
import java.util.Map;

import javax.ejb.Local;

import org.jdom.Document;

@Local
public interface ActivityControllerLocal {

    // ------------------------------------------------------------------------
    // Assessment Activity
    // ------------------------------------------------------------------------

    boolean isDirectToAttempt(
            UserActivityContext ctx
    );

    /**
     * The boxed Integer return type leaves room for a null result, so callers should not unbox it
     * unchecked.
     */
    Integer getCurrentAttemptNumber(
            String userId,
            Activity domainAssessment
    );

    // ------------------------------------------------------------------------
    // Errors
    // ------------------------------------------------------------------------

    Document deliverErrors(
            LoginServicePrincipal loggedIn,
            UserActivityContext ctx,
            Date currentTime,
            MessageBundle messages
    );

    // ------------------------------------------------------------------------
    // Deliver Assessment
    // ------------------------------------------------------------------------

    Document deliverAssessment(
            LoginServicePrincipal loggedIn,
            UserActivityContext ctx,
            Date currentTime,
            MessageBundle messages
    );

    /**
     * Takes a message key for a label rather than finished text, and reports failure through the
     * checked AssessmentActivityException instead of an error document.
     */
    void unlockNextAssessmentAttempt(
            LoginServicePrincipal loggedIn,
            UserActivityContext ctx,
            Date currentTime,
            String labelMessageKey
    ) throws AssessmentActivityException;

    /**
     * The boxed unlockedAttempt argument can be passed as null, and the int result has the same
     * type as the attemptNumber taken by the deliver, save and submit methods below.
     */
    int startNextAssessmentAttempt(
            LoginServicePrincipal loggedIn,
            UserActivityContext ctx,
            Integer unlockedAttempt,
            Date currentTime
    ) throws AssessmentActivityException;

    /**
     * lastKnownChunkNumber is boxed, so it may be null, and responses maps a Long key to a String
     * response.
     */
    Document deliverAssessmentAttempt(
            LoginServicePrincipal loggedIn,
            UserActivityContext ctx,
            int attemptNumber,
            Date currentTime,
            Integer lastKnownChunkNumber,
            MessageBundle messages,
            Map<Long, String> responses
    ) throws AssessmentActivityException;

    /**
     * Unlike delivery, saving takes a concrete int chunkNumber and returns a JsonObject rather
     * than a Document.
     */
    JsonObject saveAssessmentAttempt(
            LoginServicePrincipal loggedIn,
            UserActivityContext ctx,
            int attemptNumber,
            Date currentTime,
            int chunkNumber,
            Map<Long, String> responses
    ) throws AssessmentActivityException;

    /**
     * Addresses the attempt through the principal and the UserActivityContext.
     */
    void submitAssessmentAttempt(
            LoginServicePrincipal loggedIn,
            UserActivityContext ctx,
            int attemptNumber,
            Date currentTime
    ) throws AssessmentActivityException;

    /**
     * Takes bare section, assessment and user ids plus an int attemptId and throws any Exception,
     * exactly the parameter list of the remote interface's submitAssessmentAttempt.
     */
    void submitAssessmentAttemptLocal(
            String sectionId,
            String assessmentId,
            String userId,
            int attemptId,
            Date timestamp
    ) throws Exception;

    // ------------------------------------------------------------------------
    // Attempt Status
    // ------------------------------------------------------------------------

    Document deliverAttemptStatus(
            LoginServicePrincipal loggedIn,
            UserActivityContext ctx,
            int attemptNumber,
            Date currentTime,
            MessageBundle messages
    );

    // ------------------------------------------------------------------------
    // Review Assessment
    // ------------------------------------------------------------------------

    Document reviewAssessment(
            LoginServicePrincipal loggedIn,
            String sectionSlug,
            String assessmentId,
            Date currentTime
    ) throws AuthorizationException;

    /**
     * Declares only AuthorizationException, so unlike the instructor actions below it cannot fail
     * with AssessmentActivityException.
     */
    Document reviewAssessmentAttempt(
            LoginServicePrincipal loggedIn,
            String sectionSlug,
            String assessmentId,
            int attemptNumber,
            Date currentTime,
            Integer lastKnownChunkNumber,
            MessageBundle messages
    ) throws AuthorizationException;

    /**
     * Instructor-side reset addressed by slug, assessment id and attempt number; the remote
     * resetAssessmentAttempt instead takes a user id and an int assessment id.
     */
    void resetAssessmentAttempt(
            LoginServicePrincipal loggedIn,
            String sectionSlug,
            String assessmentId,
            int attemptNumber,
            Date currentTime
    ) throws AuthorizationException, AssessmentActivityException;

    void createUserFeedback(
            LoginServicePrincipal loggedIn,
            String sectionSlug,
            String assessmentId,
            int attemptNumber,
            String message,
            Date currentTime
    ) throws AuthorizationException, AssessmentActivityException;

    /**
     * Update and delete pick an existing feedback entry by its Long id, while create takes only
     * the message text.
     */
    void updateUserFeedback(
            LoginServicePrincipal loggedIn,
            String sectionSlug,
            String assessmentId,
            int attemptNumber,
            Long id,
            String message,
            Date currentTime
    ) throws AuthorizationException, AssessmentActivityException;

    void deleteUserFeedback(
            LoginServicePrincipal loggedIn,
            String sectionSlug,
            String assessmentId,
            int attemptNumber,
            Long id,
            Date currentTime
    ) throws AuthorizationException, AssessmentActivityException;

    /**
     * Accept and reject share one signature and differ only in the action named.
     */
    void acceptAssessmentAttempt(
            LoginServicePrincipal loggedIn,
            String sectionSlug,
            String assessmentId,
            int attemptNumber,
            Date currentTime
    ) throws AuthorizationException, AssessmentActivityException;

    void rejectAssessmentAttempt(
            LoginServicePrincipal loggedIn,
            String sectionSlug,
            String assessmentId,
            int attemptNumber,
            Date currentTime
    ) throws AuthorizationException, AssessmentActivityException;

    /**
     * Takes its target and scores bundled in an AssessmentAttemptScoreSpec rather than as separate
     * slug, id and number arguments.
     */
    void scoreAssessmentAttempt(
            LoginServicePrincipal loggedIn,
            AssessmentAttemptScoreSpec ctx,
            Date currentTime
    ) throws AuthorizationException, AssessmentActivityException;

    /**
     * An override carries an int score and a justification string; restoreAssessmentAttemptScore
     * takes neither and only names the attempt.
     */
    void overrideAssessmentAttemptScore(
            LoginServicePrincipal loggedIn,
            String sectionSlug,
            String assessmentId,
            int attemptNumber,
            int score,
            String justification,
            Date currentTime
    ) throws AuthorizationException, AssessmentActivityException;

    void restoreAssessmentAttemptScore(
            LoginServicePrincipal loggedIn,
            String sectionSlug,
            String assessmentId,
            int attemptNumber,
            Date currentTime
    ) throws AuthorizationException, AssessmentActivityException;

    /**
     * Question-level counterpart of the attempt override, adding the Long questionId of the
     * question whose score changes.
     */
    void overrideQuestionAttemptScore(
            LoginServicePrincipal loggedIn,
            String sectionSlug,
            String assessmentId,
            int attemptNumber,
            Long questionId, int score,
            String justification,
            Date currentTime
    ) throws AuthorizationException, AssessmentActivityException;

    /**
     * Beyond the attempt's address, a question-level restore needs only the questionId, with no
     * score or justification.
     */
    void restoreQuestionAttemptScore(
            LoginServicePrincipal loggedIn,
            String sectionSlug,
            String assessmentId,
            int attemptId,
            Long questionId,
            Date currentTime
    ) throws AuthorizationException, AssessmentActivityException;
}
