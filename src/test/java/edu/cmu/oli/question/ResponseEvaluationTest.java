/*
 * Checks match-pattern evaluation for each kind of interaction in the sample: text, numeric,
 * multiple choice, ordering and hotspot. Each test takes an interaction from a fixed page and node
 * and asserts which inputs match which patterns. It uses refused to check that a bad pattern
 * raises PatternFormatException and a bad input raises InputFormatException.
 */
package edu.cmu.oli.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Response evaluation through Interaction.evaluate(matchPattern, inputValue), on the interactions
 * of the sample assessment.
 */
public class ResponseEvaluationTest {

    private static Assessment sample;

    @BeforeClass
    public static void readSample() throws Exception {
        sample = OLIAssessmentReader.parseAssessment(OLIAssessmentReaderTest.SAMPLE);
    }

    /**
     * Returns the first interaction of the question at that node; when the node is a section, the
     * section's first entry is used instead, so questions inside a section are reached through the
     * section's position.
     */
    private static Interaction input(int page, int node) {
        Sequenceable s = sample.getPage(page).getNode(node);
        if (s instanceof Section) {
            s = ((Section) s).getNodes().get(0).getEntry();
        }
        return ((Question) s).getInteraction(0);
    }

    /**
     * Passes only when evaluate throws exactly this class, since a subclass fails the equality
     * check; if evaluate returns normally, fail's AssertionError is not an Exception, so it
     * escapes the catch and fails the test.
     */
    private static void refused(Interaction in, String pattern, String input, Class<?> exception) {
        try {
            in.evaluate(pattern, input);
            fail(pattern + " / " + input);
        } catch (Exception e) {
            assertEquals(exception, e.getClass());
        }
    }

    @Test
    public void text() throws Exception {
        Interaction city = input(0, 2);
        // The sample's text interaction ignores case and surrounding spaces; a pattern between
        // slashes is a regular expression, and both null pattern and null input match.
        assertTrue(city.evaluate("Paris", "  paris "));
        assertFalse(city.evaluate("Paris", "Lyon"));
        assertTrue(city.evaluate("/.*paris.*/", "Paris, France"));
        assertTrue(city.evaluate(null, null));

        // A newly built TextInteraction compares with case, and its regular expression must cover
        // the whole input, so /P.*s/ fails on Paris!.
        Interaction exact = new TextInteraction(new Question("q"), "i1");
        assertFalse(exact.evaluate("Paris", "paris"));
        assertTrue(exact.evaluate("/P.*s/", "Paris"));
        assertFalse(exact.evaluate("/P.*s/", "Paris!"));
        refused(exact, "/a(/", "a", PatternFormatException.class);
    }

    @Test
    public void numeric() throws Exception {
        Interaction pi = input(1, 0);
        // The number after # is checked against how the input is written: 3.14 passes, while the
        // same value written as 3.140 does not.
        assertTrue(pi.evaluate("3.14#3", "3.14"));
        assertFalse(pi.evaluate("3.14#3", "3.140"));
        // Square brackets include an end and parentheses exclude it; an empty end leaves the range
        // open, so [3,) accepts 1e3, which is 1000.
        assertTrue(pi.evaluate("[3.1,3.2]", "3.2"));
        assertFalse(pi.evaluate("(3.1,3.2)", "3.2"));
        assertTrue(pi.evaluate("[3,)", "1e3"));
        // Comparison operators allow a space before the number, and a plain number compares by
        // value, so 2.5 matches 2.50.
        assertTrue(pi.evaluate(">= -1", "-1"));
        assertFalse(pi.evaluate("<-2", "-2"));
        assertTrue(pi.evaluate("!=3", "3.5"));
        assertTrue(pi.evaluate("2.5", "2.50"));
        refused(pi, "~3", "3", PatternFormatException.class);
        refused(pi, "3", "three", InputFormatException.class);

        // With scientific notation set, the input must have an exponent: 3e2 matches 300, but
        // plain 300 is an input format error.
        NumericInteraction scientific = new NumericInteraction(new Question("q"), "i1");
        scientific.setNotation(NumericNotation.SCIENTIFIC);
        assertTrue(scientific.evaluate("300", "3e2"));
        refused(scientific, "300", "300", InputFormatException.class);
    }

    @Test
    public void multipleChoiceSetOperators() throws Exception {
        MultipleChoiceInteraction primes = (MultipleChoiceInteraction) input(0, 1);
        // Choices compare as sets, so order does not count: < is proper subset, >= superset, <=
        // subset, & any shared choice, != not equal.
        assertTrue(primes.evaluate("a,b", "b,a"));
        assertTrue(primes.evaluate("<{a,b}", "a"));
        assertFalse(primes.evaluate("<{a,b}", "a,b"));
        assertTrue(primes.evaluate(">={a}", "a,c"));
        assertFalse(primes.evaluate("<={a,b}", "a,c"));
        assertTrue(primes.evaluate("&{c,d}", "a,d"));
        assertFalse(primes.evaluate("!={a,b}", "a,b"));
        assertTrue(primes.evaluate(null, ""));
        refused(primes, "?{a}", "a", PatternFormatException.class);
        // The formatted pattern upper-cases the choices and lists them in a, b order whatever
        // order the pattern gives, each one followed by a comma and a space.
        assertEquals("at least {A, B, }", primes.formatMatchPattern(">={b,a}"));

        try {
            primes.evaluate("a", "e");
            fail("e is no choice");
        } catch (InputFormatException e) {
            // The InputFormatException message must go into a MessageBundle as one message.
            MessageBundle messages = new MessageBundle();
            messages.add("i1", e.getMessage());
            assertEquals(1, messages.messagesText().size());
        }
    }

    @Test
    public void orderingWithWildcards() throws Exception {
        Interaction sizes = input(1, 1);
        assertTrue(sizes.evaluate("s,m,l", "s,m,l"));
        assertTrue(sizes.evaluate("s,*", "s,l,m"));
        // * stands for any run of items and ? for exactly one; an input of name=rank pairs is read
        // by rank, so l=3,s=1,m=2 is s,m,l, which ends in l.
        assertTrue(sizes.evaluate("*,l", "l=3,s=1,m=2"));
        assertTrue(sizes.evaluate("?,m,?", "l,m,s"));
        assertFalse(sizes.evaluate("s,*,m", "s,m,l"));
        assertFalse(sizes.evaluate("s,?", "s,m,l"));
        // An unknown item in the pattern is a pattern error, while a repeated item in the input is
        // an input error.
        refused(sizes, "s,x", "s", PatternFormatException.class);
        refused(sizes, "*", "s,s", InputFormatException.class);
        refused(sizes, "*", "s,m,l,s", InputFormatException.class);
    }

    @Test
    public void hotspot() throws Exception {
        Interaction map = input(1, 2);
        // Hotspot areas match by name and accept the same set operators as multiple choice; an
        // area that does not exist, x, is an input error.
        assertTrue(map.evaluate("s", "s"));
        assertFalse(map.evaluate("s", "n"));
        assertTrue(map.evaluate(">={s}", "n,s"));
        refused(map, "s", "x", InputFormatException.class);
    }
}
