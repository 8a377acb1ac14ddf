/*
 * Serializable, JAXB-mapped value describing one file by href and mime type, plus an optional
 * guid; FileVolume indexes these by href. Equality and hashing ignore the guid, so two instances
 * that differ only in guid are equal.
 */
package edu.cmu.oli.content.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "file")
@XmlAccessorType(XmlAccessType.FIELD)
public class File
        implements Serializable {

    private static final long serialVersionUID = 3L;

    /**
     * May stay null: the path constructor never sets it, and only setGuid or the copy constructor
     * fills it.
     */
    @XmlElement(name = "guid")
    private String guid;

    @XmlElement(name = "href")
    private String href; // not-null

    @XmlElement(name = "mimeType")
    private String mimeType; // not-null

    /**
     * Default constructor.
     */
    protected File() {
        // for JAXB
    }

    /**
     * Constructor taking a file path and an associated mime type.
     *
     * @param path The file path to associate to this instance.
     * @param mime The mime type of the file.
     */
    public File(final String path, final String mime) {
        if (path == null) {
            throw new NullPointerException("'href' cannot be null");
        }

        if (mime == null) {
            throw new NullPointerException("'mimeType' cannot be null");
        }

        href = path;
        mimeType = mime;
    }

    /**
     * Copies all three fields, guid included; FileVolume's copy constructor uses this to clone
     * every file it holds.
     */
    public File(final File other) {
        if (other == null) {
            throw new NullPointerException("'other' cannot be null");
        }

        guid = other.getGuid();
        href = other.getHref();
        mimeType = other.getMimeType();
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(final String guid) {
        this.guid = guid;
    }
    
    public String getHref() {
        return href;
    }

    /**
     * Returns the suffix from the last dot, dot included, so "img/a.png" gives ".png"; an href
     * with no dot yields an empty string.
     */
    public String getExtension() {
        final int position = href.lastIndexOf(".");

        if (position == -1) {
            return "";
        }

        return href.substring(position);
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Rejects null to keep the mime type non-null; href has no setter and stays as constructed.
     */
    public void setMimeType(final String m) {
        if (m == null) {
            throw new NullPointerException("'mimeType' cannot be null");
        }

        mimeType = m;
    }

    @Override
    public String toString() {
        return href;
    }

    /**
     * The getClass check means a subclass instance never equals a plain File; guid is not
     * compared.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final File other = (File) obj;

        if ((href == null) ? (other.href != null) : !href.equals(other.href)) {
            return false;
        }

        if ((mimeType == null) ? (other.mimeType != null) : !mimeType.equals(other.mimeType)) {
            return false;
        }

        return true;
    }

    /**
     * Mixes the same two fields as equals, with multiplier 59, so equal files hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + (href != null ? href.hashCode() : 0);
        hash = 59 * hash + (mimeType != null ? mimeType.hashCode() : 0);
        return hash;
    }

}
