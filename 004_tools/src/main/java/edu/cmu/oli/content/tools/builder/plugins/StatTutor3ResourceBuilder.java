/*
 * Checks one stattutor_problem XML file and, if it passes, registers it as a resource in the
 * package being built. discoverResource reads the local copy through the file mapper. It rejects
 * empty or unparsable files and a wrong root element outright, then checks the id attribute,
 * title, attempts count, dataset reference and each image reference in turn. Problems found after
 * the root check are logged, and they stop the build only when failOnError() is true, so in
 * lenient mode the resource is still created and added. The parsed document goes to validateImages
 * with the same file path and resource, so file references are reported against this exercise.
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
import java.util.Collection;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public final class StatTutor3ResourceBuilder extends BasicResourceBuilder {
	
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
		// The mapper gives both the file on disk that is read here and the manifest entry that
		// becomes part of the ResourceInfo.
		FileMapper fm = this.getFileMapper();
		String href = filePath.getHref();
		File origFile = fm.getLocalFile(href);
		edu.cmu.oli.content.model.File manifestFile = fm.getManifestFile(href);
		
		log.info("Creating stattutor resource: " + filePath);
		
		// Issue an error if file size is too small
		if (origFile.length() == 0) {
			// A zero-length file is always fatal, whatever failOnError says, because there is
			// nothing to parse.
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("File contains zero bytes, empty file: ");
			errMsg.append("href=").append(href);
			log.error(errMsg);
			
			throw new BuildException(errMsg.toString());
		}
		
		// Parse document and validate root element
		Document doc = null;
		try {
			// I/O failures are logged with the file before being rethrown, while parse failures
			// carry the parser's message in the BuildException.
			doc = this.getXMLDocumentParser().parseDocument(origFile, true);
		} catch (IOException ex) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("I/O error while loading resource file: ");
			errMsg.append("file=").append(origFile);
			log.error(errMsg, ex);
			
			throw new BuildException(errMsg.toString(), ex);
		} catch (JDOMException ex) {
			String errMsg = "Error while parsing stattutor XML." + ex.getMessage();
			throw new BuildException(errMsg, ex);
		}
		
		// Verify that we are dealing with a stattutor
		Element rootEl = doc.getRootElement();
		// The root name is checked before any child lookups, so the later getChild calls only run
		// on documents whose root is stattutor_problem.
		if (!"stattutor_problem".equals(rootEl.getName())) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("Invalid stattutor exercise. Root element must ");
			errMsg.append("be named 'stattutor_problem': href=").append(href);
			log.error(errMsg);
			
			throw new BuildException(errMsg.toString());
		}
		
		// Compare the resource id with the filename
		// filename + .xml should match id
		String rsrcId = null;
		String filename = filePath.getName();
		
		rsrcId = rootEl.getAttributeValue("id");
		// The file name must equal the id plus ".xml": an id of "week1" matches only "week1.xml".
		// On a mismatch in lenient mode, the id from the XML is still used for the resource.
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
			// Child elements inside title are an error, but when failOnError is off the title is
			// still set from its normalized text.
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
		
		// Validate the number of <attempts>
		Element attemptsEl = rootEl.getChild("attempts");
		if (attemptsEl != null) {
			String attStr = attemptsEl.getTextTrim();
			try {
				// The trimmed text must parse as an int above zero. "3" passes and "0" reports the
				// range error. "3.5" or an empty element throws NumberFormatException and reports
				// the format error. A missing attempts element is allowed and skipped.
				int attempts = Integer.parseInt(attStr);
				if (attempts <= 0) {
					StringBuilder errMsg = new StringBuilder();
					errMsg.append("Attempts must be greater than zero: ");
					errMsg.append("attempts=").append(attempts).append(", ");
					errMsg.append("resource=").append(rsrc.getId()).append(", ");
					errMsg.append("href=").append(rsrc.getHref());
					log.error(errMsg);
					
					if (this.failOnError()) throw new BuildException(errMsg.toString());
				}
			} catch (NumberFormatException ex) {
				StringBuilder errMsg = new StringBuilder();
				errMsg.append("Attempts must be a positive integer: ");
				errMsg.append("attempts=").append(attStr).append(", ");
				errMsg.append("resource=").append(rsrc.getId()).append(", ");
				errMsg.append("href=").append(rsrc.getHref());
				log.error(errMsg, ex);
				
				if (this.failOnError()) throw new BuildException(errMsg.toString(), ex);
			}
		}
		
		// Validate the dataset file
		Element datasetEl = rootEl.getChild("dataset");
		// The inherited file check receives the dataset element's name, its untrimmed text and the
		// exercise path, with null for the third argument.
		this.validateFileSource(datasetEl.getName(), datasetEl.getText(), null, filePath, rsrc);
		
		// Validate images referenced by the document
		this.validateImages(filePath, rsrc, doc);
		
		// Resource of stattutor type is valid, add and return
		rsrcs.validateAndAddResource(rsrc);
	}
	
	/*
	 * Protected Instance Methods
	 */
	
	@Override
	protected void validateImages(FilePath filePath, ResourceInfo rsrc, Document doc) throws BuildException {
		// -- Parameter Check --
		if (filePath == null) throw new NullPointerException("'filePath' cannot be null");
		// Overrides the inherited image check so that it looks at every image element anywhere in
		// the document.
		if (rsrc == null) throw new NullPointerException("'rsrc' cannot be null");
		if (doc == null) throw new NullPointerException("'doc' cannot be null");
		
		// Identify any images used within the object
		Collection<Element> imageElems = null;
		try {
			// An XPath error on this fixed expression is logged as fatal and rethrown as an
			// unchecked exception rather than a BuildException.
			imageElems = this.getXPathInstance("//image").selectNodes(doc);
		} catch (JDOMException ex) {
			log.fatal("Unexpected error while searching document.", ex);
			throw new RuntimeException(ex);
		}
		
		// For each image element, validate the file source
		for (Element imageEl : imageElems) {
			// Each image's source is taken from the element's text content, not from an attribute.
			this.validateFileSource(imageEl.getName(), imageEl.getText(), null, filePath, rsrc);
		}
	}

}
