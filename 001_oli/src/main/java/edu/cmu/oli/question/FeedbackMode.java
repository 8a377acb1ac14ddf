package edu.cmu.oli.question;

/**
 * When and how much feedback a learner sees for an assessment.
 */
public enum FeedbackMode {
    /**
     * Appropriate feedback is immediately provided in response to each
     * question component within a question as it is submitted for answer
     * evaluation. An unlimited number of attempts to choose a correct answer
     * for each question component may be made before the user can continue
     * with the assessment.
     */
    IMMEDIATE,

    /**
     * Users receive their score on an assessment immediately after all 
     * components are submitted for evaluation.
     */
    AFTER_SUBMIT,

    /**
     * Scores and appropriate feedback for each question component is reported
     * only after the cutoff date for the assessment has passed. The Course
     * Master sets the cutoff date.
     */
    AFTER_DEADLINE,

    /**
     * No feedback is give to the student at all.
     */
    NONE,

    /**
     * Feedback is only triggered when the student chooses an answer that has
     * feedback associated with it. Note: the response to students must be
     * appropriate with what they provided as an answer (if the student's
     * response did not have any feedback associated with it then nothing shall
     * be provided as feedback).
     */
    JUST_IN_TIME;
}
