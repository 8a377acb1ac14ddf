package edu.cmu.oli.question;

/** 
 * Specifies a mechanism for scoring part attempts.
 */
public interface PartAttemptScoreSpec {

  /**
   * Implementations score the attempt by calling into the given applicator.
   */
  public void apply(PartAttempt a, ScoreSpecApplicator applicator);
}
