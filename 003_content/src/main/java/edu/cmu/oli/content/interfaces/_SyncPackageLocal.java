/*
 * Local EJB component interface for syncing a content package: it builds a Package model and its
 * organizations from a package file and applies updated organizations; clients obtain it from
 * _SyncPackageLocalHome.create().
 */
package edu.cmu.oli.content.interfaces;

import edu.cmu.oli.content.service.IncompatibleUpdateException;
import edu.cmu.oli.content.service.NoSuchPackageException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import javax.ejb.EJBLocalObject;

/**
 *
 * This local session interface declares the business methods to synch package.
 *
 */
public interface _SyncPackageLocal extends EJBLocalObject {

    /**
     * Returns a raw List whose element type the signature does not fix, so callers must cast each
     * entry.
     */
    List buildOrganizations(File file, edu.cmu.oli.content.model.Package packageObj) throws NoSuchPackageException;

    void syncOrganizations(List updatedOrganizations) throws IncompatibleUpdateException;

    edu.cmu.oli.content.model.Package buildUpdatedPackage(File packageFile) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException;

    edu.cmu.oli.content.model.Package syncPackage(File packageFile, edu.cmu.oli.content.model.Package packageObj) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException;

}
