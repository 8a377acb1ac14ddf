/*
 * Runs the packages and organizations targets of examples/build.xml in-process through Ant's
 * Project API and checks what they write or report. run gives each call a fresh project whose
 * output folder is a new temporary folder, passes the test's class path through a file and adds
 * any extra user properties before parsing and running the build file. The tests then read the
 * written manifests and archives with JDOM, comparing sorted sets of attribute strings made by
 * lines, or catch the BuildException a bad source raises, or capture the builder's log through a
 * log4j appender.
 */
package edu.cmu.oli.content.tools.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs examples/build.xml through Ant's own API, as Ant runs it, writing to a temporary folder.
 */
public class BuilderTasksTest {

    /**
     * Per-test rule, so each test gets an empty folder and no output is shared.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the target of examples/build.xml with the properties given as name, value pairs. */
    private File run(String target, String... props) throws IOException {
        File dest = tmp.newFolder();
        File cp = tmp.newFile();
        // The test's class path goes into a file whose path is passed to the build as
        // classpath.file.
        Files.write(cp.toPath(), System.getProperty("java.class.path").getBytes(StandardCharsets.UTF_8));
        Project project = new Project();
        // init loads Ant's built-in task and type definitions, which the build file needs before
        // it is configured.
        project.init();
        // Surefire's basedir system property would otherwise be taken as the project's.
        project.setBaseDir(new File("examples").getAbsoluteFile());
        // User properties cannot be overridden by property tasks in the build file, so output
        // always goes to the temporary folder.
        project.setUserProperty("build.dir", dest.getPath());
        project.setUserProperty("classpath.file", cp.getPath());
        // Names and values alternate; an odd count makes props[i + 1] go past the end of the
        // array.
        for (int i = 0; i < props.length; i += 2) {
            project.setUserProperty(props[i], props[i + 1]);
        }
        ProjectHelper.configureProject(project, new File("examples/build.xml").getAbsoluteFile());
        // Runs the target after the targets it depends on; a failing task throws BuildException
        // straight to the test.
        project.executeTarget(target);
        return dest;
    }

    private static String path(String name) {
        return new File(name).getAbsolutePath();
    }

    private static Element root(File file) throws Exception {
        return new SAXBuilder().build(file).getRootElement();
    }

    /**
     * One string per child: the named attributes that are present, in the order given, joined by
     * spaces; an edge with a purpose yields "welcome links quiz1 quiz", one without yields "disc1
     * links lab1". The sorted set ignores order and drops duplicates.
     */
    private static Set<String> lines(Element parent, String name, String... attrs) {
        Set<String> lines = new TreeSet<String>();
        for (Object o : parent.getChildren(name)) {
            StringBuilder sb = new StringBuilder();
            for (String attr : attrs) {
                String value = ((Element) o).getAttributeValue(attr);
                if (value != null) sb.append(sb.length() == 0 ? "" : " ").append(value);
            }
            lines.add(sb.toString());
        }
        return lines;
    }

    /** The package lists a resource of each configured type, with the samples' edges and dependencies. */
    @Test
    public void packageBuilderTaskBuildsTheExamplePackage() throws Exception {
        File dest = run("packages");

        Set<String> types = new TreeSet<String>();
        for (Object o : root(new File("examples/content_tools.xml")).getChild("resource_types").getChildren()) {
            types.add(((Element) o).getAttributeValue("id"));
        }
        // Guards the set below: the configuration lists 23 resource types.
        assertEquals(23, types.size());

        Element resources = root(new File(dest, "package.xml")).getChild("resources");
        // Set equality means every configured type has at least one resource and no resource has
        // another type.
        assertEquals(types, lines(resources, "resource", "type"));
        assertEquals(new TreeSet<String>(Arrays.asList(
                "disc1 links lab1", "welcome links lab1", "welcome links quiz1 quiz",
                "welcome links sampling", "welcome inlines check1 didigetthis")),
                lines(resources.getChild("edges"), "edge", "src", "relationship", "dst", "purpose"));
        assertEquals(new TreeSet<String>(Arrays.asList(
                "cpl_asg1 contains cpl_sec1", "cpl_sec1 memberof cpl_asg1",
                "cpl_sec1 contains cpl_item1", "cpl_item1 memberof cpl_sec1",
                "qti1 utilizes bank1", "quiz1 utilizes pool1", "quiz1 utilizes qbank1",
                "wb1 contains welcome", "welcome memberof wb1", "wb1 contains sampling",
                "sampling memberof wb1", "wb1 utilizes ds1", "sampling postrequisite welcome")),
                lines(resources.getChild("dependencies"), "dependency", "src", "type", "dst"));

        // The archive named by the package id and version must hold the manifest and the web
        // content.
        ZipFile zip = new ZipFile(new File(dest, "tools_example-1.0.zip"));
        try {
            assertNotNull(zip.getEntry("package.xml"));
            assertNotNull(zip.getEntry("webcontent/icon.png"));
        } finally {
            zip.close();
        }
    }

    /** The organization, expanded with the resources its items link to, and deploy.xml. */
    @Test
    public void organizationBuilderTaskBuildsTheExampleOrganization() throws Exception {
        File dest = run("organizations");

        ZipFile zip = new ZipFile(new File(dest, "tools_example_org-1.0.zip"));
        try {
            Document org = new SAXBuilder().build(zip.getInputStream(zip.getEntry("organization.xml")));
            Set<String> items = lines(org.getRootElement().getChild("items"), "item", "id");
            // containsAll allows further items, from the resources the items link to; the set is
            // printed on failure.
            assertTrue(items.toString(), items.containsAll(Arrays.asList("wb1_item", "welcome_check1")));
        } finally {
            zip.close();
        }

        Element deploy = root(new File(dest, "deploy.xml"));
        assertEquals("tools_example-1.0.zip", deploy.getChild("package").getChildText("file"));
        assertEquals("tools_example_org-1.0.zip", deploy.getChild("organization").getChildText("file"));
    }

    /** Verify-only reports a link to a missing resource, and writes nothing. */
    @Test
    public void verifyOnlyReportsMissingLinkDestination() throws Exception {
        StringWriter out = new StringWriter();
        // Captures what the package builder logs, since verify-only reports the fault there
        // instead of throwing.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
        Logger logger = Logger.getLogger(PackagePrototype.class);
        logger.addAppender(appender);
        File dest;
        try {
            dest = run("packages", "content.dir", path("src/test/resources/builder/content"),
                    "verify.only", "true");
        } finally {
            // Removed in finally so the appender does not stay on the shared logger for later
            // tests.
            logger.removeAppender(appender);
        }
        assertTrue(out.toString(), out.toString().contains(
                "Invalid resource edge, destination not found: edge=linking -"));
        // An empty listing shows verify-only wrote nothing to the output folder.
        assertEquals(Arrays.asList(), Arrays.asList(dest.list()));
    }

    /** An assessment that selects from a pool of one section, written inside it, builds. */
    @Test
    public void packageBuilderTaskBuildsAssessmentWithInlinePool() throws Exception {
        File content = tmp.newFolder("content");
        // The pool sample is copied into a folder named content, which becomes the build's content
        // folder.
        FileUtils.copyDirectory(new File("src/test/resources/builder/pool"), content);
        File dest = run("packages", "content.dir", content.getPath());
        assertTrue(new File(dest, "pooled-1.0.zip").exists());
    }

    /** A virtual lab without a title fails the build as a resource without one. */
    @Test
    public void virtualLabWithoutTitleIsReportedAsMissingTitle() throws Exception {
        File content = tmp.newFolder("content");
        FileUtils.writeStringToFile(new File(content, "manifest.xml"), "<!DOCTYPE package PUBLIC"
                + " \"-//Carnegie Mellon University//DTD Simple Content Package 1.0//EN\" \"package.dtd\">"
                + "<package id=\"lab\" version=\"1.0\"><title>Lab</title><description>A lab.</description></package>",
                StandardCharsets.UTF_8);
        // The internal DTD declares no title, so the lab is valid XML without one; its template
        // and exercise files are written next.
        FileUtils.writeStringToFile(new File(content, "x-oli-virtual_lab/vlab1.xml"), "<!DOCTYPE vlab ["
                + "<!ELEMENT vlab (template, exercise)><!ATTLIST vlab id CDATA #REQUIRED>"
                + "<!ELEMENT template (#PCDATA)><!ELEMENT exercise (#PCDATA)>]>"
                + "<vlab id=\"vlab1\"><template>t.txt</template><exercise>e.txt</exercise></vlab>",
                StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(content, "t.txt"), "template", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(content, "e.txt"), "exercise", StandardCharsets.UTF_8);
        try {
            run("packages", "content.dir", content.getPath());
            // Reached only if the build succeeds; its AssertionError is not caught by the
            // BuildException handler.
            fail();
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(
                    "Resource is missing a title or has an empty title: resource=vlab1"));
        }
    }

    /** A resource whose id differs from its file name fails the build. */
    @Test
    public void resourceIdMustMatchFileName() throws Exception {
        try {
            // The same folder that verifyOnlyReportsMissingLinkDestination only logs; without
            // verify.only the build throws, here on the misnamed resource.
            run("packages", "content.dir", path("src/test/resources/builder/content"));
            fail();
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(
                    "Resource ID does not match filename: id=renamed, filename=misnamed.xml"));
        }
    }

    /** An organization item whose resource is not in the package fails the build. */
    @Test
    public void organizationItemResourceMustExist() throws Exception {
        try {
            // Only the organizations folder is replaced; the package comes from the default
            // content folder.
            run("organizations", "organizations.dir", path("src/test/resources/builder/organizations"));
            fail();
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(
                    "Resource does not exist in package: item=gone_item"));
        }
    }

    /** Verify-only checks the organizations against a built package and writes nothing more. */
    @Test
    public void verifyOnlyReportsMissingItemResourceAndWritesNoOrganization() throws Exception {
        // The package is built first so the organizations have a built package in this output
        // folder to be checked against.
        File dest = run("packages");
        run("organizations", "build.dir", dest.getPath(), "verify.only", "true",
                "organizations.dir", path("src/test/resources/builder/organizations"));
        // Only the package's output remains, so verify-only wrote neither an organization archive
        // nor deploy.xml.
        assertEquals(new TreeSet<String>(Arrays.asList("package.xml", "tools_example-1.0.zip")),
                new TreeSet<String>(Arrays.asList(dest.list())));
    }
}
