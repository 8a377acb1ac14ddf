package edu.cmu.oli.content.service;

/**
 * Thrown when an updated package or organization cannot replace the stored one.
 *
 */
public class IncompatibleUpdateException extends ContentServiceException {

    /**
     * Constructs a {@code IncompatibleUpdateException} with the specified detail message.
     *
     * @param s the detail message.
     */
    public IncompatibleUpdateException(String s) {
        // Only a message is kept, so it must say what conflicts.
        super(s);
    }

}
