package edu.cmu.oli.content.service;

import edu.cmu.oli.content.interfaces._SyncOrganizationLocal;
import edu.cmu.oli.content.model.Organization;
import edu.cmu.oli.content.model.ResourceTypeResolver;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.content.model.manifest.OrganizationBuilder;
import edu.cmu.oli.content.model.manifest.OrganizationManifest;
import edu.cmu.oli.content.model.manifest.PackageBuilder;
import edu.cmu.oli.content.model.manifest.PackageReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The session bean that synchronizes stored packages and organizations with a source folder in
 * the layout of {@link PackageBuilder} and {@link OrganizationBuilder}: the full package manifest
 * {@code content/package.xml} and the package's files under {@code content}, the organizations
 * under {@code organizations}, the content tools configuration
 * {@code tools/oli/oli-content-tools.conf} and the {@code build} folder they write to.
 */
public class _SyncPackageBean {

    private static final Logger log = Logger.getLogger(_SyncPackageBean.class);

    private final ContentStore store = new ContentStore();

    /**
     * Builds the stored package that the source folder's manifest names from the files changed
     * since the package was last updated; the package is not stored.
     *
     * @return the package with its sets of added, modified and deleted content.
     * @throws FileNotFoundException if the folder has no package manifest.
     * @throws NoSuchPackageException if the package is not in the repository.
     */
    public edu.cmu.oli.content.model.Package buildUpdatedPackage(File packageFile) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException {
        // The same resolver reads the manifest and builds the package, so both see the same
        // resource types.
        ResourceTypeResolver types = ContentStore.getConfig().getResourceTypeResolver();
        edu.cmu.oli.content.model.Package mnfst;
        try {
            // A missing manifest passes through as declared; other read errors are wrapped in
            // EJBException.
            mnfst = PackageReader.documentToPackage(new File(packageFile, "content" + File.separator + "package.xml"), types);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new EJBException(e);
        }
        edu.cmu.oli.content.model.Package pkg = store.find(ContentStore.PACKAGES, mnfst.getId(), mnfst.getVersion());
        if (pkg == null) {
            throw new NoSuchPackageException("Package not found: id=" + mnfst.getId() + ", version=" + mnfst.getVersion());
        }
        // The builder compares the folder against the stored package; nothing is stored here.
        return new PackageBuilder(pkg, packageFile).execute(types);
    }

    /**
     * Stores a package built from the source folder: the added and modified files are copied
     * from its {@code content} folder to the package's folder of the web-content folder, the
     * deleted ones removed; the package is then stored through the update bean's
     * {@code refreshPackageCache}, so a rebuilt resource keeps the guid of the stored resource of
     * the same id.
     *
     * @throws NoSuchPackageException if the package is not in the repository.
     */
    public edu.cmu.oli.content.model.Package syncPackage(File packageFile, edu.cmu.oli.content.model.Package packageObj) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException {
        // The stored guid names the package's folder under the web-content folder.
        String guid = store.getGuid(ContentStore.PACKAGES, packageObj.getId(), packageObj.getVersion());
        if (guid == null) {
            throw new NoSuchPackageException("Package not found: id=" + packageObj.getId() + ", version="
                    + packageObj.getVersion());
        }
        File contentDir = new File(packageFile, "content");
        File dir = new File(store.getWebContentDir(), guid);
        try {
            // Deletions run first, so a file listed as both deleted and added ends up present.
            // deleteQuietly ignores a file that is already gone.
            for (edu.cmu.oli.content.model.File file : packageObj.getFilesDeleted()) {
                FileUtils.deleteQuietly(new File(dir, file.getHref()));
            }
            for (edu.cmu.oli.content.model.File file : packageObj.getFilesAdded()) {
                // A file keeps its href in both folders. FileUtils.copyFile creates missing parent
                // folders of the target.
                FileUtils.copyFile(new File(contentDir, file.getHref()), new File(dir, file.getHref()));
            }
            for (edu.cmu.oli.content.model.File file : packageObj.getFilesModified()) {
                FileUtils.copyFile(new File(contentDir, file.getHref()), new File(dir, file.getHref()));
            }
            for (Iterator i = packageObj.webContentFiles(); i.hasNext();) {
                WebContentFile file = (WebContentFile) i.next();
                // URLs point at the copies in the web-content folder and are set before the
                // package is stored, so the stored package carries them.
                file.setURL(new File(dir, file.getFileHref()).toURI().toURL());
            }
        } catch (IOException e) {
            throw new EJBException(e);
        }

        // refreshPackageCache throws IncompatibleUpdateException if no package of this id and
        // version is stored.
        _RepositoryServiceBean.getUpdatePackage().refreshPackageCache(packageObj);
        log.info("Synchronized content package: " + packageObj);
        return packageObj;
    }

    /**
     * Builds the organizations of the source folder for a package built from it.
     *
     * @return the manifests of the organizations built.
     * @throws NoSuchPackageException if the package is not in the repository.
     */
    public List buildOrganizations(File file, edu.cmu.oli.content.model.Package packageObj) throws NoSuchPackageException {
        String guid = store.getGuid(ContentStore.PACKAGES, packageObj.getId(), packageObj.getVersion());
        if (guid == null) {
            throw new NoSuchPackageException("Package not found: id=" + packageObj.getId() + ", version="
                    + packageObj.getVersion());
        }
        // The dependent organizations are found through the organization_package rows that
        // syncOrganization writes.
        List<Organization> orgs = store.load(ContentStore.SELECT + ContentStore.ORGANIZATIONS + " WHERE guid IN"
                + " (SELECT organization_guid FROM organization_package WHERE package_guid = ?)", guid);
        OrganizationBuilder builder = new OrganizationBuilder(file, packageObj, orgs);
        builder.execute();
        return builder.getOrganizations();
    }

    /**
     * Stores the organizations of the manifests, each in place of the stored one of the same id
     * and version, if any.
     */
    public void syncOrganizations(List updatedOrganizations) throws IncompatibleUpdateException {
        _SyncOrganizationLocal sync = _RepositoryServiceBean.getSyncOrganization();
        // The list is untyped; an element that is not an OrganizationManifest throws
        // ClassCastException.
        for (Object orgManifest : updatedOrganizations) {
            sync.syncOrganization((OrganizationManifest) orgManifest);
        }
    }
}
