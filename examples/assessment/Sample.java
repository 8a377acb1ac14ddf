/*
 * Parses the sample assessment, walks to one question, scores a response against its response
 * conditions, then builds every chunking method over the same assessment to compare page counts.
 * The casts and fixed indexes rely on the layout of sample.xml, so a file with another structure
 * fails with a ClassCastException or an index error.
 */
import java.io.File;

import edu.cmu.oli.question.Assessment;
import edu.cmu.oli.question.ChunkingMethod;
import edu.cmu.oli.question.OLIAssessmentReader;
import edu.cmu.oli.question.Question;
import edu.cmu.oli.question.ResponseCondition;
import edu.cmu.oli.question.ResponseCriteria;
import edu.cmu.oli.question.Section;

/**
 * Reads the sample assessment, evaluates a response (first argument, default 3.14) to its
 * numeric question and prints the number of pages each chunking method gives.
 */
public class Sample {
    public static void main(String[] args) throws Exception {
        Assessment assessment = OLIAssessmentReader.parseAssessment(new File("examples/assessment/sample.xml"));
        String response = args.length > 0 ? args[0] : "3.14";
        // Takes page 1, casts its first node to a Section, and casts the entry of that section's
        // first node to the Question.
        Question pi = (Question) ((Section) assessment.getPage(1).getNode(0)).getNodes().get(0).getEntry();
        // Only the first criteria of each condition is evaluated; the first match prints its score
        // and stops the loop, so nothing is printed when no condition matches.
        for (ResponseCondition condition : pi.getPart(0).getResponseConditions()) {
            ResponseCriteria criteria = condition.getCriteria().get(0);
            if (criteria.getInteraction().evaluate(criteria.getMatchPattern(), response)) {
                System.out.println(pi.getQuestionId() + ": " + response + " matches "
                        + criteria.getMatchPattern() + ", score " + condition.getScore());
                break;
            }
        }
        for (ChunkingMethod method : ChunkingMethod.values()) {
            System.out.println(method + ": " + method.getChunkifier(assessment).getTotalChunks() + " page(s)");
        }
    }
}
