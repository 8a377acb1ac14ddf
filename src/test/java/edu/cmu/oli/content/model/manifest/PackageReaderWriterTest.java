/*
 * Checks that a content package manifest read by PackageReader and written by PackageWriter reads
 * back to the same resources, files, edges, dependencies, web content, icon and metadata. The
 * reader takes a ResourceTypeResolver that lists the allowed resource type ids, and these tests
 * supply one with only page and quiz. Packages are compared by reducing each to a sorted set of
 * text lines, so member order in the written manifest does not matter. A second test makes four
 * text edits to the sample and expects each to raise InvalidManifestException carrying a specific
 * message.
 */
package edu.cmu.oli.content.model.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.cmu.oli.content.model.Package;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.ResourceDependency;
import edu.cmu.oli.content.model.ResourceEdge;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.model.ResourceTypeResolver;
import edu.cmu.oli.content.model.WebContentFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Reads the sample package manifest (validated against Content Package 2.1 through the catalog),
 * writes it back and reads the result again.
 */
public class PackageReaderWriterTest {

    private static Package read(InputStream is) throws IOException {
        // A new resolver for each read, knowing only page and quiz; any other type id in the
        // manifest is refused, which the fault test relies on.
        ResourceTypeResolver types = new ResourceTypeResolver();
        types.addResourceType(new ResourceType("page", "Page", null));
        types.addResourceType(new ResourceType("quiz", "Quiz", null));
        return PackageReader.documentToPackage(is, types);
    }

    /**
     * The sample is kept as UTF-8 text so tests can edit it with string replacement before
     * parsing; finally closes the stream even when reading fails.
     */
    private static String sample() throws IOException {
        InputStream is = PackageReaderWriterTest.class.getResourceAsStream("/content/package.xml");
        try {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    private static Package read(String xml) throws IOException {
        // Encodes back to UTF-8 bytes because the reader takes a stream.
        return read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Everything the manifest says about resources, files, edges, dependencies and web content. */
    private static Set<String> describe(Package pkg) {
        // A TreeSet sorts and de-duplicates, so two packages compare equal whatever order their
        // members come back in; two identical lines count once.
        Set<String> lines = new TreeSet<String>();
        for (Resource r : pkg.getResources()) {
            // Resource files are appended through their string form, so their order within one
            // resource still matters.
            lines.add("resource " + r.getId() + " " + r.getResourceTypeId() + " " + r.getHref()
                    + " " + r.getTitle() + " " + r.getShortTitle() + " " + r.getResourceFiles());
            for (ResourceDependency d : r.getDependencies()) {
                lines.add("dependency " + d.getSource() + " " + d.getType().getId() + " "
                        + d.getDestination());
            }
            for (ResourceEdge e : r.getEdges()) {
                lines.add("edge " + e.getSource() + " " + e.getRelationship().getId() + " "
                        + e.getDestination() + " " + e.getPurpose());
            }
        }
        // The file volume yields untyped entries, which are cast to the content model's File type.
        for (Object f : pkg.getFileVolume().getFiles()) {
            edu.cmu.oli.content.model.File file = (edu.cmu.oli.content.model.File) f;
            lines.add("file " + file.getHref() + " " + file.getMimeType());
        }
        for (Iterator<WebContentFile> i = pkg.webContentFiles(); i.hasNext();) {
            lines.add("web_content " + i.next().getFileHref());
        }
        // The icon is used without a null check, so the sample and its rewrite must both declare
        // one.
        lines.add("icon " + pkg.getIcon().getFileHref() + " " + pkg.getIcon().getMimeType());
        return lines;
    }

    @Test
    public void writesBackWhatItReads() throws IOException {
        Package pkg = read(sample());

        // Pins the sample's content so the round trip below compares something non-trivial: three
        // resources, with p2 holding two edges and one dependency.
        assertEquals(3, pkg.getNumResources());
        assertEquals(2, pkg.getResource("p2").getNumEdges());
        assertEquals(1, pkg.getResource("p2").getNumDependencies());
        assertEquals("image/png", pkg.getIcon().getMimeType());
        assertEquals("[A. Author]", pkg.getMetadata().getAuthors().toString());

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PackageWriter.packageToStream(pkg, os);
        Package again = read(new ByteArrayInputStream(os.toByteArray()));

        assertEquals(describe(pkg), describe(again));
        // Metadata is compared with its own equals because describe leaves it out.
        assertEquals(pkg.getMetadata(), again.getMetadata());
    }

    @Test
    public void rejectsUnknownTypeDanglingReferenceAndSelfDependency() throws IOException {
        String xml = sample();
        // Each row holds text to find, its replacement, and a fragment expected in the error
        // message; for example, retyping a resource as movie hits the resolver, which knows only
        // page and quiz.
        String[][] faults = {
            { "type=\"quiz\"", "type=\"movie\"", "Unsupported resource type" },
            { "file_idref=\"f3\"", "file_idref=\"f9\"", "Unable to resolve file reference" },
            { "<edge src=\"p1\"", "<edge src=\"p9\"", "Unable to resolve resource reference" },
            { "type=\"requires\" dst=\"p1\"", "type=\"requires\" dst=\"p2\"", "cannot depend upon itself" },
        };
        for (String[] fault : faults) {
            // Confirms the sample still contains the text to replace, so a changed sample fails
            // here rather than passing with no edit made.
            assertTrue(fault[0], xml.contains(fault[0]));
            try {
                // replace changes every occurrence, and each fault is applied alone to the
                // untouched original text.
                read(xml.replace(fault[0], fault[1]));
                // Reached only if reading succeeded; fail throws AssertionError, which the catch
                // below does not intercept.
                fail(fault[2]);
            } catch (InvalidManifestException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(fault[2]));
            }
        }
    }
}
