package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.Labels;
import edu.cmu.oli.content.model.Metadata;
import edu.cmu.oli.preference.model.manifest.PreferenceValue;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The content of an organization manifest: the organization's descriptive information, its
 * sequences of segments and its items. Items and segments are looked up by id through the
 * sequences and the (nested) items.
 */
public final class OrganizationManifest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private String version;
    private String product;
    private String title;
    private String description;
    private String audience;
    private edu.cmu.oli.content.model.File icon;
    private Metadata metadata;
    private PreferenceValue[] prefValues;
    private Labels labels;
    private final Sequences sequences;
    private final Items items;

    /** {@code true} if read from a simple organization, whose items are not yet expanded. */
    private boolean simplified;

    /** The directory the manifest was read from. */
    private File orgDir;

    /** The organization ZIP file built from this manifest. */
    private File orgZipFile;

    /** The guids of stored items that this manifest no longer holds. */
    private final Set<String> deletedItems;

    /**
     * Creates an empty organization manifest.
     *
     * @param id the organization id.
     * @param version the organization version.
     * @throws NullPointerException if any argument is {@code null}.
     */
    public OrganizationManifest(String id, String version) {
        if (id == null) {
            throw new NullPointerException("'id' cannot be null");
        }
        if (version == null) {
            throw new NullPointerException("'version' cannot be null");
        }

        this.id = id;
        this.version = version;
        this.sequences = new Sequences();
        this.items = new Items();
        this.deletedItems = new LinkedHashSet<String>();
    }

    public String getId() {
        return this.id;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        if (version == null) {
            throw new NullPointerException("'version' cannot be null");
        }
        this.version = version;
    }

    public String getProduct() {
        return this.product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAudience() {
        return this.audience;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public edu.cmu.oli.content.model.File getIcon() {
        return this.icon;
    }

    public void setIcon(edu.cmu.oli.content.model.File icon) {
        this.icon = icon;
    }

    public Metadata getMetadata() {
        return this.metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public PreferenceValue[] getPreferenceValues() {
        return this.prefValues;
    }

    public void setPreferenceValues(PreferenceValue[] prefValues) {
        this.prefValues = prefValues;
    }

    public Labels getLabels() {
        return this.labels;
    }

    public void setLabels(Labels labels) {
        this.labels = labels;
    }

    public Sequences getSequences() {
        return this.sequences;
    }

    /**
     * @return the top-level items.
     */
    public Items getItems() {
        return this.items;
    }

    public boolean isSimplified() {
        return this.simplified;
    }

    public void setSimplified(boolean simplified) {
        this.simplified = simplified;
    }

    public void setOrgDir(File orgDir) {
        this.orgDir = orgDir;
    }

    public void setOrgZipFile(File orgZipFile) {
        this.orgZipFile = orgZipFile;
    }

    public void addDeletedItem(String itemGuid) {
        if (itemGuid == null) {
            throw new NullPointerException("'itemGuid' cannot be null");
        }
        this.deletedItems.add(itemGuid);
    }

    /**
     * Looks up the item that a local item reference names.
     *
     * @param itemRef the item reference.
     * @return the item or segment, or {@code null} if there is none or the reference is an
     *         include.
     */
    public AbstractItem getItem(ItemRef itemRef) {
        if (itemRef == null) {
            throw new NullPointerException("'itemRef' cannot be null");
        }
        return itemRef.isLocal() ? getItem(itemRef.getIdref()) : null;
    }

    /**
     * Looks up an item, at any depth of the items, or a segment, at any depth of the sequences.
     *
     * @param itemId the id of the item or segment.
     * @return the item or segment, or {@code null} if there is none.
     */
    public AbstractItem getItem(String itemId) {
        if (itemId == null) {
            throw new NullPointerException("'itemId' cannot be null");
        }
        AbstractItem found = findItem(this.items, itemId);
        if (found == null) {
            found = findSegment(this.sequences.ordered(), itemId);
        }
        return found;
    }

    private static Item findItem(Items items, String itemId) {
        for (Iterator<Item> i = items.items(); i.hasNext();) {
            Item item = i.next();
            if (item.getId().equals(itemId)) {
                return item;
            }
            Item nested = findItem(item.getItems(), itemId);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    private static Segment findSegment(Iterator<Sequenceable> seqables, String segId) {
        while (seqables.hasNext()) {
            Sequenceable seqable = seqables.next();
            if (seqable instanceof Segment) {
                Segment seg = (Segment) seqable;
                if (seg.getId().equals(segId)) {
                    return seg;
                }
                Segment found = findSegment(seg.ordered(), segId);
                if (found == null) {
                    found = findSegment(seg.unordered(), segId);
                }
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Finds the items, at any depth, that reference the specified resource. A resource reference
     * without a package reference takes the one of the enclosing items; a side that names no
     * package at all matches on the resource idref alone.
     *
     * @param rsrcRef the resource reference.
     * @return the items referencing the resource, or {@code null} if there are none.
     */
    public List<Item> getItemsByResource(ResourceRef rsrcRef) {
        if (rsrcRef == null) {
            throw new NullPointerException("'rsrcRef' cannot be null");
        }
        List<Item> found = new ArrayList<Item>();
        findItemsByResource(this.items, null, rsrcRef, found);
        return found.isEmpty() ? null : found;
    }

    private static void findItemsByResource(Items items, PackageRef inherited,
            ResourceRef rsrcRef, List<Item> found) {
        PackageRef dflt = (items.getPackageRef() != null) ? items.getPackageRef() : inherited;
        for (Iterator<Item> i = items.items(); i.hasNext();) {
            Item item = i.next();
            ResourceRef ref = item.getResourceRef();
            PackageRef pkgRef = ref.hasPackageRef() ? ref.getPackageRef() : dflt;
            if (ref.getIdref().equals(rsrcRef.getIdref())
                    && (pkgRef == null || !rsrcRef.hasPackageRef()
                        || pkgRef.equals(rsrcRef.getPackageRef()))) {
                found.add(item);
            }
            findItemsByResource(item.getItems(), pkgRef, rsrcRef, found);
        }
    }

    /**
     * Generates the id of an item, created from a resource dependency or edge, for the
     * destination resource. The id depends only on the source and destination, so the same pair
     * gives the id of the item already created for it; a suffix is added only when the id is
     * taken by an item or segment for something else.
     *
     * @param srcId the id of the source resource.
     * @param dstRef the reference to the destination resource.
     * @return the item id.
     */
    public String generateUniqueItemId(String srcId, ResourceRef dstRef) {
        if (srcId == null) {
            throw new NullPointerException("'srcId' cannot be null");
        }
        if (dstRef == null) {
            throw new NullPointerException("'dstRef' cannot be null");
        }
        String base = srcId + "_" + dstRef.getIdref();
        String itemId = base;
        for (int n = 1;; n++) {
            AbstractItem existing = getItem(itemId);
            if (existing == null || ((existing instanceof Item)
                    && ((Item) existing).getResourceRef().equals(dstRef))) {
                return itemId;
            }
            itemId = base + "_" + n;
        }
    }

    /**
     * @return the number of items, nested items included.
     */
    public int getNumTotalItems() {
        return countItems(this.items);
    }

    private static int countItems(Items items) {
        int n = 0;
        for (Iterator<Item> i = items.items(); i.hasNext();) {
            n += 1 + countItems(i.next().getItems());
        }
        return n;
    }

    @Override
    public String toString() {
        return this.id + "-" + this.version;
    }
}
