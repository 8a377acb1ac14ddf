package edu.cmu.oli.content.service;

/**
 * Thrown when a content organization with the same identifier and version already
 * exists.
 *
 */
public class DuplicateOrganizationException extends ContentServiceException {

    /**
     * Constructs a {@code DuplicateOrganizationException} with the specified detail message.
     *
     * @param s the detail message.
     */
    public DuplicateOrganizationException(String s) {
        // Only a message is kept, so it must name the organization and version.
        super(s);
    }

}
