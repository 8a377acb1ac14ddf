package edu.cmu.oli.content.model.manifest;

/**
 * An item of an organization manifest: the use of a resource, referenced by a
 * {@code ResourceRef}, with its nested items. Identity for equals and hashCode is the id.
 */
public final class Item extends AbstractItem {

    private final ResourceRef rsrcRef;
    private Items items;

    /**
     * The item starts with an empty collection of nested items.
     *
     * @param manifest the manifest this item belongs to.
     * @param id the id of this item.
     * @param rsrcRef the reference to the resource of this item.
     * @throws NullPointerException if {@code id} or {@code rsrcRef} is {@code null}.
     */
    public Item(OrganizationManifest manifest, String id, ResourceRef rsrcRef) {
        // The superclass checks id first, so a null id is reported before a null rsrcRef.
        super(manifest, id);

        if (rsrcRef == null) {
            throw new NullPointerException("'rsrcRef' cannot be null");
        }

        this.rsrcRef = rsrcRef;
        // Never null, since setItems rejects null, so hasItems can call getNumItems without a
        // guard.
        this.items = new Items();
    }

    public ResourceRef getResourceRef() {
        return this.rsrcRef;
    }

    public Items getItems() {
        return this.items;
    }

    public void setItems(Items items) {
        if (items == null) {
            throw new NullPointerException("'items' cannot be null");
        }
        this.items = items;
    }

    public boolean hasItems() {
        return this.items.getNumItems() > 0;
    }

    /**
     * @return a new reference to this item, to be placed in a segment.
     */
    public ItemRef getLocalItemRef() {
        // Each call returns a new reference. Because ItemRef equality uses the idref alone, all of
        // them are equal.
        return new ItemRef(getId());
    }

    @Override
    public String toString() {
        return getId();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        // Narrows the superclass rule: an Item equals only another Item with the same id.
        if (!(other instanceof Item))
            return false;

        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Gives 527 plus the superclass hash.
        int result = 17;
        result = 31 * result + super.hashCode();
        return result;
    }
}
