/*
 * Runs the repository and content services in-process against a repository placed in a JUnit
 * temporary folder, and checks what they store and serve. setUp points the repository system
 * property at that folder before it obtains the two services, which every test then shares.
 * insertPackage assembles a source tree from the example files, rewrites the manifest versions,
 * zips the content folder and inserts it; insertOrganization zips the organization folder of such
 * a tree. Tests then rebuild and sync from the tree, remove items, insert and update standalone
 * resources, set expirations, or load the default configuration from a jar through a separate
 * class loader.
 */
package edu.cmu.oli.content.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.cmu.oli.common.remote._FolderFileStore;
import edu.cmu.oli.content.model.ItemNode;
import edu.cmu.oli.content.model.Organization;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.manifest.OrganizationManifest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The repository and content services on a repository in a temporary folder, with the sample
 * package of examples/content (intro_stats) and its organization of examples/repository
 * (intro_stats_default), whose files come from the Ant example in examples/src. Each test uses a
 * version of its own.
 */
public class RepositorySyncTest {

    /**
     * Class-level, so the one folder, and the repository inside it, lasts through every test and
     * is deleted only after the last one.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all tests; set once in setUp and never replaced.
     */
    private static ContentService content;

    private static RepositoryService repository;

    @BeforeClass
    public static void setUp() throws Exception {
        // ContentStore reads oli.repository.dir in its constructor and fixes its webcontent folder
        // then, so the property is set before the services are obtained.
        System.setProperty("oli.repository.dir", tmp.newFolder("repository").getPath());
        content = ContentServiceFactory.getDefaultInstance().getContentService();
        repository = ContentServiceFactory.getDefaultInstance().getRepositoryService();
    }

    /**
     * A source folder in the layout of PackageBuilder, with the package and organization at the
     * version given, and the package inserted from an archive of its content folder.
     */
    private static File insertPackage(String version) throws Exception {
        // newFolder throws if the folder already exists, so two tests calling this with the same
        // version would fail here.
        File base = tmp.newFolder(version);
        copy("examples/content/package.xml", new File(base, "content/package.xml"), version);
        for (String href : new String[] {"x-oli-workbook_page/welcome.xml", "x-oli-workbook_page/sampling.xml",
                "webcontent/icon.png", "webcontent/chart.png"}) {
            FileUtils.copyFile(new File("examples/src/content", href), new File(base, "content/" + href));
        }
        // The assessment is made from check1.xml with its quoted id changed to "sampling_check",
        // so the resource id matches the file name sampling_check.xml that
        // syncPicksUpChangedResource looks up and edits.
        FileUtils.write(new File(base, "content/x-oli-inline-assessment/sampling_check.xml"), FileUtils.readFileToString(
                new File("examples/src/content/x-oli-inline-assessment/check1.xml"), StandardCharsets.UTF_8)
                .replace("\"check1\"", "\"sampling_check\""), StandardCharsets.UTF_8);
        copy("examples/repository/organization.xml", new File(base, "organizations/default/organization.xml"), version);
        FileUtils.copyFile(new File("examples/content_tools.xml"), new File(base, "tools/oli/oli-content-tools.conf"));
        FileUtils.copyFile(new File("examples/log4j.properties"), new File(base, "log4j.properties"));
        new File(base, "build").mkdir();
        // Only the content folder is archived, so entry names are relative to it, with package.xml
        // at the archive root.
        repository.insertPackage(zip(new File(base, "content")));
        return base;
    }

    /** Copies a manifest, each version="1.0" changed to the version given. */
    private static void copy(String manifest, File dest, String version) throws IOException {
        String xml = FileUtils.readFileToString(new File(manifest), StandardCharsets.UTF_8);
        // The lookbehind leaves the XML declaration's version="1.0" alone; with version "2.0",
        // <?xml version="1.0"?> stays as it is, while any other attribute written version="1.0"
        // becomes version="2.0".
        FileUtils.write(dest, xml.replaceAll("(?<!<\\?xml) version=\"1.0\"", " version=\"" + version + "\""),
                StandardCharsets.UTF_8);
    }

    /** An archive of the files of a folder. */
    private static File zip(File dir) throws IOException {
        // Created under the temporary root so it is deleted with it; createTempFile gives a fresh
        // name, so several archives never collide.
        File file = File.createTempFile("content", ".zip", tmp.getRoot());
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            for (File f : FileUtils.listFiles(dir, null, true)) {
                // Relativizing the file's URI against the folder's gives a forward-slash path,
                // e.g. content/webcontent/icon.png becomes webcontent/icon.png; listFiles returns
                // only files, so no folder entries are written.
                zos.putNextEntry(new ZipEntry(dir.toURI().relativize(f.toURI()).getPath()));
                zos.write(Files.readAllBytes(f.toPath()));
            }
        }
        return file;
    }

    private static void insertOrganization(File base) throws Exception {
        // Only organizations/default is archived, so organization.xml sits at the archive root.
        repository.insertOrganization(zip(new File(base, "organizations/default")));
    }

    @Test
    public void syncPicksUpChangedResource() throws Exception {
        File base = insertPackage("1.0");
        // Taken before the sync so the test can check below that the changed resource keeps its
        // guid.
        String guid = content.getResourceGuid("intro_stats", "1.0", "sampling_check");
        File check = new File(base, "content/x-oli-inline-assessment/sampling_check.xml");
        FileUtils.write(check, FileUtils.readFileToString(check, StandardCharsets.UTF_8)
                .replace("Check your understanding", "Check revised"), StandardCharsets.UTF_8);
        // Set a minute ahead so the edited file is clearly newer than the files copied when the
        // package was inserted, even where file times are coarse.
        check.setLastModified(System.currentTimeMillis() + 60000);

        edu.cmu.oli.content.model.Package pkg = repository.buildUpdatedPackage(base);
        repository.syncPackage(base, pkg);
        ResourceInfo checkInfo = content.getResourceInfo("intro_stats", "1.0", "sampling_check");
        assertEquals("Check revised", checkInfo.getTitle());
        // The same guid shows the sync kept the resource's identity instead of storing it as a new
        // resource.
        assertEquals(guid, checkInfo.getGuid());
        assertEquals("Welcome", content.getResourceInfo("intro_stats", "1.0", "welcome").getTitle());
        // Also checks the file copied into the package's web content folder, not only the stored
        // metadata.
        File stored = new File(new File(content.getPackage("intro_stats", "1.0").getWebContentURL().toURI()),
                "x-oli-inline-assessment/sampling_check.xml");
        assertTrue(FileUtils.readFileToString(stored, StandardCharsets.UTF_8).contains("Check revised"));
    }

    @Test
    public void builtOrganizationsAreStoredAndTheirItemsFoundByGuid() throws Exception {
        File base = insertPackage("2.0");

        // Built from the tree and the rebuilt package without inserting an organization first; the
        // tree has one organization folder, hence one manifest.
        List<OrganizationManifest> built = repository.buildOrganizations(base, repository.buildUpdatedPackage(base));
        assertEquals(1, built.size());
        repository.syncOrganizations(built);
        Organization org = content.getOrganization("intro_stats_default", "2.0");
        // The item guid comes from the stored organization; every lookup below goes by that guid
        // alone.
        String item = org.getMemberNode("welcome_item").getItemGuid();
        assertTrue(content.hasItem(item));
        assertEquals("welcome_item", content.getItemInfo(item).getId());
        assertEquals("welcome", content.getResourceByItem(item).getId());
        assertEquals("sampling_unit", content.getSegmentInfoByItem(item).getId());
        assertEquals("2.0", content.getPackagesByOrganization("intro_stats_default", "2.0")[0].getVersion());
    }

    @Test
    public void removingItemsByResourceRemovesThem() throws Exception {
        insertOrganization(insertPackage("3.0"));
        String item = content.getOrganization("intro_stats_default", "3.0").getMemberNode("sampling_item").getItemGuid();
        assertTrue(content.hasItem(item));

        // Removal is keyed by the guid of the resource the item points to, not by the item.
        repository.removeItemsByResources(Collections.singletonList(content.getResourceGuid("intro_stats", "3.0", "sampling")));
        assertFalse(content.hasItem(item));
        Organization org = content.getOrganization("intro_stats_default", "3.0");
        assertFalse(org.hasMemberNode("sampling_item"));
        ItemNode unit = org.getMemberNode("sampling_unit");
        // Removing sampling_item leaves welcome_item as the only ordered node of its unit.
        assertEquals(1, unit.getNumOrderedNodes());
        assertEquals("welcome_item", unit.getOrderedNode(0).getItemId());
    }

    @Test
    public void standaloneResourceIsInsertedFromFolderFileStoreAndItsFileServed() throws Exception {
        Resource rsrc = new Resource("standalone_welcome",
                content.getSupportedResourceTypes().getResourceType("x-oli-workbook_page"),
                new edu.cmu.oli.content.model.File("x-oli-workbook_page/welcome.xml", "text/xml"));
        // A second file besides the primary one; it is checked below under the resource's own
        // folder.
        rsrc.addResourceFile(new edu.cmu.oli.content.model.File("webcontent/chart.png", "image/png"));
        _FolderFileStore files = new _FolderFileStore(new File("examples/src/content"));
        try {
            rsrc = repository.insertStandaloneResource(rsrc, files);
        } finally {
            // The file store is a remote object; unexporting it in finally releases it whether or
            // not the insert throws.
            UnicastRemoteObject.unexportObject(files, true);
        }

        assertEquals(rsrc.getGuid(), content.getResource("standalone_welcome").getGuid());
        File served = new File(content.getWebContentFile(content.getResourcePath("standalone_welcome")).getURL().toURI());
        assertArrayEquals(Files.readAllBytes(Paths.get("examples/src/content/x-oli-workbook_page/welcome.xml")),
                Files.readAllBytes(served.toPath()));
        // Files of a standalone resource are served under a folder named by its guid, so the path
        // is built from the returned guid and the file's href.
        served = new File(content.getWebContentFile(rsrc.getGuid() + "/webcontent/chart.png").getURL().toURI());
        assertArrayEquals(Files.readAllBytes(Paths.get("examples/src/content/webcontent/chart.png")),
                Files.readAllBytes(served.toPath()));
    }

    @Test
    public void standaloneResourceUpdateLackingItsFileKeepsTheStoredFile() throws Exception {
        Resource rsrc = new Resource("standalone_sampling",
                content.getSupportedResourceTypes().getResourceType("x-oli-workbook_page"),
                new edu.cmu.oli.content.model.File("x-oli-workbook_page/sampling.xml", "text/xml"));
        _FolderFileStore files = new _FolderFileStore(new File("examples/src/content"));
        _FolderFileStore empty = new _FolderFileStore(tmp.newFolder("empty"));
        try {
            rsrc = repository.insertStandaloneResource(rsrc, files);
            // The empty store cannot supply sampling.xml, so the update throws
            // FileNotFoundException and fail is never reached; fail's AssertionError would not be
            // caught by this catch.
            repository.updateExistingResource(rsrc, empty);
            fail();
        } catch (FileNotFoundException e) {
            // After the failed update the served file must still be the one inserted first.
            File served = new File(content.getWebContentFile(content.getResourcePath("standalone_sampling")).getURL().toURI());
            assertArrayEquals(Files.readAllBytes(Paths.get("examples/src/content/x-oli-workbook_page/sampling.xml")),
                    Files.readAllBytes(served.toPath()));
        } finally {
            UnicastRemoteObject.unexportObject(files, true);
            UnicastRemoteObject.unexportObject(empty, true);
        }
    }

    @Test
    public void expirationsGiveEarliestDateAndExpiredContent() throws Exception {
        insertOrganization(insertPackage("5.0"));
        String[] orgs = {content.getOrganizationInfo("intro_stats_default", "5.0").getGuid()};
        long now = System.currentTimeMillis();
        // 86400000 ms is one day: the organization expires in one day and the package in two, so
        // the earliest is the organization's date and nothing has expired at now.
        content.setOrganizationExpiration("intro_stats_default", "5.0", new Date(now + 86400000));
        content.setPackageExpiration("intro_stats", "5.0", new Date(now + 2 * 86400000));
        assertEquals(now + 86400000, content.getExpirationDateForOrganizations(orgs).getTime());
        assertNull(content.getExpiredContentByOrganizations(orgs, new Date(now)));

        // The package now expired a day ago, so it becomes the earliest date and the expired
        // content returned for the organization.
        content.setPackageExpiration("intro_stats", "5.0", new Date(now - 86400000));
        assertEquals(now - 86400000, content.getExpirationDateForOrganizations(orgs).getTime());
        assertEquals("intro_stats", content.getExpiredContentByOrganizations(orgs, new Date(now)).getId());
    }

    /** Shipped in a jar, as deployed, the default configuration loads. */
    @Test
    public void defaultConfigurationLoadsFromAJar() throws Exception {
        File jar = tmp.newFile("config.jar");
        // The jar holds the configuration and its log4j file at its root, as a deployed jar would.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            for (String name : new String[] {"oli-content-service.conf", "oli-content-service-log4j.properties"}) {
                out.putNextEntry(new ZipEntry(name));
                Files.copy(Paths.get("003_content/src/main/resources", name), out);
            }
        }
        // The jar comes first, so the fresh loader resolves /oli-content-service.conf to the jar
        // entry rather than the file on the class path.
        List<URL> urls = new ArrayList<URL>(Collections.singletonList(jar.toURI().toURL()));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // With the platform loader as parent, ContentStore is loaded again from these URLs, with
        // its static configuration still null, instead of reusing the application loader's class.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Method getConfig = loader.loadClass(ContentStore.class.getName()).getDeclaredMethod("getConfig");
            // Loaded by another loader, the class is in a different runtime package, so its
            // package-private method needs setAccessible.
            getConfig.setAccessible(true);
            assertNotNull(getConfig.invoke(null));
        }
    }
}
