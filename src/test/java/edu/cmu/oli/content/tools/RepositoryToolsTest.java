/*
 * Drives the repository command-line tools (insert, remove and export for packages and
 * organizations, plus configuration reload) against a content service whose repository directory
 * lies in a class-wide temporary folder. Archives are built on the fly from classpath manifests
 * with the content version rewritten, so tests share one repository without their versions
 * colliding. The organization depends on the package, so inserts go package first, and package
 * removal is refused while a dependent organization remains. Tests call a tool through main, as
 * from a command line, or through its instance method when they need to catch its exceptions.
 */
package edu.cmu.oli.content.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.ResourceDependencyInfo;
import edu.cmu.oli.content.model.ResourceEdgeInfo;
import edu.cmu.oli.content.model.manifest.OrganizationManifest;
import edu.cmu.oli.content.model.manifest.OrganizationReader;
import edu.cmu.oli.content.model.manifest.PackageReader;
import edu.cmu.oli.content.service.ContentDependencyException;
import edu.cmu.oli.content.service.ContentService;
import edu.cmu.oli.content.service.ContentServiceFactory;
import edu.cmu.oli.content.service.DuplicateOrganizationException;
import edu.cmu.oli.content.service.DuplicatePackageException;
import edu.cmu.oli.content.service.NoSuchOrganizationException;
import edu.cmu.oli.content.service.NoSuchPackageException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The content repository tools on a repository in a temporary folder, with ZIP archives of the
 * manifests in /repository: package "stats" and organization "stats_org", which depends on it.
 * Each test uses versions of its own.
 */
public class RepositoryToolsTest {

    /**
     * Class-wide, so the repository folder lasts as long as the shared service; JUnit deletes it
     * after the last test.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static ContentService content;

    @BeforeClass
    public static void setUp() throws Exception {
        // Sets the repository location before asking the factory for the service that every test
        // then uses.
        System.setProperty("oli.repository.dir", tmp.newFolder("repository").getPath());
        content = ContentServiceFactory.getDefaultInstance().getContentService();
    }

    private static String resource(String name) throws Exception {
        // try-with-resources closes the classpath stream once its bytes are read.
        try (InputStream is = RepositoryToolsTest.class.getResourceAsStream(name)) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** An archive of /repository/manifest (each content version="1.0" changed) and a web content file. */
    private static File zip(String manifest, String version) throws Exception {
        File file = File.createTempFile("content", ".zip", tmp.getRoot());
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            zos.putNextEntry(new ZipEntry(manifest));
            // The lookbehind skips the XML declaration, so only content version attributes change;
            // with version 3.0, version="1.0" on the package becomes version="3.0" while the
            // declaration's version="1.0" stays.
            zos.write(resource("/repository/" + manifest).replaceAll("(?<!<\\?xml) version=\"1.0\"", " version=\"" + version + "\"")
                    .getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("webcontent/chart.txt"));
            // The web content file holds the version text, which lets a test tell which archive's
            // files reached the repository.
            zos.write(version.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static void insert(String version) throws Exception {
        // Package first, because the organization depends on it.
        new InsertPackageTool().insertPackage(zip("package.xml", version));
        new InsertOrganizationTool().insertOrganization(zip("organization.xml", version));
    }

    @Test
    public void insertsAndExportsPackage() throws Exception {
        InsertPackageTool.main(new String[] {zip("package.xml", "1.0").getPath()});
        // The web content URL points at the stored directory; the chart entry inside must hold the
        // version written into the archive.
        File chart = new File(content.getPackage("stats", "1.0").getWebContentURL().toURI());
        assertEquals("1.0", new String(Files.readAllBytes(new File(chart, "webcontent/chart.txt").toPath())));

        File out = tmp.newFile();
        ExportPkgManifestTool.main(new String[] {"stats", "1.0", out.getPath()});
        // The exported manifest is read with the service's own resource types, so the export may
        // only use types the service supports.
        edu.cmu.oli.content.model.Package pkg = PackageReader.documentToPackage(out, content.getSupportedResourceTypes());
        assertEquals("1.0", pkg.getVersion());
        assertEquals("Page two", pkg.getResource("p2").getTitle());
        assertEquals(1, pkg.getResource("q1").getNumEdges());
    }

    @Test
    public void removesPackageAndItsFiles() throws Exception {
        InsertPackageTool.main(new String[] {zip("package.xml", "2.0").getPath()});
        // The web content directory is captured before removal so the test can check the files are
        // gone along with the catalog entry.
        File dir = new File(content.getPackage("stats", "2.0").getWebContentURL().toURI());
        assertTrue(dir.isDirectory());

        RemovePackageTool.main(new String[] {"stats", "2.0"});
        assertFalse(content.hasPackage("stats", "2.0"));
        assertFalse(dir.exists());
    }

    @Test
    public void insertsAndExportsOrganization() throws Exception {
        InsertPackageTool.main(new String[] {zip("package.xml", "3.0").getPath()});
        InsertOrganizationTool.main(new String[] {zip("organization.xml", "3.0").getPath()});
        // The organization shows up as dependent on package version 3.0, which shows its package
        // reference was rewritten together with its own version.
        assertEquals("stats_org", content.getOrganizationsDependentOnPackage("stats", "3.0")[0].getId());
        assertEquals("3.0", content.getPackagesByOrganization("stats_org", "3.0")[0].getVersion());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ExportOrgManifestTool().exportManifest("stats_org", "3.0", out);
        OrganizationManifest mnfst = OrganizationReader.documentToManifest(
                new SAXBuilder(true).build(new java.io.ByteArrayInputStream(out.toByteArray())));
        assertEquals("3.0", mnfst.getVersion());
        assertEquals("p1", mnfst.getItems().items().next().getResourceRef().getIdref());
    }

    @Test
    public void removesOrganization() throws Exception {
        insert("4.0");
        RemoveOrganizationTool.main(new String[] {"stats_org", "4.0"});
        assertFalse(content.hasOrganization("stats_org", "4.0"));
        // With the organization gone, nothing depends on version 4.0 of the package any more.
        assertEquals(0, content.getOrganizationsDependentOnPackage("stats", "4.0").length);
    }

    @Test
    public void reloadsConfiguration() throws Exception {
        File conf = tmp.newFile("test.conf");
        // Copies the classpath configuration with one extra resource type placed at the start of
        // the resource_types list.
        Files.write(conf.toPath(), resource("/oli-content-service.conf").replace("<resource_types>",
                "<resource_types><resource_type id=\"x-test\" display_name=\"Test\">"
                + "<resource_builder><class>Test</class></resource_builder></resource_type>")
                .getBytes(StandardCharsets.UTF_8));
        // A logging properties file is placed in the same folder as the copied configuration.
        Files.write(new File(tmp.getRoot(), "oli-content-service-log4j.properties").toPath(),
                resource("/oli-content-service-log4j.properties").getBytes(StandardCharsets.UTF_8));

        // With a path the tool loads that file; with no arguments it loads the default
        // configuration again, where the test type is absent but the standard types remain.
        ReloadConfigTool.main(new String[] {conf.getPath()});
        assertTrue(content.getSupportedResourceTypes().hasResourceType("x-test"));
        ReloadConfigTool.main(new String[0]);
        assertFalse(content.getSupportedResourceTypes().hasResourceType("x-test"));
        assertTrue(content.getSupportedResourceTypes().hasResourceType("x-oli-workbook_page"));
    }

    @Test
    public void duplicatesAndMissingContentGiveTheToolsErrors() throws Exception {
        insert("5.0");
        // Each expected exception is caught and ignored; any other exception, or none at all,
        // fails the test.
        try {
            new InsertPackageTool().insertPackage(zip("package.xml", "5.0"));
            fail("duplicate package inserted");
        } catch (DuplicatePackageException e) {
        }
        try {
            new InsertOrganizationTool().insertOrganization(zip("organization.xml", "5.0"));
            fail("duplicate organization inserted");
        } catch (DuplicateOrganizationException e) {
        }
        try {
            // An archive path that does not exist surfaces from the tool as FileNotFoundException.
            new InsertPackageTool().insertPackage(new File(tmp.getRoot(), "none.zip"));
            fail("missing archive inserted");
        } catch (FileNotFoundException e) {
        }
        try {
            // Version 5.1 was never inserted, so there is no such package to remove.
            new RemovePackageTool().removePackage("stats", "5.1");
            fail("missing package removed");
        } catch (NoSuchPackageException e) {
        }
        try {
            new ExportPkgManifestTool().exportManifest("none", "5.0", new ByteArrayOutputStream());
            fail("missing package exported");
        } catch (NoSuchPackageException e) {
        }
        try {
            new RemoveOrganizationTool().removeOrganization("stats_org", "5.1");
            fail("missing organization removed");
        } catch (NoSuchOrganizationException e) {
        }
        try {
            new ExportOrgManifestTool().exportManifest("none", "5.0", new ByteArrayOutputStream());
            fail("missing organization exported");
        } catch (NoSuchOrganizationException e) {
        }
    }

    @Test
    public void failedInsertInToolTransactionLeavesNothingStored() throws Exception {
        // Both inserts run inside one container transaction, so the tool must take part in a
        // transaction already open instead of committing on its own.
        UserTransaction tx = (UserTransaction) new InitialContext().lookup("java:/UserTransaction");
        InsertPackageTool tool = new InsertPackageTool();
        File zip = zip("package.xml", "6.0");
        tx.begin();
        tool.insertPackage(zip);
        try {
            tool.insertPackage(zip);
            fail("duplicate package inserted");
        } catch (DuplicatePackageException e) {
            // Rolling back undoes the first insert, which had succeeded inside the transaction;
            // the assertion below shows nothing of version 6.0 was committed.
            tx.rollback();
        }
        assertFalse(content.hasPackage("stats", "6.0"));
    }

    @Test
    public void packageWithDependentOrganizationIsNotRemoved() throws Exception {
        insert("7.0");
        try {
            new RemovePackageTool().removePackage("stats", "7.0");
            fail("package removed under its organization");
        } catch (ContentDependencyException e) {
        }
        // The refused removal leaves the package stored.
        assertTrue(content.hasPackage("stats", "7.0"));
    }

    @Test
    public void resourceLookupsReturnWhatThePackageDeclared() throws Exception {
        new InsertPackageTool().insertPackage(zip("package.xml", "8.0"));
        // Resource ids are local to a package; the service maps package id, version and resource
        // id to the guid that the later lookups take.
        String p1 = content.getResourceGuid("stats", "8.0", "p1");
        String p2 = content.getResourceGuid("stats", "8.0", "p2");
        assertEquals("Page two", content.getResource(p2).getTitle());
        assertEquals("8.0", content.getPackageInfoByResource(p2).getVersion());

        // Edges run both ways in the sample: p2 inlines q1, and p1 links to p2.
        ResourceEdgeInfo[] from = content.getEdgeInfoForResource(p2);
        assertEquals(1, from.length);
        assertEquals(Relationship.INLINES, from[0].getRelationship());
        assertEquals("q1", from[0].getDestination().getId());
        assertEquals("p1", content.getEdgeInfoToResource(p2, Relationship.LINKS)[0].getSource().getId());
        // Resolving the local id q1 from p2 follows p2's edge to q1.
        assertEquals("q1", content.resolveResourceEdge(p2, "q1").getId());

        // The one requires dependency is checked from both ends: seen from p2 its destination is
        // p1, and seen from p1 its source is p2.
        Set<ResourceDependencyInfo> deps = content.getDependencyInfoForResource(p2, DependencyType.REQUIRES);
        assertEquals("p1", deps.iterator().next().getDestination().getId());
        deps = content.getDependencyInfoToResource(p1, DependencyType.REQUIRES);
        assertEquals("p2", deps.iterator().next().getSource().getId());
        assertEquals("p1", content.resolveResourceDependency(p2, "p1").getId());
    }
}
