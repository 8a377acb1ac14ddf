package edu.cmu.oli.content.service;

/**
 * Thrown when no content package has the requested identifier (and version).
 *
 */
public class NoSuchPackageException extends ContentServiceException {

    /**
     * Constructs a {@code NoSuchPackageException} with the specified detail message.
     *
     * @param s the detail message.
     */
    public NoSuchPackageException(String s) {
        // Only a message is kept, so it must name the package.
        super(s);
    }

}
