/*
 * Handles inline assessment resources by parsing the document into an Assessment. It evaluates
 * each template question with the V3 reader into the shared template_questions_cache.json file. It
 * also checks that, in questions whose interaction count is not one, no part references more than
 * one interaction. A parse failure is logged and skips the rest unless failOnError makes it fatal.
 * ValidationVisitor reaches questions through pages, sections, pooled entries and inline pools,
 * and its anonymous subclass does the per-question work on a cache that is read once and written
 * once.
 */
package edu.cmu.oli.question.jcourse.content;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.common.xml.Material;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.PackagePrototype;
import edu.cmu.oli.question.Assessment;
import edu.cmu.oli.question.AssessmentNodeVisitorAdapter;
import edu.cmu.oli.question.InlinePoolNode;
import edu.cmu.oli.question.InvalidDocumentException;
import edu.cmu.oli.question.OLIAssessmentReader;
import edu.cmu.oli.question.OLIAssessmentV3Reader;
import edu.cmu.oli.question.Part;
import edu.cmu.oli.question.PoolEntryVisitor;
import edu.cmu.oli.question.PooledQuestion;
import edu.cmu.oli.question.PooledSection;
import edu.cmu.oli.question.Question;
import edu.cmu.oli.question.QuestionNode;
import edu.cmu.oli.question.SectionNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.jdom.Document;

/**
 * An assessment resource builder.
 */
public final class InlineAssessmentResourceBuilder
  extends AbstractAssessmentResourceBuilder {


  //
  // Methods.
  //

  protected void discoverAssessment(FilePath filePath,
                                    ResourceInfo rsrc,
                                    Document doc,
                                    PackagePrototype rsrcs)

    throws BuildException {

    // Validate the assessment.
    Assessment assessment = null;
    try {
      assessment = OLIAssessmentReader.parseAssessment(doc);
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

    // assessment is null only after a logged parse failure with failOnError off, so neither the
    // template step nor the part check runs.
    if (assessment != null) {
      processDynamicQuestions(filePath, rsrc, assessment);
    }

  }

  private void processDynamicQuestions(FilePath filePath, ResourceInfo rsrc, Assessment assessment) {
    //This is used to get the resource path to resolve the template question cache file location.
    String href = filePath.getHref();
    FileMapper fileMapper = getFileMapper();
    File activityFile = fileMapper.getLocalFile(href);
    // The cache sits in webcontent beside the last "content/" folder of the local path, e.g.
    // /course/content/webcontent/ for /course/content/x/a.xml.
    String cacheLocation = activityFile.toString().substring(0,activityFile.toString().lastIndexOf("content/")) + "content/webcontent/";
    File templateCacheFile = new File(cacheLocation + "template_questions_cache.json");
    JsonObject questionCache = new JsonObject();

    // read in the existing json cache if exists, otherwise will create a blank structure
    if(templateCacheFile.exists()){
      JsonParser parser = new JsonParser();
      try {
        // An existing cache is loaded so entries from other resources are kept. If no file exists,
        // the empty object is used.
        questionCache = parser.parse(new FileReader(templateCacheFile)).getAsJsonObject();
      } catch (FileNotFoundException e) {
      }
    }
    final JsonObject cache = questionCache;

    // evaluate each template question and cache the result
    assessment.visitPages(new ValidationVisitor(){
      @Override
      public void validateQuestion(Question question) throws BuildException {

        // evaluate the template, if any
        Material templateMaterial = question.getTemplate();
        if(templateMaterial != null){
          int i=0;
          int maxRetries = 10;
          String questionId = question.getQuestionId();
          String textResult = null;
          // Up to ten attempts are made with the V3 reader, stopping at the first non-null result.
          while(i<maxRetries){

            textResult = OLIAssessmentV3Reader.tryCreateFromTemplate(templateMaterial, questionId);
            if(textResult != null){
              break;
            }
            i++;
          }
          // We are using a concatenation of the resource id and the question id to construct a unique key for each question
          String questionIdKey = rsrc.getId() + questionId;
          log.info("Expression engine executed for resource: " + rsrc.getId() + " and question: " + questionId);
          // Ten null results fail the build regardless of failOnError. Otherwise the text is
          // stored under the resource id plus the question id, e.g. quiz1q3.
          if(textResult==null){
            throw new BuildException (href + " Unable to evaluate template question id="+questionId);
          }
          cache.addProperty(questionIdKey,textResult);
        }

        // skip the validation for questions with only one interaction
        if (question.getNumInteractions() == 1)  {
          // The template step has already run, so returning here skips only the part check.
          // Questions with zero or several interactions are still checked.
          return;
        }

        for (Part p : question.getParts()) {
          // A part may reference at most one interaction. With failOnError off, an offending part
          // is logged and the loop goes on to later parts.
          if (p.getReferencedInteractions().size() > 1) {
            StringBuilder buf = new StringBuilder();
            buf.append("Part references more than one interaction: ");
            buf.append("id=").append(rsrc.getId()).append(", ");
            buf.append("filename=").append(filePath.getName()).append(", ");
            buf.append("question=").append(question.getQuestionId()).append(", ");
            buf.append("part=").append(p.getPartId());
            log.error(buf);
            if (failOnError()) {
              throw new BuildException(buf.toString());
            }
          }
        }
      }
    });
    // write out the json cache
    try {
      // This is reached only if the walk threw nothing. A write failure is logged without failing
      // the build.
      FileUtils.forceMkdir(new File(cacheLocation));
      FileUtils.writeStringToFile(templateCacheFile, new Gson().toJson(cache), "UTF-8");
    } catch (IOException e) {
      log.error("Error writing to template_questions_cache.json file ",e);
    }
  }

  /**
   * Routes each question reached through sections, pooled sections, pooled questions and question
   * nodes to validateQuestion. Inline pools have their entries visited by this same object, so
   * pooled sections inside them recurse through visitNodes again.
   */
  private static abstract class ValidationVisitor extends AssessmentNodeVisitorAdapter implements PoolEntryVisitor {

    public void visit(PooledSection poolSection) {
      poolSection.getSection().visitNodes(this);
    }

    public void visit(PooledQuestion poolQuestion) {
      Question question = poolQuestion.getQuestion();
      validateQuestion(question);
    }

    public void visit(SectionNode sectionNode) {
      sectionNode.getSection().visitNodes(this);
    }

    public void visit(InlinePoolNode inlinePoolNode) {
      inlinePoolNode.getInlinePool().getPool().visitEntries(this);
    }

    public void visit(QuestionNode questionNode) {
      validateQuestion(questionNode.getQuestion());
    }

    /**
     * Called for every question reached, whether or not it has a template.
     */
    abstract public void validateQuestion(Question question) throws BuildException;

  }

}
