/*
 * Answers read queries on the content repository, and sets expiration dates, by delegating storage
 * to a ContentStore. Each lookup first resolves a key to a guid, through getGuid or
 * findByResource. It then loads whole serialized packages or organizations and walks their object
 * graphs in memory. A lookup that finds nothing returns null, false or an empty result, or throws
 * the matching NoSuch exception. Resources are sought in the package that holds them before the
 * standalone resources. Items and segments are reached through the organization that content_item
 * names, then through that organization's member nodes.
 */
package edu.cmu.oli.content.service;

import edu.cmu.oli.content.model.ContentInfo;
import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.Item;
import edu.cmu.oli.content.model.ItemInfo;
import edu.cmu.oli.content.model.ItemNode;
import edu.cmu.oli.content.model.Organization;
import edu.cmu.oli.content.model.OrganizationInfo;
import edu.cmu.oli.content.model.PackageInfo;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.ResourceDependency;
import edu.cmu.oli.content.model.ResourceDependencyInfo;
import edu.cmu.oli.content.model.ResourceEdge;
import edu.cmu.oli.content.model.ResourceEdgeInfo;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceTypeResolver;
import edu.cmu.oli.content.model.Segment;
import edu.cmu.oli.content.model.SegmentInfo;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.preference.model.PreferenceValues;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBException;

/**
 * The session bean of the content service (see {@code _ContentService}): reads packages,
 * resources and organizations from the content repository. Package and organization keys are an
 * identifier or a guid, with the latest version meant where no version is given; resource keys
 * are a resource guid or identifier, of a package's resource or of a standalone resource; item and
 * segment keys are the guids of the items of the stored organizations.
 */
public class _ContentServiceBean {

    /**
     * Each bean owns its own store. Constructing it looks up the data source and fixes the
     * web-content folder, and it throws EJBException if the data source is not bound.
     */
    private final ContentStore store = new ContentStore();

    public URL getPkgWebContentURL(String pkgId) throws NoSuchPackageException {
        // Uses the latest version of the package whose guid or id matches, and throws
        // NoSuchPackageException if there is none.
        return getPackage(pkgId).getWebContentURL();
    }

    /**
     * @return the web content URL of the package that holds the resource.
     */
    public URL getRsrcWebContentURL(String rsrcId) throws NoSuchPackageException {
        // The store picks the newest-created package among those that hold a resource with this
        // guid or id. Standalone resources are not searched here, so a standalone key leads to the
        // exception.
        edu.cmu.oli.content.model.Package pkg = store.findByResource(rsrcId);
        if (pkg == null) {
            throw new NoSuchPackageException("No package holds the resource: rsrc=" + rsrcId);
        }
        return pkg.getWebContentURL();
    }

    public ResourceTypeResolver getSupportedResourceTypes() {
        // The configuration is static and is loaded on first use. A failure to load it becomes an
        // EJBException.
        return ContentStore.getConfig().getResourceTypeResolver();
    }

    public boolean hasPackage(String pkgGuid) {
        return hasPackage(pkgGuid, null);
    }

    public boolean hasPackage(String pkgGuid, String pkgVersion) {
        // Existence is decided by the guid lookup alone, without deserializing the package. A null
        // version matches the latest-created version.
        return store.getGuid(ContentStore.PACKAGES, pkgGuid, pkgVersion) != null;
    }

    public edu.cmu.oli.content.model.Package getPackage(String pkgGuid) throws NoSuchPackageException {
        return getPackage(pkgGuid, null);
    }

    public edu.cmu.oli.content.model.Package getPackage(String pkgGuid, String pkgVersion) throws NoSuchPackageException {
        // find resolves the guid, then loads and deserializes the full package, and copies the
        // row's expiration into it.
        edu.cmu.oli.content.model.Package pkg = store.find(ContentStore.PACKAGES, pkgGuid, pkgVersion);
        if (pkg == null) {
            throw new NoSuchPackageException("Package not found: id=" + pkgGuid + ", version=" + pkgVersion);
        }
        return pkg;
    }

    public PackageInfo[] getPackageInfo() {
        // Loads every stored package, expired ones included. Each one is fully deserialized, in
        // the order the database returns the rows.
        return toPackageInfo(store.<edu.cmu.oli.content.model.Package>load(ContentStore.SELECT + ContentStore.PACKAGES));
    }

    /**
     * @return the packages that have not expired.
     */
    public PackageInfo[] getVisiblePackageInfo() {
        // VISIBLE keeps the rows whose expiration is null or later than the database's current
        // timestamp.
        return toPackageInfo(store.<edu.cmu.oli.content.model.Package>load(
                ContentStore.SELECT + ContentStore.PACKAGES + ContentStore.VISIBLE));
    }

    public PackageInfo getPackageInfo(String pkgGuid) throws NoSuchPackageException {
        return new PackageInfo(getPackage(pkgGuid));
    }

    public PackageInfo getPackageInfo(String pkgGuid, String pkgVersion) throws NoSuchPackageException {
        return new PackageInfo(getPackage(pkgGuid, pkgVersion));
    }

    public PackageInfo getPackageInfoByResource(String rsrcGuid) throws NoSuchPackageException {
        // Same lookup as getRsrcWebContentURL, so a key of a standalone resource also throws here.
        edu.cmu.oli.content.model.Package pkg = store.findByResource(rsrcGuid);
        if (pkg == null) {
            throw new NoSuchPackageException("No package holds the resource: rsrc=" + rsrcGuid);
        }
        return new PackageInfo(pkg);
    }

    public void setPackageExpiration(String pkgGuid, String pkgVersion, Date expirationDate) throws NoSuchPackageException {
        // A null version updates only the latest-created version, and other versions keep their
        // expiration.
        if (!setExpiration(ContentStore.PACKAGES, pkgGuid, pkgVersion, expirationDate)) {
            throw new NoSuchPackageException("Package not found: id=" + pkgGuid + ", version=" + pkgVersion);
        }
    }

    public void setPackageExpiration(String pkgGuid, Date expirationDate) throws NoSuchPackageException {
        setPackageExpiration(pkgGuid, null, expirationDate);
    }

    public boolean hasResource(String rsrcId) {
        // True for a package's resource or a standalone resource whose guid or id is rsrcId.
        return findResource(rsrcId) != null;
    }

    public Resource getResource(String rsrcId) throws NoSuchResourceException {
        Resource rsrc = findResource(rsrcId);
        if (rsrc == null) {
            throw new NoSuchResourceException("Resource not found: rsrc=" + rsrcId);
        }
        return rsrc;
    }

    public ResourceEdgeInfo[] getEdgeInfoForResource(String srcRsrcId) {
        // A null relationship keeps edges of every relationship. An unknown resource yields an
        // empty array, not an exception.
        return toEdgeInfo(findEdges(srcRsrcId, null, true));
    }

    public ResourceEdgeInfo[] getEdgeInfoForResource(String srcRsrcId, Relationship rel) {
        return toEdgeInfo(findEdges(srcRsrcId, rel, true));
    }

    public ResourceEdgeInfo[] getEdgeInfoToResource(String dstRsrcId) {
        return toEdgeInfo(findEdges(dstRsrcId, null, false));
    }

    public ResourceEdgeInfo[] getEdgeInfoToResource(String dstRsrcId, Relationship rel) {
        return toEdgeInfo(findEdges(dstRsrcId, rel, false));
    }

    public int getNumEdgesForResource(String srcRsrcId, Relationship rel) {
        // Counts the edges from the resource. A null rel counts all of them, and an unknown
        // resource gives zero.
        return findEdges(srcRsrcId, rel, true).size();
    }

    /**
     * @return the dependencies of the resource, the first argument, of the specified type.
     */
    public Set<ResourceDependencyInfo> getDependencyInfoForResource(String dstRsrcId, DependencyType type) {
        // Passes from as true, so dstRsrcId is matched against each dependency's source. Only the
        // resource's own package is searched, so a standalone resource gives an empty set.
        return toDependencyInfo(findDependencies(dstRsrcId, type, true));
    }

    /**
     * @return the dependencies of the specified type on the resource.
     */
    public Set<ResourceDependencyInfo> getDependencyInfoToResource(String dstRsrcId, DependencyType type) {
        // Scans every resource of the package that holds dstRsrcId for dependencies whose
        // destination is that resource. Dependencies held in other packages are not found.
        return toDependencyInfo(findDependencies(dstRsrcId, type, false));
    }

    public ResourceInfo getResourceInfo(String rsrcId) throws NoSuchResourceException {
        return new ResourceInfo(getResource(rsrcId));
    }

    public ResourceInfo getResourceInfo(String pkgGuid, String pkgVersion, String rsrcId) throws NoSuchResourceException {
        // Unlike getResourceInfo(String), this searches only the named package version, through
        // that package's own getResource.
        return new ResourceInfo(getResource(pkgGuid, pkgVersion, rsrcId));
    }

    public String getResourceGuid(String pkgGuid, String pkgVersion, String rsrcId) throws NoSuchResourceException {
        return getResource(pkgGuid, pkgVersion, rsrcId).getGuid();
    }

    /**
     * @return the path of the resource's file in the web-content folder, as
     *         {@link #getWebContentFile(String)} takes it, or {@code null} if there is no such
     *         resource.
     */
    public String getResourcePath(String rsrcId) {
        Resource rsrc = findResource(rsrcId);
        // A package resource lives under its package's guid folder, and a standalone resource
        // under its own guid. For example, package guid P and href x/a.xml give P/x/a.xml.
        return (rsrc == null) ? null
                : ((rsrc.getPackageGuid() == null) ? rsrc.getGuid() : rsrc.getPackageGuid()) + "/" + rsrc.getHref();
    }

    /**
     * @return the destination of the edge from the source resource to the resource that the
     *         source names {@code dstRsrcId}.
     */
    public ResourceInfo resolveResourceEdge(String srcRsrcId, String dstRsrcId) throws NoSuchResourceException {
        // Only edges whose source is srcRsrcId are tried. The first edge whose destination has
        // dstRsrcId as its guid or id is returned.
        for (ResourceEdge edge : findEdges(srcRsrcId, null, true)) {
            if (isKeyOf(dstRsrcId, edge.getDestination())) {
                return new ResourceInfo(edge.getDestination());
            }
        }
        throw new NoSuchResourceException("No edge to the resource: src=" + srcRsrcId + ", dst=" + dstRsrcId);
    }

    public ResourceInfo[] resolveResourceEdgeSources(String dstRsrcId, Relationship rel) {
        List<ResourceInfo> srcs = new ArrayList<ResourceInfo>();
        // Sources come from edges in the destination resource's own edge list whose destination is
        // that resource.
        for (ResourceEdge edge : findEdges(dstRsrcId, rel, false)) {
            srcs.add(new ResourceInfo(edge.getSource()));
        }
        return srcs.toArray(new ResourceInfo[srcs.size()]);
    }

    public ResourceInfo resolveResourceDependency(String srcRsrcId, String dstRsrcId) throws NoSuchResourceException {
        // Dependencies are sought only among those held by resources of srcRsrcId's package.
        for (ResourceDependency dep : findDependencies(srcRsrcId, null, true)) {
            if (isKeyOf(dstRsrcId, dep.getDestination())) {
                return new ResourceInfo(dep.getDestination());
            }
        }
        throw new NoSuchResourceException("No dependency on the resource: src=" + srcRsrcId + ", dst=" + dstRsrcId);
    }

    /**
     * @param pathToFile the path in the web-content folder: the guid of a package or standalone
     *        resource, a slash and the href of a web content file or of a file of its resources.
     */
    public WebContentFile getWebContentFile(String pathToFile) throws ContentServiceException {
        // Splits the path at the first slash. For G/images/a.png, dir is G and href is
        // images/a.png. With no slash, indexOf gives -1 and href becomes the whole path, no lookup
        // runs, and the not-found exception follows.
        int slash = pathToFile.indexOf('/');
        String dir = (slash < 0) ? pathToFile : pathToFile.substring(0, slash);
        String href = pathToFile.substring(slash + 1);
        // dir is tried first as a package key, latest version. Only if no package matches is it
        // tried as a standalone resource key.
        edu.cmu.oli.content.model.Package pkg = (slash < 0) ? null
                : store.<edu.cmu.oli.content.model.Package>find(ContentStore.PACKAGES, dir, null);
        edu.cmu.oli.content.model.File file = null;
        if (pkg != null) {
            // A listed web content file whose href matches exactly is returned as stored, without
            // the URL set below. Otherwise the package's file of that href is wrapped.
            for (Iterator i = pkg.webContentFiles(); i.hasNext();) {
                WebContentFile webFile = (WebContentFile) i.next();
                if (webFile.getFileHref().equals(href)) {
                    return webFile;
                }
            }
            file = pkg.getFile(href);
        } else if (slash >= 0) {
            Resource rsrc = store.findStandalone(dir);
            // For a standalone resource, the href of its main file selects that file. Any other
            // href selects one of its resource files.
            file = (rsrc == null) ? null : (rsrc.getHref().equals(href) ? rsrc.getFile() : rsrc.getResourceFile(href));
        }
        if (file == null) {
            throw new ContentServiceException("Web content file not found: path=" + pathToFile);
        }
        WebContentFile webFile = new WebContentFile(file);
        try {
            // The URL points to dir/href under the web-content folder, with dir taken as given. A
            // key that is an id rather than a guid therefore names a folder by that id.
            webFile.setURL(new File(new File(store.getWebContentDir(), dir), href).toURI().toURL());
        } catch (MalformedURLException e) {
            throw new EJBException(e);
        }
        return webFile;
    }

    public boolean hasOrganization(String orgGuid) {
        return hasOrganization(orgGuid, null);
    }

    public boolean hasOrganization(String orgGuid, String orgVersion) {
        return store.getGuid(ContentStore.ORGANIZATIONS, orgGuid, orgVersion) != null;
    }

    public Organization getOrganization(String orgGuid) throws NoSuchOrganizationException {
        return getOrganization(orgGuid, null);
    }

    public Organization getOrganization(String orgGuid, String orgVersion) throws NoSuchOrganizationException {
        // Resolves the guid first, then deserializes the whole organization, with the row's
        // expiration copied in.
        Organization org = store.find(ContentStore.ORGANIZATIONS, orgGuid, orgVersion);
        if (org == null) {
            throw new NoSuchOrganizationException("Organization not found: id=" + orgGuid + ", version=" + orgVersion);
        }
        return org;
    }

    public OrganizationInfo[] getOrganizationInfo() {
        // Loads all organizations, expired ones included, each fully deserialized.
        return toOrganizationInfo(store.<Organization>load(ContentStore.SELECT + ContentStore.ORGANIZATIONS));
    }

    public OrganizationInfo getOrganizationInfo(String orgGuid) throws NoSuchOrganizationException {
        return new OrganizationInfo(getOrganization(orgGuid));
    }

    public PreferenceValues getOrganizationPreferenceValues(String orgGuid) throws NoSuchOrganizationException {
        // Reads the preferences of the latest version of the organization.
        return getOrganization(orgGuid).getPreferenceValues();
    }

    public OrganizationInfo[] getOrganizationsDependentOnPackage(String pkgGuid) throws NoSuchPackageException {
        return toOrganizationInfo(getOrgsDependentOnPackage(pkgGuid, null));
    }

    public List<Organization> getOrgsDependentOnPackage(String pkgGuid) throws NoSuchPackageException {
        return getOrgsDependentOnPackage(pkgGuid, null);
    }

    /**
     * @return the guids of the organizations that depend on the package and have not expired.
     */
    public String[] getVisibleOrgsGuidsDependentOnPkg(String pkgGuid) throws NoSuchPackageException {
        List<String> guids = new ArrayList<String>();
        for (Organization org : getOrgsDependentOnPackage(pkgGuid, null)) {
            // An organization counts as visible when it has no expiration or one after now. Unlike
            // the VISIBLE query, this uses the server's clock rather than the database's.
            if (org.getExpiration() == null || org.getExpiration().after(new Date())) {
                guids.add(org.getGuid());
            }
        }
        return guids.toArray(new String[guids.size()]);
    }

    public OrganizationInfo[] getOrganizationsDependentOnPackage(String pkgGuid, String pkgVersion) throws NoSuchPackageException {
        return toOrganizationInfo(getOrgsDependentOnPackage(pkgGuid, pkgVersion));
    }

    public List<Organization> getOrgsDependentOnPackage(String pkgGuid, String pkgVersion) throws NoSuchPackageException {
        // The key is resolved to one package guid first, so only organizations linked to that
        // exact version through organization_package are returned.
        String guid = store.getGuid(ContentStore.PACKAGES, pkgGuid, pkgVersion);
        if (guid == null) {
            throw new NoSuchPackageException("Package not found: id=" + pkgGuid + ", version=" + pkgVersion);
        }
        return store.load(ContentStore.SELECT + ContentStore.ORGANIZATIONS + " WHERE guid IN"
                + " (SELECT organization_guid FROM organization_package WHERE package_guid = ?)", guid);
    }

    public PackageInfo[] getPackagesByOrganization(String orgGuid) throws NoSuchOrganizationException {
        return getPackagesByOrganization(orgGuid, null);
    }

    /**
     * @return the packages of the organizations; unknown organizations are left out.
     */
    public PackageInfo[] getPackagesByOrganizations(String[] orgGuids) {
        // A LinkedHashSet keeps first-seen order and drops packages that PackageInfo.equals treats
        // as repeats, such as those shared by several organizations.
        Set<PackageInfo> infos = new LinkedHashSet<PackageInfo>();
        for (String orgGuid : orgGuids) {
            // Each key resolves to its latest organization version. Unknown keys are skipped, not
            // thrown.
            String guid = store.getGuid(ContentStore.ORGANIZATIONS, orgGuid, null);
            if (guid != null) {
                for (PackageInfo info : getPackages(guid)) {
                    infos.add(info);
                }
            }
        }
        return infos.toArray(new PackageInfo[infos.size()]);
    }

    public PackageInfo[] getPackagesByOrganization(String orgGuid, String orgVersion) throws NoSuchOrganizationException {
        // The packages of one exact organization version are returned, found through
        // organization_package.
        String guid = store.getGuid(ContentStore.ORGANIZATIONS, orgGuid, orgVersion);
        if (guid == null) {
            throw new NoSuchOrganizationException("Organization not found: id=" + orgGuid + ", version=" + orgVersion);
        }
        return getPackages(guid);
    }

    public void setOrganizationExpiration(String orgGuid, String orgVersion, Date expirationDate) throws NoSuchOrganizationException {
        // Reports a missing organization as NoSuchOrganizationException, where
        // setPackageExpiration reports a missing package.
        if (!setExpiration(ContentStore.ORGANIZATIONS, orgGuid, orgVersion, expirationDate)) {
            throw new NoSuchOrganizationException("Organization not found: id=" + orgGuid + ", version=" + orgVersion);
        }
    }

    public void setOrganizationExpiration(String orgVId, Date expirationDate) throws NoSuchOrganizationException {
        setOrganizationExpiration(orgVId, null, expirationDate);
    }

    /**
     * @return the earliest expiration date of the organizations and the packages they depend
     *         on, or {@code null} if none of them expires.
     */
    public Date getExpirationDateForOrganizations(String[] orgGuids) throws NoSuchOrganizationException {
        ContentInfo content = getExpirationContentForOrganizations(orgGuids);
        return (content == null) ? null : content.getExpiration();
    }

    /**
     * @return the organization or package, of the organizations and the packages they depend
     *         on, that expires first, or {@code null} if none of them expires.
     */
    public ContentInfo getExpirationContentForOrganizations(String[] orgGuids) throws NoSuchOrganizationException {
        // Example: organizations expiring in March and May, with packages expiring in April and
        // never, give the March organization. Content without an expiration is ignored.
        ContentInfo first = null;
        for (String orgGuid : orgGuids) {
            // An unknown key throws NoSuchOrganizationException and aborts the whole search.
            Organization org = getOrganization(orgGuid);
            // Packages are listed before their organization, and first changes only on a strictly
            // earlier date. So on an equal date within one organization, the package is kept, and
            // across organizations the earlier key's content wins.
            List<ContentInfo> infos = new ArrayList<ContentInfo>(Arrays.asList(getPackages(org.getGuid())));
            infos.add(new OrganizationInfo(org));
            for (ContentInfo info : infos) {
                if (info.getExpiration() != null
                        && (first == null || info.getExpiration().before(first.getExpiration()))) {
                    first = info;
                }
            }
        }
        return first;
    }

    /**
     * @return the organization or package, of the organizations and the packages they depend
     *         on, that expires first if it has expired by the date, else {@code null}.
     */
    public ContentInfo getExpiredContentByOrganizations(String[] orgGuids, Date date) throws NoSuchOrganizationException {
        ContentInfo first = getExpirationContentForOrganizations(orgGuids);
        // Content that expires exactly at date counts as expired, because only a strictly later
        // expiration yields null.
        return (first == null || first.getExpiration().after(date)) ? null : first;
    }

    public OrganizationInfo getOrganizationInfo(String orgGuid, String orgVersion) throws NoSuchOrganizationException {
        return new OrganizationInfo(getOrganization(orgGuid, orgVersion));
    }

    public boolean hasSegment(String segmentVId) {
        // findItemNode loads the organization that content_item names for this guid and scans its
        // member nodes for the item guid.
        ItemNode node = store.findItemNode(segmentVId);
        return node != null && node.isSegment();
    }

    public boolean hasSegmentByItem(String itemVId) {
        return findSegmentNodeByItem(itemVId) != null;
    }

    public ItemNode getSegmentNode(String segmentVId) throws NoSuchItemException {
        ItemNode node = store.findItemNode(segmentVId);
        // A node that exists but is not a segment is reported the same way as a missing one.
        if (node == null || !node.isSegment()) {
            throw new NoSuchItemException("Segment not found: segment=" + segmentVId);
        }
        return node;
    }

    /**
     * @return the node of a segment that holds the item.
     */
    public ItemNode getSegmentNodeByItem(String itemVId) throws NoSuchItemException {
        ItemNode node = findSegmentNodeByItem(itemVId);
        if (node == null) {
            throw new NoSuchItemException("No segment holds the item: item=" + itemVId);
        }
        return node;
    }

    public Segment getSegment(String segmentVId) throws NoSuchItemException {
        // getSegmentNode has already rejected every node whose isSegment is false.
        return (Segment) getSegmentNode(segmentVId).getItem();
    }

    public Segment getSegmentByItem(String itemVId) throws NoSuchItemException {
        return (Segment) getSegmentNodeByItem(itemVId).getItem();
    }

    public SegmentInfo getSegmentInfo(String segmentVId) throws NoSuchItemException {
        return new SegmentInfo(getSegment(segmentVId));
    }

    public SegmentInfo getSegmentInfoByItem(String itemVId) throws NoSuchItemException {
        return new SegmentInfo(getSegmentByItem(itemVId));
    }

    public boolean hasItem(String itemVId) {
        // True for any item node, segment or not.
        return store.findItemNode(itemVId) != null;
    }

    public ItemNode getItemNode(String itemVId) throws NoSuchItemException {
        ItemNode node = store.findItemNode(itemVId);
        if (node == null) {
            throw new NoSuchItemException("Item not found: item=" + itemVId);
        }
        return node;
    }

    public Item getItem(String itemVId) throws NoSuchItemException {
        return getItemNode(itemVId).getItem();
    }

    public ItemInfo getItemInfo(String itemVId) throws NoSuchItemException {
        return new ItemInfo(getItem(itemVId));
    }

    /**
     * @return the resource, as its package now holds it, that the item delivers.
     */
    public Resource getResourceByItem(String itemVId) throws NoSuchResourceException {
        ItemNode node = store.findItemNode(itemVId);
        // The node's resource came deserialized with the organization, so only its guid is used,
        // to fetch the resource its package now holds. A node without a resource, or a guid that
        // is no longer stored, gives the exception.
        Resource rsrc = (node == null || node.getResource() == null) ? null : findResource(node.getResource().getGuid());
        if (rsrc == null) {
            throw new NoSuchResourceException("No resource of the item: item=" + itemVId);
        }
        return rsrc;
    }

    public ResourceInfo getResourceInfoByItem(String itemVId) throws NoSuchResourceException {
        return new ResourceInfo(getResourceByItem(itemVId));
    }

    /**
     * Reloads the configuration from its default location: the file named by the system property
     * {@code oli.content.service.config}, else the {@code oli-content-service.conf} shipped with
     * the service.
     */
    public void reconfigure() throws IOException, ContentServiceException {
        // Replaces the static configuration shared by all beans. A load failure leaves the
        // previous configuration in place.
        ContentStore.configure(ContentStore.getDefaultConfigFile());
    }

    public void reconfigure(File configFile) throws IOException, ContentServiceException {
        // The log4j file is sought in the folder of the file's absolute path.
        ContentStore.configure(configFile);
    }

    private Resource findResource(String rsrcKey) {
        edu.cmu.oli.content.model.Package pkg = store.findByResource(rsrcKey);
        // A package resource wins over a standalone resource with the same key. Within a package,
        // the first resource whose guid or id matches is returned.
        return (pkg == null) ? store.findStandalone(rsrcKey) : ContentStore.getResource(pkg, rsrcKey);
    }

    /**
     * @return {@code false} if there is no such package or organization.
     */
    private boolean setExpiration(String table, String key, String version, Date expirationDate) {
        String guid = store.getGuid(table, key, version);
        if (guid != null) {
            // Only the one resolved version is updated. A null expirationDate stores NULL, which
            // makes the row visible again.
            store.update("UPDATE " + table + " SET expiration = ? WHERE guid = ?",
                    (expirationDate == null) ? null : new Timestamp(expirationDate.getTime()), guid);
        }
        return guid != null;
    }

    /**
     * @return the node of the first segment that the item's node is a member of, or {@code null}.
     */
    private ItemNode findSegmentNodeByItem(String itemVId) {
        ItemNode node = store.findItemNode(itemVId);
        if (node != null) {
            // Memberships are the node's parent nodes. The first segment met in iteration order is
            // returned, so an item in several segments yields only one of them.
            for (Iterator i = node.memberships(); i.hasNext();) {
                ItemNode parent = (ItemNode) i.next();
                if (parent.isSegment()) {
                    return parent;
                }
            }
        }
        return null;
    }

    private Resource getResource(String pkgGuid, String pkgVersion, String rsrcId) throws NoSuchResourceException {
        edu.cmu.oli.content.model.Package pkg = store.find(ContentStore.PACKAGES, pkgGuid, pkgVersion);
        // An unknown package and an unknown resource both give NoSuchResourceException.
        Resource rsrc = (pkg == null) ? null : pkg.getResource(rsrcId);
        if (rsrc == null) {
            throw new NoSuchResourceException("Resource not found: package=" + pkgGuid + ", version="
                    + pkgVersion + ", rsrc=" + rsrcId);
        }
        return rsrc;
    }

    private static boolean isKeyOf(String rsrcKey, Resource rsrc) {
        // A resource whose guid and id are both null never matches, since equals with null is
        // false.
        return rsrcKey.equals(rsrc.getGuid()) || rsrcKey.equals(rsrc.getId());
    }

    /**
     * @param from {@code true} for the edges from the resource, {@code false} for those to it.
     * @param rel the relationship of the edges, or {@code null} for all.
     */
    private List<ResourceEdge> findEdges(String rsrcKey, Relationship rel, boolean from) {
        List<ResourceEdge> edges = new ArrayList<ResourceEdge>();
        // Only the resource's own edge list is scanned, so with from false an edge counts only if
        // that resource holds it. equals decides whether the source or destination is the
        // resource.
        Resource rsrc = findResource(rsrcKey);
        if (rsrc != null) {
            for (ResourceEdge edge : rsrc.getEdges()) {
                if ((from ? edge.getSource() : edge.getDestination()).equals(rsrc)
                        && (rel == null || rel.equals(edge.getRelationship()))) {
                    edges.add(edge);
                }
            }
        }
        return edges;
    }

    /**
     * @param from {@code true} for the dependencies of the resource, {@code false} for those on
     *        it (which its package's resources hold).
     * @param type the type of the dependencies, or {@code null} for all.
     */
    private List<ResourceDependency> findDependencies(String rsrcKey, DependencyType type, boolean from) {
        List<ResourceDependency> deps = new ArrayList<ResourceDependency>();
        edu.cmu.oli.content.model.Package pkg = store.findByResource(rsrcKey);
        Resource rsrc = (pkg == null) ? null : ContentStore.getResource(pkg, rsrcKey);
        if (rsrc != null) {
            // Every resource of the package is scanned, so incoming dependencies from other
            // resources in the same package are found. Other packages and standalone resources are
            // never searched.
            for (Resource src : pkg.getResources()) {
                for (ResourceDependency dep : src.getDependencies()) {
                    if ((from ? dep.getSource() : dep.getDestination()).equals(rsrc)
                            && (type == null || type.equals(dep.getType()))) {
                        deps.add(dep);
                    }
                }
            }
        }
        return deps;
    }

    private PackageInfo[] getPackages(String orgGuid) {
        // Loads the packages linked to one organization guid through organization_package, expired
        // ones included.
        return toPackageInfo(store.<edu.cmu.oli.content.model.Package>load(ContentStore.SELECT
                + ContentStore.PACKAGES + " WHERE guid IN"
                + " (SELECT package_guid FROM organization_package WHERE organization_guid = ?)", orgGuid));
    }

    private static PackageInfo[] toPackageInfo(List<edu.cmu.oli.content.model.Package> pkgs) {
        // Keeps the order of the list the store returned.
        PackageInfo[] infos = new PackageInfo[pkgs.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new PackageInfo(pkgs.get(i));
        }
        return infos;
    }

    private static OrganizationInfo[] toOrganizationInfo(List<Organization> orgs) {
        OrganizationInfo[] infos = new OrganizationInfo[orgs.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new OrganizationInfo(orgs.get(i));
        }
        return infos;
    }

    private static ResourceEdgeInfo[] toEdgeInfo(List<ResourceEdge> edges) {
        ResourceEdgeInfo[] infos = new ResourceEdgeInfo[edges.size()];
        for (int i = 0; i < infos.length; i++) {
            ResourceEdge edge = edges.get(i);
            // The source and destination are wrapped in ResourceInfo objects. The guid and
            // purpose, which the constructor does not take, are set afterwards.
            infos[i] = new ResourceEdgeInfo(new ResourceInfo(edge.getSource()), edge.getRelationship(),
                    new ResourceInfo(edge.getDestination()));
            infos[i].setGuid(edge.getGuid());
            infos[i].setPurpose(edge.getPurpose());
        }
        return infos;
    }

    private static Set<ResourceDependencyInfo> toDependencyInfo(List<ResourceDependency> deps) {
        // Discovery order is kept, and infos that ResourceDependencyInfo.equals treats as equal
        // collapse to one.
        Set<ResourceDependencyInfo> infos = new LinkedHashSet<ResourceDependencyInfo>();
        for (ResourceDependency dep : deps) {
            ResourceDependencyInfo info = new ResourceDependencyInfo(new ResourceInfo(dep.getSource()),
                    dep.getType(), new ResourceInfo(dep.getDestination()));
            info.setGuid(dep.getGuid());
            infos.add(info);
        }
        return infos;
    }
}
