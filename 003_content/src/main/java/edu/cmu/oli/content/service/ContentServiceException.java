package edu.cmu.oli.content.service;

/**
 * Class {@code ContentServiceException} is a checked exception that indicates a
 * problem reported by the content repository services or by the content tools
 * that use them. The more specific service exceptions extend it.
 *
 */
public class ContentServiceException extends Exception {

    /**
     * Constructs a {@code ContentServiceException} with the specified detail message.
     *
     * @param s the detail message.
     */
    public ContentServiceException(String s) {
        super(s);
    }

    /**
     * Constructs a {@code ContentServiceException} with the specified cause
     * exception.
     *
     * @param e the cause of this exception.
     */
    public ContentServiceException(Throwable e) {
        super(e);
    }

    /**
     * Constructs a {@code ContentServiceException} with the specified detail message
     * and cause exception.
     *
     * @param s the detail message.
     * @param e the cause of this exception.
     */
    public ContentServiceException(String s, Throwable e) {
        super(s, e);
    }

}
