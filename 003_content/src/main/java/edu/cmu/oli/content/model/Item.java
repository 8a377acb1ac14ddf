package edu.cmu.oli.content.model;

import java.io.Serializable;

/**
 * An item of an organization: the use of a resource at a point of the organization, with its
 * scoring mode and purpose. Segments are items without a resource. Identity for equals and
 * hashCode is the id plus the resource.
 */
public class Item implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The guid uniquely identifying this item.
     */
    private String guid;

    /**
     * The guid of the organization this item belongs to.
     */
    private String orgGuid;

    /**
     * Never null, which the constructor enforces; equals and hashCode dereference it.
     */
    private final String id;

    /**
     * The resource delivered by this item; {@code null} for segments.
     */
    private final Resource resource;

    /**
     * Not null-checked, unlike id, so it may be null.
     */
    private final ScoringMode scoringMode;

    private Purpose purpose;

    /**
     * The expected duration, if any.
     */
    private Integer duration;

    /**
     * Constructs an item.
     *
     * @param id The id of this item.
     * @param resource The resource of this item; may be {@code null}.
     * @param scoringMode The scoring mode of this item.
     * @throws NullPointerException If {@code id} is {@code null}.
     */
    public Item(final String id, final Resource resource, final ScoringMode scoringMode) {
        // Checked up front because equals and hashCode call methods on id.
        if (id == null) {
            throw new NullPointerException("'id' cannot be null");
        }

        this.id = id;
        this.resource = resource;
        this.scoringMode = scoringMode;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(final String guid) {
        this.guid = guid;
    }

    public String getOrganizationGuid() {
        return orgGuid;
    }

    public void setOrganizationGuid(final String orgGuid) {
        this.orgGuid = orgGuid;
    }

    public String getId() {
        return id;
    }

    public Resource getResource() {
        return resource;
    }

    public ScoringMode getScoringMode() {
        return scoringMode;
    }

    public Purpose getPurpose() {
        return purpose;
    }

    public void setPurpose(final Purpose purpose) {
        this.purpose = purpose;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(final Integer duration) {
        this.duration = duration;
    }

    /**
     * @return The grain size of this item; segments override it.
     */
    public GrainSize getGrainSize() {
        return GrainSize.ITEM;
    }

    /**
     * @return The title of the item's resource, or {@code null} if there is none.
     */
    public String getTitle() {
        return (resource == null) ? null : resource.getTitle();
    }

    @Override
    public String toString() {
        // Returns only the id, so items with the same id but different resources print alike.
        return id;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof Item)) {
            return false;
        }

        final Item other = (Item) obj;

        // The guid, organization guid, scoring mode, purpose and duration are left out, so equal
        // items may belong to different organizations.
        if (!id.equals(other.getId())) {
            return false;
        }

        // A null resource matches only another null resource.
        return (resource == null) ? (other.getResource() == null) : resource.equals(other.getResource());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + id.hashCode();
        // A null resource adds 0, which keeps hashCode consistent with equals.
        result = 31 * result + ((resource == null) ? 0 : resource.hashCode());
        return result;
    }

}
