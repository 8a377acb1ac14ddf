/*
 * Checks one stattutor XML file, confirms that the problem directory and dataset file it names can
 * be resolved, and registers it as a resource in the package being built. The file is read through
 * the file mapper, parsed, and must have a stattutor root element. The id, title, path and
 * dataset_file are then read from the root's children in that order. A missing or unresolvable
 * path or dataset entry always aborts the build, while id and title problems abort only when
 * failOnError() is true. Nothing is added to the package unless every fatal check passes.
 */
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

public final class StatTutorResourceBuilder extends BasicResourceBuilder {
	
	// Public Class Methods =================================================
	
	@Override
	public void init() throws BuildException {
		// No initialization logic
	}

	@Override
	public void discoverResource(FilePath filePath,
			PackagePrototype rsrcs) throws BuildException {
		// -- Parameter Check --
		if (filePath == null) throw new NullPointerException("'filePath' cannot be null");
		if (rsrcs == null) throw new NullPointerException("'rsrcs' cannot be null");
		
		// Initialize local vars
		ResourceType rsrcType = this.getResourceType();
		FileMapper fm = this.getFileMapper();
		String href = filePath.getHref();
		File origFile = fm.getLocalFile(href);
		edu.cmu.oli.content.model.File manifestFile = fm.getManifestFile(href);
		
		log.info("Creating stattutor resource: " + filePath);
		
		// Issue an error if file size is too small
		if (origFile.length() == 0) {
			// An empty file is fatal whatever failOnError says, because there is nothing to parse.
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("File contains zero bytes, empty file: ");
			errMsg.append("href=").append(href);
			log.error(errMsg);
			
			throw new BuildException(errMsg.toString());
		}
		
		// Parse document and validate root element
		Document doc = null;
		try {
			doc = this.getXMLDocumentParser().parseDocument(origFile, true);
		} catch (IOException ex) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("I/O error while loading resource file: ");
			errMsg.append("file=").append(origFile);
			log.error(errMsg, ex);
			
			// I/O failures are logged with the file before being rethrown; parse failures carry
			// the parser's message instead.
			throw new BuildException(errMsg.toString(), ex);
		} catch (JDOMException ex) {
			String errMsg = "Error while parsing stattutor XML." + ex.getMessage();
			throw new BuildException(errMsg, ex);
		}
		
		// Verify that we are dealing with a stattutor
		Element rootEl = doc.getRootElement();
		// Only a root named exactly "stattutor" is accepted, and this check runs before any child
		// element is read.
		if (!"stattutor".equals(rootEl.getName())) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("Invalid stattutor exercise. Root element ");
			errMsg.append("must be named 'stattutor': href=").append(href);
			log.error(errMsg);
			
			throw new BuildException(errMsg.toString());
		}
		
		// Compare the resource id with the filename
		// filename + .xml should match id
		String rsrcId = null;
		String filename = filePath.getName();
		
		rsrcId = rootEl.getAttributeValue("id");
		// Same id rule: an id of "t1" requires the file name "t1.xml". On a mismatch in lenient
		// mode, the id from the XML still becomes the resource id.
		if (!filename.equals(rsrcId + ".xml")) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("Resource ID does not match filename: ");
			errMsg.append("id=").append(rsrcId).append(", ");
			errMsg.append("filename=").append(filename);
			log.error(errMsg);
			
			if (this.failOnError()) throw new BuildException(errMsg.toString());
		}
		
		// Create the resource instance
		ResourceInfo rsrc = new ResourceInfo(rsrcId, rsrcType, manifestFile);
		
		/*
		 * Resolve the title
		 */
		
		Element titleEl = rootEl.getChild("title");
		
		// Throw error if the title contains XML
		if (!titleEl.getChildren().isEmpty()) {
			// Child elements inside title are an error, but when failOnError is off the normalized
			// text still becomes the title.
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("Document title may contain only text, XML was ");
			errMsg.append("found within title:").append("resource=").append(rsrcId);
			errMsg.append(", ").append("href=").append(href);
			log.error(errMsg);
			
			if (this.failOnError()) throw new BuildException(errMsg.toString());
		}
		
		// Set the title
		String docTitle = titleEl.getTextNormalize();
		rsrc.setTitle(docTitle);
		
		/*
		 * Resolve the path/location of stattutor and dataset
		 */
		
		Element pathEl = rootEl.getChild("path");
		// The problem path is resolved against the package root, not against the folder that holds
		// this XML file.
		FilePath rootPath = fm.getRootPath();
		
		String stattutorPathStr = pathEl.getTextNormalize();
		// Normalized text collapses whitespace, so a path element that holds only spaces counts as
		// not specified and is fatal.
		if (stattutorPathStr == null || "".equals(stattutorPathStr)) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("Problem file path not specified: ");
			errMsg.append("resource=").append(rsrcId).append(", ");
			errMsg.append("href=").append(href);
			log.error(errMsg);
			
			throw new BuildException(errMsg.toString());
		}
		FilePath stattutorPath = rootPath.resolve(stattutorPathStr);
		
		// The resolved path must be a directory: both a null result from resolve and a path that
		// is not a directory abort the build.
		if (stattutorPath == null || !stattutorPath.isDirectory()) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("Invalid problem file path specified: ");
			errMsg.append("path=").append(stattutorPathStr).append(", ");
			errMsg.append("resource=").append(rsrcId).append(", ");
			errMsg.append("href=").append(href);
			log.error(errMsg);
			
			throw new BuildException(errMsg.toString());
		}
		
		Element datasetEl = rootEl.getChild("dataset_file");
		String datasetPathStr = datasetEl.getTextNormalize();
		
		if (datasetPathStr == null || "".equals(datasetPathStr)) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("Dataset file not specified: ");
			errMsg.append("resource=").append(rsrcId).append(", ");
			errMsg.append("href=").append(href);
			log.error(errMsg);
			
			throw new BuildException(errMsg.toString());
		}
		
		// The dataset path is resolved against the problem directory found above rather than
		// against the package root, so it is written relative to that directory.
		FilePath datasetPath = stattutorPath.resolve(datasetPathStr);
		
		// Only a null resolve result is rejected here; unlike the problem path, the dataset path
		// is not checked with isDirectory.
		if (datasetPath == null) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("Invalid dataset file specified: ");
			errMsg.append("dataset=").append(datasetPathStr).append(", ");
			errMsg.append("resource=").append(rsrcId).append(", ");
			errMsg.append("href=").append(href);
			log.error(errMsg);
			
			throw new BuildException(errMsg.toString());
		}
		
		// Resource of stattutor type is valid, add and return
		rsrcs.validateAndAddResource(rsrc);
	}

}
