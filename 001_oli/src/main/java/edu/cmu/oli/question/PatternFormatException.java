package edu.cmu.oli.question;

/** Thrown to indicate that a pattern has not been specified or
 * is not in a valid format.
 */
public class PatternFormatException extends AssessmentException {
  
  public PatternFormatException() {
    super();
  }
  
  public PatternFormatException(String message) {
    super(message);
  }
  
  public PatternFormatException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public PatternFormatException(Throwable cause) {
    super(cause);
  }
}
