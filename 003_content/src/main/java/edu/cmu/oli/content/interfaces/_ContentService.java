/*
 * Declares the read side of the content repository as a remote EJB interface. A client gets an
 * instance from _ContentServiceHome.create() after looking up its JNDI_NAME, then calls these
 * methods, each of which declares RemoteException as remote EJB methods must. Many lookups come in
 * pairs, one taking only an id and one also taking a version. They also come in levels, from
 * boolean has* checks through PackageInfo and OrganizationInfo summaries up to full model objects.
 * Edge and dependency queries link resources to one another through Relationship and
 * DependencyType.
 */
package edu.cmu.oli.content.interfaces;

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
import edu.cmu.oli.content.model.ResourceDependencyInfo;
import edu.cmu.oli.content.model.ResourceEdgeInfo;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceTypeResolver;
import edu.cmu.oli.content.model.Segment;
import edu.cmu.oli.content.model.SegmentInfo;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.content.service.ContentServiceException;
import edu.cmu.oli.content.service.NoSuchItemException;
import edu.cmu.oli.content.service.NoSuchOrganizationException;
import edu.cmu.oli.content.service.NoSuchPackageException;
import edu.cmu.oli.content.service.NoSuchResourceException;
import edu.cmu.oli.preference.model.PreferenceValues;

import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBObject;

/**
 *
 * This remote session interface declares the business methods of the content service, which
 * reads packages, resources and organizations from the content repository. The package and
 * organization parameters named guid take the identifier (or the guid) of the content.
 *
 */
public interface _ContentService extends EJBObject {

    URL getPkgWebContentURL(String pkgId) throws NoSuchPackageException, RemoteException;

    URL getRsrcWebContentURL(String rsrcId) throws NoSuchPackageException, RemoteException;

    ResourceTypeResolver getSupportedResourceTypes() throws RemoteException;

    /**
     * Returns a boolean and declares no NoSuchPackageException, so a caller can test for a package
     * before calling getPackage, which does declare it.
     */
    boolean hasPackage(String pkgGuid) throws RemoteException;

    boolean hasPackage(String pkgGuid, String pkgVersion) throws RemoteException;

    /**
     * Written fully qualified because the simple name Package would otherwise resolve to
     * java.lang.Package, which every file imports implicitly.
     */
    edu.cmu.oli.content.model.Package getPackage(String pkgGuid) throws NoSuchPackageException, RemoteException;

    edu.cmu.oli.content.model.Package getPackage(String pkgGuid, String pkgVersion) throws NoSuchPackageException, RemoteException;

    /**
     * Unlike the one-package forms below, the no-argument forms declare no NoSuchPackageException;
     * since PackageInfo equality is id plus version, collecting results in a Set keeps one entry
     * per id and version even when guids differ.
     */
    PackageInfo[] getPackageInfo() throws RemoteException;

    PackageInfo[] getVisiblePackageInfo() throws RemoteException;

    PackageInfo getPackageInfo(String pkgGuid) throws NoSuchPackageException, RemoteException;

    PackageInfo getPackageInfo(String pkgGuid, String pkgVersion) throws NoSuchPackageException, RemoteException;

    /**
     * Looks up by resource guid rather than package guid, yet the only failure it declares is
     * NoSuchPackageException.
     */
    PackageInfo getPackageInfoByResource(String rsrcGuid) throws NoSuchPackageException, RemoteException;

    /**
     * Returns nothing, so an unknown package can surface only as NoSuchPackageException.
     */
    void setPackageExpiration(String pkgGuid, String pkgVersion, Date expirationDate) throws NoSuchPackageException, RemoteException;

    void setPackageExpiration(String pkgGuid, Date expirationDate) throws NoSuchPackageException, RemoteException;

    boolean hasResource(String rsrcId) throws RemoteException;

    Resource getResource(String rsrcId) throws NoSuchResourceException, RemoteException;

    /**
     * Edge queries return arrays and declare no NoSuch exception, unlike getResourceInfo, so an
     * unknown id cannot surface here as NoSuchResourceException.
     */
    ResourceEdgeInfo[] getEdgeInfoForResource(String srcRsrcId) throws RemoteException;

    ResourceEdgeInfo[] getEdgeInfoForResource(String srcRsrcId, Relationship rel) throws RemoteException;

    ResourceEdgeInfo[] getEdgeInfoToResource(String dstRsrcId) throws RemoteException;

    ResourceEdgeInfo[] getEdgeInfoToResource(String dstRsrcId, Relationship rel) throws RemoteException;

    /**
     * Returns an int count instead of the edges, taking the same arguments as the
     * getEdgeInfoForResource overload that has a Relationship.
     */
    int getNumEdgesForResource(String srcRsrcId, Relationship rel) throws RemoteException;

    /**
     * Unlike the edge queries, which return arrays and have overloads without a Relationship, the
     * dependency queries return a Set and always require a DependencyType.
     */
    Set<ResourceDependencyInfo> getDependencyInfoForResource(String dstRsrcId, DependencyType type) throws RemoteException;

    Set<ResourceDependencyInfo> getDependencyInfoToResource(String dstRsrcId, DependencyType type) throws RemoteException;

    ResourceInfo getResourceInfo(String rsrcId) throws NoSuchResourceException, RemoteException;

    /**
     * Takes a package guid and version besides the resource id; getResourceGuid takes the same
     * three arguments and returns only the guid string.
     */
    ResourceInfo getResourceInfo(String pkgGuid, String pkgVersion, String rsrcId) throws NoSuchResourceException, RemoteException;

    String getResourceGuid(String pkgGuid, String pkgVersion, String rsrcId) throws NoSuchResourceException, RemoteException;

    /**
     * Declares no NoSuchResourceException, unlike the other single-resource lookups.
     */
    String getResourcePath(String rsrcId) throws RemoteException;

    /**
     * Takes a source and a destination resource id and declares NoSuchResourceException, while
     * resolveResourceEdgeSources returns an array and declares none.
     */
    ResourceInfo resolveResourceEdge(String srcRsrcId, String dstRsrcId) throws NoSuchResourceException, RemoteException;

    ResourceInfo[] resolveResourceEdgeSources(String dstRsrcId, Relationship rel) throws RemoteException;

    ResourceInfo resolveResourceDependency(String srcRsrcId, String dstRsrcId) throws NoSuchResourceException, RemoteException;

    /**
     * Takes a path string, not a resource id, and reports failure only through the general
     * ContentServiceException.
     */
    WebContentFile getWebContentFile(String pathToFile) throws ContentServiceException, RemoteException;

    /**
     * The organization lookups mirror those for packages: has* returns a boolean with no
     * NoSuchOrganizationException, while get* and getOrganizationInfo declare it.
     */
    boolean hasOrganization(String orgGuid) throws RemoteException;

    boolean hasOrganization(String orgGuid, String orgVersion) throws RemoteException;

    Organization getOrganization(String orgGuid) throws NoSuchOrganizationException, RemoteException;

    Organization getOrganization(String orgGuid, String orgVersion) throws NoSuchOrganizationException, RemoteException;

    OrganizationInfo[] getOrganizationInfo() throws RemoteException;

    OrganizationInfo getOrganizationInfo(String orgGuid) throws NoSuchOrganizationException, RemoteException;

    PreferenceValues getOrganizationPreferenceValues(String orgGuid) throws NoSuchOrganizationException, RemoteException;

    /**
     * Dependents of a package come in three shapes: OrganizationInfo summaries, full Organization
     * objects in a List, and an array of guid strings for the visible ones; the first two also
     * have a guid-plus-version form.
     */
    OrganizationInfo[] getOrganizationsDependentOnPackage(String pkgGuid) throws NoSuchPackageException, RemoteException;

    List<Organization> getOrgsDependentOnPackage(String pkgGuid) throws NoSuchPackageException, RemoteException;

    String[] getVisibleOrgsGuidsDependentOnPkg(String pkgGuid) throws NoSuchPackageException, RemoteException;

    OrganizationInfo[] getOrganizationsDependentOnPackage(String pkgGuid, String pkgVersion) throws NoSuchPackageException, RemoteException;

    List<Organization> getOrgsDependentOnPackage(String pkgGuid, String pkgVersion) throws NoSuchPackageException, RemoteException;

    PackageInfo[] getPackagesByOrganization(String orgGuid) throws NoSuchOrganizationException, RemoteException;

    /**
     * Takes an array of organization guids and, unlike the single-organization form, declares no
     * NoSuchOrganizationException.
     */
    PackageInfo[] getPackagesByOrganizations(String[] orgGuids) throws RemoteException;

    PackageInfo[] getPackagesByOrganization(String orgGuid, String orgVersion) throws NoSuchOrganizationException, RemoteException;

    void setOrganizationExpiration(String orgGuid, String orgVersion, Date expirationDate) throws NoSuchOrganizationException, RemoteException;

    /**
     * Takes a single orgVId in place of the guid and version pair of the three-argument form.
     */
    void setOrganizationExpiration(String orgVId, Date expirationDate) throws NoSuchOrganizationException, RemoteException;

    /**
     * These queries over several organizations take an array of guids: this one returns a single
     * Date, and the next returns a ContentInfo, which PackageInfo and OrganizationInfo both
     * implement.
     */
    Date getExpirationDateForOrganizations(String[] orgGuids) throws NoSuchOrganizationException, RemoteException;

    ContentInfo getExpirationContentForOrganizations(String[] orgGuids) throws NoSuchOrganizationException, RemoteException;

    /**
     * Besides the array of guids, also takes a Date.
     */
    ContentInfo getExpiredContentByOrganizations(String[] orgGuids, Date date) throws NoSuchOrganizationException, RemoteException;

    OrganizationInfo getOrganizationInfo(String orgGuid, String orgVersion) throws NoSuchOrganizationException, RemoteException;

    /**
     * Segments can be reached by segment id or by item id; each segment lookup has a ...ByItem
     * twin with the same return type and exceptions.
     */
    boolean hasSegment(String segmentVId) throws RemoteException;

    boolean hasSegmentByItem(String itemVId) throws RemoteException;

    /**
     * Returns an ItemNode, the same type getItemNode returns for a plain item.
     */
    ItemNode getSegmentNode(String segmentVId) throws NoSuchItemException, RemoteException;

    ItemNode getSegmentNodeByItem(String itemVId) throws NoSuchItemException, RemoteException;

    Segment getSegment(String segmentVId) throws NoSuchItemException, RemoteException;

    Segment getSegmentByItem(String itemVId) throws NoSuchItemException, RemoteException;

    SegmentInfo getSegmentInfo(String segmentVId) throws NoSuchItemException, RemoteException;

    SegmentInfo getSegmentInfoByItem(String itemVId) throws NoSuchItemException, RemoteException;

    boolean hasItem(String itemVId) throws RemoteException;

    ItemNode getItemNode(String itemVId) throws NoSuchItemException, RemoteException;

    Item getItem(String itemVId) throws NoSuchItemException, RemoteException;

    ItemInfo getItemInfo(String itemVId) throws NoSuchItemException, RemoteException;

    /**
     * Reaches a resource through an item id, yet reports failure as NoSuchResourceException, not
     * NoSuchItemException.
     */
    Resource getResourceByItem(String itemVId) throws NoSuchResourceException, RemoteException;

    ResourceInfo getResourceInfoByItem(String itemVId) throws NoSuchResourceException, RemoteException;

    void reconfigure() throws IOException, ContentServiceException, RemoteException;

    /**
     * A java.io.File crosses the remote call as its path name only, so the file it names must
     * exist where the bean runs, not on the client.
     */
    void reconfigure(java.io.File configFile) throws IOException, ContentServiceException, RemoteException;

}
