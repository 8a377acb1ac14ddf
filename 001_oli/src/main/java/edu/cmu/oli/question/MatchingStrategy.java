/*
 * Three ways to combine matches: any, all or none.
 */
package edu.cmu.oli.question;

public enum MatchingStrategy {

	ANY,
	ALL,
	NONE;
	
}
