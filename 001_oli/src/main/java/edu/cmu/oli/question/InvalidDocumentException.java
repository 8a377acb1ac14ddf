/*
 * Assessment exception for a document rejected as invalid, offering the usual message and cause
 * constructor forms.
 */
package edu.cmu.oli.question;

public class InvalidDocumentException extends AssessmentException {

	public InvalidDocumentException() {
	}

	public InvalidDocumentException(String message) {
		super(message);
	}

	public InvalidDocumentException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidDocumentException(Throwable cause) {
		super(cause);
	}

}
