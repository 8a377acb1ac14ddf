/*
 * Turns each workbook page XML file into a ResourceInfo, checks its structure and records its
 * links to other resources in the PackagePrototype. discoverResource parses one file, checks the
 * root name, the id against the filename, and the body and title contents, then runs the
 * validators and edge builders in a fixed order before adding the resource. Two collections live
 * across all pages: identElmnts holds every (page id, element id) pair found, and xrefToRsrc holds
 * each cross-reference target with the page that cites it. postProcessResources runs after every
 * page is discovered and checks each recorded xref against identElmnts. init must run first, since
 * it creates both collections.
 */
package edu.cmu.oli.content.tools.builder.plugins;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.tools.builder.BasicResourceBuilder;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.PackagePrototype;
import edu.cmu.oli.content.tools.builder.ResourceDependency;
import edu.cmu.oli.content.tools.builder.ResourceEdge;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Workbook page resource builder.
 */
public final class WorkbookPageResourceBuilder extends BasicResourceBuilder {
	
	/**
	 * Pairs of (page id, element id) taken from every page discovered so far, from both id
	 * attributes and wb:inline idrefs; duplicates collapse, so one pair stands for any number of
	 * occurrences.
	 */
	private Set<IdentifiableElement> identElmnts;
	/**
	 * Maps each xref target (page id, idref) to the page holding the xref; a second page citing
	 * the same target replaces the first, so only the last citing page is reported.
	 */
	private Map<IdentifiableElement, ResourceInfo> xrefToRsrc;
	private Map<String, Set<String>> preRequisites;

	/**
	 * @see ResourceBuilder#init()
	 */
	@Override
	public void init() throws BuildException {
		// Fresh collections here drop anything gathered in an earlier build; preRequisites is not
		// set up here.
		identElmnts = new HashSet<IdentifiableElement>();
		xrefToRsrc = new HashMap<IdentifiableElement, ResourceInfo>();
		
	}
	
	/**
	 * @see ResourceBuilder#discoverResource(FilePath, PackagePrototype)
	 */
	@Override
	public void discoverResource(FilePath filePath, PackagePrototype rsrcs) 
		throws BuildException {
		
		// Both arguments are checked up front, before any file access or logging.
		if (filePath == null) {
			throw new NullPointerException("'filePath' cannot be null");
		}
		if (rsrcs == null) {
			throw new NullPointerException("'rsrcs' cannot be null");
		}
		ResourceType type = getResourceType();
		FileMapper fileMapper = getFileMapper();
		String href = filePath.getHref();
		// The local File is what gets read and parsed, while the manifest file from the same href
		// is what the ResourceInfo records.
		File file = fileMapper.getLocalFile(href);
		
		edu.cmu.oli.content.model.File xmlFile  = fileMapper.getManifestFile(href);
		
		log.info("Creating workbook page resource: " + filePath);
		
		// Fail if the file has zero bytes
		if (file.length() == 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("File contains zero bytes, empty file: ");
			sb.append("href=").append(href);
			log.error(sb);
			// An empty file always stops the build, whatever failOnError() returns, because there
			// is nothing to parse.
			throw new BuildException(sb.toString());
		}
		
		// Parse the file as XML
		Document doc;
		try {
			// I/O failures are logged and then wrapped; XML parse failures below are wrapped into
			// a BuildException without a log entry.
			doc= getXMLDocumentParser().parseDocument(file, true);
		} 
		catch (IOException e) {
			StringBuilder sb = new StringBuilder();
			sb.append("I/O error while loading resource file: ");
			sb.append("file=").append(file);
			log.error(sb, e);
			throw new BuildException(sb.toString(), e);
		}
		catch (JDOMException e) {
			String msg = "Error while parsing workbook page XML. " + e.getMessage();
			throw new BuildException(msg, e);
		}
		
		// All later lookups start from this root, so an unexpected root name is rejected before
		// any of them run.
		Element root = doc.getRootElement();
		
		// Do not create the resource if the root is not named "workbook_page"
		String name = root.getName();
		// A wrong root name always throws, unlike the checks that follow, which throw only when
		// failOnError() is true.
		if (!"workbook_page".equals(name)) {
			StringBuilder sb = new StringBuilder();
			sb.append("Invalid workbook page. Root element must ");
			sb.append("be named 'workbook_page': ");
			sb.append("href=").append(href);
			log.error(sb);
			throw new BuildException(sb.toString());
		}
		
		// Create the resource
		name = filePath.getName();
		// The id attribute becomes the resource id even when it disagrees with the filename. For
		// example, intro.xml with id="intro" passes, but id="Intro" fails, because the match is
		// case-sensitive.
		String rsrcId = root.getAttributeValue("id");
		// Verify resource id matches file name
		if (!name.equals(rsrcId + ".xml")) {
			StringBuilder sb = new StringBuilder();
			sb.append("Resource ID does not match filename: ");
			sb.append("id=").append(rsrcId).append(", ");
			sb.append("filename=").append(name);
			log.error(sb);
			// With failOnError() false the mismatch is only logged and the page is still built
			// under its attribute id.
			if (failOnError()) {
				throw new BuildException(sb.toString());
			}
		}
		
		// Alert if the body is empty
		Element elmnt = root.getChild("body");
		// getChildren() returns child elements only, so a body holding just plain text counts as
		// empty here.
		if (elmnt.getChildren().isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Body is empty, document contains no content: ");
			sb.append("resource=").append(rsrcId).append(", ");
			sb.append("href=").append(href);
			log.error(sb);
			if (failOnError()) {
				throw new BuildException(sb.toString());
			}
		}
		
		// The resource exists before the checks below because they report its id and href in their
		// messages and attach edges to it.
		ResourceInfo rsrc = new ResourceInfo(rsrcId, type, xmlFile);

		// Get titles from head.
		Element head = root.getChild("head");

		// Title
		Element title = head.getChild("title");
		// Any child element inside title is an error. getTextNormalize then keeps only the title's
		// own text with whitespace collapsed, so text inside child elements is left out of the
		// title.
		if (!title.getChildren().isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Document title may contain only text, XML was ");
			sb.append("found within title:");
			sb.append("resource=");
			sb.append(rsrcId).append(", ");
			sb.append("href=").append(href);
			log.error(sb);
			if (failOnError()) {
				throw new BuildException(sb.toString());
			}
		}
		// For example, a title of "  Unit   One " is stored as "Unit One".
		rsrc.setTitle(title.getTextNormalize());

		// Short Title
		Element shortTitle = head.getChild("short_title");
		// short_title is optional; when it is absent, no short title is set.
		if (shortTitle != null) {
			if (!shortTitle.getChildren().isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append("Short title may contain only text, XML was ");
				sb.append("found within title:");
				sb.append("resource=");
				sb.append(rsrcId).append(", ");
				sb.append("href=").append(href);
				log.error(sb);
				if (failOnError()) {
					throw new BuildException(sb.toString());
				}
			}
			rsrc.setShortTitle(shortTitle.getTextNormalize());
		}
		
		// Validate activities
		validateActivity(filePath, rsrc, doc, true);
	
		// Index objectives
		indexObjectives(rsrc, doc);

		// Validate dynamic file references
		validateWbDynamicPaths(filePath, rsrc, doc);

		// Validate flash_tutor content
		validateFlashTutor(filePath, rsrc, doc);
		
		// Validate section body content
		validateSectionBodies(rsrc, doc);
		
		// Index all identifiable elements
		indexIdentifiableElements(rsrc, doc);
	
		// Create links
		createLinkEdges(rsrc, doc, rsrcs);
		
		// Create xrefs to other resource
		createXRefEdges(rsrc, doc, rsrcs);
		
		// Create inlines to other resources
		createInlineEdges(filePath, rsrc, doc, rsrcs);

		// Create dependencies for the prerequisites declared in the page
		Element dependencies = (Element) root.getChild("dependencies");
		
		// The dependencies element is optional. validateCommands runs after
		// indexIdentifiableElements and createInlineEdges, so every id and inline target on this
		// page is already indexed when command targets are checked.
		if (dependencies != null) {
			List scenarios = dependencies.getChildren();
			Iterator iter = scenarios.iterator();
       
	        while (iter.hasNext()) {
	        	Element scenario = (Element) iter.next();
	        	
	        	// The type match ignores case, so "Prerequisite" and "PREREQUISITE" both count;
	        	// children with any other type are skipped.
	        	if (scenario.getAttributeValue("type").equalsIgnoreCase("prerequisite")) {
	        		String parent = scenario.getAttributeValue("idref");
	        		
	        		// Pairs this page's id with DependencyType.POSTREQUISITE and the scenario's
	        		// idref.
	        		rsrcs.addResourceDependency(
    						new ResourceDependency(rsrcId, DependencyType.POSTREQUISITE, parent));  
	        	}
        	}
		}
		
		// Validate command targets to make sure they exist in the page
		validateCommands(filePath, rsrc, doc);
       
		// Validate and add the resource
		rsrcs.validateAndAddResource(rsrc);
		
	}
	
	/**
	 * @see ResourceBuilder#postProcessResources(PackagePrototype)
	 */
	@Override
	public void postProcessResources(PackagePrototype rsrcs) 
		throws BuildException {
		// The base class does its own post-processing before the cross-reference check.
		super.postProcessResources(rsrcs);
		
		if (null == rsrcs) {
			throw new NullPointerException("'rsrcs' cannot be null");
		}
		
		// Validate cross-references
		log.info("Validating workbook page cross-references.");
		// This runs after every page has been discovered, so an xref may point to a page that
		// comes later in discovery order. For example, key (p2, fig1) passes only if page p2 had
		// an element with id="fig1" or inlined fig1.
		Iterator keys = xrefToRsrc.keySet().iterator();
		while (keys.hasNext()) {
			IdentifiableElement key = (IdentifiableElement) keys.next();
			ResourceInfo rsrc = xrefToRsrc.get(key);
			if (!identElmnts.contains(key)) {
				StringBuilder sb = new StringBuilder();
				sb.append("Cross-referenced element does not exist: ");
				sb.append("page=").append(key.getResourceId()).append(", ");
				sb.append("idref=").append(key.getIdentifier()).append(", ");
				sb.append("resource=").append(rsrc.getId()).append(", ");
				sb.append("href=").append(rsrc.getHref());
				log.error(sb);
				if (failOnError()) {
					throw new BuildException(sb.toString());
				}
			}
		}
		
		// Validate objectives
		validateObjectives(rsrcs);
	}
	
	/**
	 * Each section's body must hold at least one child element; when the body has an id, that id
	 * is added to the error message.
	 */
	private void validateSectionBodies(ResourceInfo rsrc, Document doc) 
		throws BuildException {
		
		if (null == rsrc) {
			throw new NullPointerException("'rsrc' cannot be null");
		}
		
		if (null == doc) {
			throw new NullPointerException("'doc' cannot be null");
		}
		
		Collection nodes;
		try {
			XPath xpath = getXPathInstance("//section/body");
			nodes = xpath.selectNodes(doc);
		} 
		catch (JDOMException e) {
			// An XPath error is treated as unexpected and rethrown unchecked, so failOnError() has
			// no say over it.
			log.fatal("Unexpected error while searching document.", e);
			throw new RuntimeException(e);
		}
		
		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			Element el = (Element) iter.next();
			String id = el.getAttributeValue("id");
			if (el.getChildren().isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append("Empty section body, section contains no content:");
				if (id != null) {
					sb.append("section=").append(id).append(", ");
				}
				sb.append("resource=").append(rsrc.getId()).append(", ");
				sb.append("href=").append(rsrc.getHref());
				log.error(sb);
				if (failOnError()) {
					throw new BuildException(sb.toString());
				}
			}
		}
	}
	
	/**
	 * Emits one deprecation warning per page no matter how many flash_tutor elements it has, then
	 * passes each one to validateFlash.
	 */
	private void validateFlashTutor(FilePath filePath, ResourceInfo rsrc, 
		Document doc) throws BuildException {
	
		if (null == filePath) {
			throw new NullPointerException("'filePath' cannot be null");
		}
		
		if (null == rsrc) {
			throw new NullPointerException("'rsrc' cannot be null");
		}
		
		if (null == doc) {
			throw new NullPointerException("'doc' cannot be null");
		}
		
		Collection nodes;
		try {
			XPath xpath = getXPathInstance("//flash_tutor");
			nodes = xpath.selectNodes(doc);
		} 
		catch (JDOMException e) {
			log.fatal("Unexpected error while searching document.", e);
			throw new RuntimeException(e);
		}
		
		// The warning is only logged and never stops the build.
		if (!nodes.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("<flash_tutor> has been deprecated, upgrade ");
			sb.append("to current workbook page DTD: ");
			sb.append("resource=").append(rsrc.getId()).append(", ");
			sb.append("href=").append(rsrc.getHref());
			log.warn(sb);
		}
		
		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			Element elmnt = (Element) iter.next();
			validateFlash(filePath, rsrc, elmnt);
		}
	}
	
	/**
	 * Checks the href of every wb:path element in the page through validateFileSource, using the
	 * element name as its label.
	 */
	private void validateWbDynamicPaths(FilePath filePath, ResourceInfo rsrc, 
		Document doc) throws BuildException {
	
		if (null == filePath) {
			throw new NullPointerException("'filePath' cannot be null");
		}
		
		if (null == rsrc) {
			throw new NullPointerException("'rsrc' cannot be null");
		}
		
		if (null == doc) {
			throw new NullPointerException("'doc' cannot be null");
		}
		
		Collection nodes;
		try {
			XPath xpath = getXPathInstance("//wb:path");
			nodes = xpath.selectNodes(doc);
		} 
		catch (JDOMException e) {
			log.fatal("Unexpected error while searching document.", e);
			throw new RuntimeException(e);
		}

		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			Element elmnt = (Element) iter.next();
			String name = elmnt.getName();
			String href = elmnt.getAttributeValue("href");
			validateFileSource(name, href, null, filePath, rsrc);
		}
	}
	
	/**
	 * Resources are identifiable regardless of type. Step through the 
	 * document looking for elements that have an id attribute.
	 * 
	 * @param rsrc
	 * @param doc
	 */
	protected void indexIdentifiableElements(ResourceInfo rsrc, Document doc) {
		
		if (null == rsrc) {
			throw new NullPointerException("'rsrc' cannot be null");
		}
		
		if (null == doc) {
			throw new NullPointerException("'doc' cannot be null");
		}
		
		Collection nodes;
		try {
			// The descendant axis from the document node includes the root element, so the page's
			// own id is indexed along with nested ones. For example, page p1 containing <section
			// id="s1"> adds (p1, p1) and (p1, s1).
			XPath xpath = getXPathInstance("/descendant::*[@id]");
			nodes = xpath.selectNodes(doc);
		} 
		catch (JDOMException e) {
			log.fatal("Unexpected error while searching document.", e);
			throw new RuntimeException(e);
		}
		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			Element elmnt = (Element) iter.next();
			String id = elmnt.getAttributeValue("id");
			identElmnts.add(new IdentifiableElement(rsrc.getId(), id));
		}		
	}
	
	/**
	 * Creates link edges from the linking elements to their target resources.
	 * 
	 * @param rsrc Resource instance
	 * @param doc Resource document
	 * @param rsrcs PackagePrototype rsrcs
	 * @throws BuildException thrown if a failure occurs
	 */
	@Override
	protected void createLinkEdges(ResourceInfo rsrc, Document doc, 
								   PackagePrototype rsrcs) throws BuildException {
		if (null == rsrc) {
			throw new NullPointerException("'rsrc' cannot be null");
		}
		
		if (null == doc) {
			throw new NullPointerException("'doc' cannot be null");
		}
		
		if (null == rsrcs) {
			throw new NullPointerException("'rsrcs' cannot be null");
		}
		
		Collection nodes;
		try {
			// Each matched element, in document order, becomes a LINKS edge from this page to the
			// element's target.
			XPath xpath = getXPathInstance(
					"//activity | " + 
					"//wb:activity | " +
					"//activity_link | " +
					"//alternate | " + 
					"//feedback "
				);
			nodes = xpath.selectNodes(doc);
		} 
		catch (JDOMException e) {
			log.fatal("Unexpected error while searching document.", e);
			throw new RuntimeException(e);
		}
		boolean suppressDepWrn = false;
		for (Iterator iter = nodes.iterator(); iter.hasNext(); ) {
			Element elmnt = (Element) iter.next();
			String name = elmnt.getName();
			// activity_link and similar elements carry idref, others carry id. When neither
			// attribute is present, the edge target is null.
			String targetId  = elmnt.getAttributeValue("idref");
	        
			// Some use id, some use idref
			if (targetId == null) {
				targetId = elmnt.getAttributeValue("id");
			}

			// Add warning for legacy wb:activity references
			// Suppress after 1st occurrence
			if (!suppressDepWrn && "wb:activity".equals(name)) {
				StringBuilder sb = new StringBuilder();
				sb.append("<wb:activity> has been deprecated, upgrade ");
				sb.append("to current workbook page DTD: ");
				sb.append("resource=").append(rsrc.getId()).append(", ");
				sb.append("href=").append(rsrc.getHref());
				log.warn(sb);
				suppressDepWrn = true;
			}

			if ("activity_link".equals(name)) {
				// An activity_link must have title content, as isEmptyElement decides; other
				// linking elements are not checked for it.
				if (isEmptyElement(elmnt)) {
					StringBuilder sb = new StringBuilder();
					sb.append("No title specified for ").append(name).append(": ");
					sb.append("idref=").append(targetId).append(", ");
					sb.append("resource=").append(rsrc.getId()).append(", ");
					sb.append("href=").append(rsrc.getHref());
					log.error(sb);
					if (failOnError()) {
						throw new BuildException(sb.toString());
					}
				}
			}
			// ALT are required for images
			List imgElmnts = elmnt.getChildren("image");
			Iterator imgIter = imgElmnts.iterator();
			while (imgIter.hasNext()) {
				Element imgElmnt = (Element) imgIter.next();
				String src = imgElmnt.getAttributeValue("src");
				String alt = imgElmnt.getAttributeValue("alt");
				if (null == alt || "".equals(alt.trim())) {
					StringBuilder sb = new StringBuilder();
					sb.append("Alternate text must be provided for linked images: ");
					sb.append("image=").append(src).append(", ");
					sb.append("resource=").append(rsrc.getId()).append(", ");
					sb.append("href=").append(rsrc.getHref());
					log.error(sb);
					if (failOnError()) {
						throw new BuildException(sb.toString());
					}
				}
			}

			ResourceEdge edge = new ResourceEdge(rsrc.getId(), Relationship.LINKS, targetId);
			rsrcs.addResourceEdge(edge);
			
			// An explicit type attribute becomes the edge's destination type; without one, the
			// edge keeps whatever default ResourceEdge has.
			String type = elmnt.getAttributeValue("type");
			if (type != null) {
				edge.setDestinationType(type);
			}

			// Set purpose if specified
			if ("alternate".equals(name)) {
				edge.setPurpose(Purpose.ALTERNATE);
			}
			else if ("feedback".equals(name)) {
				edge.setPurpose(Purpose.MYRESPONSE);
			}

			String purpose = elmnt.getAttributeValue("purpose");
			// Fall back to the "objective" attribute
			if (null == purpose) {
				purpose = elmnt.getAttributeValue("objective");
			}
			if (null != purpose) {
				try {
					// Purpose.valueOf needs the exact enum constant name, including case.
					edge.setPurpose(Purpose.valueOf(purpose));
				}
				catch (IllegalArgumentException e) {
					StringBuilder sb = new StringBuilder();
					sb.append("Unsupported link purpose specified: ");
					sb.append("purpose=").append(purpose).append(", ");
					sb.append(name).append("=").append(targetId).append(", ");
					sb.append("resource=").append(rsrc.getId()).append(", ");
					sb.append("href=").append(rsrc.getHref());
					log.error(sb);
					if (failOnError()) {
						throw new BuildException(sb.toString());
					}
				}
			}
		}
	}
	
	/**
	 * The edge points to the referenced page, not the element, and takes this builder's resource
	 * type. Whether the element exists is checked later, once all pages are indexed.
	 */
	private void createXRefEdges(ResourceInfo rsrc, Document doc, 
		PackagePrototype rsrcs) throws BuildException {

		if (null == rsrc) {
			throw new NullPointerException("'rsrc' cannot be null");
		}
		
		if (null == doc) {
			throw new NullPointerException("'doc' cannot be null");
		}
		
		if (null == rsrcs) {
			throw new NullPointerException("'rsrcs' cannot be null");
		}
		
		Collection nodes;
		try {
			XPath xpath = getXPathInstance("//xref");
			nodes = xpath.selectNodes(doc);
		} 
		catch (JDOMException e) {
			log.fatal("Unexpected error while searching document.", e);
			throw new RuntimeException(e);
		}

		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			Element elmnt = (Element) iter.next();
			String pageId  = elmnt.getAttributeValue("page");
			String targetId = elmnt.getAttributeValue("idref");
	        
			// Default to the current page
			if (null == pageId) {
				// For example, <xref idref="s1"/> on page p1 gives a p1-to-p1 edge and the key
				// (p1, s1).
				pageId = rsrc.getId();
			}
			
			// Require title
			if (isEmptyElement(elmnt)) {
				StringBuilder sb = new StringBuilder();
				sb.append("No title specified for cross reference: ");
				sb.append("xref=").append(pageId).append(".").append(targetId);
				sb.append(", resource=").append(rsrc.getId()).append(", ");
				sb.append("href=").append(rsrc.getHref());
				log.error(sb);
				if (failOnError()) {
					throw new BuildException(sb.toString());
				}
			}
			
			ResourceEdge edge = new ResourceEdge(rsrc.getId(), Relationship.LINKS, pageId);
			rsrcs.addResourceEdge(edge);

			String type = getResourceType().getId();
			edge.setDestinationType(type);

			// Verify the page/element is valid during 2nd pass.
			xrefToRsrc.put(new IdentifiableElement(pageId, targetId), rsrc);
		}
	}

	/**
	 * Duplicate detection works per page, because elmntIds is local. Each inline target is also
	 * added to identElmnts under this page's id, so commands and xrefs can target inlined
	 * resources.
	 */
	private void createInlineEdges(FilePath filePath, ResourceInfo rsrc, 
		Document doc, PackagePrototype rsrcs) throws BuildException {
		
		if (null == filePath) {
			throw new NullPointerException("'filePath' cannot be null");
		}
		
		if (null == rsrc) {
			throw new NullPointerException("'rsrc' cannot be null");
		}
		
		if (null == doc) {
			throw new NullPointerException("'doc' cannot be null");
		}
		
		if (null == rsrcs) {
			throw new NullPointerException("'rsrcs' cannot be null");
		}
		
		// Inline elements in the wb namespace
		Collection nodes;
		try {
			XPath xpath = getXPathInstance("//wb:inline");
			nodes = xpath.selectNodes(doc);
		} 
		catch (JDOMException e) {
			log.fatal("Unexpected error while searching document.", e);
			throw new RuntimeException(e);
		}

		if (!nodes.isEmpty()) {
			Set elmntIds = new HashSet();
			Iterator iter = nodes.iterator();
			while (iter.hasNext()) {
				Element elmnt = (Element) iter.next();
				String name = elmnt.getName();
				String targetId  = elmnt.getAttributeValue("idref");
				String src = elmnt.getAttributeValue("src");
				// src is optional; only present values are checked as file references.
				if (src != null) {
					validateFileSource(name, src, null, filePath, rsrc);
				}
				validateHeightWidth(elmnt, false, targetId, rsrc);
				// A repeated idref is reported but still gets a second edge when failOnError() is
				// false. HashSet accepts null, so two inlines without idref also count as a
				// repeat.
				if (elmntIds.contains(targetId)) {
					StringBuilder sb = new StringBuilder();
					sb.append("Resource cannot be inlined more than once: ");
					sb.append("idref=").append(targetId).append(", ");
					sb.append("resource=").append(rsrc.getId()).append(", ");
					sb.append("href=").append(rsrc.getHref());
					log.error(sb);
					if (failOnError()) {
						throw new BuildException(sb.toString());
					}
				}
				elmntIds.add(targetId);

				ResourceEdge edge = new ResourceEdge(rsrc.getId(), Relationship.INLINES, targetId);
				rsrcs.addResourceEdge(edge);

				String purpose = elmnt.getAttributeValue("purpose");
				if (null != purpose) {
					try {
						// Unlike link edges, inline edges get a purpose only from the purpose
						// attribute, with no objective fallback and no default from the element
						// name.
						edge.setPurpose(Purpose.valueOf(purpose));
					}
					catch (IllegalArgumentException e) {
						StringBuilder sb = new StringBuilder();
						sb.append("Unsupported link purpose specified: ");
						sb.append("purpose=").append(purpose).append(", ");
						sb.append(name).append("=").append(targetId).append(", ");
						sb.append("resource=").append(rsrc.getId()).append(", ");
						sb.append("href=").append(rsrc.getHref());
						log.error(sb);
						if (failOnError()) {
							throw new BuildException(sb.toString());
						}
					}
				}
				
				identElmnts.add(new IdentifiableElement(rsrc.getId(), targetId));
				
			}
		}
	}

	
	/**
	 * Checks only targets on the same page, because every key uses this page's id. An id found
	 * only on another page never matches.
	 */
	private void validateCommands(FilePath filePath, ResourceInfo rsrc, Document doc) 
		throws BuildException {
		
		if (null == filePath) {
			throw new NullPointerException("'filePath' cannot be null");
		}
		
		if (null == rsrc) {
			throw new NullPointerException("'rsrc' cannot be null");
		}
		
		if (null == doc) {
			throw new NullPointerException("'doc' cannot be null");
		}
		
		Collection nodes;
		try {
			// Under XPath 1.0, a comparison against a missing attribute is false, so commands with
			// no type attribute are not selected and their targets go unchecked.
			XPath xpath = getXPathInstance("//command[@type != 'broadcast']");
			nodes = xpath.selectNodes(doc);
		} 
		catch (JDOMException e) {
			log.fatal("Unexpected error while searching document.", e);
			throw new RuntimeException(e);
		}
		
		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			Element elmnt = (Element) iter.next();
			String targetId = elmnt.getAttributeValue("target");
			IdentifiableElement key = 
				new IdentifiableElement(rsrc.getId(), targetId);
	        // For example, a command with target="q1" on page p1 passes only if (p1, q1) was
	        // indexed from an id attribute or a wb:inline idref.
	        if (!identElmnts.contains(key)) {
				StringBuilder sb = new StringBuilder();
				sb.append("Target of command does not exist: ");
				sb.append("target=").append(targetId).append(", ");
				sb.append("resource=").append(rsrc.getId()).append(", ");
				sb.append("href=").append(rsrc.getHref());
				log.error(sb);
				if (failOnError()) {
					throw new BuildException(sb.toString());
				}
	        }
		}
	}

}
