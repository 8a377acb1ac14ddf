/*
 * Turns one assessment-style XML file into a ResourceInfo and registers it with the package
 * prototype. A second pass then copies link edges onto the assessments that use pools or question
 * banks. discoverResource rejects an empty file, parses it, and checks that the root id matches
 * the file name and that title and short_title hold only text. It then runs the shared validation
 * and edge-building steps, hands type-specific work to discoverAssessment, and adds the resource
 * last. createDependencies fills the copyLinks map, and postProcessResources must run after every
 * file has been discovered because it reads that map to duplicate edges.
 */
package edu.cmu.oli.question.jcourse.content;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.tools.builder.BasicResourceBuilder;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.PackagePrototype;
import edu.cmu.oli.content.tools.builder.ResourceDependency;
import edu.cmu.oli.content.tools.builder.ResourceEdge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Subclasses supply discoverAssessment. Each instance keeps copyLinks, which maps a referenced
 * pool or question bank id to the ids of the resources that reference it. The shown code never
 * clears this map, so it grows across every resource one builder discovers.
 */
public abstract class AbstractAssessmentResourceBuilder
    extends BasicResourceBuilder {

  //
  // Fields.
  //

  private Map<String, List<String>> copyLinks =
    new HashMap<String, List<String>>();


  //
  // BasicResourceBuilder :: Methods.
  //

  public void init()
    throws BuildException {

    // Nothing to do.

  }

  /**
   * The id is read from the parsed root element, so parsing must come before the id check. Every
   * validation and edge step runs before validateAndAddResource, so a step that throws keeps the
   * resource out of the prototype.
   */
  public void discoverResource(FilePath filePath, PackagePrototype rsrcs)
    throws BuildException {

    // Validate args.
    if (filePath == null) {
      throw new NullPointerException("'filePath' cannot be null");
    }
    if (rsrcs == null) {
      throw new NullPointerException("'rsrcs' cannot be null");
    }

    // The concrete builder's resource type labels the log lines and the parse error message, and
    // becomes the type of the new ResourceInfo.
    ResourceType resourceType = getResourceType();
    FileMapper fileMapper = getFileMapper();
    String href = filePath.getHref();
    // The local file and the manifest entry both come from the same href. The local file is what
    // gets read, and the manifest entry is stored on the resource.
    File file = fileMapper.getLocalFile(href);
    edu.cmu.oli.content.model.File manifestFile = fileMapper.getManifestFile(href);
    log.info("Creating " + resourceType.getName().toLowerCase() +
             " resource: " + filePath);

    // Reject an empty resource file.
    if (file.length() == 0) {
      // An empty file always fails the build, whatever failOnError says. The id and title checks
      // below, by contrast, only log when failOnError is false.
      StringBuilder buf = new StringBuilder();
      buf.append("File contains zero bytes, empty file: ");
      buf.append("href=").append(href);
      log.error(buf);
      throw new BuildException(buf.toString());
    }

    // Parse the resource file.
    Document doc;
    try {
      // Both I/O errors and XML parse errors always abort with a BuildException. Only the I/O case
      // is logged here.
      doc = getXMLDocumentParser().parseDocument(file, true);
    }
    catch (IOException e) {
      StringBuilder buf = new StringBuilder();
      buf.append("I/O error while loading resource file: ");
      buf.append("file=").append(file);
      log.error(buf, e);
      throw new BuildException(buf.toString(), e);
    }
    catch (JDOMException e) {
      String context = "Error while parsing " +
        resourceType.getName().toLowerCase() + " XML.";
      throw new BuildException(context, e);
    }

    // Create the resource.
    Element rootElem = doc.getRootElement();
    String filename = filePath.getName();
    String rsrcId = rootElem.getAttributeValue("id");
    // The file name must be the id plus ".xml": id quiz1 needs quiz1.xml. If there is no id
    // attribute, the string concatenation yields "null.xml".
    if (!filename.equals(rsrcId + ".xml")) {
      StringBuilder buf = new StringBuilder();
      buf.append("Resource ID does not match filename: ");
      buf.append("id=").append(rsrcId).append(", ");
      buf.append("filename=").append(filename);
      log.error(buf);
      if (failOnError()) {
        throw new BuildException(buf.toString());
      }
    }
    // When the name check only logged, the resource is still created under the root id, so the id,
    // not the file name, identifies it.
    ResourceInfo rsrc = new ResourceInfo(rsrcId, resourceType, manifestFile);

    // Create the resource title.
    Element elemTitle = rootElem.getChild("title");
    if (elemTitle != null) {
      // getChildren lists element children only. Plain text passes, while nested markup such as an
      // em element is logged, or rejected when failOnError is set.
      if (!elemTitle.getChildren().isEmpty()) {
        StringBuilder buf = new StringBuilder();
        buf.append("Document title may contain only text, XML was ");
        buf.append("found within title:");
        buf.append("resource=").append(rsrcId).append(", ");
        buf.append("href=").append(href);
        log.error(buf);
        if (failOnError()) {
          throw new BuildException(buf.toString());
        }
      }
      // getTextNormalize trims and collapses the element's own text, so "  Unit   1 " becomes
      // "Unit 1". Text inside nested elements is left out, so "A <em>B</em> C" gives "A C".
      rsrc.setTitle(elemTitle.getTextNormalize());
    }

    // Create the resource short title.
    Element elemShortTitle = rootElem.getChild("short_title");
    if (elemShortTitle != null) {
      if (!elemShortTitle.getChildren().isEmpty()) {
        StringBuilder buf = new StringBuilder();
        buf.append("Short title may contain only text, XML was ");
        buf.append("found within title:");
        buf.append("resource=").append(rsrcId).append(", ");
        buf.append("href=").append(href);
        log.error(buf);
        if (failOnError()) {
          throw new BuildException(buf.toString());
        }
      }
      // Same rule and normalization as the title: a logged error still leaves the short title set
      // from the element's own text.
      rsrc.setShortTitle(elemShortTitle.getTextNormalize());
    }

    // Create the edges.
    validateActivity(filePath, rsrc, doc);
    validateImageInputs(filePath, rsrc, doc);
    indexObjectives(rsrc, doc);
    createLinkEdges(rsrc, doc, rsrcs);
    createDependencies(rsrc, doc, rsrcs);
    // The type-specific hook runs after all the common checks. It can still throw a BuildException
    // to keep the resource from being added.
    discoverAssessment(filePath, rsrc, doc, rsrcs);

    // Add the resource.
    rsrcs.validateAndAddResource(rsrc);

  } // End discoverResource().

  /**
   * Call only once discoverResource has run for every file, since copyLinks and the edge set are
   * complete only then.
   */
  public void postProcessResources(PackagePrototype rsrcs) {

    // Create any "copy links" discovered while discovering the resources.
    if (!copyLinks.isEmpty()) {
      // New edges are collected first and added after the loop, so the edge set is not changed
      // while rsrcs.edges() is still being iterated.
      List<ResourceEdge> newEdges = new ArrayList<ResourceEdge>();
      for (Iterator i = rsrcs.edges(); i.hasNext();) {
        ResourceEdge edge = (ResourceEdge) i.next();
        // Example: if assessments a1 and a2 both hold a pool_ref to p1, copyLinks maps p1 to [a1,
        // a2]. Each edge p1 -> X then yields a1 -> X and a2 -> X, with the same relationship,
        // purpose and destination type.
        List<String> newSources = copyLinks.get(edge.getSource());
        if (newSources != null) {
          for (String s : newSources) {
            ResourceEdge newEdge =
              new ResourceEdge(s, edge.getRelationship(), edge.getDestination());
            newEdge.setPurpose(edge.getPurpose());
            newEdge.setDestinationType(edge.getDestinationType());
            newEdges.add(newEdge);
          }
        }
      }
      for (ResourceEdge e : newEdges) {
        rsrcs.addResourceEdge(e);
      }
    }

    // Validate the learning objectives.
    validateObjectives(rsrcs);

  } // End postProcessResources().


  //
  // Methods.
  //

  /**
   * Discover any assessment-specific resource information and create the
   * edges.  Subclasses should override this method to handle assessment-
   * specific types of analysis, complaining about bad instances.
   *
   * @param filePath    The assessment content file.
   * @param rsrc        The assessment resource.
   * @param doc         The assessment document.
   * @param rsrcs       The other resources into which assessment-derived
   *                    dependecies will be added.
   */
  protected abstract void discoverAssessment(FilePath filePath,
                                             ResourceInfo rsrc,
                                             Document doc,
                                             PackagePrototype rsrcs)
    throws BuildException;

  /**
   * Validate every image input contained within the document.
   *
   * @param filePath    The assessment content file.
   * @param rsrc        The assessment resource.
   * @param doc         The assessment document.
   */
  protected void validateImageInputs(FilePath filePath,
                                     ResourceInfo rsrc,
                                     Document doc)
    throws BuildException {

    // Validate args.
    if (filePath == null) {
      throw new NullPointerException("'filePath' cannot be null");
    }
    if (rsrc == null) {
      throw new NullPointerException("'rsrc' cannot be null");
    }
    if (doc == null) {
      throw new NullPointerException("'doc' cannot be null");
    }

    // Validate each image input.
    Collection<Element> imgInputList;
    try {
      // Matches image_input elements at any depth. An empty result passes nothing to
      // validateImage.
      imgInputList = (Collection<Element>) getXPathInstance("//image_input").selectNodes(doc);
    }
    catch (JDOMException e) {
      // An XPath failure becomes an unchecked exception, so failOnError does not apply to it.
      log.fatal("Unexpected error while searching document.", e);
      throw new RuntimeException(e);
    }
    for (Iterator<Element> i = imgInputList.iterator(); i.hasNext();) {
      Element imgInput = (Element) i.next();
      validateImage(filePath, rsrc, imgInput);
    }

  } // End validateImageInputs().

  // Create and index any dependencies found in the assessment file.
  private void createDependencies(ResourceInfo r,
                                  Document d,
                                  PackagePrototype p)
    throws BuildException {

    // Search for all pool and question bank references.
    Collection<Element> activityRefs;
    try {
      // The XPath union selects both pool_ref and question_bank_ref elements anywhere in the
      // document.
      activityRefs = (Collection<Element>)
        getXPathInstance("//pool_ref | //question_bank_ref").selectNodes(d);
    }
    catch (JDOMException e) {
      log.fatal("Unexpected error while searching document.", e);
      throw new RuntimeException(e);
    }
    for (Iterator<Element> i = activityRefs.iterator(); i.hasNext();) {
      Element elem = (Element) i.next();

      // Create the dependency.
      String activityId = elem.getAttributeValue("idref");
      // Each reference becomes a UTILIZES dependency from this resource to the element's idref
      // value, tagged with this builder's resource type as the source type.
      ResourceDependency dep =
        new ResourceDependency(r.getId(),
                               DependencyType.UTILIZES,
                               activityId);
      dep.setSourceType(getResourceType().getId());

      // Only these two element names can match the XPath, so exactly one branch sets the
      // destination type.
      if("pool_ref".equals(elem.getName())){
        dep.setDestinationType("x-oli-assessment2-pool");
      } else if ("question_bank_ref".equals(elem.getName())){
        dep.setDestinationType("x-oli-question_bank");
      }
      p.addResourceDependency(dep);


      // Create the copy link from the dependency.
      List<String> copies = copyLinks.get(activityId);
      if (copies == null) {
        copies = new ArrayList<String>(5);
        copyLinks.put(activityId, copies);
      }
      copies.add(r.getId());
    }

  } // End createDependencies().

}
