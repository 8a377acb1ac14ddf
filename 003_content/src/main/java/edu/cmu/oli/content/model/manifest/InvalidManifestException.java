package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.ContentModelException;

/**
 * Class {@code InvalidManifestException} is an unchecked exception that indicates
 * that a package or organization manifest, or the content it describes, is not
 * valid.
 *
 */
public class InvalidManifestException extends ContentModelException {

    /**
     * Constructs an {@code InvalidManifestException} with the specified detail message.
     *
     * @param s the detail message.
     */
    public InvalidManifestException(String s) {
        super(s);
    }

    /**
     * Constructs an {@code InvalidManifestException} with the specified detail message
     * and cause exception.
     *
     * @param s the detail message.
     * @param e the cause of this exception.
     */
    public InvalidManifestException(String s, Throwable e) {
        // Keeps e as the cause, so its stack trace is reported together with this exception's.
        super(s, e);
    }

}
