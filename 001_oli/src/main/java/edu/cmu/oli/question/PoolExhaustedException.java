package edu.cmu.oli.question;

/** Thrown to indicate that all of the questions in a pool have been
 * exhausted.
 */
public class PoolExhaustedException extends AssessmentException {
  
  public PoolExhaustedException() {
    super();
  }
  
  public PoolExhaustedException(String message) {
    super(message);
  }
  
  public PoolExhaustedException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public PoolExhaustedException(Throwable cause) {
    super(cause);
  }
}
