package edu.cmu.oli.question;

/**
 * Determines whether a value matches the match pattern of an
 * interaction.
 */
public interface ResponseMatcher<T>
{
	/**
	 * Determines whether a candidate response is a match.
	 * @param value the candidate response value
	 * @return true if the candidate response is a match, false if not
	 */
	boolean matches(T value);
}
