/*
 * Checks one virtual lab XML file and, if it passes, registers it as a resource in the package
 * being built. discoverResource loads the file through the inherited file mapper, parses it with
 * the inherited XML parser, and then checks the root element, the id, the title, the template path
 * and the exercise path in turn. An empty file, an unreadable file, a parse failure or a wrong
 * root element always stops the build. The other problems are logged, and they stop the build only
 * when failOnError() is true; otherwise the resource is still added.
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

/**
 * A resource builder for virtual lab files.
 * 
 */
public final class VirtualLabResourceBuilder extends BasicResourceBuilder {
	
	/**
	 * Create a VirtualLabResourceBuilder instance.
	 */
	public VirtualLabResourceBuilder() {
		
	}
	
	/**
	 * This builder has no state of its own to set up, so init does nothing.
	 */
	@Override
	public void init() throws BuildException {
		
	}
	
	@Override
	public void discoverResource(FilePath filePath, PackagePrototype rsrcs) 
	throws BuildException {
		// Null arguments throw NullPointerException, not BuildException, so build error handlers
		// that only catch BuildException will not catch them.
		if (filePath == null) {
			throw new NullPointerException("'filePath' cannot be null");
		}
		if (rsrcs == null) {
			throw new NullPointerException("'rsrcs' cannot be null");
		}
		ResourceType rsrcType = getResourceType();
		FileMapper fileMapper = getFileMapper();		
		String href = filePath.getHref();
		File file = fileMapper.getLocalFile(href);
		edu.cmu.oli.content.model.File mf = fileMapper.getManifestFile(href);
		log.info("Creating virtual lab resource: "+filePath);
	    
	    // Checking length before parsing gives a zero-byte file its own message naming the href
	    // instead of a parser error. This stop does not depend on failOnError().
	    long sz = file.length();
	    if (sz == 0) {
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("File contains zero bytes, empty file: ");
	    	sb.append("href=").append(href);
	    	log.error(sb);
	    	throw new BuildException(sb.toString());
	    }
		
		Document xmlDoc;
		try {
			// An I/O failure is logged and wrapped. A JDOM parse failure is wrapped with the
			// parser's message but is not logged here.
			xmlDoc = getXMLDocumentParser().parseDocument(file, true);
		} catch (IOException e) {
			StringBuilder sb = new StringBuilder();
			sb.append("I/O error while loading resource file: ");
			sb.append("file=").append(file);
			log.error(sb, e);
			throw new BuildException(sb.toString(), e); 
		} catch (JDOMException e) {
			String s = "Error while parsing virtual lab exercise XML. ";
			s += e.getMessage();
			throw new BuildException(s , e);			
		}
		Element rootElm = xmlDoc.getRootElement();
        // A root element not named vlab is always fatal, because the later steps read its
        // children.
        if (!"vlab".equals(rootElm.getName())) {
        	StringBuilder sb = new StringBuilder();
        	sb.append("Invalid virtual lab exercise. Root element ");
        	sb.append("must be named 'vlab': href=").append(href);
        	log.error(sb);
        	throw new BuildException(sb.toString());
        }
        
        String filename = filePath.getName();
        String id = rootElm.getAttributeValue("id");
        // An id of lab1 needs the filename lab1.xml. A missing id attribute gives null, so the
        // name compared is null.xml.
        if (!filename.equals(id+".xml")) {
        	StringBuilder sb = new StringBuilder();
        	sb.append("Resource ID does not match filename: ");
        	sb.append("id=").append(id).append(", ");
        	sb.append("filename=").append(filename);
        	log.error(sb);
        	if (failOnError()) {
        		throw new BuildException(sb.toString());
        	}
        }
		
		// The resource is created before the soft checks, so it still gets registered when
		// failOnError() is false.
		ResourceInfo rsrc = new ResourceInfo(id, rsrcType, mf);
		
		Element titleElm = rootElm.getChild("title");
		if (titleElm != null && !titleElm.getChildren().isEmpty()) {
        	StringBuilder sb = new StringBuilder();
        	sb.append("Document title may contain only text, XML was ");
        	sb.append("found within title:");
        	sb.append("resource=").append(id).append(", ");
        	sb.append("href=").append(href);
        	log.error(sb);
        	if (failOnError()) {
        		throw new BuildException(sb.toString());
        	}
		} 
		// getTextNormalize keeps only the element's direct text with whitespace collapsed, so text
		// inside nested elements is dropped from the title.
		rsrc.setTitle(titleElm == null ? null : titleElm.getTextNormalize());
		
		Element templateElm = rootElm.getChild("template");
		FilePath rootPath = getFileMapper().getRootPath();
		String templateFP = templateElm == null ? null : templateElm.getTextNormalize();
		// The template path is resolved against the file mapper's root only to check that it is
		// valid; the resolved path is not stored. A missing or blank template element gets its own
		// error.
		if (templateFP != null && !"".equals(templateFP)) {
			FilePath tfp = rootPath.resolve(templateFP);
			if (tfp == null) {
	        	StringBuilder sb = new StringBuilder();
	        	sb.append("Invalid template file specified: ");
	        	sb.append("template=").append(templateFP).append(", ");
	        	sb.append("resource=").append(id).append(", ");
	        	sb.append("href=").append(href);
	        	log.error(sb);	        	
	        	if (failOnError()) {
	        		throw new BuildException(sb.toString());
	        	}
			}
		} else {
        	StringBuilder sb = new StringBuilder();
        	sb.append("Template file path not specified: ");
        	sb.append("resource=").append(id).append(", ");
        	sb.append("href=").append(href);
        	log.error(sb);	        	
        	if (failOnError()) {
        		throw new BuildException(sb.toString());
        	}			
		}
		
		Element exerciseElm = rootElm.getChild("exercise");
		String exerciseFP = exerciseElm == null ? null : exerciseElm.getTextNormalize();
		// The exercise path gets the same checks as the template path: it must be present, not
		// blank, and resolvable from the root.
		if (exerciseFP != null && !"".equals(exerciseFP)) {
			FilePath efp = rootPath.resolve(exerciseFP);
			if (efp == null) {
	        	StringBuilder sb = new StringBuilder();
	        	sb.append("Invalid exercise file specified: ");
	        	sb.append("exercise=").append(exerciseFP).append(", ");
	        	sb.append("resource=").append(id).append(", ");
	        	sb.append("href=").append(href);
	        	log.error(sb);	        	
	        	if (failOnError()) {
	        		throw new BuildException(sb.toString());
	        	}
			}
		} else {
        	StringBuilder sb = new StringBuilder();
        	sb.append("Exercise file not specified: ");
        	sb.append("resource=").append(id).append(", ");
        	sb.append("href=").append(href);
        	log.error(sb);	        	
        	if (failOnError()) {
        		throw new BuildException(sb.toString());
        	}			
		}
		
		// This is reached only after every check passed or was tolerated because failOnError() is
		// false.
		rsrcs.validateAndAddResource(rsrc);
	}
	
}
