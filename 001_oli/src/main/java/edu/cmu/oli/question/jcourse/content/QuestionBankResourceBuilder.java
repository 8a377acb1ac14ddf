/*
 * Handles question bank resources, whose only type-specific step is parsing the document as a
 * question bank to check it. A validation error is logged, and it fails the build only when
 * failOnError is set.
 */
package edu.cmu.oli.question.jcourse.content;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.tools.builder.PackagePrototype;
import edu.cmu.oli.question.InvalidDocumentException;
import edu.cmu.oli.question.OLIAssessmentReader;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;

/**
 * An assessment resource builder.
 */
public final class QuestionBankResourceBuilder
    extends AbstractAssessmentResourceBuilder {


  //
  // Methods.
  //

  protected void discoverAssessment(FilePath filePath,
                                    ResourceInfo rsrc,
                                    Document doc,
                                    PackagePrototype rsrcs)
    throws BuildException {

    // Validate the question bank.
    try {
      // The parsed result is not kept. The call matters only because it throws
      // InvalidDocumentException for an invalid bank.
      OLIAssessmentReader.parseQuestionBank(doc);
    }
    catch (InvalidDocumentException e) {
      StringBuilder buf = new StringBuilder();
      buf.append("Resource does not validate: ");
      buf.append("id=").append(rsrc.getId()).append(", ");
      buf.append("filename=").append(filePath.getName()).append(", ");
      buf.append("error=").append(e.getMessage());
      log.error(buf);
      if (failOnError()) {
        throw new BuildException(buf.toString());
      }
    }

  }

}
