package edu.cmu.oli.question;

/**
 * An exception that occurs while attempting to perform an operation on a specific activity.
 *
 */
public class AssessmentActivityException extends Exception {

    /**
     * May be null because neither constructor checks it. Callers reading it must allow for that.
     */
    private final MessageBundle msgBundle;
    
    /**
     * Constructs the activity exception with the given message.
     * 
     * @param message message containing information about the exception
     * @param msgBundle message bundle keys for internationalization
     */
    public AssessmentActivityException(String message, MessageBundle msgBundle) {
        // The message is for logs. msgBundle carries the keys used for the localized text.
        super(message);
        this.msgBundle = msgBundle;
    }
    
    /**
     * Constructs the activity exception with the given message and cause
     * 
     * @param message message containing information about the exception
     * @param msgBundle message bundle keys for internationalization
     * @param cause throwable object causing this exception
     */
    public AssessmentActivityException(String message, MessageBundle msgBundle, Throwable cause) {
        super(message, cause);
        this.msgBundle = msgBundle;
    }

    /**
     * Returns the bundle exactly as passed to the constructor, which may be null.
     */
    public MessageBundle getMessageBundle() {
        return msgBundle;
    }
}
