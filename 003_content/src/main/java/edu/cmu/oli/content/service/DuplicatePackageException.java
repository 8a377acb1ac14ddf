package edu.cmu.oli.content.service;

/**
 * Thrown when a content package with the same identifier and version already exists.
 *
 */
public class DuplicatePackageException extends ContentServiceException {

    /**
     * Constructs a {@code DuplicatePackageException} with the specified detail message.
     *
     * @param s the detail message.
     */
    public DuplicatePackageException(String s) {
        // Only a message is kept, so it must name the package and version.
        super(s);
    }

}
