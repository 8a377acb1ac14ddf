package edu.cmu.oli.content.tools.builder.plugins;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.tools.builder.BasicResourceBuilder;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.PackagePrototype;
import edu.cmu.oli.content.tools.builder.ResourceDependency;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Resource discoverer to read CPL section descriptions.
 */
public final class CPLSectionResourceBuilder extends BasicResourceBuilder {
  /**
   * No setup is needed; every value this builder uses is read from the driver on each call to
   * discoverResource.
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
      // The message names 'filePath' rather than the parameter name, so stack traces name that
      // argument.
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
    // Both views come from the same href: the local file is parsed here, and the manifest file is
    // what the ResourceInfo records.
    final File localFile = fileMapper.getLocalFile(fileHref);
    final edu.cmu.oli.content.model.File manifestFile = fileMapper.getManifestFile(fileHref);

    // Inform user of the resource file being parsed.
    this.log.info("Creating CPL section resource: " + resourceFilePath);

    // Check for empty file.
    if (localFile.length() == 0L) {
      // An empty file stops the build even when failOnError is off, since there is no document to
      // parse.
      StringBuilder msg = new StringBuilder();
      msg.append("File contains zero bytes, empty file: ");
      msg.append("href=").append(fileHref);
      this.log.error(msg);
      throw new BuildException(msg.toString());
    }

    // Load the XML file as a JDOM document.
    Document xmlDoc;
    try {
      // A JDOM parse error is rethrown without an error log entry, unlike the I/O branch, so only
      // the exception carries it.
      xmlDoc = this.getXMLDocumentParser().parseDocument(localFile, true);
    } catch (IOException e) {
      StringBuilder msg = new StringBuilder();
      msg.append("I/O error while loading resource file: ");
      msg.append("file=").append(localFile);
      this.log.error(msg, e);
      throw new BuildException(msg.toString(), e);
    } catch (JDOMException e) {
      final String msg = "Error while parsing CPL section XML."
          + e.getMessage();
      throw new BuildException(msg, e);
    }

    // Retrieve the document's root element.
    Element rootElement = xmlDoc.getRootElement();

    // Make sure the document's root element is 'section'.
    if (!"section".equals(rootElement.getName())) {
      // A wrong root element is always fatal, whatever failOnError says.
      StringBuilder msg = new StringBuilder();
      msg.append("Invalid CPL section document. Root element ");
      msg.append("must be named 'section': ");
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
      // The id must equal the file name plus ".xml", e.g. id "s1" needs "s1.xml". A missing id
      // attribute gives "null.xml", which fails the check. With failOnError off the resource is
      // still built under the id from the document.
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
    final String title = rootElement.getAttributeValue("title");
    // The title comes from an attribute here, not a child element, and may be null.
    rsrc.setTitle(title);

    // Iterate through the CPL items inside this CPL section.
    final Set<String> items = new HashSet<String>();
    // Only direct "item" children are read; items nested deeper add no dependency.
    final List<Element> itemElements = rootElement.getChildren("item");
    for (Element itemElement : itemElements) {

      // Retrieve the ID of this item.
      final String itemId = itemElement.getAttributeValue("id");

      // If this item already exists, log error and skip.
      if (items.contains(itemId)) {
        // A repeated item id is reported once per repeat; with failOnError off it is skipped, so
        // each item gets exactly one pair of edges.
        StringBuilder msg = new StringBuilder();
        msg.append("Invalid CPL section, duplicate item: ");
        msg.append("item=").append(itemId).append(", ");
        msg.append("resource=").append(id).append(", ");
        msg.append("href=").append(fileHref);
        this.log.error(msg);
        if (this.failOnError()) {
          throw new BuildException(msg.toString());
        }

        continue;
      }

      // Remember this item to detect duplicates.
      items.add(itemId);

      // Create resource dependency between this CPL section and a
      // referenced CPL item.
      final ResourceDependency containsDep = new ResourceDependency(
          id, DependencyType.CONTAINS, itemId);
      // The section and item each get an edge to the other: CONTAINS from section to item and
      // MEMBEROF from item to section. Removing one leaves the pair lopsided.
      containsDep.setDestinationType("x-cmu-phil-cpl-item");
      pkgBuildProto.addResourceDependency(containsDep);

      // Create resource dependency between the CPL item and this CPL section.
      final ResourceDependency memberofDep = new ResourceDependency(
          itemId, DependencyType.MEMBEROF, id);
      memberofDep.setDestinationType("x-cmu-phil-cpl-section");
      pkgBuildProto.addResourceDependency(memberofDep);
    }

    // Finished this CPL section and add it to the package.
    pkgBuildProto.validateAndAddResource(rsrc);
  }
}
