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

/**
 * Builds a resource from a <questestinterop> file. Id, title, attempts and size all come from its
 * <assessment> child, and media references are checked.
 */
public final class SuperTutorResourceBuilder extends BasicResourceBuilder {
	
	// Public Class Methods =================================================
	
	@Override
	public void init() throws BuildException {
		// No initialization logic
	}

	/**
	 * Empty file, parse failure or wrong root always throw; id mismatch or bad attempts only throw
	 * under failOnError().
	 */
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
		
		log.info("Creating supertutor resource: " + filePath);
		
		// Issue an error if file size is too small
		if (origFile.length() == 0) {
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
			
			throw new BuildException(errMsg.toString(), ex);
		} catch (JDOMException ex) {
			String errMsg = "Error while parsing supertutor XML. " + ex.getMessage();
			throw new BuildException(errMsg, ex);
		}
		
		// Verify that we are dealing with a supertutor
		Element rootEl = doc.getRootElement();
		// Exact, case-sensitive local-name match.
		if (!"questestinterop".equals(rootEl.getName())) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("Invalid supertutor exercise. Root element must ");
			errMsg.append("be named 'questestinterop': href=").append(href);
			log.error(errMsg);
			
			throw new BuildException(errMsg.toString());
		}
		
		/*
		 * Extract the title and id from assessment element
		 */
		
		Element assessmentEl = rootEl.getChild("assessment");
		
		// Compare the resource id with the filename
		// filename + .xml should match id
		String rsrcId = null;
		String filename = filePath.getName();
		
		// An <assessment> child is required. The id comes from it, not the root; a missing id
		// compares as "null.xml" and fails.
		rsrcId = assessmentEl.getAttributeValue("id");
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
		
		 String docTitle = assessmentEl.getAttributeValue("title");
		 // The title is an attribute, so there is no markup check; a missing attribute leaves the
		 // title null.
		 rsrc.setTitle(docTitle);
		
		/*
		 * Resource additional properties
		 */
		
		// Validate the number of <attempts>
		Element attemptsEl = assessmentEl.getChild("attempts");
		if (attemptsEl != null) {
			// An absent <attempts> skips this. "3" passes and "0" or "-2" hit the zero check; "",
			// "2.5" or a value beyond int range reach the catch, which throws only under
			// failOnError().
			String attStr = attemptsEl.getTextTrim();
			try {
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
		
		// Validate width/height
		this.validateHeightWidth(assessmentEl, true, "assessment", rsrc);
		
		// Validate media files referenced by the supertutor
		this.validateMedia(filePath, rsrc, doc);
		
		// The supertutor resource is valid
		// Add resource to the collection
		rsrcs.validateAndAddResource(rsrc);
	}
	
	/*
	 * Protected Instance Methods
	 */
	
	protected void validateMedia(FilePath filePath, ResourceInfo rsrc, Document doc) throws BuildException {
		// -- Parameter Check --
		if (filePath == null) throw new NullPointerException("'filePath' cannot be null");
		if (rsrc == null) throw new NullPointerException("'rsrc' cannot be null");
		if (doc == null) throw new NullPointerException("'doc' cannot be null");
		
		// Identify any images, audio, and video used within the object
		Collection<Element> mediaElems = null;
		try {
			// Matches the three media element kinds, in no namespace, at any depth; none found
			// gives an empty loop.
			mediaElems = this.getXPathInstance("//matimage | //mataudio | //matvideo").selectNodes(doc);
		} catch (JDOMException ex) {
			// The document is already parsed, so a failure here is unexpected and is rethrown
			// unchecked rather than as a BuildException.
			log.fatal("Unexpected error while searching document.", ex);
			throw new RuntimeException(ex);
		}
		
		// For each media element, validate resource and return
		for (Element mediaEl : mediaElems) {
			// The reference is the uri attribute, not element text; an element without one passes
			// null.
			this.validateFileSource(mediaEl.getName(), mediaEl.getAttributeValue("uri"), null, filePath, rsrc);
		}
	}

}
