package edu.cmu.oli.content.service;

import edu.cmu.oli.common.remote.FileStore;
import edu.cmu.oli.content.interfaces._SyncPackageLocal;
import edu.cmu.oli.content.interfaces._UpdatePackageLocal;
import edu.cmu.oli.content.interfaces._UpdatePackageLocalHome;
import edu.cmu.oli.content.model.Organization;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.ResourceDependency;
import edu.cmu.oli.content.model.ResourceEdge;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.content.model.manifest.InvalidManifestException;
import edu.cmu.oli.content.model.manifest.Item;
import edu.cmu.oli.content.model.manifest.Items;
import edu.cmu.oli.content.model.manifest.OrganizationManifest;
import edu.cmu.oli.content.model.manifest.OrganizationReader;
import edu.cmu.oli.content.model.manifest.PackageReader;
import edu.cmu.oli.content.model.manifest.PackageRef;
import edu.cmu.oli.content.tools.builder.ContentToolsConfig;
import edu.cmu.oli.content.util._SyncOrganizationUtil;
import edu.cmu.oli.content.util._SyncPackageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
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
 * removes packages and organizations. Synchronizing and updating packages are the work of the
 * {@code _SyncPackageLocal} and {@code _UpdatePackageLocal} beans, which it calls through their
 * homes. Keys are those of {@link _ContentServiceBean}.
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
            if (hasPackage(pkg.getId(), pkg.getVersion())) {
                throw new DuplicatePackageException("Package already exists: id=" + pkg.getId()
                        + ", version=" + pkg.getVersion());
            }
            Date now = new Date();
            pkg.setGuid(_SyncPackageUtil.generateGUID(pkg));
            pkg.setDateCreated(now);
            pkg.setDateUpdated(now);
            for (Resource rsrc : pkg.getResources()) {
                rsrc.setGuid(_SyncPackageUtil.generateGUID(rsrc));
                rsrc.setPackageGuid(pkg.getGuid());
                rsrc.setDateCreated(now);
                for (ResourceEdge edge : rsrc.getEdges()) {
                    if (edge.getGuid() == null) {
                        edge.setGuid(_SyncPackageUtil.generateGUID(edge));
                    }
                }
                for (ResourceDependency dep : rsrc.getDependencies()) {
                    dep.setGuid(_SyncPackageUtil.generateGUID(dep));
                }
            }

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
            if (!entry.isDirectory()) {
                FileUtils.copyInputStreamToFile(zip.getInputStream(entry), new File(dir, entry.getName()));
            }
        }
        pkg.setWebContentURL(dir.toURI().toURL());
        for (Iterator i = pkg.webContentFiles(); i.hasNext();) {
            WebContentFile file = (WebContentFile) i.next();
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

    public void removeItemsByResources(List<String> itemGuidsToRemove) {
        throw _ContentServiceBean.notAvailable("Item");
    }

    public void removeItemsByGuid(List<String> itemGuidsToRemove) {
        throw _ContentServiceBean.notAvailable("Item");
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
        List<Organization> orgs = store.load(ContentStore.SELECT + ContentStore.ORGANIZATIONS + " WHERE guid IN"
                + " (SELECT organization_guid FROM organization_package WHERE package_guid = ?)", guid);
        if (!orgs.isEmpty()) {
            throw new ContentDependencyException("Organizations depend on the package: package=" + pkgGuid
                    + "-" + pkgVersion + ", organizations=" + orgs);
        }
        store.update("DELETE FROM content_package WHERE guid = ?", guid);
        FileUtils.deleteQuietly(new File(store.getWebContentDir(), guid));
        log.info("Removed content package: " + pkgGuid + "-" + pkgVersion);
    }

    public boolean hasResource(String rsrcId) {
        return store.findByResource(rsrcId) != null;
    }

    public void updateExistingResource(Resource rsrc, FileStore rsrcWebFiles) throws NoSuchResourceException, FileNotFoundException {
        throw _ContentServiceBean.notAvailable("Standalone resource");
    }

    public void refreshPackageCache(edu.cmu.oli.content.model.Package pkg) throws IncompatibleUpdateException {
        getUpdatePackage().refreshPackageCache(pkg);
    }

    public Resource insertStandaloneResource(Resource rsrc, FileStore rsrcWebFiles) throws DuplicateResourceException, FileNotFoundException {
        throw _ContentServiceBean.notAvailable("Standalone resource");
    }

    public void removeStandaloneResource(String rsrcId) throws NoSuchResourceException, ContentDependencyException {
        throw _ContentServiceBean.notAvailable("Standalone resource");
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
            mnfst = OrganizationReader.documentToManifest(new SAXBuilder(true).build(
                    ContentStore.openManifest(zip, ContentStore.getConfig().getOrganizationManifestHref())));
        } catch (JDOMException e) {
            throw new InvalidManifestException("Error while parsing manifest XML", e);
        } catch (IOException e) {
            throw new EJBException(e);
        } finally {
            close(zip);
        }
        if (hasOrganization(mnfst.getId(), mnfst.getVersion())) {
            throw new DuplicateOrganizationException("Organization already exists: id=" + mnfst.getId()
                    + ", version=" + mnfst.getVersion());
        }
        Set<String> pkgGuids = new LinkedHashSet<String>();
        addPackages(mnfst.getItems(), pkgGuids);

        Date now = new Date();
        Organization org = new Organization(mnfst.getId(), mnfst.getVersion());
        org.setGuid(_SyncOrganizationUtil.generateGUID(org));
        org.setProduct(mnfst.getProduct());
        org.setTitle(mnfst.getTitle());
        org.setDescription(mnfst.getDescription());
        org.setAudience(mnfst.getAudience());
        org.setMetadata(mnfst.getMetadata());
        org.setLabels(mnfst.getLabels());
        org.setDateCreated(now);
        org.setDateUpdated(now);
        org.setManifest(mnfst);
        store.insert(ContentStore.ORGANIZATIONS, org.getGuid(), org.getId(), org.getVersion(), now, org);
        for (String pkgGuid : pkgGuids) {
            store.update("INSERT INTO organization_package (organization_guid, package_guid) VALUES (?, ?)",
                    org.getGuid(), pkgGuid);
        }
        log.info("Inserted content organization: " + org);
        return org;
    }

    public void removeOrganization(String orgGuid, String orgVersion) throws NoSuchOrganizationException {
        String guid = store.getGuid(ContentStore.ORGANIZATIONS, orgGuid, orgVersion);
        if (guid == null) {
            throw new NoSuchOrganizationException("Organization not found: id=" + orgGuid + ", version=" + orgVersion);
        }
        store.update("DELETE FROM content_organization WHERE guid = ?", guid);
        log.info("Removed content organization: " + orgGuid + "-" + orgVersion);
    }

    /**
     * Adds the guids of the packages that the items, at any depth, name.
     *
     * @throws EJBException if such a package is not in the repository.
     */
    private void addPackages(Items items, Set<String> pkgGuids) {
        if (items.hasPackageRef()) {
            pkgGuids.add(getPackageGuid(items.getPackageRef()));
        }
        for (Iterator<Item> i = items.items(); i.hasNext();) {
            Item item = i.next();
            if (item.getResourceRef().hasPackageRef()) {
                pkgGuids.add(getPackageGuid(item.getResourceRef().getPackageRef()));
            }
            addPackages(item.getItems(), pkgGuids);
        }
    }

    private String getPackageGuid(PackageRef pkgRef) {
        String guid = store.getGuid(ContentStore.PACKAGES, pkgRef.getPackage(), pkgRef.getVersion());
        if (guid == null) {
            throw new EJBException("The organization names a package that is not in the repository",
                    new NoSuchPackageException("Package not found: id=" + pkgRef.getPackage()
                            + ", version=" + pkgRef.getVersion()));
        }
        return guid;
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

    private static _UpdatePackageLocal getUpdatePackage() {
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

    private static void close(ZipFile zip) {
        try {
            zip.close();
        } catch (IOException e) {
            log.warn("Unable to close archive: " + zip.getName(), e);
        }
    }
}
