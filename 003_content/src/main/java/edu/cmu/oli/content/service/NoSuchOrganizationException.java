package edu.cmu.oli.content.service;

/**
 * Thrown when no content organization has the requested identifier (and version).
 *
 */
public class NoSuchOrganizationException extends ContentServiceException {

    /**
     * Constructs a {@code NoSuchOrganizationException} with the specified detail message.
     *
     * @param s the detail message.
     */
    public NoSuchOrganizationException(String s) {
        // Only a message is kept, so it must name the organization.
        super(s);
    }

}
