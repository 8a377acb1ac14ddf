package edu.cmu.oli.question.jcourse.content;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.common.xml.Material;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.PackagePrototype;
import edu.cmu.oli.question.InvalidDocumentException;
import edu.cmu.oli.question.OLIAssessmentReader;
import edu.cmu.oli.question.OLIAssessmentV2Reader;
import edu.cmu.oli.question.Pool;
import edu.cmu.oli.question.PoolEntry;
import edu.cmu.oli.question.Question;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.jdom.Document;

/**
 * An assessment resource builder.
 */
public final class Assessment2PoolResourceBuilder
    extends AbstractAssessmentResourceBuilder {

  //
  // Constants.
  //

  /**
   * The class logger.
   */
  private static final Logger log =
    Logger.getLogger(Assessment2PoolResourceBuilder.class);


  //
  // Methods.
  //

  protected void discoverAssessment(FilePath filePath,
                                    ResourceInfo rsrc,
                                    Document doc,
                                    PackagePrototype rsrcs)

    throws BuildException {

    // Pools only evaluate template questions. Pool parse errors are handled inside this call.
    processDynamicQuestions(filePath, rsrc, doc);

  }

  private void processDynamicQuestions(FilePath filePath, ResourceInfo rsrc, Document doc) {
    //This is used to get the resource path to resolve the template question cache file location.
    String href = filePath.getHref();
    FileMapper fileMapper = getFileMapper();
    File activityFile = fileMapper.getLocalFile(href);
    // The cache lives under the last "content/" in the local path, e.g. "/c/content/x/p.xml" maps
    // to "/c/content/webcontent/". If the path has no "content/", lastIndexOf returns -1 and
    // substring throws.
    String cacheLocation = activityFile.toString().substring(0,activityFile.toString().lastIndexOf("content/")) + "content/webcontent/";
    File templateCacheFile = new File(cacheLocation + "template_questions_cache.json");
    JsonObject questionCache = new JsonObject();

    // read in the existing json cache if exists, otherwise will create a blank structure
    if(templateCacheFile.exists()){
      JsonParser parser = new JsonParser();
      try {
        questionCache = parser.parse(new FileReader(templateCacheFile)).getAsJsonObject();
      } catch (FileNotFoundException e) {
      }
    }

    // parse the pool, instantiate every template question in it
    // and include the results in the cache
    try {
      Pool pool = OLIAssessmentReader.parsePool(doc);
      Iterator itr = pool.entries();
      while (itr.hasNext()) {
        PoolEntry poolEntry = (PoolEntry) itr.next();
        // only questions are instantiated from templates
        if (poolEntry.getPoolable() instanceof Question) {
          Question question = (Question) poolEntry.getPoolable();
          Material templateMaterial = question.getTemplate();
          if (templateMaterial != null) {
            int i = 0;
            int maxRetries = 10;
            String questionId = question.getQuestionId();
            String textResult = null;
            // Template evaluation can return null on a given attempt, so it is tried up to 10
            // times before failing.
            while (i < maxRetries) {
              textResult = OLIAssessmentV2Reader.tryCreateFromTemplate(templateMaterial, questionId);
              if (textResult != null) {
                break;
              }
              i++;
            }
            // We are using a concatenation of the pool id and the question id to construct a unique key for each question
            String questionIdKey = pool.getPoolId() + questionId;
            if (textResult == null) {
              // Raised inside the try block, so it follows the same failOnError rule as any other
              // pool parse error. In that case the cache is not written for this file.
              throw new InvalidDocumentException (href + " Unable to evaluate template question id="+questionId);
            }
            questionCache.addProperty(questionIdKey,textResult);
          }
        }

      }
      // write out the json cache
      try {
        FileUtils.forceMkdir(new File(cacheLocation));
        // A write failure is only logged and never fails the build.
        FileUtils.writeStringToFile(templateCacheFile, new Gson().toJson(questionCache), "UTF-8");
      } catch (IOException e) {
        log.error("Error writing to template_questions_cache.json file ",e);
      }
    } catch (InvalidDocumentException e) {
      StringBuilder buf = new StringBuilder();
      buf.append("Resource does not validate: ");
      buf.append("id=").append(rsrc.getId()).append(", ");
      buf.append("filename=").append(filePath.getName()).append(", ");
      buf.append("error=").append(e.getMessage());
      log.error(buf, e);
      if (failOnError()) {
        throw new BuildException(buf.toString());
      }    }
  }

}
