package edu.cmu.oli.content.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Content metadata information.
 */
@XmlRootElement(name = "metadata")
public final class Metadata implements Serializable {

    /**
     * The version number to use for serialization.
     */
    private static final long serialVersionUID = 3L;

    /**
     * The resource GUID.
     */
    private String guid;

    /**
     * The authors.
     */
    private List<String> authors;

    /**
     * The license information.
     */
    private String license;

    /**
     * The copyright information.
     */
    private String copyright;

    /**
     * The keywords.
     */
    private String keywords;


    /**
     * New <code>Metadata</code> instance.
     */
    public Metadata() {
        super();
    }

    /**
     * Copy constructor.
     *
     * @exception NullPointerException Thrown if <code>other</code> is <code>null</code>.
     */
    public Metadata(final Metadata other) {
        if (other == null) {
            throw new NullPointerException("'other' cannot be null");
        }

        this.guid = other.getGuid();
        // A null authors list in the source stays null; otherwise the list is copied, but the
        // author strings are shared.
        this.authors = other.getAuthors() == null ? null : new ArrayList(other.getAuthors());
        this.license = other.getLicense();
        this.copyright = other.getCopyright();
        this.keywords = other.getKeywords();

        return;
    }

    /*
     * Gets the resource GUID.
     *
     * @return The resource GUID.
    */
    public String getGuid() {
        return this.guid;
    }

    /**
     * Sets the resource GUID.
     */
    public void setGuid(final String guid) {
        this.guid = guid;

        return;
    }

    /**
     * Gets the authors.
     *
     * @return The autors.
     */
    public List<String> getAuthors() {
        // The live list is returned, so changes by the caller alter this object and its hash code.
        return this.authors;
    }

    /**
     * Sets the authors.
     */
    public void setAuthors(final List<String> authors) {
        this.authors = authors;

        return;
    }

    /**
     * Gets the license information.
     *
     * @return The license information.
     */
    public String getLicense() {
        return this.license;
    }

    /**
     * Sets the license information.
     */
    public void setLicense(final String license) {
        this.license = license;

        return;
    }

    /**
     * Gets the copyright information.
     *
     * @return The copyright information.
     */
    public String getCopyright() {
        return this.copyright;
    }

    /**
     * Sets the copyright information.
     */
    public void setCopyright(final String copyrightInfo) {
        this.copyright = copyrightInfo;

        return;
    }

    /**
     * Gets the keywords.
     *
     * @return The keywords.
     */
    public String getKeywords() {
        return this.keywords;
    }

    /**
     * Sets the keywords.
     */
    public void setKeywords(final String keywords) {
        this.keywords = keywords;

        return;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        // Using getClass instead of instanceof is consistent here only because the class is final.
        if (o == null) {
            return false;
        } else if (getClass() != o.getClass()) {
            return false;
        }
        final Metadata other = (Metadata)o;
        if ((this.guid == null) ? (other.guid != null) : !this.guid.equals(other.guid)) {
            return false;
        }
        // The reference check covers both lists being null or identical; otherwise a null or
        // unequal list means inequality.
        if (this.authors != other.authors && (this.authors == null || !this.authors.equals(other.authors))) {

            return false;
        }
        if ((this.license == null) ? (other.license != null) : !this.license.equals(other.license)) {
            return false;
        }
        if ((this.copyright == null) ? (other.copyright != null) : !this.copyright.equals(other.copyright)) {
            return false;
        }
        if ((this.keywords == null) ? (other.keywords != null) : !this.keywords.equals(other.keywords)) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // Every field used in equals is folded in here, including the GUID, unlike Labels.
        hash = 97 * hash + (this.guid != null ? this.guid.hashCode() : 0);
        hash = 97 * hash + (this.authors != null ? this.authors.hashCode() : 0);
        hash = 97 * hash + (this.license != null ? this.license.hashCode() : 0);
        hash = 97 * hash + (this.copyright != null ? this.copyright.hashCode() : 0);
        hash = 97 * hash + (this.keywords != null ? this.keywords.hashCode() : 0);
        return hash;
    }

}
