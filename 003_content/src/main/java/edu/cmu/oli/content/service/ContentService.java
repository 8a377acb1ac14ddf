/*
 * Gives callers in this layer read access to packages, resources, edges, dependencies,
 * organizations, segments and items, plus expiration setters and reconfiguration, by forwarding
 * each call with its arguments unchanged to one `_ContentService` reference. The class holds no
 * state but that reference, and no method depends on another having been called first. Instances
 * can only be made inside `edu.cmu.oli.content.service`, because the constructor is
 * package-private. Only `RemoteException` is caught. Domain exceptions such as
 * `NoSuchPackageException` or `ContentServiceException` reach the caller untouched, while the
 * remote failure is wrapped with its cause kept.
 */
package edu.cmu.oli.content.service;

import edu.cmu.oli.content.interfaces._ContentService;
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
import edu.cmu.oli.preference.model.PreferenceValues;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Used to interact with OLI Content. Delegates every call to the content service bean and rethrows
 * remote failures as unchecked exceptions.
 */
public final class ContentService {

    /**
     * Set once in the constructor and read by every method. This class adds no locking, so whether
     * one instance can be shared across threads depends on the object stored here.
     */
    private final _ContentService contentSvcEjb;

    /**
     * Package-private, so code outside this package must obtain an instance from whatever in the
     * package constructs it.
     */
    ContentService(_ContentService contentSvcEjb) {
        // The assert runs only when the JVM has assertions enabled. Otherwise a null is stored
        // silently, and the first call fails with a `NullPointerException`. The catch blocks only
        // take `RemoteException`, so they do not turn that exception into a wrapped failure.
        assert(contentSvcEjb != null);
        this.contentSvcEjb = contentSvcEjb;
    }

    /**
     * A missing package surfaces as the checked `NoSuchPackageException`, which is declared here
     * and not caught. Only transport failures become unchecked.
     */
    public URL getPkgWebContentURL(String pkgId) throws NoSuchPackageException {
        try {
            return contentSvcEjb.getPkgWebContentURL(pkgId);
        } catch(RemoteException rex) {
            // The `RemoteException` is kept as the cause, so callers that need to tell a remote
            // failure apart from other runtime errors can inspect `getCause()`.
            throw new RuntimeException(rex);
        }
    }

    /**
     * Takes a resource ID, yet the declared lookup failure is `NoSuchPackageException` rather than
     * `NoSuchResourceException`, so callers must catch that type.
     */
    public URL getRsrcWebContentURL(String rsrcId) throws NoSuchPackageException {
        try {
            return contentSvcEjb.getRsrcWebContentURL(rsrcId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Declares no checked exception, so the only failure a caller can see here is an unchecked
     * one.
     */
    public ResourceTypeResolver getSupportedResourceTypes() {
        try {
            return contentSvcEjb.getSupportedResourceTypes();
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Answers with a boolean instead of throwing. Use it to test for existence before calling
     * `getPackage`, and avoid handling `NoSuchPackageException`.
     */
    public boolean hasPackage(String pkgGuid) {
        try {
            return contentSvcEjb.hasPackage(pkgGuid);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Same test narrowed to one version of the package. Both strings are forwarded as given, with
     * no null check here.
     */
    public boolean hasPackage(String pkgGuid, String pkgVersion) {
        try {
            return contentSvcEjb.hasPackage(pkgGuid, pkgVersion);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * The return type is written fully qualified so it cannot be read as `java.lang.Package`,
     * which every Java file imports implicitly.
     */
    public edu.cmu.oli.content.model.Package getPackage(String pkgGuid) throws NoSuchPackageException {
        try {
            return contentSvcEjb.getPackage(pkgGuid);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public edu.cmu.oli.content.model.Package getPackage(String pkgGuid, String pkgVersion) throws NoSuchPackageException {
        try {
            return contentSvcEjb.getPackage(pkgGuid, pkgVersion);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * The no-argument overload returns an array covering every package the bean reports, not a
     * single entry.
     */
    public PackageInfo[] getPackageInfo() {
        try {
            return contentSvcEjb.getPackageInfo();
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * A separate bean call. Which packages count as visible is decided there, not in this class.
     */
    public PackageInfo[] getVisiblePackageInfo() {
        try {
            return contentSvcEjb.getVisiblePackageInfo();
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Unlike the array overloads, the GUID-scoped lookups declare `NoSuchPackageException` for an
     * unknown package.
     */
    public PackageInfo getPackageInfo(String pkgGuid) throws NoSuchPackageException {
        try {
            return contentSvcEjb.getPackageInfo(pkgGuid);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public PackageInfo getPackageInfo(String pkgGuid, String pkgVersion) throws NoSuchPackageException {
        try {
            return contentSvcEjb.getPackageInfo(pkgGuid, pkgVersion);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Finds the package through a resource GUID rather than a package GUID, and reports a miss
     * with the package exception.
     */
    public PackageInfo getPackageInfoByResource(String rsrcGuid) throws NoSuchPackageException {
        try {
            return contentSvcEjb.getPackageInfoByResource(rsrcGuid);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Set the expiration date of the specified package version.
     *
     * @param expirationDate the expiration date to set, or null
     */
    public void setPackageExpiration(String pkgGuid, String pkgVersion, Date expirationDate) throws NoSuchPackageException  {
        // A null `expirationDate` is passed straight through. This wrapper does not reject it or
        // replace it.
        try {
            contentSvcEjb.setPackageExpiration(pkgGuid, pkgVersion, expirationDate);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Set the expiration date of the specified package.
     *
     * @param pkgGuid the package guid
     * @param expirationDate the expiration date to set, or null
     */
    public void setPackageExpiration(String pkgGuid, Date expirationDate) throws NoSuchPackageException  {
        // The two-argument form names no version, so which versions are affected is left to the
        // bean.
        try {
            contentSvcEjb.setPackageExpiration(pkgGuid, expirationDate);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Like `hasPackage`, this gives an existence test that never throws `NoSuchResourceException`.
     */
    public boolean hasResource(String rsrcId) {
        try {
            return contentSvcEjb.hasResource(rsrcId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public Resource getResource(String rsrcId) throws NoSuchResourceException {
        try {
            return contentSvcEjb.getResource(rsrcId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Get the edges from the specified resource
     *
     * @param srcRsrcId the ID of a resource
     * @return the edges from the specified resource
     */
    public ResourceEdgeInfo[] getEdgeInfoForResource(String srcRsrcId) {
        // No argument check here, so a null ID is sent to the bean as is.
        try {
            return contentSvcEjb.getEdgeInfoForResource(srcRsrcId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Adds a `Relationship` filter to the edge query. Unlike `getNumEdgesForResource`, it does not
     * reject a null `rel` before the remote call.
     */
    public ResourceEdgeInfo[] getEdgeInfoForResource(String srcRsrcId, Relationship rel) {
        try {
            return contentSvcEjb.getEdgeInfoForResource(srcRsrcId, rel);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Mirror of `getEdgeInfoForResource`: it queries edges arriving at `dstRsrcId` instead of
     * leaving from a source.
     */
    public ResourceEdgeInfo[] getEdgeInfoToResource(String dstRsrcId) {
        try {
            return contentSvcEjb.getEdgeInfoToResource(dstRsrcId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public ResourceEdgeInfo[] getEdgeInfoToResource(String dstRsrcId, Relationship rel) {
        try {
            return contentSvcEjb.getEdgeInfoToResource(dstRsrcId, rel);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Count the number of edges from the specified resource with the specified relationship.
     *
     * @param srcRsrcId a resource ID
     * @param rel a resource edge relationship
     * @return the number of edges from the specified resource with the specified relationship
     * @throws NullPointerException if either 'srcRsrcId' or 'rel' is null
     */
    public int getNumEdgesForResource(String srcRsrcId, Relationship rel) {
        // Both checks run before the `try`, so a null argument fails at once with
        // `NullPointerException` and no remote call is made.
        if (srcRsrcId == null) throw new NullPointerException("'srcRsrcGuid' cannot be null");
        if (rel == null) throw new NullPointerException("'rel' cannot be null");
        try {
            return contentSvcEjb.getNumEdgesForResource(srcRsrcId, rel);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Uses the same guard-then-forward pattern as `getNumEdgesForResource`. Both arguments must be
     * non-null before the bean is contacted.
     */
    public Set<ResourceDependencyInfo> getDependencyInfoForResource(String dstRsrcId, DependencyType type) {
        // The message text is fixed and does not change with the parameter's name.
        if (dstRsrcId == null) throw new NullPointerException("'dstRsrcGuid' cannot be null");
        if (type == null) throw new NullPointerException("'rel' cannot be null");
        try {
            return contentSvcEjb.getDependencyInfoForResource(dstRsrcId, type);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * The same null guards as `getDependencyInfoForResource`, applied to the inbound direction.
     */
    public Set<ResourceDependencyInfo> getDependencyInfoToResource(String dstRsrcId, DependencyType type) {
        if (dstRsrcId == null) throw new NullPointerException("'dstRsrcGuid' cannot be null");
        if (type == null) throw new NullPointerException("'rel' cannot be null");
        try {
            return contentSvcEjb.getDependencyInfoToResource(dstRsrcId, type);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * The single-ID form resolves the resource without naming a package.
     */
    public ResourceInfo getResourceInfo(String rsrcId) throws NoSuchResourceException {
        try {
            return contentSvcEjb.getResourceInfo(rsrcId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Scopes the lookup to one package version, so the same `rsrcId` may resolve differently under
     * different `pkgGuid`/`pkgVersion` pairs.
     */
    public ResourceInfo getResourceInfo(String pkgGuid, String pkgVersion, String rsrcId) throws NoSuchResourceException {
        try {
            return contentSvcEjb.getResourceInfo(pkgGuid, pkgVersion, rsrcId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Returns only the GUID string for a resource named within a package version. A miss raises
     * `NoSuchResourceException`.
     */
    public String getResourceGuid(String pkgGuid, String pkgVersion, String rsrcId) throws NoSuchResourceException {
        try {
            return contentSvcEjb.getResourceGuid(pkgGuid, pkgVersion, rsrcId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Declares no checked exception, unlike `getResourceInfo`, so callers get no
     * `NoSuchResourceException` from this method.
     */
    public String getResourcePath(String rsrcId) {
        try {
            return contentSvcEjb.getResourcePath(rsrcId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Resolves the edge between two resource IDs, and reports an unresolvable target with
     * `NoSuchResourceException`.
     */
    public ResourceInfo resolveResourceEdge(String srcRsrcId, String dstRsrcId) throws NoSuchResourceException {
        try {
            return contentSvcEjb.resolveResourceEdge(srcRsrcId, dstRsrcId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Returns an array of sources for `dstRsrcId` under `rel`, and declares no lookup exception.
     */
    public ResourceInfo[] resolveResourceEdgeSources(String dstRsrcId, Relationship rel) {
        try {
            return contentSvcEjb.resolveResourceEdgeSources(dstRsrcId, rel);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * The dependency counterpart of `resolveResourceEdge`, with the same argument order (source,
     * then destination).
     */
    public ResourceInfo resolveResourceDependency(String srcRsrcId, String dstRsrcId) throws NoSuchResourceException {
        try {
            return contentSvcEjb.resolveResourceDependency(srcRsrcId, dstRsrcId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * The path string is forwarded unmodified. Lookup or read problems come back as
     * `ContentServiceException`, not as `IOException`.
     */
    public WebContentFile getWebContentFile(String pathToFile) throws ContentServiceException {
        try {
            return contentSvcEjb.getWebContentFile(pathToFile);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Like the other `has*` methods, this returns a boolean instead of throwing
     * `NoSuchOrganizationException`.
     */
    public boolean hasOrganization(String orgGuid) {
        try {
            return contentSvcEjb.hasOrganization(orgGuid);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public boolean hasOrganization(String orgGuid, String orgVersion) {
        try {
            return contentSvcEjb.hasOrganization(orgGuid, orgVersion);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * The unversioned `getOrganization` lookup. A miss raises `NoSuchOrganizationException`.
     */
    public Organization getOrganization(String orgGuid) throws NoSuchOrganizationException {
        try {
            return contentSvcEjb.getOrganization(orgGuid);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * The versioned form. Both strings are forwarded without local checks.
     */
    public Organization getOrganization(String orgGuid, String orgVersion) throws NoSuchOrganizationException {
        try {
            return contentSvcEjb.getOrganization(orgGuid, orgVersion);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public OrganizationInfo getOrganizationInfo(String orgGuid) throws NoSuchOrganizationException {
        try {
            return contentSvcEjb.getOrganizationInfo(orgGuid);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Returns the organization's `PreferenceValues` object exactly as the bean supplies it.
     */
    public PreferenceValues getOrganizationPreferenceValues(String orgGuid) throws NoSuchOrganizationException {
        try {
            return contentSvcEjb.getOrganizationPreferenceValues(orgGuid);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Returns lightweight `OrganizationInfo` records. `getOrgsDependentOnPackage` below answers
     * the same query with full `Organization` objects.
     */
    public OrganizationInfo[] getOrganizationsDependentOnPackage(String pkgGuid) throws NoSuchPackageException {
        try {
            return contentSvcEjb.getOrganizationsDependentOnPackage(pkgGuid);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * List form of the dependent-organization query. The list returned is the bean's, with no copy
     * made here.
     */
    public List<Organization> getOrgsDependentOnPackage(String pkgGuid) throws NoSuchPackageException {
        try {
            return contentSvcEjb.getOrgsDependentOnPackage(pkgGuid);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Returns only GUID strings. Which organizations count as visible is decided by the bean.
     */
    public String[] getVisibleOrgsGuidsDependentOnPkg(String pkgGuid) throws NoSuchPackageException {
        try {
            return contentSvcEjb.getVisibleOrgsGuidsDependentOnPkg(pkgGuid);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * The version-scoped variant of `getOrganizationsDependentOnPackage`.
     */
    public OrganizationInfo[] getOrganizationsDependentOnPackage(String pkgGuid, String pkgVersion) throws NoSuchPackageException {
        try {
            return contentSvcEjb.getOrganizationsDependentOnPackage(pkgGuid, pkgVersion);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public List<Organization> getOrgsDependentOnPackage(String pkgGuid, String pkgVersion) throws NoSuchPackageException {
        try {
            return contentSvcEjb.getOrgsDependentOnPackage(pkgGuid, pkgVersion);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Declares `NoSuchOrganizationException` for an unknown organization GUID.
     */
    public PackageInfo[] getPackagesByOrganization(String orgGuid) throws NoSuchOrganizationException {
        try {
            return contentSvcEjb.getPackagesByOrganization(orgGuid);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Takes several GUIDs at once and declares no `NoSuchOrganizationException`, unlike the
     * single-GUID overloads.
     */
    public PackageInfo[] getPackagesByOrganizations(String[] orgGuids) {
        try {
            return contentSvcEjb.getPackagesByOrganizations(orgGuids);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public PackageInfo[] getPackagesByOrganization(String orgGuid, String orgVersion) throws NoSuchOrganizationException {
        try {
            return contentSvcEjb.getPackagesByOrganization(orgGuid, orgVersion);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Set the expiration date of the specified organization version.
     *
     * @param expirationDate the expiration date to set, or null
     */
    public void setOrganizationExpiration(String orgGuid, String orgVersion, Date expirationDate) throws NoSuchOrganizationException {
        // The organization version of `setPackageExpiration`. A null date is forwarded unchanged.
        try {
            contentSvcEjb.setOrganizationExpiration(orgGuid, orgVersion, expirationDate);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Set the expiration date of the specified organization.
     *
     * @param orgVId the org guid
     * @param expirationDate the expiration date to set, or null
     */
    public void setOrganizationExpiration(String orgVId, Date expirationDate) throws NoSuchOrganizationException {
        // Despite its name, `orgVId` is documented as the organization GUID and is forwarded as
        // such.
        try {
            contentSvcEjb.setOrganizationExpiration(orgVId, expirationDate);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * The whole array is sent in one call, and one `Date` comes back for the set of GUIDs.
     */
    public Date getExpirationDateForOrganizations(String[] orgGuids) throws NoSuchOrganizationException {
        try {
            return contentSvcEjb.getExpirationDateForOrganizations(orgGuids);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Returns a `ContentInfo` for the given GUIDs rather than a single date.
     */
    public ContentInfo getExpirationContentForOrganizations(String[] orgGuids) throws NoSuchOrganizationException {
        try {
            return contentSvcEjb.getExpirationContentForOrganizations(orgGuids);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * The caller supplies the reference `date`. This method does not substitute the current time.
     */
    public ContentInfo getExpiredContentByOrganizations(String[] orgGuids, Date date) throws NoSuchOrganizationException {
        try {
            return contentSvcEjb.getExpiredContentByOrganizations(orgGuids, date);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public OrganizationInfo getOrganizationInfo(String orgGuid, String orgVersion) throws NoSuchOrganizationException {
        try {
            return contentSvcEjb.getOrganizationInfo(orgGuid, orgVersion);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Segment lookups come in pairs: one takes a segment ID and its `ByItem` twin takes an item
     * ID.
     */
    public boolean hasSegment(String segmentVId) {
        try {
            return contentSvcEjb.hasSegment(segmentVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * The `ByItem` existence test, taking an item ID instead of a segment ID.
     */
    public boolean hasSegmentByItem(String itemVId) {
        try {
            return contentSvcEjb.hasSegmentByItem(itemVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Returns the segment as an `ItemNode`. A miss raises `NoSuchItemException`, not a
     * segment-specific exception.
     */
    public ItemNode getSegmentNode(String segmentVId) throws NoSuchItemException {
        try {
            return contentSvcEjb.getSegmentNode(segmentVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public ItemNode getSegmentNodeByItem(String itemVId) throws NoSuchItemException {
        try {
            return contentSvcEjb.getSegmentNodeByItem(itemVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Full `Segment` model. `getSegmentInfo` below returns the lighter `SegmentInfo` form.
     */
    public Segment getSegment(String segmentVId) throws NoSuchItemException {
        try {
            return contentSvcEjb.getSegment(segmentVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public Segment getSegmentByItem(String itemVId) throws NoSuchItemException {
        try {
            return contentSvcEjb.getSegmentByItem(itemVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * A miss raises `NoSuchItemException`, as the other segment lookups do.
     */
    public SegmentInfo getSegmentInfo(String segmentVId) throws NoSuchItemException {
        try {
            return contentSvcEjb.getSegmentInfo(segmentVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public SegmentInfo getSegmentInfoByItem(String itemVId) throws NoSuchItemException {
        try {
            return contentSvcEjb.getSegmentInfoByItem(itemVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Existence test for items. It never throws `NoSuchItemException`.
     */
    public boolean hasItem(String itemVId) {
        try {
            return contentSvcEjb.hasItem(itemVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Node form of the item. `getItem` and `getItemInfo` give the model and the summary forms of
     * the same item ID.
     */
    public ItemNode getItemNode(String itemVId) throws NoSuchItemException {
        try {
            return contentSvcEjb.getItemNode(itemVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public Item getItem(String itemVId) throws NoSuchItemException {
        try {
            return contentSvcEjb.getItem(itemVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public ItemInfo getItemInfo(String itemVId) throws NoSuchItemException {
        try {
            return contentSvcEjb.getItemInfo(itemVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Goes from an item ID to its resource, so a miss is reported as `NoSuchResourceException`.
     */
    public Resource getResourceByItem(String itemVId) throws NoSuchResourceException {
        try {
            return contentSvcEjb.getResourceByItem(itemVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public ResourceInfo getResourceInfoByItem(String itemVId) throws NoSuchResourceException {
        try {
            return contentSvcEjb.getResourceInfoByItem(itemVId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * `IOException` and `ContentServiceException` pass through unchanged. Only the remote failure
     * is converted.
     */
    public void reconfigure() throws IOException, ContentServiceException {
        try {
            contentSvcEjb.reconfigure();
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * The overload hands the bean an explicit configuration `File` instead of leaving the choice
     * to the bean.
     */
    public void reconfigure(File configFile) throws IOException, ContentServiceException {
        try {
            contentSvcEjb.reconfigure(configFile);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }
}
