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
 * Accepts any root element; id and title are read from the root first and from an optional <oli>
 * child second.
 */
public final class SuperActivityResourceBuilder extends BasicResourceBuilder {
	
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
		
		log.info("Creating " + rsrcType.getName() + " resource: " + filePath);
		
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
			String errMsg = "Error while parsing " + rsrcType.getName() + " XML. " + ex.getMessage();
			throw new BuildException(errMsg, ex);
		}
		
		/*
		 * Multiple super activity formats exist,
		 * so everything must be checked for flexibility.
		 */
		
		Element rootEl = doc.getRootElement();
		// Null when there is no <oli> child; then only the root is consulted.
		Element oliEl = rootEl.getChild("oli");
		
		// Compare the resource id with the filename
		// filename + .xml should match id
		String rsrcId = null;
		String filename = filePath.getName();
		
		rsrcId = rootEl.getAttributeValue("id");
		// The root's id wins. With neither present, rsrcId stays null and fails the "null.xml"
		// comparison; without failOnError() the resource is then created with a null id.
		if (rsrcId == null && oliEl != null) rsrcId = oliEl.getAttributeValue("id");
		if (!filename.equals(rsrcId + ".xml")) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append("Resource ID does not match filename: ");
			errMsg.append("id=").append(rsrcId).append(", ");
			errMsg.append("filename=").append(filename);
			log.error(errMsg);
			
			if (this.failOnError()) throw new BuildException(errMsg.toString());
		}
		
		// Create resource instance
		ResourceInfo rsrc = new ResourceInfo(rsrcId, rsrcType, manifestFile);
		
		/*
		 * Some super activities have a title
		 */
		String title = this.resolveTitle(rootEl, rsrcId, href);
		// The <oli> fallback applies only to a null title; an empty <title> on the root yields ""
		// and stops it. The title may end up null.
		if (title == null && oliEl != null) title = this.resolveTitle(oliEl, rsrcId, href);
		rsrc.setTitle(title);
		
		// Validate width/height
		this.validateHeightWidth(rootEl, false, href, rsrc);
		
		// Add resource to the collection
		rsrcs.validateAndAddResource(rsrc);
	}
	
	/*
	 * Private Class Methods
	 */
	
	private String resolveTitle(Element e, String rsrcId, String href) {
		// Order is a <title> child, else the title attribute, else the name attribute, and null if
		// none. Markup in <title> only throws under failOnError().
		String title = null;
		Element titleEl = e.getChild("title");
		
		if (titleEl == null) {
			// Not a <title> element, but try attributes
			title = e.getAttributeValue("title");
			if (title == null) title = e.getAttributeValue("name");
		} else {
			// Throw error if the title contains XML
			if (!titleEl.getChildren().isEmpty()) {
				StringBuilder errMsg = new StringBuilder();
				errMsg.append("Document title may contain only text, XML was ");
				errMsg.append("found within title:").append("resource=").append(rsrcId);
				errMsg.append(", ").append("href=").append(href);
				log.error(errMsg);
				
				if (this.failOnError()) throw new BuildException(errMsg.toString());
			}
			
			title = titleEl.getTextNormalize();
		}
		
		return title;
	}
}
