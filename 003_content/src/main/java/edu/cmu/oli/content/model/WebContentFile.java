package edu.cmu.oli.content.model;

import java.io.Serializable;
import java.net.URL;

/**
 * A static web content file of a package (an image, a style sheet, the package icon...). It
 * wraps the file of the package's file volume; identity for equals and hashCode is that file.
 */
public final class WebContentFile
        implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The file in the package's file volume. {@code not-null}
     */
    private final File file;

    /**
     * The URL from which the file is served, once the repository has published it.
     */
    private URL url;

    /**
     * Creates a web content file for the given file.
     *
     * @param file The file of the package's file volume.
     * @throws NullPointerException If {@code file} is {@code null}.
     */
    public WebContentFile(final File file) {
        if (file == null) {
            throw new NullPointerException("'file' cannot be null");
        }

        // The file is final, so equality and hash code never change once the object is in a set or
        // map.
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getFileHref() {
        return file.getHref();
    }

    public String getMimeType() {
        return file.getMimeType();
    }

    /**
     * @return The URL from which the file is served, or {@code null} if it has not been set.
     */
    public URL getURL() {
        return url;
    }

    public void setURL(final URL url) {
        // The URL is not part of equals or hashCode, so setting it, even to null, leaves identity
        // unchanged.
        this.url = url;
    }

    @Override
    public String toString() {
        return file.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        // Two wrappers of equal files are equal even when their URLs differ.
        return file.equals(((WebContentFile) obj).file);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + file.hashCode();
        return hash;
    }

}
