package edu.cmu.oli.content.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Simple class that wraps a subset of an index entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ItemInfo implements Serializable {
    /**
     * Changing this value makes previously serialized instances fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 4L;

    @XmlElement(name="guid")
    private String guid;

    @XmlElement(name="id")
    private String id;

    @XmlElement(name="resourceInfo")
    private ResourceInfo rsrcInfo;

    @XmlElement(name="purpose")
    private Purpose purpose;

    /**
     * This field and the two below are marked XmlTransient, so they are never written to or read
     * from XML. An instance unmarshalled by JAXB has them null.
     */
    @XmlTransient
    private ScoringMode scoringMode;

    @XmlTransient
    private String orgGuid;

    @XmlTransient
    private Integer duration;

    /**
     * Used by JAXB, which fills the fields directly because of XmlAccessType.FIELD. No null checks
     * run here, so 'id' and 'scoringMode' can be null on such instances.
     */
    protected ItemInfo() {}

    /**
     * Constructs a <code>ItemInfo</code> instance with
     * the specified arguments.
     *
     * @param id            the value of the 'id' attribute
     * @param rsrcInfo      the resource info object
     * @param scoringMode   the scoring mode
     *
     * @exception NullPointerException if 'id' or 'scoringMode' is
     *            <code>null</code>
     */
    public ItemInfo(String id,
                    ResourceInfo rsrcInfo,
                    ScoringMode scoringMode) {

        if (id == null) {
            throw new NullPointerException("'id' cannot be null");
        }
        if (scoringMode == null) {
            throw new NullPointerException("'scoringMode' cannot be null");
        }
        this.id = id;
        this.rsrcInfo = rsrcInfo;
        this.scoringMode = scoringMode;
    }

    /**
     * Takes the item's values as returned. Only 'item' itself is checked for null here, unlike the
     * three-argument constructor.
     */
    public ItemInfo(Item item) {
        super();
        if (item == null) {
            throw new NullPointerException("'other' cannot be null");
        }
        this.guid = item.getGuid();
        this.id = item.getId();
        // A missing resource leaves 'rsrcInfo' null, and every resource-derived getter below then
        // returns null.
        if (item.getResource() != null) {
            this.rsrcInfo = new ResourceInfo(item.getResource());
        } else {
            this.rsrcInfo = null;
        }
        this.scoringMode = item.getScoringMode();
        this.orgGuid = item.getOrganizationGuid();
        this.purpose = item.getPurpose();
        this.duration = item.getDuration();
    }

    public ItemInfo(ItemInfo other) {
        super();
        if (other == null) {
            throw new NullPointerException("'other' cannot be null");
        }
        this.guid = other.getGuid();
        this.id = other.getId();
        // Builds a separate ResourceInfo for the copy. The other fields are assigned as
        // references.
        if (other.getResourceInfo() != null) {
            this.rsrcInfo = new ResourceInfo(other.getResourceInfo());
        } else {
            this.rsrcInfo = null;
        }
        this.scoringMode = other.getScoringMode();
        this.orgGuid = other.getOrganizationGuid();
        this.purpose = other.getPurpose();
        this.duration = other.getDuration();
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Returns the value of the 'id' attribute.
     */
    public String getId() {
        return id;
    }

    public void setOrganizationGuid(String guid) {
        orgGuid = guid;
    }

    public String getOrganizationGuid() {
        return orgGuid;
    }

    public ResourceInfo getRsrcInfo() {
        return rsrcInfo;
    }

    public void setRsrcInfo(ResourceInfo rsrcInfo) {
        this.rsrcInfo = rsrcInfo;
    }
    /**
     * Returns the resource info object.
     *
     * @return  the resource info object, or <code>null</code> if not set
     */
    public ResourceInfo getResourceInfo() {
        return rsrcInfo;
    }

    /**
     * Returns the GUID of the referenced resource, if set.
     *
     * @return  the GUID of the resource, or <code>null</code> if the
     *          resource is not set
     */
    public String getResourceGuid() {
        return (rsrcInfo == null ? null : rsrcInfo.getGuid());
    }

    /**
     * Returns the ID of the referenced resource, if set.
     *
     * @return  the ID of the resource, or <code>null</code> if the
     *          resource is not set
     */
    public String getResourceId() {
        return (rsrcInfo == null ? null : rsrcInfo.getId());
    }

    /**
     * Returns the type of the referenced resource, if set.
     *
     * @return  the type of the resource, or <code>null</code> if the
     *          resource is not set
     */
    public ResourceType getResourceType() {
        return (rsrcInfo == null ? null : rsrcInfo.getType());
    }

    /**
     * Returns the type ID of the referenced resource, if set.
     *
     * @return  the type ID of the resource, or <code>null</code>
     *          if the resource is not set
     */
    public String getResourceTypeId() {
        return (rsrcInfo == null ? null : rsrcInfo.getResourceTypeId());
    }

    /**
     * Returns the URI of the referenced resource, if set.
     *
     * @return  the URI of the resource, or <code>null</code> if the
     *          resource is not set
     */
    public String getResourceHref() {
        return (rsrcInfo == null ? null : rsrcInfo.getHref());
    }

    /**
     * Returns the title of the item.
     *
     * @return  the title of the item, or <code>null</code> if no
     *          referenced resource has been set
     */
    public String getTitle() {
        return (rsrcInfo == null ? null : rsrcInfo.getTitle());
    }

    /**
     * Returns the short title of the item.
     *
     * @return  the short title of the item, or <code>null</code> if
     *          no referenced resource has been set
     */
    public String getShortTitle() {
        return (rsrcInfo == null ? null : rsrcInfo.getShortTitle());
    }

    /**
     * Returns the grain size of the item.
     *
     * @return  {@link GrainSize#ITEM GrainSize.ITEM}
     */
    public GrainSize getGrainSize() {
        return GrainSize.ITEM;
    }

    /**
     * Returns the scoring mode.
     *
     * @return  the scoring mode
     */
    public ScoringMode getScoringMode() {
        return scoringMode;
    }

    /**
     * Rejecting null here keeps 'scoringMode' non-null whenever it is set through the public API.
     */
    public void setScoringMode(ScoringMode mode) {
        if (mode == null) {
            throw new NullPointerException("'scoringMode' cannot be null");
        }
        scoringMode = mode;
    }

    public Purpose getPurpose() {
        return purpose;
    }

    public void setPurpose(Purpose p) {
        purpose = p;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * Returns a string representation of this instance. The current
     * implementation just returns the value of the 'id' attribute.
     */
    public String toString() {
        return id;
    }

    /**
     * Determines whether two <code>ItemInfo</code> objects are
     * equal based on a comparison of their 'id' and 'orgGuid'
     * attributes, which are required to be value equal.
     */
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        final ItemInfo proto = (ItemInfo)other;
        if ((this.id == null) ? (proto.id != null) : !this.id.equals(proto.id)) {
            return false;
        }
        if ((this.orgGuid == null) ? (proto.orgGuid != null) : !this.orgGuid.equals(proto.orgGuid)) {
            return false;
        }
        return true;
    }

    /**
     * Uses exactly the fields used by equals and must change together with it. With both fields
     * null the result is 97 * (97 * 5) = 47045.
     */
    public int hashCode() {
        int hash = 5;
        hash = 97 * hash + (this.id != null ? this.id.hashCode() : 0);
        hash = 97 * hash + (this.orgGuid != null ? this.orgGuid.hashCode() : 0);
        return hash;
    }
}
