/*
 * Stores an image hotspot picture as a JPA embeddable value, whose path, height and width fill
 * three non-null columns of the owning entity's table. Equality and hash cover all three values,
 * while the string form is the path alone.
 */
package edu.cmu.oli.question;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * The picture of an image hotspot interaction: its source path and its size in pixels, embedded in
 * the interaction's table.
 */
@Embeddable
public class Image implements Serializable {

    @Column(name = "image_path", nullable = false)
    private String path;

    @Column(name = "image_height", nullable = false)
    private int height;

    @Column(name = "image_width", nullable = false)
    private int width;

    protected Image() {
        // for hibernate support only
    }

    /**
     * Only the path is checked; height and width take any int, zero and negative included.
     */
    public Image(String path, int height, int width) {
        if (path == null) {
            String message = "'path' cannot be null";
            throw new NullPointerException(message);
        }
        this.path = path;
        this.height = height;
        this.width = width;
    }

    public String getPath() {
        return path;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // The three values are folded in with a multiplier of 7, so images equal by path, height
        // and width always share a hash.
        hash = hash * 7 + path.hashCode();
        hash = hash * 7 + height;
        hash = hash * 7 + width;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Image)) {
            return false;
        }
        Image other = (Image) obj;
        return path.equals(other.getPath()) && height == other.getHeight()
                && width == other.getWidth();
    }
}
