/*
 * Lets callers in this layer change the content repository — inserting, updating, syncing and
 * removing packages, resources, items and organizations — by forwarding each call to one
 * `_RepositoryService` reference. Domain failures such as `DuplicatePackageException`,
 * `IncompatibleUpdateException` and `ContentDependencyException` propagate as checked exceptions.
 * Only `RemoteException` is wrapped, with its cause kept. The manifest list returned by
 * `buildOrganizations` is the type `syncOrganizations` accepts, so the two can be chained. No
 * other state links the calls. Instances can only be constructed within this package.
 */
package edu.cmu.oli.content.service;

import edu.cmu.oli.common.remote.FileStore;
import edu.cmu.oli.content.interfaces._RepositoryService;
import edu.cmu.oli.content.model.Organization;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.manifest.OrganizationManifest;

import java.io.File;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Used to modify the OLI Content repository. Delegates every call to the repository service bean and rethrows
 * remote failures as unchecked exceptions.
 */
public final class RepositoryService {

    /**
     * The only state. It is final and shared by every method, with no locking added here.
     */
    private final _RepositoryService rpstrySvcEjb;

    RepositoryService(_RepositoryService rpstrySvcEjb) {
        // Checked only with assertions enabled. Otherwise a null reference leads to a
        // `NullPointerException` on the first call, which the catch blocks do not intercept.
        assert(rpstrySvcEjb != null);
        this.rpstrySvcEjb = rpstrySvcEjb;
    }

    public boolean hasPackage(String pkgGuid, String pkgVersion) {
        try {
            return rpstrySvcEjb.hasPackage(pkgGuid, pkgVersion);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * An existing package raises `DuplicatePackageException`, and an unreadable source raises
     * `FileNotFoundException`.
     */
    public edu.cmu.oli.content.model.Package insertPackage(File source) throws FileNotFoundException, DuplicatePackageException {
        try {
            return rpstrySvcEjb.insertPackage(source);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Unlike `insertPackage`, this expects the package to exist (`NoSuchPackageException`). An
     * update the bean rejects surfaces as `IncompatibleUpdateException`.
     */
    public edu.cmu.oli.content.model.Package updatePackage(File source) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException {
        try {
            return rpstrySvcEjb.updatePackage(source);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Takes the source and an existing `Package` model together, and returns the `Package` the
     * bean produces.
     */
    public edu.cmu.oli.content.model.Package syncPackage(File source, edu.cmu.oli.content.model.Package pkg) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException {
        try {
            return rpstrySvcEjb.syncPackage(source,pkg);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Has the same exception set as `updatePackage`, but returns the built package from a separate
     * bean operation.
     */
    public edu.cmu.oli.content.model.Package buildUpdatedPackage(File source) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException {
        try {
            return rpstrySvcEjb.buildUpdatedPackage(source);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * builds all of the organizationManifests from a package.
     */
    public List<OrganizationManifest> buildOrganizations(File source, edu.cmu.oli.content.model.Package pkg) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException {
        try {
            // The source file and package are forwarded unchanged. The list that comes back is the
            // bean's own.
            return rpstrySvcEjb.buildOrganizations(source,pkg);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Accepts manifests such as those from `buildOrganizations`, and returns nothing, so the
     * results are visible only through later queries.
     */
    public void syncOrganizations(List<OrganizationManifest> organizationManifests) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException {
        try {
             rpstrySvcEjb.syncOrganizations(organizationManifests);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Both removal methods take a list of strings and declare no checked exception, so a missing
     * entry cannot be reported through a checked type here.
     */
    public void removeItemsByResources(List<String> itemGuidsToRemove) {
        try {
            rpstrySvcEjb.removeItemsByResources(itemGuidsToRemove);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public void removeItemsByGuid(List<String> itemGuidsToRemove) {
        try {
            rpstrySvcEjb.removeItemsByGuid(itemGuidsToRemove);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * `ContentDependencyException` signals that the removal was refused, and
     * `NoSuchPackageException` that the version was not found.
     */
    public void removePackage(String pkgGuid, String pkgVersion) throws NoSuchPackageException, ContentDependencyException {
        try {
            rpstrySvcEjb.removePackage(pkgGuid, pkgVersion);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public boolean hasResource(String rsrcId) {
        try {
            return rpstrySvcEjb.hasResource(rsrcId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Requires an existing resource (`NoSuchResourceException`), plus a `FileStore` of its web
     * files.
     */
    public void updateExistingResource(Resource rsrc, FileStore rsrcWebFiles) throws NoSuchResourceException, FileNotFoundException {
        try {
            rpstrySvcEjb.updateExistingResource(rsrc, rsrcWebFiles);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Declares only `IncompatibleUpdateException`, so a missing package has no checked signal on
     * this path.
     */
    public void refreshPackageCache(edu.cmu.oli.content.model.Package pkg) throws IncompatibleUpdateException {
        try {
            rpstrySvcEjb.refreshPackageCache(pkg);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Returns the `Resource` from the bean, not the argument passed in, so callers should use the
     * returned object.
     */
    public Resource insertStandaloneResource(Resource rsrc, FileStore rsrcWebFiles) throws DuplicateResourceException, FileNotFoundException {
        try {
            return rpstrySvcEjb.insertStandaloneResource(rsrc, rsrcWebFiles);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Can be refused with `ContentDependencyException`, like `removePackage`.
     */
    public void removeStandaloneResource(String rsrcId) throws NoSuchResourceException, ContentDependencyException {
        try {
            rpstrySvcEjb.removeStandaloneResource(rsrcId);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    public boolean hasOrganization(String orgGuid, String orgVersion) {
        try {
            return rpstrySvcEjb.hasOrganization(orgGuid, orgVersion);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Insert the specified organization manifest into the content repository.
     *
     * @param manifest the organization in manifest format
     * @return the organization newly inserted from the corresponding manifest
     * @throws DuplicateOrganizationException
     *             if an organization from the specified manifest was already inserted
     */
    public Organization insertOrganization(File manifest) throws FileNotFoundException, DuplicateOrganizationException {
        try {
            // The manifest `File` is passed as given. A missing file raises
            // `FileNotFoundException`.
            return rpstrySvcEjb.insertOrganization(manifest);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }

    /**
     * Remove the specified organization from the content repository.
     *
     * @param orgGuid the globally unique ID of the organization to remove
     * @throws NoSuchOrganizationException
     *             if the organization, 'orgGuid', is not in the content repository
     */
    public void removeOrganization(String orgGuid, String orgVersion) throws NoSuchOrganizationException {
        try {
            // The GUID and version are both forwarded.
            rpstrySvcEjb.removeOrganization(orgGuid, orgVersion);
        } catch (RemoteException rex) {
            throw new RuntimeException(rex);
        }
    }
}
