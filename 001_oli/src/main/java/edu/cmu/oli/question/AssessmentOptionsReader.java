package edu.cmu.oli.question;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Can convert an XML document into a {@link AssessmentOptions} instance.
 */
public class AssessmentOptionsReader {
   /**
    * Reads the supplied <code>file</code> and converts the XML into a
    * {@link AssessmentOptions} object.
    * @param file containing an XML document conforming to the JDOM package style
    * @return an {@link AssessmentOptions} based on the supplied XML document
    * @throws IOException when an error occurs reading the file
    * @throws InvalidDocumentException if the file's XML is invalid
    */
   public static AssessmentOptions parseAssessmentOptions(File file)
                                    throws IOException, InvalidDocumentException {
      if (file == null) {
         throw new NullPointerException("'file' cannot be null");
      }

      // The stream is closed in finally even when parsing throws, and a close failure surfaces as
      // IOException.
      InputStream is = null;
      try {
         is = new FileInputStream(file);
         return parseAssessmentOptions(is);
      } finally {
         if (is != null) {
            is.close();
         }
      }
   }

   /**
    * Reads the supplied <code>is</code> and converts the XML into a
    * {@link AssessmentOptions} object.
    * @param is stream containing an XML document conforming to the JDOM package
    * style
    * @return an {@link AssessmentOptions} based on the supplied XML document
    * @throws IOException when an error occurs reading the file
    * @throws InvalidDocumentException if the stream's XML is invalid
    */
   public static AssessmentOptions parseAssessmentOptions(InputStream is)
                                    throws IOException, InvalidDocumentException {
      if (is == null) {
         throw new NullPointerException("'is' cannot be null");
      }

      // need to (1) validate document against schema; (2) convert the JDOM
      // document into a AssessmentOptions document (by class)
      SAXBuilder builder = new SAXBuilder(true); // TRUE to enable validation
      // external general entities are not resolved
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      Document doc = null;
      try {
         doc = builder.build(is);
      } catch (JDOMException jdomExc) {
         throw new InvalidDocumentException("Error while parsing assessment options XML.",
                                            jdomExc);
      }

      return parseAssessmentOptions(doc);
   }

   /**
    * Reads the supplied <code>doc</code> and converts the XML into a
    * {@link AssessmentOptions} object.
    * @param doc containing an XML document conforming to the JDOM package style
    * @return an {@link AssessmentOptions} based on the supplied XML document
    * @throws InvalidDocumentException if the document's root element is not
    * <code>options</code>
    */
   public static AssessmentOptions parseAssessmentOptions(Document doc)
                                                      throws InvalidDocumentException {
      if (doc == null) {
         throw new NullPointerException("'doc' cannot be null");
      }

      Element root = doc.getRootElement();
      // Only the root element name is checked here; the children are read by the private overload.
      if (!"options".equals(root.getName())) {
         throw new InvalidDocumentException("Document does not contain " +
                                            "assessment options, wrong root element: " +
                                            root.getName());
      }

      return parseAssessmentOptions(root);
   }

   /**
    * Generates assessment options from an XML representation.
    */
   private static AssessmentOptions parseAssessmentOptions(Element root) {
      // Starts from the class defaults, so any element left out keeps its default value.
      AssessmentOptions options = new AssessmentOptions();

      // attempts
      Element attempts = root.getChild("attempts");
      if (attempts != null) {
         String attemptsAttempts = attempts.getAttributeValue("max");
         // An attempts element without max sets null, which differs from the default of -1 used
         // when the element is absent.
         if (attemptsAttempts == null) {
            options.setMaxAttempts(null);
         } else {
            // A non-numeric max throws NumberFormatException, which is not wrapped as
            // InvalidDocumentException.
            options.setMaxAttempts(Integer.parseInt(attemptsAttempts));
         }
      }

      // password
      Element password = root.getChild("password");
      if (password != null) {
         options.setPassword(password.getText());
      }

      // scoring model
      Element scoring = root.getChild("scoring");
      if (scoring != null) {
         // valueOf is case-sensitive; a missing attribute throws NullPointerException and an
         // unknown name throws IllegalArgumentException.
         ScoringModel scoringModel = ScoringModel.valueOf(scoring.getAttributeValue("model"));
         options.setScoringModel(scoringModel);
      }

      // deadline date
      Element deadlines = root.getChild("deadlines");
      if (deadlines != null) {
         // Any value other than exactly "true", including a missing attribute, gives false.
         boolean lateStart = "true".equals(deadlines.getAttributeValue("late_start"));
         options.setLateStart(lateStart);

         String timeLimitStr = deadlines.getAttributeValue("time_limit");
         if (timeLimitStr == null) {
            options.setTimeLimit(null);
         } else {
            options.setTimeLimit(Integer.parseInt(timeLimitStr));
         }

         String gracePeriodStr = deadlines.getAttributeValue("grace_period");
         if (gracePeriodStr == null) {
            // When grace_period is missing this sets 0 instead of keeping the default of 3.
            options.setGracePeriod(0);
         } else {
            options.setGracePeriod(Integer.parseInt(gracePeriodStr));
         }

         // late_submission is required whenever deadlines is present, since valueOf fails on null.
         options.setLateMode(LateSubmissionMode.valueOf(deadlines.getAttributeValue("late_submission")));
      }

      // chunking
      Element chunking = root.getChild("chunking");
      if (chunking != null) {
         options.setChunkingMethod(ChunkingMethod.valueOf(chunking.getAttributeValue("method")));
      }

      Element navigation = root.getChild("navigation");
      if (navigation != null) {
         options.setNavigation(Navigation.valueOf(navigation.getAttributeValue("mode")));
      }

      Element hints = root.getChild("hints");
      if (hints != null) {
         // When the element is present without enable="true", hints are turned off even though the
         // default is on.
         options.setEnableHints("true".equals(hints.getAttributeValue("enable")));
      }

      Element review = root.getChild("review");
      if (review != null) {
         options.setEnableReview("true".equals(review.getAttributeValue("enable")));
      }

      Element feedback = root.getChild("feedback");
      if (feedback != null) {
         options.setFeedbackMode(FeedbackMode.valueOf(feedback.getAttributeValue("mode")));
      }

      return options;
   }
}
