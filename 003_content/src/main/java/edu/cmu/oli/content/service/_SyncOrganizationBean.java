package edu.cmu.oli.content.service;

import edu.cmu.oli.content.model.Item;
import edu.cmu.oli.content.model.ItemNode;
import edu.cmu.oli.content.model.Organization;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.manifest.Include;
import edu.cmu.oli.content.model.manifest.ItemRef;
import edu.cmu.oli.content.model.manifest.Items;
import edu.cmu.oli.content.model.manifest.OrganizationManifest;
import edu.cmu.oli.content.model.manifest.PackageRef;
import edu.cmu.oli.content.model.manifest.ResourceRef;
import edu.cmu.oli.content.model.manifest.Segment;
import edu.cmu.oli.content.model.manifest.Sequenceable;
import edu.cmu.oli.content.util._SyncOrganizationUtil;
import edu.cmu.oli.preference.model.PreferenceValues;

import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;

import org.apache.log4j.Logger;

/**
 * The session bean that stores organizations (see {@code _SyncOrganizationLocal}). An
 * organization is stored with one item node per item and segment of its manifest: the sequences
 * give the top-level nodes and the ordered and unordered members of the segments, an item's
 * nested items are its ordered members, an include appends the segment of the other stored
 * organization, and every item and segment is a member node of the organization. An item keeps
 * its guid while the organization is synchronized again; a segment's segment guid is its item
 * guid.
 */
public class _SyncOrganizationBean {

    private static final Logger log = Logger.getLogger(_SyncOrganizationBean.class);

    private final ContentStore store = new ContentStore();

    /**
     * Stores the organization of a manifest in place of the stored one of the same id and
     * version, if any. The packages that its items name must be in the repository; the
     * organization then depends on them.
     *
     * @throws EJBException if such a package is not in the repository.
     */
    public Organization syncOrganization(OrganizationManifest orgManifest) {
        // The stored organization of the same id and version, if any, supplies the guids that are
        // kept: the organization's own guid and each item's guid, matched by item id in newNode.
        Organization existing = store.find(ContentStore.ORGANIZATIONS, orgManifest.getId(), orgManifest.getVersion());
        Organization org = newOrganization(orgManifest, existing);
        Map<PackageRef, edu.cmu.oli.content.model.Package> pkgs =
                new LinkedHashMap<PackageRef, edu.cmu.oli.content.model.Package>();
        Map<String, ItemNode> nodes = new HashMap<String, ItemNode>();
        // Items are added before the sequences are walked because toNode resolves an item
        // reference through the nodes map that addItems fills. A reference to an id that no item
        // declares yields null and is left out.
        addItems(org, existing, orgManifest.getItems(), null, null, pkgs, nodes);
        for (Sequenceable seqable : orgManifest.getSequences().getOrdered()) {
            ItemNode node = toNode(org, existing, seqable, nodes);
            if (node != null) {
                org.appendTopLevelNode(node);
            }
        }

        // A stored organization keeps its row and guid. Its item and package rows are deleted
        // first so that the inserts below don't duplicate them.
        if (existing == null) {
            store.insert(ContentStore.ORGANIZATIONS, org.getGuid(), org.getId(), org.getVersion(), org.getDateCreated(), org);
        } else {
            store.update("DELETE FROM content_item WHERE organization_guid = ?", org.getGuid());
            store.update("DELETE FROM organization_package WHERE organization_guid = ?", org.getGuid());
            store.update("UPDATE content_organization SET data = ? WHERE guid = ?", ContentStore.serialize(org), org.getGuid());
        }
        // Distinct package references can resolve to the same stored package, so rows are keyed by
        // package guid to write one row per package.
        Set<String> pkgGuids = new LinkedHashSet<String>();
        for (edu.cmu.oli.content.model.Package pkg : pkgs.values()) {
            if (pkgGuids.add(pkg.getGuid())) {
                store.update("INSERT INTO organization_package (organization_guid, package_guid) VALUES (?, ?)",
                        org.getGuid(), pkg.getGuid());
            }
        }
        // Only nodes made by newNode are members. An included segment is a member of its own
        // organization and gets no row here. A node without a resource gets a null resource guid.
        for (Iterator i = org.memberNodes(); i.hasNext();) {
            ItemNode node = (ItemNode) i.next();
            store.update("INSERT INTO content_item (guid, organization_guid, resource_guid) VALUES (?, ?, ?)",
                    node.getItemGuid(), org.getGuid(), (node.getResource() == null) ? null : node.getResource().getGuid());
        }
        log.info((existing == null ? "Inserted" : "Synchronized") + " content organization: " + org);
        return org;
    }

    /**
     * Removes the items with the specified guids: each organization that holds some of them is
     * stored again without their nodes. Unknown guids are left out.
     */
    public void removeItems(List<String> itemGuids) {
        // The set drops duplicate guids and keeps their order.
        Set<String> removed = new LinkedHashSet<String>(itemGuids);
        Set<String> orgGuids = new LinkedHashSet<String>();
        for (String itemGuid : removed) {
            String orgGuid = store.queryString("SELECT organization_guid FROM content_item WHERE guid = ?", itemGuid);
            if (orgGuid != null) {
                orgGuids.add(orgGuid);
            }
        }
        for (String orgGuid : orgGuids) {
            Organization org = store.find(ContentStore.ORGANIZATIONS, orgGuid, null);
            // Passing the stored organization as the existing one keeps its guid and creation
            // date. The manifest is kept as it is, so it still names the removed items.
            Organization kept = newOrganization(org.getManifest(), org);
            // Nodes are keyed by identity, so a node reached both as a top-level node and as a
            // member, or through several segments, is copied once and stays shared in the copy.
            Map<ItemNode, ItemNode> copies = new IdentityHashMap<ItemNode, ItemNode>();
            for (Iterator i = org.topLevelNodes(); i.hasNext();) {
                ItemNode node = (ItemNode) i.next();
                // A removed node drops its whole subtree as reached from here. Its non-removed
                // descendants survive only where they are reached again, as by the member loop
                // below.
                if (!removed.contains(node.getItemGuid())) {
                    kept.appendTopLevelNode(copy(node, removed, copies));
                }
            }
            for (Iterator i = org.memberNodes(); i.hasNext();) {
                ItemNode node = (ItemNode) i.next();
                if (!removed.contains(node.getItemGuid())) {
                    kept.addMemberNode(copy(node, removed, copies));
                }
            }
            // Only the data column is rewritten; the item rows of kept items stay as they are.
            store.update("UPDATE content_organization SET data = ? WHERE guid = ?", ContentStore.serialize(kept), orgGuid);
            log.info("Removed items from content organization: " + org);
        }
        // Item rows are deleted last, after every organization holding them has been stored
        // without them.
        for (String itemGuid : removed) {
            store.update("DELETE FROM content_item WHERE guid = ?", itemGuid);
        }
    }

    /**
     * Creates the organization of a manifest, without nodes, with the guid and creation date of
     * the stored organization, if any.
     */
    private static Organization newOrganization(OrganizationManifest orgManifest, Organization existing) {
        // One timestamp is used for both dates, so a new organization has equal created and
        // updated dates.
        Date now = new Date();
        Organization org = new Organization(orgManifest.getId(), orgManifest.getVersion());
        org.setGuid((existing == null) ? _SyncOrganizationUtil.generateGUID(org) : existing.getGuid());
        org.setProduct(orgManifest.getProduct());
        org.setTitle(orgManifest.getTitle());
        org.setDescription(orgManifest.getDescription());
        org.setAudience(orgManifest.getAudience());
        org.setMetadata(orgManifest.getMetadata());
        org.setLabels(orgManifest.getLabels());
        // Preferences are set only when the manifest has some; otherwise the organization's own
        // default stays.
        if (orgManifest.getPreferenceValues() != null) {
            org.setPreferenceValues(new PreferenceValues(orgManifest.getPreferenceValues()));
        }
        org.setDateCreated((existing == null) ? now : existing.getDateCreated());
        org.setDateUpdated(now);
        org.setManifest(orgManifest);
        return org;
    }

    /**
     * Adds a node for each of the items, at any depth, as a member of the organization and, if
     * a parent node is given, as an ordered member of it. A resource reference without a package
     * reference takes the one of the parent item, else of the items.
     */
    private void addItems(Organization org, Organization existing, Items items, PackageRef pkgRef, ItemNode parent,
            Map<PackageRef, edu.cmu.oli.content.model.Package> pkgs, Map<String, ItemNode> nodes) {
        // A package reference inherited from the enclosing item wins over the item set's own. The
        // set's reference is used only at the top level or when the parent resolved none. Example:
        // a parent item naming package P gives P to nested items that name no package, even if
        // their item set names Q.
        if (pkgRef == null) {
            pkgRef = items.getPackageRef();
        }
        for (Iterator<edu.cmu.oli.content.model.manifest.Item> i = items.items(); i.hasNext();) {
            edu.cmu.oli.content.model.manifest.Item mItem = i.next();
            ResourceRef rsrcRef = mItem.getResourceRef();
            // An item's own package reference wins over the inherited one. The resolved reference
            // is passed down to the nested items.
            PackageRef resolved = rsrcRef.hasPackageRef() ? rsrcRef.getPackageRef() : pkgRef;
            // An item with no package anywhere gets no resource. A named package missing from the
            // repository throws in getPackage.
            Resource rsrc = (resolved == null) ? null : getPackage(resolved, pkgs).getResource(rsrcRef.getIdref());
            Item item = new Item(mItem.getId(), rsrc, mItem.getScoringMode());
            item.setPurpose(mItem.getPurpose());
            item.setDuration(mItem.getDuration());
            ItemNode node = newNode(org, existing, item, nodes);
            // Top-level items are only members; they reach the top level only through the
            // sequences.
            if (parent != null) {
                parent.appendOrderedNode(node);
            }
            addItems(org, existing, mItem.getItems(), resolved, node, pkgs, nodes);
        }
    }

    /**
     * Returns the node of a member of the sequences: a new node for a segment, the node of the
     * segment of another stored organization for an include, else the node of the item.
     *
     * @return the node, or {@code null} if there is none.
     */
    private ItemNode toNode(Organization org, Organization existing, Sequenceable seqable, Map<String, ItemNode> nodes) {
        if (seqable instanceof Segment) {
            Segment mSeg = (Segment) seqable;
            edu.cmu.oli.content.model.Segment seg = new edu.cmu.oli.content.model.Segment(mSeg.getId(),
                    mSeg.getGrainSize(), mSeg.getTitle(), mSeg.getScoringMode());
            seg.setDescription(mSeg.getDescription());
            seg.setMetadata(mSeg.getMetadata());
            seg.setCategory(mSeg.getCategory());
            seg.setAudience(mSeg.getAudience());
            seg.setPurpose(mSeg.getPurpose());
            seg.setDuration(mSeg.getDuration());
            // The node is made before the children so that the segment's guid exists. Because the
            // segment is registered in nodes by its id, a segment id equal to an item id replaces
            // that item for later references.
            ItemNode node = newNode(org, existing, seg, nodes);
            seg.setSegmentGuid(seg.getGuid());
            for (Sequenceable child : mSeg.getOrdered()) {
                ItemNode member = toNode(org, existing, child, nodes);
                if (member != null) {
                    node.appendOrderedNode(member);
                }
            }
            for (Sequenceable child : mSeg.getUnordered()) {
                ItemNode member = toNode(org, existing, child, nodes);
                if (member != null) {
                    node.appendUnorderedNode(member);
                }
            }
            return node;
        } else if (seqable instanceof Include) {
            Include include = (Include) seqable;
            // The included node is taken from the other organization's members and is not added as
            // a member of this one.
            Organization other = store.find(ContentStore.ORGANIZATIONS, include.getOrganization(), include.getVersion());
            ItemNode node = (other == null) ? null : other.getMemberNode(include.getIdref());
            if (node == null) {
                log.warn("Included segment is not in the repository: " + include);
            }
            return node;
        }
        // Anything that is neither a segment nor an include is cast to an ItemRef, and a different
        // type throws ClassCastException.
        return nodes.get(((ItemRef) seqable).getIdref());
    }

    /**
     * Items and segments share one id space: the guid is kept when the stored organization has a
     * member of the same id. A repeated id overwrites the earlier entry in nodes.
     */
    private static ItemNode newNode(Organization org, Organization existing, Item item, Map<String, ItemNode> nodes) {
        ItemNode old = (existing == null) ? null : existing.getMemberNode(item.getId());
        item.setGuid((old == null) ? _SyncOrganizationUtil.generateGUID(item) : old.getItemGuid());
        item.setOrganizationGuid(org.getGuid());
        ItemNode node = new ItemNode(item);
        org.addMemberNode(node);
        nodes.put(item.getId(), node);
        return node;
    }

    /**
     * @throws EJBException if the package is not in the repository.
     */
    private edu.cmu.oli.content.model.Package getPackage(PackageRef pkgRef,
            Map<PackageRef, edu.cmu.oli.content.model.Package> pkgs) {
        // The map caches each reference's package for one sync and also collects the packages the
        // organization depends on, which are written as package rows.
        edu.cmu.oli.content.model.Package pkg = pkgs.get(pkgRef);
        if (pkg == null) {
            pkg = store.find(ContentStore.PACKAGES, pkgRef.getPackage(), pkgRef.getVersion());
            if (pkg == null) {
                throw new EJBException("The organization names a package that is not in the repository",
                        new NoSuchPackageException("Package not found: id=" + pkgRef.getPackage()
                                + ", version=" + pkgRef.getVersion()));
            }
            pkgs.put(pkgRef, pkg);
        }
        return pkg;
    }

    /**
     * Copies a node and, but for the removed ones, its members.
     */
    private static ItemNode copy(ItemNode node, Set<String> removed, Map<ItemNode, ItemNode> copies) {
        // An existing copy is returned, so a node reached twice yields one copy. The copy is
        // registered before its members are walked, so a node reached again from inside its own
        // subtree returns this copy instead of recursing. Item objects are shared with the
        // original, not copied.
        ItemNode copy = copies.get(node);
        if (copy == null) {
            copy = new ItemNode(node.getItem());
            copies.put(node, copy);
            for (Iterator i = node.orderedNodes(); i.hasNext();) {
                ItemNode member = (ItemNode) i.next();
                if (!removed.contains(member.getItemGuid())) {
                    copy.appendOrderedNode(copy(member, removed, copies));
                }
            }
            for (Iterator i = node.unorderedNodes(); i.hasNext();) {
                ItemNode member = (ItemNode) i.next();
                if (!removed.contains(member.getItemGuid())) {
                    copy.appendUnorderedNode(copy(member, removed, copies));
                }
            }
        }
        return copy;
    }
}
