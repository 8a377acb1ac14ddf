/*
 * Tests the assessment readers against the sample file on disk and XML resources on the classpath.
 * Each test parses a document and checks the model that comes out: titles, counts, interaction
 * settings and question numbering. The later tests check failures instead, expecting an
 * InvalidDocumentException for a document of the wrong type, a wrong version, an undeclared
 * element, or an external entity that the catalog does not map.
 */
package edu.cmu.oli.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * The readers, through OLIAssessmentReader's File and InputStream overloads, which validate
 * against the DTDs in dtd/ (resolved by dtd/catalog.xml).
 */
public class OLIAssessmentReaderTest {

    /**
     * Relative path, resolved against the JVM's working directory. The last test also reads this
     * file as text and rewrites its doctype.
     */
    static final File SAMPLE = new File("examples/assessment/sample.xml");

    /**
     * Resources are looked up under /question/ on the test classpath. A missing name yields null
     * from getResourceAsStream rather than an exception.
     */
    static InputStream data(String name) {
        return OLIAssessmentReaderTest.class.getResourceAsStream("/question/" + name);
    }

    @Test
    public void readsVersion2Assessment() throws Exception {
        // Uses the File overload; the other tests pass InputStreams.
        Assessment a = OLIAssessmentReader.parseAssessment(SAMPLE);
        assertEquals("Sample quiz", a.getTitle());
        assertEquals(Integer.valueOf(3), a.getAttemptsMaxPossible());
        assertEquals("Five short questions on two pages.",
                a.getIntroduction().getElement().getChildText("p"));
        assertEquals(2, a.getNumPages());
        assertEquals(3, a.getPage(0).getNumNodes());

        // Node index 2 is the third of the page's three nodes. The cast throws ClassCastException
        // if the sample's node order changes.
        Question capital = (Question) a.getPage(0).getNode(2);
        TextInteraction city = (TextInteraction) capital.findInteractionByLocalId("city");
        assertEquals(TextInteraction.Style.SHORT_ANSWER, city.getStyle());
        assertEquals(InputSize.SMALL, city.getSize());
        assertFalse(city.isCaseSensitive());
        assertEquals(3, capital.getPart(0).getNumResponseConditions());

        // numbering runs on across pages and into sections
        Section numbers = (Section) a.getPage(1).getNode(0);
        assertEquals(Integer.valueOf(3), ((QuestionNode) numbers.getNodes().get(0)).getQuestionNumber());
        ImageHotspotInteraction map = (ImageHotspotInteraction)
                ((Question) a.getPage(1).getNode(2)).getInteraction(0);
        assertEquals("map.png", map.getImagePath());
        assertEquals(200, map.getImageWidth());
        assertEquals("south", map.getHotspot("s").getLabel());
    }

    @Test
    public void readsInlineAssessmentWithMathML() throws Exception {
        // This resource has no attempt limit, and the reader reports that as null, not zero.
        Assessment a = OLIAssessmentReader.parseAssessment(data("inline-assessment.xml"));
        assertNull(a.getAttemptsMaxPossible());
        Page page = a.getPage(0);

        Question eq = (Question) page.getNode(0);
        assertEquals(NumericNotation.DECIMAL, ((NumericInteraction) eq.getInteraction(0)).getNotation());
        Namespace mathml = Namespace.getNamespace("http://www.w3.org/1998/Math/MathML");
        // JDOM's getChild without a Namespace matches only un-namespaced elements, so the MathML
        // namespace must be passed at each step or the lookup returns null.
        assertEquals("x", eq.getBody().getElement().getChild("p").getChild("math", mathml).getChildText("mi", mathml));

        assertEquals("pool3", ((Selection) page.getNode(1)).getPoolIdref());
        // Reads through getNodes() rather than getNode(int), so both accessors are exercised on
        // the same page.
        assertEquals(Integer.valueOf(2), ((QuestionNode) page.getNodes().get(2)).getQuestionNumber());
    }

    @Test
    public void readsPools() throws Exception {
        Pool pool2 = OLIAssessmentReader.parsePool(data("pool2.xml"));
        assertEquals("Pool", pool2.getTitle());
        assertEquals(2, pool2.getNumEntries());
        assertTrue(pool2.getPoolable(1) instanceof Section);

        Pool pool3 = OLIAssessmentReader.parsePool(data("pool3.xml"));
        assertEquals("two", ((Question) pool3.getPoolable(0)).getQuestionId());
    }

    @Test
    public void readsQuestionBank() throws Exception {
        // The validating SAXBuilder builds the Document here, so parseQuestionBank receives a
        // parsed tree rather than a stream.
        Document doc = new SAXBuilder(true).build(data("bank.xml"));
        assertEquals("bank", OLIAssessmentReader.parseQuestionBank(doc).getQuestionBankId());

        // The bank's questions, each read as parseQuestionBank reads it.
        Question essay = OLIAssessmentV2Reader.parseQuestion(doc.getRootElement().getChild("essay"));
        assertEquals(ScoringMethod.INSTRUCTOR, essay.getScoringMethod());
        GradingCriteria criteria = essay.getPart(0).getGradingCriteria(0);
        assertEquals(Integer.valueOf(5), criteria.getScore());
        assertEquals("A proof.", criteria.getDisplayName());

        MultipleChoiceInteraction blank = (MultipleChoiceInteraction) OLIAssessmentV2Reader.parseQuestion(
                doc.getRootElement().getChild("fill_in_the_blank")).getInteraction(0);
        assertEquals(MultipleChoiceInteraction.Style.FILL_IN_THE_BLANK, blank.getStyle());
        assertEquals("i1", blank.getInteractionId());
    }

    @Test
    public void refusesWrongDocuments() throws Exception {
        try {
            OLIAssessmentReader.parseAssessment(data("pool2.xml"));
            fail("a pool is not an assessment");
        } catch (InvalidDocumentException e) {
            // Passing the message as the assertion text shows the actual wording if the expected
            // phrase is absent.
            assertTrue(e.getMessage(), e.getMessage().contains("wrong public ID"));
        }
        // Built in memory with no parsing. The doctype carries an Inline Assessment public ID, so
        // any rejection must come from the reader's checks on the Document it is handed.
        Document v3Bank = new Document(new Element("question_bank").setAttribute("id", "b"),
                new DocType("question_bank", "-//Carnegie Mellon University//DTD Inline Assessment 1.4//EN", "b.dtd"));
        try {
            OLIAssessmentReader.parseQuestionBank(v3Bank);
            fail("there are no version 3 question banks");
        } catch (InvalidDocumentException expected) {
        }
        // The public ID is a valid pool ID, so the error must come from DTD validation finding the
        // undeclared quiz element.
        String undeclared = "<!DOCTYPE pool PUBLIC \"-//Carnegie Mellon University//DTD Assessment Pool 2.0//EN\""
                + " \"pool.dtd\"><pool id=\"p\"><quiz/></pool>";
        try {
            OLIAssessmentReader.parsePool(new ByteArrayInputStream(undeclared.getBytes("UTF-8")));
            fail("the DTD declares no quiz element");
        } catch (InvalidDocumentException expected) {
        }
    }

    /** Even where the JVM lets references that the catalog does not map through, they do not load. */
    @Test
    public void loadsOnlyTheDtdsOfTheCatalog() throws Exception {
        // The entity file holds only a comment. If the parse fails, that is because loading the
        // file was refused, not because of what it contains.
        File extra = File.createTempFile("extra", ".ent");
        extra.deleteOnExit();
        Files.write(extra.toPath(), "<!-- further declarations -->".getBytes("UTF-8"));
        // Adds an internal subset that declares and expands a parameter entity pointing at the
        // temp file's file: URI. If the sample's doctype does not end with this exact text,
        // nothing is replaced, the parse succeeds, and fail is reached.
        String xml = new String(Files.readAllBytes(SAMPLE.toPath()), "UTF-8").replace("assessment_2_4.dtd\">",
                "assessment_2_4.dtd\" [<!ENTITY % extra SYSTEM \"" + extra.toURI() + "\"> %extra;]>");
        // With this JDK catalog setting, references the catalog cannot match are passed on instead
        // of raising an error. The expected exception must therefore come from the reader's own
        // refusal.
        System.setProperty("javax.xml.catalog.resolve", "continue");
        try {
            OLIAssessmentReader.parseAssessment(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            fail("the catalog does not map " + extra);
        } catch (InvalidDocumentException expected) {
        } finally {
            // Cleared in finally so the setting does not leak into later tests in the same JVM.
            System.clearProperty("javax.xml.catalog.resolve");
        }
    }
}
