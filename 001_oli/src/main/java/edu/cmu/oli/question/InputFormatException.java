/*
 * Assessment exception that the interaction input validation and parsing methods declare for input
 * values they reject.
 */
package edu.cmu.oli.question;

public class InputFormatException extends AssessmentException {

	public InputFormatException() {
	}

	public InputFormatException(String message) {
		super(message);
	}

	public InputFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public InputFormatException(Throwable cause) {
		super(cause);
	}

}
