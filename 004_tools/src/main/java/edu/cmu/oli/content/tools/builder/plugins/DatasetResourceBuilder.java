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
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Resource discoverer to read dataset descriptors.
 */
public final class DatasetResourceBuilder extends BasicResourceBuilder {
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
    this.log.info("Creating dataset resource: " + resourceFilePath);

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
      final String msg = "Error while parsing dataset XML."
          + e.getMessage();
      throw new BuildException(msg, e);
    }

    // Retrieve the document's root element.
    Element rootElement = xmlDoc.getRootElement();

    // Make sure the document's root element is 'dataset_descriptor'.
    if (!"dataset_descriptor".equals(rootElement.getName())) {
      // A wrong root element is always fatal.
      StringBuilder msg = new StringBuilder();
      msg.append("Invalid dataset document. Root element ");
      msg.append("must be named 'dataset_descriptor': ");
      msg.append("href=").append(fileHref);
      this.log.error(msg);
      throw new BuildException(msg.toString());
    }

    // Retrieve the file name from the file's href
    final String fileName = resourceFilePath.getName();

    // Retrieve the resource's id.
    final String id = rootElement.getAttributeValue("id");

    // Make sure the name part of the resource href is the same as the ID
    if (!fileName.equals(id + ".xml")) {
      // For example, id "d1" must be in "d1.xml". With failOnError off the build goes on under the
      // document id.
      StringBuilder msg = new StringBuilder();
      msg.append("Resource ID does not match filename: ");
      msg.append("id=").append(id).append(", ");
      msg.append("filename=").append(fileName);
      this.log.error(msg);
      if (this.failOnError()) {
        throw new BuildException(msg.toString());
      }
    }

    // Instantiate the resource info object.
    final ResourceInfo rsrc = new ResourceInfo(id, type, manifestFile);

    // Retrieve the title of this resource.
    final Element datasetElement = rootElement.getChild("dataset");
    // Both "dataset" and its "title" child are required: if either is missing, a
    // NullPointerException is thrown here or below instead of a BuildException.
    final Element titleElement = datasetElement.getChild("title");
    // Markup inside the title is an error, but with failOnError off the normalized direct text is
    // still used.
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

    // Finished making dataset resource and add it to the package
    pkgBuildProto.validateAndAddResource(rsrc);
  }
}
