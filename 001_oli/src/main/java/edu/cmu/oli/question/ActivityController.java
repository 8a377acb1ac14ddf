/*
 * Remote EJB contract for resetting, submitting and listing assessment attempts, naming users,
 * sections, assessments and attempts by plain strings and ints rather than by session objects.
 */
package edu.cmu.oli.question;

import java.util.Date;
import java.util.List;

import javax.ejb.Remote;

@Remote
public interface ActivityController {

    void resetAssessmentAttempt(
            String userId,
            String sectionId,
            int assessmentId);

    void submitAssessmentAttempt(
            String sectionId,
            String assessmentId,
            String userId,
            int attemptId,
            Date timestamp)
            throws Exception;

    List<AssessmentAttempt> currentAttempts(
            String sectionId)
            throws Exception;

}
