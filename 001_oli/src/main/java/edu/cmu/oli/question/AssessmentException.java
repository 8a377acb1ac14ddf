package edu.cmu.oli.question;

/**
 * Thrown if an error occurs while processing an assessment at run-time.
 */
public class AssessmentException extends Exception {

   /**
    * Creates a new exception with no error message.
    */
   public AssessmentException() {
      // No message and no cause, so getMessage() returns null.
      super();
   }

   /**
    * Creates a new exception with the specified error message.
    * @param msg an error message
    */
   public AssessmentException(String msg) {
      super(msg);
   }

   /**
    * Creates a new exception with the specified error message and root cause.
    * @param msg an error message
    * @param cause root cause
    */
   public AssessmentException(String msg, Throwable cause) {
      super(msg, cause);
   }

   /**
    * Creates a new exception with the specified root cause.
    * @param cause root cause
    */
   public AssessmentException(Throwable cause) {
      // The message becomes the cause's toString(), or null when the cause is null.
      super(cause);
   }
}
