/*
 * Checks that organization manifests survive a round trip: a validated JDOM document becomes an
 * OrganizationManifest through OrganizationReader, is written back by OrganizationWriter, and the
 * written text is parsed and read again. Sameness is judged on written text, so a second write of
 * the re-read manifest must give exactly the string of the first write. The full form keeps items
 * in a separate items element with a package reference, while the simple form writes each item
 * where it is used. One test deletes an item after parsing to show the reader refuses a reference
 * that no longer resolves.
 */
package edu.cmu.oli.content.model.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.cmu.oli.content.model.GrainSize;
import edu.cmu.oli.content.model.PreconditionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

/**
 * Reads the sample organization (validated through the catalog) and writes it in the full and
 * the simple form; each written form must read back to the same structure.
 */
public class OrganizationReaderWriterTest {

    /**
     * Every test reads through here, so any exception the reader throws reaches the test
     * unchanged.
     */
    private static OrganizationManifest read(Document doc) {
        return OrganizationReader.documentToManifest(doc);
    }

    private static Document parse(String xml) throws IOException, JDOMException {
        // The true flag turns on validation, so text the writer produced must be valid against its
        // declared DTD or building throws JDOMException; each round trip is therefore a validity
        // check as well.
        return new SAXBuilder(true).build(new StringReader(xml));
    }

    private static String write(OrganizationManifest mnfst, boolean simple) throws IOException {
        // The writer fills an in-memory stream whose bytes are decoded as UTF-8, so two writes can
        // be compared as plain strings.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        OrganizationWriter.manifestToStream(mnfst, os, simple);
        return new String(os.toByteArray(), StandardCharsets.UTF_8);
    }

    private static OrganizationManifest sample() throws IOException, JDOMException {
        // Each call parses and validates the sample afresh, so a test may change its copy of the
        // manifest without affecting other tests.
        return read(new SAXBuilder(true).build(
                OrganizationReaderWriterTest.class.getResource("/content/organization.xml")));
    }

    @Test
    public void writesTheFullFormItReads() throws IOException, JDOMException {
        OrganizationManifest mnfst = sample();

        // The sample uses the full form with a separate items section, so the reader must not mark
        // it simplified.
        assertFalse(mnfst.isSimplified());
        // Walks from the first sequence to its first ordered child and then to that child's first
        // child; the casts throw ClassCastException if the sample's nesting changes.
        Segment course = (Segment) mnfst.getSequences().getOrdered(0);
        Segment unit = (Segment) course.getOrdered(0);
        assertEquals(GrainSize.UNIT, unit.getGrainSize());
        assertEquals("intro", ((ItemRef) unit.getOrdered(0)).getIdref());
        // Position 2 of the unit is an include whose string form joins its package reference and
        // target id with a double colon.
        Include include = (Include) unit.getOrdered(2);
        assertEquals("other_org-2.0::u9", include.toString());
        assertEquals(GrainSize.MODULE, include.getGrainSize());
        assertEquals(PreconditionType.COMPLETED, unit.preconditions().next().getCondition());
        assertEquals(2, unit.getNumSupplements());
        assertEquals("More", unit.supplementGroups().next().getTitle());
        // Three items in all, including the help item that quiz1 refers to; the package reference
        // of the items section is checked because the simple form drops it.
        assertEquals(3, mnfst.getNumTotalItems());
        assertEquals("help-1.0::h1",
                ((Item) mnfst.getItem("quiz1_help")).getResourceRef().toString());
        assertEquals(1, mnfst.getItem("quiz1").getNumPreconditions());
        assertEquals("stats-1.0", mnfst.getItems().getPackageRef().toString());

        String full = write(mnfst, false);
        // Comparing a second write with the first, rather than with the source XML, leaves the
        // source's own formatting out of the comparison.
        assertEquals(full, write(read(parse(full)), false));
    }

    @Test
    public void writesSegmentInsideUnordered() throws IOException, JDOMException {
        // The sample text gets an unordered block with a section inserted before each closing unit
        // tag; replace changes every occurrence, and the section reuses the existing intro item.
        String xml = new String(OrganizationReaderWriterTest.class.getResourceAsStream("/content/organization.xml")
                .readAllBytes(), StandardCharsets.UTF_8).replace("</unit>",
                "<unordered><section id=\"s1\"><title>Extra</title><itemref idref=\"intro\"/></section></unordered></unit>");
        OrganizationManifest mnfst = read(parse(xml));
        Segment unit = (Segment) ((Segment) mnfst.getSequences().getOrdered(0)).getOrdered(0);
        // The unordered child must come back as a Segment with section grain, not as an item
        // reference.
        assertEquals(GrainSize.SECTION, ((Segment) unit.unordered().next()).getGrainSize());

        String full = write(mnfst, false);
        // The whole written text is the assertion message, so a failure shows what the writer
        // produced.
        assertTrue(full, full.contains("<section id=\"s1\">"));
        assertEquals(full, write(read(parse(full)), false));
    }

    @Test
    public void writesTheSimpleFormWithItemsInPlace() throws IOException, JDOMException {
        OrganizationManifest mnfst = sample();

        String simple = write(mnfst, true);
        Document doc = parse(simple);
        // In the simple form no items element remains and item definitions appear inline, yet the
        // text must still pass validating parse.
        assertNull(doc.getRootElement().getChild("items"));
        assertTrue(simple.contains("<item id=\"quiz1\""));

        OrganizationManifest again = read(doc);
        // Reading the simple form marks the manifest simplified, and writing it simple again
        // yields identical text.
        assertTrue(again.isSimplified());
        assertEquals(simple, write(again, true));

        // The full form of both differs only by the package reference, which the simple form
        // leaves to the organization builder.
        mnfst.getItems().setPackageRef(null);
        assertEquals(write(mnfst, false), write(again, false));
    }

    @Test(expected = InvalidManifestException.class)
    public void rejectsReferenceToMissingItem() throws IOException, JDOMException {
        Document doc = new SAXBuilder(true).build(
                OrganizationReaderWriterTest.class.getResource("/content/organization.xml"));
        // The first item is removed from a document that was already validated, so only the
        // reader's own checks can catch the dangling reference left behind in the sequences.
        doc.getRootElement().getChild("items").getChildren("item").remove(0);
        read(doc);
    }
}
