package edu.cmu.oli.content.service;

import edu.cmu.oli.content.model.Organization;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.manifest.InvalidManifestException;
import edu.cmu.oli.content.model.manifest.Item;
import edu.cmu.oli.content.model.manifest.Items;
import edu.cmu.oli.content.model.manifest.PackageReader;
import edu.cmu.oli.content.model.manifest.PackageRef;
import edu.cmu.oli.content.tools.builder.ContentToolsConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.ejb.EJBException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The session bean of package updates (see {@code _UpdatePackageLocal}), which the repository
 * service calls: it stores a new copy of a stored package, of the same identifier and version, in
 * place of the stored one. The package keeps its guid and creation date; a resource that it keeps
 * (by identifier) keeps its guid and creation date, and a resource that it drops leaves the
 * repository. Keys are those of {@link _ContentServiceBean}.
 */
public class _UpdatePackageBean {

    private static final Logger log = Logger.getLogger(_UpdatePackageBean.class);

    private final ContentStore store = new ContentStore();

    /**
     * Stores the package of a ZIP archive, read as {@code insertPackage} reads it, in place of the
     * stored package of the same identifier and version; the archive's files replace the stored
     * ones.
     *
     * @throws IncompatibleUpdateException if an item of an organization that depends on the
     *         package names a resource that the update does not hold.
     * @throws InvalidManifestException if the manifest is missing or invalid.
     */
    public edu.cmu.oli.content.model.Package updatePackage(File file) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException {
        ContentToolsConfig config = ContentStore.getConfig();
        // The archive is closed on every path, including thrown exceptions.
        try (ZipFile zip = ContentStore.openZip(file)) {
            edu.cmu.oli.content.model.Package pkg = PackageReader.documentToPackage(
                    ContentStore.openManifest(zip, config.getPackageManifestHref()), config.getResourceTypeResolver());
            edu.cmu.oli.content.model.Package stored = store.find(ContentStore.PACKAGES, pkg.getId(), pkg.getVersion());
            if (stored == null) {
                throw new NoSuchPackageException("Package not found: id=" + pkg.getId() + ", version=" + pkg.getVersion());
            }
            // Every dependent organization is checked before anything is deleted, so a failed
            // check leaves the stored files and rows as they were.
            for (Organization org : store.<Organization>load(ContentStore.SELECT + ContentStore.ORGANIZATIONS
                    + " WHERE guid IN (SELECT organization_guid FROM organization_package WHERE package_guid = ?)",
                    stored.getGuid())) {
                checkItems(org, org.getManifest().getItems(), null, pkg);
            }
            File dir = new File(store.getWebContentDir(), stored.getGuid());
            // The whole folder is deleted first, so a stored file that the archive lacks is gone
            // afterwards.
            FileUtils.deleteDirectory(dir);
            _RepositoryServiceBean.storeFiles(zip, pkg, dir);
            replace(stored, pkg);
            log.info("Updated content package: " + pkg);
            return pkg;
        } catch (IOException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Stores the specified package in place of the stored package of the same identifier and
     * version, so that later reads see it.
     *
     * @throws IncompatibleUpdateException if no such package is stored.
     */
    public void refreshPackageCache(edu.cmu.oli.content.model.Package updatedPackage) throws IncompatibleUpdateException {
        edu.cmu.oli.content.model.Package stored = store.find(ContentStore.PACKAGES, updatedPackage.getId(),
                updatedPackage.getVersion());
        if (stored == null) {
            throw new IncompatibleUpdateException("No stored package to replace: id=" + updatedPackage.getId()
                    + ", version=" + updatedPackage.getVersion());
        }
        replace(stored, updatedPackage);
        log.info("Refreshed content package: " + updatedPackage);
    }

    /**
     * Checks that the package holds the resource of each item, at any depth, that names it,
     * either itself or through the package of its item set or of an enclosing item.
     *
     * @param pkgRef the package named by the enclosing item, or {@code null}.
     */
    private static void checkItems(Organization org, Items items, PackageRef pkgRef,
            edu.cmu.oli.content.model.Package pkg) throws IncompatibleUpdateException {
        // References resolve in the same order as in the organization sync: an inherited reference
        // wins over the item set's own.
        if (pkgRef == null) {
            pkgRef = items.getPackageRef();
        }
        for (Iterator<Item> i = items.items(); i.hasNext();) {
            Item item = i.next();
            PackageRef resolved = item.getResourceRef().hasPackageRef() ? item.getResourceRef().getPackageRef() : pkgRef;
            // Only items whose resolved reference equals the updated package are checked; items of
            // other packages or of no package are skipped.
            if (pkg.toPackageRef().equals(resolved) && pkg.getResource(item.getResourceRef().getIdref()) == null) {
                throw new IncompatibleUpdateException("The update removes a resource that an organization uses:"
                        + " organization=" + org.getId() + "-" + org.getVersion() + ", item=" + item.getId()
                        + ", idref=" + item.getResourceRef().getIdref());
            }
            checkItems(org, item.getItems(), resolved, pkg);
        }
    }

    /**
     * Stores the package under the guid of the stored one, which it replaces.
     */
    private void replace(edu.cmu.oli.content.model.Package stored, edu.cmu.oli.content.model.Package pkg) {
        Date now = new Date();
        pkg.setGuid(stored.getGuid());
        pkg.setDateCreated(stored.getDateCreated());
        pkg.setDateUpdated(now);
        // The set starts with every stored resource guid. Each guid the update keeps is taken out,
        // leaving those to delete, and a guid not in the set is new and gets a row. Example:
        // stored A=g1, B=g2; update A, C gives A=g1, C=g3, so g3 is inserted and g2 deleted.
        Set<String> dropped = new HashSet<String>();
        for (Resource rsrc : stored.getResources()) {
            dropped.add(rsrc.getGuid());
        }
        // Under the class rule, a resource of a stored id keeps the stored guid, and the loop
        // below depends on that to tell kept resources from new ones.
        ContentStore.assignGuids(pkg, stored, now);
        for (Resource rsrc : pkg.getResources()) {
            if (!dropped.remove(rsrc.getGuid())) {
                store.update("INSERT INTO content_resource (guid, id, package_guid) VALUES (?, ?, ?)",
                        rsrc.getGuid(), rsrc.getId(), pkg.getGuid());
            }
        }
        for (String guid : dropped) {
            store.update("DELETE FROM content_resource WHERE guid = ?", guid);
        }
        // The package data is rewritten after its resource rows.
        store.update("UPDATE content_package SET data = ? WHERE guid = ?", ContentStore.serialize(pkg), pkg.getGuid());
    }
}
