/*
 * Tests the package update tool and the bulk category creator, each on a fresh repository
 * directory with package stats 1.0 inserted first. The update tool reads an account and password
 * from the console, so update starts it in a child JVM under script, which gives it a
 * pseudo-terminal; it types the credentials and answers the confirmation prompt, while accounts
 * and grants come from a properties file named by system property. Archives are built by dropping
 * every manifest line that contains a given word, and the same word fills the web content file so
 * a test can tell whose files are stored. Category results are read straight from the
 * content_category table.
 */
package edu.cmu.oli.content.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.cmu.oli.content.service.ContentService;
import edu.cmu.oli.content.service.ContentServiceFactory;
import edu.cmu.oli.content.service.IncompatibleUpdateException;
import edu.cmu.oli.content.service.RepositoryService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UpdatePackageTool and BulkCreateContentCategories, each test on a repository of its own with the
 * package "stats" 1.0 of /repository/package.xml. UpdatePackageTool reads the account from the
 * console, so it runs in a child JVM in a pseudo-terminal (util-linux script).
 */
public class UpdateAndCategoryToolsTest {

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Per-test state: a new repository folder under the shared temporary root, its accounts file,
     * and the service obtained after the repository property points there.
     */
    private File repository;

    private File accounts;

    private ContentService content;

    @Before
    public void setUp() throws Exception {
        repository = tmp.newFolder();
        accounts = new File(repository, "accounts.properties");
        // Repointed for each test before the service is fetched, so each test works on its own
        // repository.
        System.setProperty("oli.repository.dir", repository.getPath());
        content = ContentServiceFactory.getDefaultInstance().getContentService();
        // An empty drop keeps the manifest whole, so stats 1.0 starts with every resource and an
        // empty chart file.
        new InsertPackageTool().insertPackage(zip("package.xml", ""));
    }

    private static String resource(String name) throws Exception {
        try (InputStream is = UpdateAndCategoryToolsTest.class.getResourceAsStream(name)) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * An archive of /repository/manifest without the lines that contain drop (unless empty), and
     * a web content file that holds drop.
     */
    private static File zip(String manifest, String drop) throws Exception {
        File file = File.createTempFile("content", ".zip", tmp.getRoot());
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            zos.putNextEntry(new ZipEntry(manifest));
            String text = resource("/repository/" + manifest);
            // (?m) lets ^ match at each line start, so every line containing drop is removed with
            // its newline; drop acts as a regex, so q1 removes each line that mentions q1, though
            // a final line with no newline stays.
            zos.write((drop.isEmpty() ? text : text.replaceAll("(?m)^.*" + drop + ".*\n", "")).getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("webcontent/chart.txt"));
            zos.write(drop.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static String quote(String arg) {
        // Single-quotes the argument for the shell command that script runs; an embedded quote
        // becomes '\'' to close, escape and reopen the quoting, so it's becomes 'it'\''s'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Runs UpdatePackageTool on the archive in a pseudo-terminal, types the account and password,
     * and answers y if asked to confirm.
     *
     * @return what the tool printed.
     */
    private String update(File zip, String account, String password, int exitValue) throws Exception {
        // The child JVM gets this test's class path plus the repository, accounts and XML catalog
        // settings, since system properties are not passed to a new process.
        List<String> java = Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Doli.repository.dir=" + repository.getPath(), "-Doli.accounts.file=" + accounts.getPath(),
                "-Djavax.xml.catalog.files=" + System.getProperty("javax.xml.catalog.files"),
                UpdatePackageTool.class.getName(), zip.getPath());
        StringBuilder command = new StringBuilder();
        for (String arg : java) {
            command.append(quote(arg)).append(' ');
        }
        // script -q runs quietly, -e returns the child's exit code, -c gives the command and
        // /dev/null discards the typescript; stderr is merged so error messages land in the
        // captured output.
        Process p = new ProcessBuilder("script", "-qec", command.toString(), "/dev/null").redirectErrorStream(true).start();
        OutputStream keys = p.getOutputStream();
        // Credentials are written up front; the terminal holds them until the tool reads each
        // line.
        keys.write((account + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8));
        keys.flush();
        StringBuilder out = new StringBuilder();
        InputStream screen = p.getInputStream();
        // Reads byte by byte to end of stream, treating each byte as a char, which suits ASCII
        // prompts; whenever the text so far ends with the prompt, it types y.
        for (int c = screen.read(); c >= 0; c = screen.read()) {
            out.append((char) c);
            if (out.toString().endsWith("(y/n)? ")) {
                keys.write("y\n".getBytes(StandardCharsets.UTF_8));
                keys.flush();
            }
        }
        // The whole output is the assertion message, so a wrong exit code shows what the tool
        // printed.
        assertEquals(out.toString(), exitValue, p.waitFor());
        return out.toString();
    }

    private void writeAccounts() throws Exception {
        // Both accounts share a password, but only the first gets the edit grant keyed by the
        // package guid, so the file can only be written after setUp has inserted the package.
        Files.write(accounts.toPath(), Arrays.asList("password.alice=secret", "password.bob=secret",
                "grant.alice.edit=" + content.getPackageInfo("stats", "1.0").getGuid()));
    }

    private File chart() throws Exception {
        return new File(new File(content.getPackage("stats", "1.0").getWebContentURL().toURI()), "webcontent/chart.txt");
    }

    @Test(timeout = 120000)
    public void updatesStoredPackageInTerminal() throws Exception {
        // Dropping q1 is accepted even with the dependent organization stored.
        new InsertOrganizationTool().insertOrganization(zip("organization.xml", ""));
        writeAccounts();
        String guid = content.getPackageInfo("stats", "1.0").getGuid();
        String p1 = content.getResourceGuid("stats", "1.0", "p1");
        String q1 = content.getResourceGuid("stats", "1.0", "q1");

        String out = update(zip("package.xml", "q1"), "alice", "secret", 0);
        assertTrue(out, out.contains("Content package updated successfully."));
        // The package and p1 keep their guids, q1 is gone, and the chart holds q1, the drop word,
        // showing the web content was replaced.
        assertEquals(guid, content.getPackageInfo("stats", "1.0").getGuid());
        assertEquals(p1, content.getResourceGuid("stats", "1.0", "p1"));
        assertFalse(content.hasResource(q1));
        assertEquals("q1", new String(Files.readAllBytes(chart().toPath()), StandardCharsets.UTF_8));
    }

    @Test(timeout = 120000)
    public void refusesUnknownUserWrongPasswordAndUserWithoutGrant() throws Exception {
        writeAccounts();
        File zip = zip("package.xml", "q1");
        // An unknown account and a wrong password get the same message, while a known account
        // without the grant gets the authorization error; each exits with 1.
        assertTrue(update(zip, "carol", "secret", 1).contains("ERROR: Invalid account ID and/or password."));
        assertTrue(update(zip, "alice", "wrong", 1).contains("ERROR: Invalid account ID and/or password."));
        assertTrue(update(zip, "bob", "secret", 1).contains("ERROR: You are not authorized to update this content package."));
        // The refused updates leave q1 in place.
        assertNotNull(content.getPackage("stats", "1.0").getResource("q1"));
    }

    @Test(timeout = 120000)
    public void reportsManifestWithUnsupportedResourceTypeAsInvalid() throws Exception {
        writeAccounts();
        // Built by hand with no web content, replacing each occurrence of the inline assessment
        // type id with one the service does not support.
        File zip = File.createTempFile("content", ".zip", tmp.getRoot());
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("package.xml"));
            zos.write(resource("/repository/package.xml").replace("\"x-oli-inline-assessment\"", "\"x-unsupported\"")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String out = update(zip, "alice", "secret", 1);
        assertTrue(out, out.contains("ERROR: File does not contain a valid content package manifest."));
        // The stored q1 keeps its type, so the failed update changed nothing.
        assertEquals("x-oli-inline-assessment", content.getPackage("stats", "1.0").getResource("q1").getResourceTypeId());
    }

    @Test
    public void updateDroppingResourceOfDependentOrganizationIsIncompatible() throws Exception {
        new InsertOrganizationTool().insertOrganization(zip("organization.xml", ""));
        // Calls the repository service directly, bypassing the console login the tool needs.
        RepositoryService repository = ContentServiceFactory.getDefaultInstance().getRepositoryService();
        try {
            // Dropping lines with p1 removes the resource behind the organization's intro item,
            // which the error message names.
            repository.updatePackage(zip("package.xml", "p1"));
            fail("resource of organization item dropped");
        } catch (IncompatibleUpdateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("item=intro"));
        }
        assertNotNull(content.getPackage("stats", "1.0").getResource("p1"));
        // The chart is still empty from setUp, so the refused update did not replace web content
        // either.
        assertEquals("", new String(Files.readAllBytes(chart().toPath()), StandardCharsets.UTF_8));
    }

    /** Runs BulkCreateContentCategories and returns its summary line. */
    private static String bulkCreate(String... args) throws Exception {
        // The word after -o names a file under /update on the classpath and is swapped for its
        // real path; without -o, indexOf gives -1 and plus one picks the first argument as the
        // file.
        List<String> argList = new ArrayList<String>(Arrays.asList(args));
        int file = argList.indexOf("-o") + 1;
        argList.set(file, new File(UpdateAndCategoryToolsTest.class.getResource("/update/" + argList.get(file)).toURI()).getPath());
        // System.out is swapped to capture what the tool prints, and finally restores it even if
        // main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            BulkCreateContentCategories.main(argList.toArray(new String[argList.size()]));
        } finally {
            System.setOut(stdout);
        }
        // Greedy (?s).*\n removes everything up to the last newline, leaving just the final
        // summary line.
        return out.toString().trim().replaceAll("(?s).*\n", "");
    }

    /** The ordinal and organization columns of the category with the title, separated by |. */
    private static String category(String title) throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/ContentDS");
        try (Connection con = ds.getConnection(); PreparedStatement ps = con.prepareStatement("SELECT ordinal,"
                + " org_title, org_description, org_root_id, org_version_id, org_guid FROM content_category WHERE title = ?")) {
            ps.setString(1, title);
            ResultSet rs = ps.executeQuery();
            // Null when no category has this title.
            if (!rs.next()) {
                return null;
            }
            // A null column is appended as the text null, so a row with only an ordinal of 1 reads
            // 1|null|null|null|null|null.
            StringBuilder row = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= 6; i++) {
                row.append('|').append(rs.getString(i));
            }
            return row.toString();
        }
    }

    @Test
    public void createsCategoriesFromFileAndStopsAtBadRow() throws Exception {
        assertEquals("Successfully created 2 categories.  2 lines processed, resume on line 3.",
                bulkCreate("categories.txt"));
        assertEquals("0|Statistics|null|stats_root|1.0|0123456789abcdef0123456789abcdef", category("Week 1"));
        assertEquals("1|null|null|null|null|null", category("Week 2"));
        assertEquals(null, category("Week 3"));

        assertEquals("Successfully created 1 categories.  1 lines processed, resume on line 5.",
                bulkCreate("categories.txt", "4"));
        assertEquals("3|null|null|null|null|null", category("Week 4"));
    }

    @Test
    public void createsCategoryForEachOrganizationThatPatternFinds() throws Exception {
        new InsertOrganizationTool().insertOrganization(zip("organization.xml", ""));
        // Two pattern lines are processed but only one category is created, so Unit B gets none.
        assertEquals("Successfully created 1 categories.  2 lines processed, resume on line 3.",
                bulkCreate("-o", "patterns.txt"));
        // The category takes the organization's title, description and guid, while the root and
        // version columns stay null.
        assertEquals("0|Statistics|Test organization|null|null|" + content.getOrganizationInfo("stats_org", "1.0").getGuid(),
                category("Unit A"));
        assertEquals(null, category("Unit B"));
    }
}
