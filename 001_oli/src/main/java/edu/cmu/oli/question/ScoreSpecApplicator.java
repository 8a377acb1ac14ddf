package edu.cmu.oli.question;

/**
 * Instances can be applied to scoring specs.
 *
 */
public interface ScoreSpecApplicator {
	/**
	 * Applies this object to the specified outcome reference for the specified part attempt.
	 *
	 * @param outcomeRef -the outcome reference
	 * @param partAttempt -the part attempt
	 */
	void apply(OutcomeReference outcomeRef, PartAttempt partAttempt);
	
	/**
	 * Applies this object to the specified user-defined score spec for the specified part attempt.
	 *
	 * @param scoreSpec -the scoring specification
	 * @param partAttempt -the part attempt
	 */
	void apply(UserDefinedScoreSpec scoreSpec, PartAttempt partAttempt);
}
