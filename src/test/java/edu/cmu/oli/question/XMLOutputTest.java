/*
 * Persists the parsed sample assessment in one committed transaction, along with an activity, one
 * attempt, and attempts at the first page's two questions, one of which has a current answer. It
 * then loads the attempt by id in a new entity manager and renders page 1 of it to a JDOM
 * document. The assertions cover the assessment id, the page count, the page content and both
 * rendered questions, including the stored answer shown as input_value. The factory is opened once
 * for the class and closed after all its tests.
 */
package edu.cmu.oli.question;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stores the sample assessment and an attempt at it (persistence unit "assessment2"), then
 * renders a page of the attempt, loaded by its id, with XMLOutput.
 */
public class XMLOutputTest {

    private static EntityManagerFactory factory;

    @BeforeClass
    public static void open() {
        factory = Persistence.createEntityManagerFactory("assessment2");
    }

    @AfterClass
    public static void close() {
        factory.close();
    }

    /**
     * Returns only the id, so the test reads the attempt back from the database instead of reusing
     * the objects built here.
     */
    private static Long storeAttempt() throws Exception {
        Assessment sample = OLIAssessmentReader.parseAssessment(OLIAssessmentReaderTest.SAMPLE);
        final EntityManager em = factory.createEntityManager();
        em.getTransaction().begin();
        // content block nodes do not cascade to their blocks
        em.persist(((ContentBlockNode) sample.getPage(0).getNodes().get(0)).getContentBlock());
        em.persist(sample);

        AssessmentActivity activity = new AssessmentActivity("sample", "user");
        AssessmentAttempt attempt = new AssessmentAttempt(activity, 1);
        activity.addAttempt(attempt);
        attempt.setAssessment(sample);
        attempt.setNavigationState(new NavigationState());
        attempt.setDateStarted(new Date());
        em.persist(activity);
        for (int node = 1; node <= 2; node++) {
            Question q = (Question) sample.getPage(0).getNode(node);
            QuestionAttempt qa = new QuestionAttempt(attempt, q, 1);
            // Each question attempt and the response are marked current; the rendering is expected
            // to show the current response, paris, as the capital question's input_value.
            qa.setCurrent(true);
            em.persist(qa);
            if (node == 2) {
                // Only the second node, the capital question, gets an answer.
                Response r = new Response(qa, q.getInteraction(0), "paris");
                r.setCurrent(true);
                em.persist(r);
            }
        }
        em.getTransaction().commit();
        em.close();
        return attempt.getId();
    }

    @Test
    public void rendersStoredAttemptPage() throws Exception {
        Long id = storeAttempt();
        EntityManager em = factory.createEntityManager();
        // A new entity manager means the attempt comes from the database, not from the one used to
        // store it.
        AssessmentAttempt attempt = em.find(AssessmentAttempt.class, id);
        // The options are set only on the loaded activity in memory; page-by-page chunking makes
        // the rendered page count 2 and page 1 the page with id p1.
        AssessmentOptions options = new AssessmentOptions();
        options.setChunkingMethod(ChunkingMethod.PAGE_BY_PAGE);
        attempt.getActivity().setOptions(options);

        XMLOutput output = new XMLOutput(ActivityMode.DELIVER, new Date(), TimeZone.getTimeZone("UTC"));
        // Page numbers start at 1, as chunk numbers do, so 1 selects the first page.
        Element root = output.assessmentAttemptToDocument(attempt, 1).getRootElement();
        em.close();

        assertEquals("sample", root.getAttributeValue("id"));
        assertEquals("2", root.getChild("delivery").getAttributeValue("page_count"));
        Element page = root.getChild("page");
        assertEquals("p1", page.getAttributeValue("id"));
        assertEquals("Take your time.", page.getChild("content").getChildText("p"));

        @SuppressWarnings("unchecked")
        List<Element> questions = page.getChildren("question");
        assertEquals(2, questions.size());
        Element primes = questions.get(0);
        // Question numbers start at 1, and the multiple-choice question comes first, with four
        // choices, the last of which reads 9.
        assertEquals("1", primes.getAttributeValue("number"));
        Element input = primes.getChild("input");
        assertEquals("multiple", input.getAttributeValue("select"));
        assertEquals(4, input.getChildren("choice").size());
        assertEquals("9", ((Element) input.getChildren("choice").get(3)).getText());

        Element capital = questions.get(1);
        assertEquals("What is the capital of France?", capital.getChild("body").getChildTextTrim("p"));
        assertEquals("paris", capital.getChildText("input_value"));
    }
}
