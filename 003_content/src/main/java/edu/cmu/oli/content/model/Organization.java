package edu.cmu.oli.content.model;

import edu.cmu.oli.content.model.manifest.OrganizationManifest;
import edu.cmu.oli.preference.model.PreferenceValues;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The organization (primary container of the document model).
 */
public final class Organization implements Serializable {

    /**
     * The transient nodeIdMap is not part of the serialized form; it is rebuilt in readObject.
     */
    private static final long serialVersionUID = 4L;

    /** The resource GUID. */
    private String guid;

    /** The organization id. */
    private final String id;

    /** The version. */
    private final String version;

    /** The product. */
    private String product;

    /** The title. */
    private String title;

    /** The description. */
    private String description;

    /** The audience. */
    private String audience;

    /** The metadata. */
    private Metadata metadata;

    /** The icon. */
    private WebContentFile icon;

    /** The expiration date. */
    private Date expiration;

    /** The labels */
    private Labels labels;

    /** The preferences */
    private PreferenceValues prefValues;

    /** The manifest the organization was inserted from. */
    private OrganizationManifest manifest;

    /** the date created and updated */
    private Date dateCreated;
    private Date dateUpdated;


    /** The nodes that make up the top-level of the organization. */
    private final List<ItemNode> topLevel;

    /** The nodes that are members of this organization. */
    private final Set<ItemNode> members;

    /**
     * Mapping of member nodes by id (for efficient lookup operations).
     *
     * @see #getMemberNode(java.lang.String)
     */
    private transient Map<String, ItemNode> nodeIdMap;


    /**
     * New <code>Organization</code> instance.
     *
     * @param id      The organization id.
     * @param version The organization version.
     *
     * @exception NullPointerException Thrown if <code>id</code> or <code>version</code> are <code>null</code>.
     */
    public Organization(final String id, final String version) {
        super();

        if (id == null) {
            throw new NullPointerException("'id' cannot be null");
        }

        if (version == null) {
            throw new NullPointerException("'version' cannot be null");
        }

        this.id = id;
        this.version = version;

        // All three collections are created here. topLevel and members are final and restored by
        // default serialization, but nodeIdMap is not.
        this.topLevel = new ArrayList();
        this.members = new HashSet();
        this.nodeIdMap = new HashMap();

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
     * Gets the organization id.
     *
     * @return The organization id.
     */
    public String getId() {
        return this.id;
    }

    /**
     * Gets the organization version.
     *
     * @return The organization version.
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Gets the product.
     *
     * @return The product.
     */
    public String getProduct() {
        return this.product;
    }

    /**
     * Sets the product.
     */
    public void setProduct(final String product) {
        this.product = product;

        return;
    }

    /**
     * Gets the title.
     *
     * @return The title.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Sets the title.
     */
    public void setTitle(final String title) {
        this.title = title;

        return;
    }

    /**
     * Gets the description.
     *
     * @return The description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the description.
     */
    public void setDescription(final String description) {
        this.description = description;

        return;
    }

    /**
     * Gets the audience.
     *
     * @return The audience.
     */
    public String getAudience() {
        return this.audience;
    }

    /**
     * Sets the audience.
     */
    public void setAudience(final String audience) {
        this.audience = audience;

        return;
    }

    /**
     * Gets the metadata.
     * 
     * @return The metadata.
     */
    Metadata getMetadata() {
        return this.metadata;
    }

    /**
     * Sets the metadata.
     */
    public void setMetadata(final Metadata metadata) {
        this.metadata = metadata;

        return;
    }

    /**
     * Gets the icon location.
     * 
     * @return The icon location.
     */
    public URL getIconURL() {
        // This throws NullPointerException when no icon has been set.
        return this.icon.getURL();
    }

    /**
     * Gets the icon.
     *
     * @return The icon.
     */
    public WebContentFile getIcon() {
        return this.icon;
    }

    /**
     * Sets the icon.
     */
    public void setIcon(final WebContentFile icon) {
        this.icon = icon;

        return;
    }

    /**
     * Gets the expiration.
     *
     * @return The expiration.
     */
    public Date getExpiration() {
        return this.expiration;
    }

    /**
     * Sets the expiration.
     */
    public void setExpiration(final Date expiration) {
        this.expiration = expiration;

        return;
    }

    /**
     * Gets the labels.
     *
     * @return The labels.
     */
    public Labels getLabels() {
        return this.labels;
    }

    /**
     * Sets the labels.
     */
    public void setLabels(final Labels labels) {
        this.labels = labels;

        return;
    }

    /**
     * Gets the preference values.
     *
     * @return The preference values.
     */
    public PreferenceValues getPreferenceValues() {
        return this.prefValues;
    }

    /**
     * Sets the preference values.
     */
    public void setPreferenceValues(final PreferenceValues prefs) {
        this.prefValues = prefs;

        return;
    }

    /**
     * Gets the manifest the organization was inserted from.
     *
     * @return The manifest.
     */
    public OrganizationManifest getManifest() {
        return this.manifest;
    }

    /**
     * Sets the manifest the organization was inserted from.
     */
    public void setManifest(final OrganizationManifest manifest) {
        this.manifest = manifest;

        return;
    }

    /**
     * Gets the date created.
     *
     * @return The date created.
     */
    public Date getDateCreated() {
        return this.dateCreated;
    }

    /**
     * Sets the date created.
     */
    public void setDateCreated(final Date dateCreated) {
        this.dateCreated = dateCreated;

        return;
    }

    /**
     * Gets the date updated.
     * 
     * @return The date updated.
     */
    public Date getDateUpdated() {
        return this.dateUpdated;
    }

    /**
     * Sets the date updated.
     */
    public void setDateUpdated(Date dateUpdated) {
      this.dateUpdated = dateUpdated;
    }

    /**
     * Appends an item node to the top-level of the organization.
     *
     * <p>This method automatically adds the node as a member of the organization.</p>
     *
     * @param node The node to add.
     *
     * @exception NullPointerException Thrown if <code>node</code> is <code>null</code>.
     */
    public void appendTopLevelNode(final ItemNode node) {
        if (node == null) {
            throw new NullPointerException("'node' cannot be null");
        }

        // Members are a set, but topLevel is a list, so appending the same node twice lists it
        // twice at the top level.
        this.topLevel.add(node);
        this.members.add(node);
        // Nodes are indexed by item id, so a later node with the same id replaces the earlier one
        // in lookups while both stay in members.
        this.nodeIdMap.put(node.getItemId(), node);

        return;
    }

    /**
     * Gets the number of top-level nodes.
     *
     * @return The number of top-level nodes.
     */
    public int getNumTopLevelNodes() {
        return this.topLevel.size();
    }

    /**
     * Gets the top level node at the specified index.
     */
    public ItemNode getTopLevelNode(final int i) {
        return this.topLevel.get(i);
    }

    /**
     * Gets the top-level nodes.
     *
     * <p>The returned list is immutable (so use {@link #appendTopLevelNode(edu.cmu.oli.content.model.ItemNode)}
     * to add new nodes).</p>
     *
     * @return List of top-level nodes.
     */
    public List getTopLevelNodes() {
        // The view is read-only but live, so later appends show through it.
        return Collections.unmodifiableList(this.topLevel);
    }

    /**
     * Gets an iterator over the top level nodes.
     *
     * @return Iterator over the top level nodes.
     */
    public Iterator topLevelNodes() {
        return this.getTopLevelNodes().iterator();
    }

    /**
     * Adds a member.
     *
     * @param node The node.
     *
     * @exception NullPointerException Thrown if <code>node</code> is <code>null</code>.
     */
    public void addMemberNode(final ItemNode node) {
        if (node == null) {
            throw new NullPointerException("'node' cannot be null");
        }

        this.members.add(node);
        this.nodeIdMap.put(node.getItemId(), node);

        return;
    }

    /**
     * Determines if an item node is a member of this organization.
     * 
     * @exception NullPointerException Thrown if <code>itemNode</code> is <code>null</code>.
     */
    public boolean hasMemberNode(final ItemNode itemNode) {
        if (itemNode == null) {
            throw new NullPointerException("'itemNode' cannot be null");
        }

        return this.members.contains(itemNode);
    }

    /**
     * Determines if an item node is a member of this organization.
     *
     * @exception NullPointerException Thrown if <code>itemId</code> is <code>null</code>.
     */
    public boolean hasMemberNode(final String itemId) {
        if (itemId == null) {
            throw new NullPointerException("'itemId' cannot be null");
        }

        // This looks up by id in the map, while the node overload uses members; the two can differ
        // when ids repeat.
        return this.nodeIdMap.containsKey(itemId);
    }

    /**
     * Gets a member node.
     *
     * <p>If the node is not found <code>null</code> is returned.</p>
     * 
     * @exception NullPointerException Thrown if <code>itemId</code> is <code>null</code>.
     */
    public ItemNode getMemberNode(final String itemId) {
        if (itemId == null) {
            throw new NullPointerException("'itemId' cannot be null");
        }

        return (ItemNode)this.nodeIdMap.get(itemId);
    }

    /**
     * Gets the number of member nodes.
     *
     * @return The number of member nodes.
     */
    public int getNumMemberNodes() {
        return this.members.size();
    }

    /**
     * Gets the member nodes of this organization.
     * 
     * @return The member nodes.
     */
    public Set getMemberNodes() {
        return Collections.unmodifiableSet(this.members);
    }

    /**
     * Gets an iterator over the member nodes.
     * 
     * @return Iterator over the member nodes.
     */
    public Iterator memberNodes() {
        return getMemberNodes().iterator();
    }

    /**
     * Creates an iterator for visiting all nodes.
     *
     * @return An iterator for all the nodes in the organization.
     */
    public ItemNodeIterator traverse() {
        return new ItemNodeIterator(this);
    }

    /**
     * Creates an iterator for visiting nodes based on additional criteria.
     *
     * @param filter The criteria for selecting nodes.
     *
     * @return An iterator for the nodes in the organization that meet the criteria.
     */
    public ItemNodeIterator traverse(final ItemNodeFilter filter) {
        // The third argument is false here and true in findAll; the code does not show what it
        // controls inside ItemNodeIterator.
        return new ItemNodeIterator(this, filter, false);
    }

    /**
     * Searches the organization for a specific node.
     *
     * <p><b>PERFORMANCE NOTE:</b> For larger organizations this search may take significant CPU
     * cycles. Consider using the {@link #findAll(edu.cmu.oli.content.model.ItemNodeFilter)} method
     * and then limiting the number of records you retrieve.</p>
     *
     * @param filter The node selection criteria.
     *
     * @return The node found. If no matches are found, <code>null</code> is returned.
     *
     * @exception NullPointerException Thrown if <code>filter</code> is <code>null</code>.
     */
    public ItemNode search(final ItemNodeFilter filter) {
        if (filter == null) {
            throw new NullPointerException("'criteria' cannot be null");
        }

        final ItemNodeIterator itr = findAll(filter);

        // Only the first match is taken. Because findAll passes true, the iterator may also prune
        // its search.
        return itr.hasNext() ? (ItemNode)itr.nextItemNode() : null;
    }

    /**
     * Gets an iterator of all the nodes that match the criteria.
     *
     * @param filter The node selection criteria.
     *
     * @return An iterator for all the nodes that match the criteria.
     * 
     * @exception NullPointerException Thrown if <code>filter</code> is <code>null</code>.
     */
    public ItemNodeIterator findAll(final ItemNodeFilter filter) {
        if (filter == null) {
            throw new NullPointerException("'criteria' cannot be null");
        }

        return new ItemNodeIterator(this, filter, true);
    }

    public String toString() {
        // For example, id "intro" and version "1.0" give "intro-1.0".
        return this.id + '-' + this.version;
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof Organization)) {
            return false;
        }

        final Organization that = (Organization)o;

        // Identity is the id and version only; the title, members and other fields are ignored.
        if (!that.getId().equals(this.id)) {
            return false;
        }

        if (!that.getVersion().equals(this.version)) {
            return false;
        }

        return true;
    }

    /**
     * This hashes only id and version, matching equals. Both are non-null and final, so the value
     * never changes.
     */
    public int hashCode() {
        int hc = 17;
        hc = 31 * hc + this.id.hashCode();
        hc = 31 * hc + this.version.hashCode();

        return hc;
    }

    /**
     * Writes the object to the stream.
     *
     * @param out The stream being written to.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        assert out != null;

        out.defaultWriteObject();

        return;
    }

    /**
     * Reads the object from the stream.
     * 
     * @param in The stream to read from.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        assert in != null;

        in.defaultReadObject();

        // The map comes back null because it is transient. It is refilled from members, so nodes
        // with repeated ids keep whichever one iterates last.
        this.nodeIdMap = new HashMap(this.getNumMemberNodes());

        final Iterator itr = this.memberNodes();

        while (itr.hasNext()) {
            final ItemNode node = (ItemNode)itr.next();

            this.nodeIdMap.put(node.getItemId(), node);
        }

        return;
    }
}
