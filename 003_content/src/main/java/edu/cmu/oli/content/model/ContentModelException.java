package edu.cmu.oli.content.model;

/**
 * Class {@code ContentModelException} is an unchecked exception that indicates
 * some runtime problem with content model.
 *
 */
public class ContentModelException extends RuntimeException {

    /**
     * Constructs an {@code ContentModelException} with no detail message.
     */
    public ContentModelException() {
        super();
    }

    /**
     * Constructs an {@code ContentModelException} with the specified detail message.
     *
     * @param s the detail message.
     */
    public ContentModelException(String s) {
        super(s);
    }

    /**
     * Constructs an {@code ContentModelException} with the specified detail message
     * and cause exception.
     *
     * @param s the detail message.
     * @param e the cause of this exception.
     */
    public ContentModelException(String s, Throwable e) {
        super(s, e);
    }

    /**
     * Constructs an {@code ContentModelException} with the specified cause
     * exception.
     *
     * @param e the cause of this exception.
     */
    public ContentModelException(Throwable e) {
        super(e);
    }
    
}
