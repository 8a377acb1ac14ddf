/*
 * Declares the write side of the content repository as a remote EJB interface, obtained through
 * _RepositoryServiceHome.create() after lookup by its JNDI_NAME. Packages and organizations come
 * in from a java.io.File, while standalone resources come in as a Resource plus a FileStore of web
 * files. The types allow a staged package update. buildUpdatedPackage returns a Package;
 * buildOrganizations takes that Package with the same source and returns the OrganizationManifest
 * list that syncOrganizations accepts.
 */
package edu.cmu.oli.content.interfaces;

import edu.cmu.oli.common.remote.FileStore;
import edu.cmu.oli.content.model.Organization;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.manifest.InvalidManifestException;
import edu.cmu.oli.content.model.manifest.OrganizationManifest;
import edu.cmu.oli.content.service.ContentDependencyException;
import edu.cmu.oli.content.service.DuplicateOrganizationException;
import edu.cmu.oli.content.service.DuplicatePackageException;
import edu.cmu.oli.content.service.DuplicateResourceException;
import edu.cmu.oli.content.service.IncompatibleUpdateException;
import edu.cmu.oli.content.service.NoSuchOrganizationException;
import edu.cmu.oli.content.service.NoSuchPackageException;
import edu.cmu.oli.content.service.NoSuchResourceException;

import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.EJBObject;

/**
 *
 * This remote session interface declares the business methods of the repository service, which
 * inserts, updates and removes packages, resources and organizations in the content repository.
 *
 */
public interface _RepositoryService extends EJBObject {

    boolean hasPackage(String pkgGuid, String pkgVersion) throws RemoteException;

    /**
     * Every File argument here is serialized by path name alone, so it names a file on the machine
     * where the bean runs.
     */
    edu.cmu.oli.content.model.Package insertPackage(java.io.File source) throws FileNotFoundException, DuplicatePackageException, RemoteException;

    /**
     * Only updatePackage declares InvalidManifestException; the staged build and sync methods
     * below declare the same exceptions without it.
     */
    edu.cmu.oli.content.model.Package updatePackage(java.io.File source) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException, InvalidManifestException, RemoteException;

    edu.cmu.oli.content.model.Package syncPackage(java.io.File source, edu.cmu.oli.content.model.Package pkg) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException, RemoteException;

    edu.cmu.oli.content.model.Package buildUpdatedPackage(java.io.File source) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException, RemoteException;

    List<OrganizationManifest> buildOrganizations(java.io.File source, edu.cmu.oli.content.model.Package pkg) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException, RemoteException;

    void syncOrganizations(List<OrganizationManifest> organizationManifests) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException, RemoteException;

    void removeItemsByResources(List<String> itemGuidsToRemove) throws RemoteException;

    void removeItemsByGuid(List<String> itemGuidsToRemove) throws RemoteException;

    /**
     * Declares ContentDependencyException, as removeStandaloneResource does, while
     * removeOrganization declares only NoSuchOrganizationException.
     */
    void removePackage(String pkgGuid, String pkgVersion) throws NoSuchPackageException, ContentDependencyException, RemoteException;

    boolean hasResource(String rsrcId) throws RemoteException;

    void updateExistingResource(Resource rsrc, FileStore rsrcWebFiles) throws NoSuchResourceException, FileNotFoundException, RemoteException;

    void refreshPackageCache(edu.cmu.oli.content.model.Package pkg) throws IncompatibleUpdateException, RemoteException;

    Resource insertStandaloneResource(Resource rsrc, FileStore rsrcWebFiles) throws DuplicateResourceException, FileNotFoundException, RemoteException;

    void removeStandaloneResource(String rsrcId) throws NoSuchResourceException, ContentDependencyException, RemoteException;

    /**
     * Only versioned existence checks are offered here for packages and organizations, while
     * hasResource takes just the resource id.
     */
    boolean hasOrganization(String orgGuid, String orgVersion) throws RemoteException;

    /**
     * Takes a manifest file rather than a package source, and reports a clash with a stored
     * organization as DuplicateOrganizationException.
     */
    Organization insertOrganization(java.io.File manifest) throws FileNotFoundException, DuplicateOrganizationException, RemoteException;

    void removeOrganization(String orgGuid, String orgVersion) throws NoSuchOrganizationException, RemoteException;

}
