/*
 * Provides one shared matcher that accepts only a null response. Interactions return it for a null
 * pattern.
 */
package edu.cmu.oli.question;

public final class NoResponseMatcher implements ResponseMatcher<Object> {

	private final static NoResponseMatcher instance = new NoResponseMatcher();
	
	private NoResponseMatcher() {
		// singleton
	}
	
	public static NoResponseMatcher getInstance() {
		return instance;
	}
	
	public boolean matches(Object response) {
		return (response == null);
	}

}
