package edu.cmu.oli.question;

/**
 * Specifies how questions are scored.
 */
public enum ScoringMethod {
	
	/**
	 * Questions are automatically scored.
	 */
	AUTOMATIC,
	
	/**
	 * Questions are scored exclusively by an instructor.
	 */
	INSTRUCTOR,
	
	/**
	 * Questions are automatically scored, but the computed scores may be overridden by an instructor.
	 */
	HYBRID;
	
}
