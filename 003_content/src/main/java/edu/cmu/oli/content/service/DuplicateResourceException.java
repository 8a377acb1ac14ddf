package edu.cmu.oli.content.service;

/**
 * Thrown when a resource with the same identifier already exists.
 *
 */
public class DuplicateResourceException extends ContentServiceException {

    /**
     * Constructs a {@code DuplicateResourceException} with the specified detail message.
     *
     * @param s the detail message.
     */
    public DuplicateResourceException(String s) {
        // Only a message is kept, so it must name the resource.
        super(s);
    }

}
