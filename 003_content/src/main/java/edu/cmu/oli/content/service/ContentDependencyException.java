package edu.cmu.oli.content.service;

/**
 * Thrown when content cannot be removed because other content depends upon it.
 *
 */
public class ContentDependencyException extends ContentServiceException {

    /**
     * Constructs a {@code ContentDependencyException} with the specified detail message.
     *
     * @param s the detail message.
     */
    public ContentDependencyException(String s) {
        super(s);
    }

}
