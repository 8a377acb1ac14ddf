package edu.cmu.oli.content.interfaces;

import edu.cmu.oli.content.service.IncompatibleUpdateException;
import edu.cmu.oli.content.service.NoSuchPackageException;

import java.io.File;
import java.io.FileNotFoundException;

import javax.ejb.EJBLocalObject;

/**
 *
 * This local session interface declares the business methods to update the package.
 *
 */
public interface _UpdatePackageLocal extends EJBLocalObject {

    /**
     * Read the package zip file and update it pointing the new version
     * All metadata for organization Bean are read and filled in package wrapper
     *
     * @throws java.io.FileNotFoundException
     * @throws edu.cmu.oli.content.service.NoSuchPackageException
     * @throws edu.cmu.oli.content.service.IncompatibleUpdateException
     */
    edu.cmu.oli.content.model.Package updatePackage(File file) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException;

    /**
     * Refresh package, organization, resource, document beans cache with
     * latest copy of data. 
     *
     * @throws edu.cmu.oli.content.service.IncompatibleUpdateException
     */
    void refreshPackageCache(edu.cmu.oli.content.model.Package updatedPackage) throws IncompatibleUpdateException;

}
