package edu.cmu.oli.content.service;

import edu.cmu.oli.common.remote.FileStore;
import edu.cmu.oli.common.remote.RemoteInputStream;
import edu.cmu.oli.content.interfaces._SyncOrganizationLocal;
import edu.cmu.oli.content.interfaces._SyncPackageLocal;
import edu.cmu.oli.content.interfaces._UpdatePackageLocal;
import edu.cmu.oli.content.interfaces._UpdatePackageLocalHome;
import edu.cmu.oli.content.model.Organization;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.content.model.manifest.InvalidManifestException;
import edu.cmu.oli.content.model.manifest.OrganizationManifest;
import edu.cmu.oli.content.model.manifest.OrganizationReader;
import edu.cmu.oli.content.model.manifest.PackageReader;
import edu.cmu.oli.content.tools.builder.ContentToolsConfig;
import edu.cmu.oli.content.util._SyncOrganizationUtil;
import edu.cmu.oli.content.util._SyncPackageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The session bean of the repository service (see {@code _RepositoryService}): inserts and
 * removes packages, organizations and standalone resources. Synchronizing and updating packages,
 * and storing organizations and removing their items, are the work of the
 * {@code _SyncPackageLocal}, {@code _UpdatePackageLocal} and {@code _SyncOrganizationLocal} beans,
 * which it calls through their homes. Keys are those of {@link _ContentServiceBean}.
 */
public class _RepositoryServiceBean {

    private static final Logger log = Logger.getLogger(_RepositoryServiceBean.class);

    private final ContentStore store = new ContentStore();

    public boolean hasPackage(String pkgGuid, String pkgVersion) {
        return store.getGuid(ContentStore.PACKAGES, pkgGuid, pkgVersion) != null;
    }

    /**
     * Inserts the package of a ZIP archive: its manifest, {@code package.xml}, is read with the
     * configured resource types, and all its files are copied to the package's folder of the
     * web-content folder.
     *
     * @throws InvalidManifestException if the manifest is missing or invalid.
     */
    public edu.cmu.oli.content.model.Package insertPackage(File source) throws FileNotFoundException, DuplicatePackageException {
        ContentToolsConfig config = ContentStore.getConfig();
        ZipFile zip = ContentStore.openZip(source);
        try {
            edu.cmu.oli.content.model.Package pkg = PackageReader.documentToPackage(
                    ContentStore.openManifest(zip, config.getPackageManifestHref()), config.getResourceTypeResolver());
            // The duplicate check runs before any guid is assigned, file written or row inserted,
            // so a rejected archive leaves nothing behind.
            if (hasPackage(pkg.getId(), pkg.getVersion())) {
                throw new DuplicatePackageException("Package already exists: id=" + pkg.getId()
                        + ", version=" + pkg.getVersion());
            }
            // Created and updated dates share one timestamp, which also goes to assignGuids and
            // the package row.
            Date now = new Date();
            pkg.setGuid(_SyncPackageUtil.generateGUID(pkg));
            pkg.setDateCreated(now);
            pkg.setDateUpdated(now);
            ContentStore.assignGuids(pkg, null, now);

            // storeFiles sets the web-content URLs on pkg, so the package passed to insert already
            // carries them.
            storeFiles(zip, pkg, new File(store.getWebContentDir(), pkg.getGuid()));

            store.insert(ContentStore.PACKAGES, pkg.getGuid(), pkg.getId(), pkg.getVersion(), now, pkg);
            for (Resource rsrc : pkg.getResources()) {
                store.update("INSERT INTO content_resource (guid, id, package_guid) VALUES (?, ?, ?)",
                        rsrc.getGuid(), rsrc.getId(), pkg.getGuid());
            }
            log.info("Inserted content package: " + pkg);
            return pkg;
        } catch (IOException e) {
            throw new EJBException(e);
        } finally {
            // A failed close is only logged, so it cannot hide an exception thrown earlier in the
            // try block.
            close(zip);
        }
    }

    /**
     * Copies all the files of a package's ZIP archive to the specified folder, and points the
     * package and its web content at them.
     */
    static void storeFiles(ZipFile zip, edu.cmu.oli.content.model.Package pkg, File dir) throws IOException {
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            // Only file entries are copied; copyInputStreamToFile creates any parent folders they
            // need.
            if (!entry.isDirectory()) {
                FileUtils.copyInputStreamToFile(zip.getInputStream(entry), resolve(dir, entry.getName()));
            }
        }
        pkg.setWebContentURL(dir.toURI().toURL());
        for (Iterator i = pkg.webContentFiles(); i.hasNext();) {
            WebContentFile file = (WebContentFile) i.next();
            // Each file's URL points into the folder just written, resolved by its href.
            file.setURL(new File(dir, file.getFileHref()).toURI().toURL());
        }
    }

    public edu.cmu.oli.content.model.Package updatePackage(File source) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException {
        return getUpdatePackage().updatePackage(source);
    }

    public edu.cmu.oli.content.model.Package syncPackage(File source, edu.cmu.oli.content.model.Package pkg) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException {
        return getSyncPackage().syncPackage(source, pkg);
    }

    public edu.cmu.oli.content.model.Package buildUpdatedPackage(File source) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException {
        return getSyncPackage().buildUpdatedPackage(source);
    }

    @SuppressWarnings("unchecked")
    public List<OrganizationManifest> buildOrganizations(File source, edu.cmu.oli.content.model.Package pkg) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException {
        return getSyncPackage().buildOrganizations(source, pkg);
    }

    public void syncOrganizations(List<OrganizationManifest> organizationManifests) throws FileNotFoundException, NoSuchPackageException, IncompatibleUpdateException {
        getSyncPackage().syncOrganizations(organizationManifests);
    }

    /**
     * Removes the items of the stored organizations that deliver the resources.
     *
     * @param itemGuidsToRemove the guids of the resources.
     */
    public void removeItemsByResources(List<String> itemGuidsToRemove) {
        // Resources with no items add nothing, and an empty input list reaches removeItemsByGuid
        // as an empty list.
        List<String> itemGuids = new ArrayList<String>();
        for (String rsrcGuid : itemGuidsToRemove) {
            itemGuids.addAll(store.queryStrings("SELECT guid FROM content_item WHERE resource_guid = ?", rsrcGuid));
        }
        removeItemsByGuid(itemGuids);
    }

    public void removeItemsByGuid(List<String> itemGuidsToRemove) {
        getSyncOrganization().removeItems(itemGuidsToRemove);
    }

    /**
     * Removes a package and its folder of the web-content folder.
     *
     * @throws ContentDependencyException if an organization depends on the package.
     */
    public void removePackage(String pkgGuid, String pkgVersion) throws NoSuchPackageException, ContentDependencyException {
        String guid = store.getGuid(ContentStore.PACKAGES, pkgGuid, pkgVersion);
        if (guid == null) {
            throw new NoSuchPackageException("Package not found: id=" + pkgGuid + ", version=" + pkgVersion);
        }
        // The dependency check comes before any deletion, so a rejected removal leaves the row and
        // folder in place.
        List<Organization> orgs = store.load(ContentStore.SELECT + ContentStore.ORGANIZATIONS + " WHERE guid IN"
                + " (SELECT organization_guid FROM organization_package WHERE package_guid = ?)", guid);
        if (!orgs.isEmpty()) {
            throw new ContentDependencyException("Organizations depend on the package: package=" + pkgGuid
                    + "-" + pkgVersion + ", organizations=" + orgs);
        }
        store.update("DELETE FROM content_package WHERE guid = ?", guid);
        // The folder goes only after its row is deleted, and a missing folder raises no error.
        FileUtils.deleteQuietly(new File(store.getWebContentDir(), guid));
        log.info("Removed content package: " + pkgGuid + "-" + pkgVersion);
    }

    public boolean hasResource(String rsrcId) {
        // Both package resources and standalone resources count, so an id may not be reused across
        // either kind.
        return store.findByResource(rsrcId) != null || store.findStandalone(rsrcId) != null;
    }

    /**
     * Replaces a standalone resource, with the same guid, and its files.
     *
     * @throws NoSuchResourceException if no standalone resource has the guid or id of the
     *         resource.
     */
    public void updateExistingResource(Resource rsrc, FileStore rsrcWebFiles) throws NoSuchResourceException, FileNotFoundException {
        // A guid, when set, takes precedence; otherwise the resource is looked up by its id.
        Resource old = store.findStandalone((rsrc.getGuid() == null) ? rsrc.getId() : rsrc.getGuid());
        if (old == null) {
            throw new NoSuchResourceException("Standalone resource not found: rsrc=" + rsrc);
        }
        // The replacement keeps the old guid and creation date, so its folder name and row key
        // stay the same.
        rsrc.setGuid(old.getGuid());
        rsrc.setDateCreated(old.getDateCreated());
        rsrc.setDateUpdated(new Date());
        File oldDir = new File(store.getWebContentDir(), old.getGuid());
        File backup = new File(store.getWebContentDir(), old.getGuid() + ".old");
        // A leftover backup from an earlier run is cleared first so that the rename can take its
        // place.
        FileUtils.deleteQuietly(backup);
        oldDir.renameTo(backup);
        boolean done = false;
        try {
            copyFiles(rsrc, rsrcWebFiles);
            store.update("UPDATE content_standalone_resource SET id = ?, data = ? WHERE guid = ?",
                    rsrc.getId(), ContentStore.serialize(rsrc), rsrc.getGuid());
            done = true;
        } finally {
            // If copying or the row update failed, the partly written folder is removed and the
            // old folder moved back.
            if (!done) {
                FileUtils.deleteQuietly(oldDir);
                backup.renameTo(oldDir);
            }
        }
        // The backup is dropped only after both the files and the row have been replaced.
        FileUtils.deleteQuietly(backup);
        log.info("Updated standalone resource: " + rsrc);
    }

    public void refreshPackageCache(edu.cmu.oli.content.model.Package pkg) throws IncompatibleUpdateException {
        getUpdatePackage().refreshPackageCache(pkg);
    }

    /**
     * Inserts a resource outside any package: its file and resource files are read from the file
     * store into the resource's folder, named by its new guid, of the web-content folder.
     *
     * @throws DuplicateResourceException if the repository has a resource with its id.
     * @throws FileNotFoundException if the file store lacks one of its files.
     */
    public Resource insertStandaloneResource(Resource rsrc, FileStore rsrcWebFiles) throws DuplicateResourceException, FileNotFoundException {
        if (hasResource(rsrc.getId())) {
            throw new DuplicateResourceException("Resource already exists: id=" + rsrc.getId());
        }
        Date now = new Date();
        rsrc.setGuid(_SyncPackageUtil.generateGUID(rsrc));
        // A standalone resource belongs to no package, so any package guid it carried is cleared.
        rsrc.setPackageGuid(null);
        rsrc.setDateCreated(now);
        rsrc.setDateUpdated(now);
        // Files are written into the folder named by the new guid before the row that names it is
        // inserted.
        copyFiles(rsrc, rsrcWebFiles);
        store.update("INSERT INTO content_standalone_resource (guid, id, data) VALUES (?, ?, ?)",
                rsrc.getGuid(), rsrc.getId(), ContentStore.serialize(rsrc));
        log.info("Inserted standalone resource: " + rsrc);
        return rsrc;
    }

    /**
     * Removes a standalone resource and its files.
     *
     * @throws ContentDependencyException if an item of an organization delivers the resource.
     */
    public void removeStandaloneResource(String rsrcId) throws NoSuchResourceException, ContentDependencyException {
        Resource rsrc = store.findStandalone(rsrcId);
        if (rsrc == null) {
            throw new NoSuchResourceException("Standalone resource not found: rsrc=" + rsrcId);
        }
        // Any item delivering the resource blocks removal; the row and folder stay untouched.
        List<String> items = store.queryStrings("SELECT guid FROM content_item WHERE resource_guid = ?", rsrc.getGuid());
        if (!items.isEmpty()) {
            throw new ContentDependencyException("Items deliver the resource: rsrc=" + rsrcId + ", items=" + items);
        }
        store.update("DELETE FROM content_standalone_resource WHERE guid = ?", rsrc.getGuid());
        FileUtils.deleteQuietly(new File(store.getWebContentDir(), rsrc.getGuid()));
        log.info("Removed standalone resource: " + rsrcId);
    }

    public boolean hasOrganization(String orgGuid, String orgVersion) {
        return store.getGuid(ContentStore.ORGANIZATIONS, orgGuid, orgVersion) != null;
    }

    /**
     * Inserts the organization of a ZIP archive, read from its manifest, {@code organization.xml}.
     * The packages that its items name must be in the repository; the organization then depends
     * on them.
     *
     * @throws InvalidManifestException if the manifest is missing or invalid.
     */
    public Organization insertOrganization(File manifest) throws FileNotFoundException, DuplicateOrganizationException {
        OrganizationManifest mnfst;
        ZipFile zip = ContentStore.openZip(manifest);
        try {
            // The builder is created with validation turned on, so a manifest that fails
            // validation raises JDOMException and is reported as an invalid manifest.
            mnfst = OrganizationReader.documentToManifest(new SAXBuilder(true).build(
                    ContentStore.openManifest(zip, ContentStore.getConfig().getOrganizationManifestHref())));
        } catch (JDOMException e) {
            throw new InvalidManifestException("Error while parsing manifest XML", e);
        } catch (IOException e) {
            throw new EJBException(e);
        } finally {
            // The archive is closed once the manifest is parsed; syncOrganization works only from
            // the parsed manifest.
            close(zip);
        }
        // The duplicate check uses the id and version read from the manifest, so the archive must
        // be parsed first.
        if (hasOrganization(mnfst.getId(), mnfst.getVersion())) {
            throw new DuplicateOrganizationException("Organization already exists: id=" + mnfst.getId()
                    + ", version=" + mnfst.getVersion());
        }
        return getSyncOrganization().syncOrganization(mnfst);
    }

    public void removeOrganization(String orgGuid, String orgVersion) throws NoSuchOrganizationException {
        String guid = store.getGuid(ContentStore.ORGANIZATIONS, orgGuid, orgVersion);
        if (guid == null) {
            throw new NoSuchOrganizationException("Organization not found: id=" + orgGuid + ", version=" + orgVersion);
        }
        store.update("DELETE FROM content_organization WHERE guid = ?", guid);
        log.info("Removed content organization: " + orgGuid + "-" + orgVersion);
    }

    private static _SyncPackageLocal getSyncPackage() {
        try {
            return _SyncPackageUtil.getLocalHome().create();
        } catch (NamingException e) {
            throw new EJBException("Package synchronization is not available", e);
        } catch (CreateException e) {
            throw new EJBException(e);
        }
    }

    static _SyncOrganizationLocal getSyncOrganization() {
        try {
            return _SyncOrganizationUtil.getLocalHome().create();
        } catch (NamingException e) {
            throw new EJBException("Organization synchronization is not available", e);
        } catch (CreateException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Copies the file and resource files of a resource from the file store to the resource's
     * folder of the web-content folder.
     *
     * @throws FileNotFoundException if the file store lacks one of them.
     */
    private void copyFiles(Resource rsrc, FileStore files) throws FileNotFoundException {
        File dir = new File(store.getWebContentDir(), rsrc.getGuid());
        // The set drops duplicate hrefs, so a file named both as the resource's file and as a
        // resource file is copied once; the resource's own file comes first.
        Set<String> hrefs = new LinkedHashSet<String>();
        hrefs.add(rsrc.getHref());
        for (Iterator i = rsrc.resourceFiles(); i.hasNext();) {
            hrefs.add(((edu.cmu.oli.content.model.File) i.next()).getHref());
        }
        try {
            for (String href : hrefs) {
                RemoteInputStream in = files.getRemoteInputStream(href);
                try (OutputStream out = FileUtils.openOutputStream(resolve(dir, href))) {
                    // read returns null at the end of the stream; each chunk holds at most 8192
                    // bytes.
                    for (byte[] bytes = in.read(8192); bytes != null; bytes = in.read(8192)) {
                        out.write(bytes);
                    }
                } finally {
                    in.close();
                }
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Each call creates a new session bean instance through a fresh naming context.
     */
    static _UpdatePackageLocal getUpdatePackage() {
        try {
            InitialContext ctx = new InitialContext();
            try {
                return ((_UpdatePackageLocalHome) ctx.lookup(_UpdatePackageLocalHome.COMP_NAME)).create();
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw new EJBException("Package update is not available", e);
        } catch (CreateException e) {
            throw new EJBException(e);
        }
    }

    private static File resolve(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // The separator is appended so a sibling folder that shares the prefix does not pass. With
        // dir /w/abc, the entry "../abc2/f" resolves to /w/abc2/f, which does not start with
        // "/w/abc/", so it is rejected.
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("Path is outside the target folder: " + name);
        }
        return file;
    }

    private static void close(ZipFile zip) {
        try {
            zip.close();
        } catch (IOException e) {
            log.warn("Unable to close archive: " + zip.getName(), e);
        }
    }
}
