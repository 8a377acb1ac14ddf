package edu.cmu.oli.content.service;

/**
 * Thrown when no resource has the requested identifier.
 *
 */
public class NoSuchResourceException extends ContentServiceException {

    /**
     * Constructs a {@code NoSuchResourceException} with the specified detail message.
     *
     * @param s the detail message.
     */
    public NoSuchResourceException(String s) {
        // Only a message is kept, so it must name the resource.
        super(s);
    }

}
