package edu.cmu.oli.content.tools.builder.plugins;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.tools.builder.BasicResourceBuilder;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.PackagePrototype;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Resource discoverer to read discussion descriptions.
 */
public final class DiscussionResourceBuilder extends BasicResourceBuilder {
  /**
   * No setup is needed; every value this builder uses is read from the driver on each call.
   */
  @Override
  public void init() throws BuildException {
    return;
  }

  /**
   * Discover an XML based resource and add it to the package as a ResourceInfo and any needed
   * ResourceDependency objects.
   *
   * @param resourceFilePath path to resource
   * @param pkgBuildProto package prototype
   */
  @Override
  public void discoverResource(final FilePath resourceFilePath,
                               final PackagePrototype pkgBuildProto)
      throws BuildException {

    // If the file path argument is null, throw a NPE.
    if (resourceFilePath == null) {
      throw new NullPointerException("'filePath' cannot be null");
    }

    // If the package prototype argument is null, throw a NPE.
    if (pkgBuildProto == null) {
      throw new NullPointerException("'rsrcs' cannot be null");
    }

    // Retrieve values from the driver.
    final ResourceType type = this.getResourceType();
    final FileMapper fileMapper = this.getFileMapper();

    // Get local and manifest views of resource.
    final String fileHref = resourceFilePath.getHref();
    // The local file is the one parsed; the manifest file is what the ResourceInfo records.
    final File localFile = fileMapper.getLocalFile(fileHref);
    final edu.cmu.oli.content.model.File manifestFile = fileMapper.getManifestFile(fileHref);

    // Inform user of the resource file being parsed.
    this.log.info("Creating discussion resource: " + resourceFilePath);

    // Check for empty file.
    if (localFile.length() == 0L) {
      // An empty file is always fatal, whatever failOnError says.
      StringBuilder msg = new StringBuilder();
      msg.append("File contains zero bytes, empty file: ");
      msg.append("href=").append(fileHref);
      this.log.error(msg);
      throw new BuildException(msg.toString());
    }

    // Load the XML file as a JDOM document.
    Document xmlDoc;
    try {
      // A JDOM parse error is rethrown without being logged first, unlike the I/O branch.
      xmlDoc = this.getXMLDocumentParser().parseDocument(localFile, true);
    } catch (IOException e) {
      StringBuilder msg = new StringBuilder();
      msg.append("I/O error while loading resource file: ");
      msg.append("file=").append(localFile);
      this.log.error(msg, e);
      throw new BuildException(msg.toString(), e);
    } catch (JDOMException e) {
      final String msg = "Error while parsing discussion XML."
          + e.getMessage();
      throw new BuildException(msg, e);
    }

    // Retrieve the document's root element.
    Element rootElement = xmlDoc.getRootElement();

    // Make sure the document's root element is 'discussion'.
    if (!"discussion".equals(rootElement.getName())) {
      // A wrong root element is always fatal.
      StringBuilder msg = new StringBuilder();
      msg.append("Invalid discussion document. Root element ");
      msg.append("must be named 'discussion': href=").append(fileHref);
      this.log.error(msg);
      throw new BuildException(msg.toString());
    }

    // Retrieve the file name from the file's href
    final String fileName = resourceFilePath.getName();

    // Retrieve the resource's id.
    final String id = rootElement.getAttributeValue("id");

    // Make sure the name part of the resource href is the same as the ID
    if (!fileName.equals(id + ".xml")) {
      // For example, id "disc1" must be in "disc1.xml". With failOnError off the build goes on
      // under the document id.
      StringBuilder msg = new StringBuilder();
      msg.append("Resource ID does not match filename: ");
      msg.append("id=").append(id).append(", ");
      msg.append("filename=").append(fileName);
      this.log.error(msg);
      if (this.failOnError()) {
        throw new BuildException(msg.toString());
      }
    }

    // Warn if description is empty
    final Element descElement = rootElement.getChild("description");
    // A "description" child is required, or a NullPointerException follows. Having no child
    // elements only warns; text alone still counts as empty here.
    if (descElement.getChildren().isEmpty()) {
      StringBuilder msg = new StringBuilder();
      msg.append("Description is empty, document contains no ");
      msg.append("content: resource=").append(id).append(", ");
      msg.append("href=").append(fileHref);
      this.log.warn(msg);
    }

    // Instantiate the resource info object.
    final ResourceInfo rsrc = new ResourceInfo(id, type, manifestFile);

    // Retrieve the title of this resource.
    final Element titleElement = rootElement.getChild("title");
    // A "title" child is required here, unlike in the optional short title below.
    if (!titleElement.getChildren().isEmpty()) {
      StringBuilder msg = new StringBuilder();
      msg.append("Document title may contain only text, XML was ");
      msg.append("found within title:").append("resource=");
      msg.append(id).append(", ").append("href=").append(fileHref);
      this.log.error(msg);
      if (this.failOnError()) {
        throw new BuildException(msg.toString());
      }
    }

    // Extract and use text version
    final String title= titleElement.getTextNormalize();
    rsrc.setTitle(title);

    // Retrieve the short title of this resource.
    final Element shortTitleElement = rootElement.getChild("short_title");
    // The short title is optional; when absent, setShortTitle is never called.
    if (shortTitleElement != null) {
      if (!shortTitleElement.getChildren().isEmpty()) {
        StringBuilder msg = new StringBuilder();
        msg.append("Short title may contain only text, XML was ");
        msg.append("found within title:").append("resource=");
        msg.append(id).append(", ").append("href=").append(fileHref);
        this.log.error(msg);
        if (this.failOnError()) {
          throw new BuildException(msg.toString());
        }
      }

      // Extract and use text version
      final String short_title= shortTitleElement.getTextNormalize();
      rsrc.setShortTitle(short_title);
    }

    // Validate that this is an activity and check for required wrapper
    validateActivity(resourceFilePath, rsrc, xmlDoc);

    // Index objectives and store in resource index
    indexObjectives(rsrc, xmlDoc);

    // Create links to media resources, if any
    createLinkEdges(rsrc, xmlDoc, pkgBuildProto);

    // Retrieve the value of the posts and replies required on this discussion
    final Element reqsElement = rootElement.getChild("requirements");

    // Verify that posts is greater than or equal to zero
    // Check if the "posts" attribute is provided
    int posts = -1;
    // -1 means "not given". A negative or non-integer value only logs an error when failOnError is
    // off. A negative value stays in posts, while a non-integer value leaves it at -1.
    final Attribute postsAttr = reqsElement.getAttribute("posts");
    if (postsAttr != null) {
      try {
        posts = postsAttr.getIntValue();
        if (posts < 0) {
          StringBuilder msg = new StringBuilder();
          msg.append("Number of posts must be a positive integer: ");
          msg.append("posts=").append(posts).append(", ");
          msg.append("resource=").append(id).append(", ");
          msg.append("href=").append(fileHref);
          this.log.error(msg);
          if (this.failOnError()) {
            throw new BuildException(msg.toString());
          }
        }
      } catch (DataConversionException e) {
        StringBuilder msg = new StringBuilder();
        msg.append("Number of posts must be a positive integer: ");
        msg.append("posts=").append(postsAttr.getValue()).append(", ");
        msg.append("resource=").append(id).append(", ");
        msg.append("href=").append(fileHref);
        this.log.error(msg, e);
        if (this.failOnError()) {
          throw new BuildException(msg.toString());
        }
      }
    }

    // Verify that replies is greater than or equal to zero
    // Check if the "replies" attribute is provided
    int replies = -1;
    // Handled the same way as posts: -1 means "not given", and a bad value only logs an error when
    // failOnError is off.
    final Attribute repliesAttr = reqsElement.getAttribute("replies");
    if (repliesAttr != null) {
      try {
        replies = repliesAttr.getIntValue();
        if (replies < 0) {
          StringBuilder msg = new StringBuilder();
          msg.append("Number of replies must be a positive integer: ");
          msg.append("replies=").append(replies).append(", ");
          msg.append("resource=").append(id).append(", ");
          msg.append("href=").append(fileHref);
          this.log.error(msg);
          if (this.failOnError()) {
            throw new BuildException(msg.toString());
          }
        }
      } catch (DataConversionException e) {
        StringBuilder msg = new StringBuilder();
        msg.append("Number of replies must be a positive integer: ");
        msg.append("replies=").append(repliesAttr.getValue()).append(", ");
        msg.append("resource=").append(id).append(", ");
        msg.append("href=").append(fileHref);
        this.log.error(msg, e);
        if (this.failOnError()) {
          throw new BuildException(msg.toString());
        }
      }
    }

    // Warn if replies is greater than posts.
    if (replies > posts) {
      StringBuilder msg = new StringBuilder();
      msg.append("Replies required is greater than posts required: ");
      msg.append("posts=").append(posts).append(", ");
      msg.append("replies=").append(replies).append(", ");
      msg.append("resource=").append(id).append(", ");
      msg.append("href=").append(fileHref);
      this.log.warn(msg);
    }

    // Finished discussion and add it to the package
    pkgBuildProto.validateAndAddResource(rsrc);
  }
}
