package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.common.xml.XMLDocumentParser;
import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.GrainSize;
import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ScoringMode;
import edu.cmu.oli.content.model.manifest.AbstractItem;
import edu.cmu.oli.content.model.manifest.Include;
import edu.cmu.oli.content.model.manifest.Item;
import edu.cmu.oli.content.model.manifest.ItemRef;
import edu.cmu.oli.content.model.manifest.Items;
import edu.cmu.oli.content.model.manifest.OrganizationManifest;
import edu.cmu.oli.content.model.manifest.OrganizationReader;
import edu.cmu.oli.content.model.manifest.OrganizationWriter;
import edu.cmu.oli.content.model.manifest.PackageRef;
import edu.cmu.oli.content.model.manifest.ResourceRef;
import edu.cmu.oli.content.model.manifest.Segment;
import edu.cmu.oli.content.model.manifest.Sequenceable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.PatternSet;
import org.apache.tools.ant.types.XMLCatalog;
import org.apache.tools.ant.types.selectors.FileSelector;
import org.apache.tools.ant.types.selectors.TypeSelector;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * OLI content package to organization converter.
 */
public final class OrganizationBuilderTask extends Task {

	
	/**
	 * Option: Tools configuration file.
	 */
	private File config;
	/**
	 * Option: Input content package manifest file.
	 */
	private File pkgMnfstFile;
	/**
	 * Option: Input directory.
	 */
	private File srcDir;
	/**
	 * Option: Output directory.
	 */
	private File destDir;
	/**
	 * Option: Pattern set.
	 */
	private PatternSet pttrnSet;
	/**
	 * Option: Verify only.
	 */
	private boolean verifyOnly = false;
	/**
	 * Option: XML catalog.
	 */
	private XMLCatalog xmlCatalog;
	/**
	 * Strict error checking.
	 */
	private boolean strictMode = false;
	/**
	 * Suppress version namespace.
	 */
	private boolean spprssVerNS = false;
	/**
	 * Compression level.
	 */
	private int cmprssnLvl = 9;
	/**
	 * Link expansion rule.
	 */
	private LinkExpansionRule linkExpandRule = null;
	
	/**
	 * Content tools configuration.
	 */
	private ContentToolsConfig toolsCfg;
	/**
	 * The XML document parser for the current build request. This 
	 * parser is used to process the OLI package manifest and all OLI 
	 * organization manifests.
	 */
	private XMLDocumentParser xmlDocParser;
	
	private String namespace;
	
	/**
	 * Organizations processed by this build request.
	 */
	private List<OrganizationManifest> organizations;
	
	/**
	 * The OLI content package manifest that provides resource definitions and resource
	 * connectivity for all organizations built for this content package.
	 */
	private PackageManifest pkgMnfst;
	
	/**
	 * All organization identifiers encountered at build time, used to detect 
	 * duplicate organization identifiers.
	 */
	private Set<String> orgIds;
	
	/**
	 * Instance logger.
	 */
	private final Logger log;
	private Map<String, List<ResourceDependency>> depsBySrc;
	private Map<String, List<ResourceEdge>> edgesBySrc;
	private Set<Item> expandedItems;
	
	/**
	 * Creates a new organization builder task.
	 */
	public OrganizationBuilderTask() {
		
		organizations = new ArrayList<OrganizationManifest>();
		
		log = Logger.getLogger(OrganizationBuilderTask.class);
	}
	
	
	/**
	 * Apache ANT setter for the tools configuration file.
	 * 
	 * @param config
	 */
	public void setConfig(final File config) {
		this.config = config;
	}
	
	/**
	 * Apache ANT setter for the content package manifest input file.
	 * 
	 * @param pkgMnfstFile
	 */
	public void setPackageManifest(final File pkgMnfstFile) {
		this.pkgMnfstFile = pkgMnfstFile;
	}
	
	/**
	 * Apache ANT setter for the source directory.
	 * 
	 * @param srcDir
	 */
	public void setSrcDir(final File srcDir) {
		this.srcDir = srcDir;
	}
	
	/**
	 * Apache ANT setter for the destination directory.
	 * 
	 * @param destDir
	 */
	public void setDestDir(final File destDir) {
		this.destDir = destDir;
	}
	
	/**
	 * Apache ANT creator for the pattern set for this build request. This 
	 * pattern set describes which files should be included in the build request or should 
	 * be excluded from the build request.
	 */
	public PatternSet createPatternSet() {
		pttrnSet = new PatternSet();
		return pttrnSet;
	}
	
	/**
	 * Apache ANT setter for the pattern set for this build request.
	 * 
	 * @param pttrnSet
	 */
	public void setPatternSet(final PatternSet pttrnSet) {
		this.pttrnSet = pttrnSet;
	}
	
	/**
	 * Apache ANT setter for the verify only option.
	 * 
	 * @param verifyOnly
	 */
	public void setVerifyOnly(final boolean verifyOnly) {
		this.verifyOnly = verifyOnly;
	}
	
	/**
	 * Apache ANT creator for the XML catalog.
	 */
	public XMLCatalog createXMLCatalog() {
		xmlCatalog = new XMLCatalog();
		return xmlCatalog;
	}
	
	/**
	 * Apache ANT setter for the XML catalog.
	 */
	public void setXMLCatalog(final XMLCatalog catalog) {
		this.xmlCatalog = catalog;
	}
	
	
	/**
	 * Lifecycle primitive for Apache ANT.
	 */
	@Override
	public void execute()
	throws BuildException {
		
		// Configuration file.
		
		if (config == null) {
			throw new BuildException("Configuration file not specified.");
		}
		else if (! config.canRead()) {
			StringBuilder message = new StringBuilder();
			message.append("Configuration file does not exist or cannot be ");
			message.append("read: ").append(config);
			throw new BuildException(message.toString(), getLocation());
		}
		
		// Package manifest file.
		
		if (pkgMnfstFile == null) {
			throw new BuildException("Package manifest file not specified.");
		}
		else if (! pkgMnfstFile.canRead()) {
			StringBuilder message = new StringBuilder();
			message.append("Package manifest file does not exist or ");
			message.append("cannot be read: ").append(pkgMnfstFile);
			throw new BuildException(message.toString(), getLocation());
		}
		
		if (srcDir == null) {
			throw new BuildException("Source directory not specified.");
		}
		else if (! srcDir.canRead()) {
			StringBuilder message = new StringBuilder();
			message.append("Source directory does not exist or cannot ");
			message.append("be read: ").append(srcDir);
			throw new BuildException(message.toString(), getLocation());
		}
		
		// A destination directory is needed only when archives are written, but if one is given it
		// must be writable even in verify-only mode.
		if (destDir == null && ! verifyOnly) {
			throw new BuildException("Destination directory not specified.");
		}
		else if (destDir != null && ! destDir.canWrite()) {
			StringBuilder message = new StringBuilder();
			message.append("Destination directory does not exist or cannot ");
			message.append("be written: ").append(destDir);
			throw new BuildException(message.toString(), getLocation());
		}
		
		if (pttrnSet == null) {
			throw new BuildException("Pattern set not specified.");
		}
		
		Project prjct = getProject();
		
		// Log4J configuration.
		
		Logger baseLog = Logger.getRootLogger();
		// The console appender is added to the root logger once per JVM, however often the task
		// runs.
		baseLog.setLevel(Level.DEBUG);
		ContentBuildUtils.addConsoleAppender(baseLog);
		
		// Load the content tools configuration.
		
		toolsCfg = new ContentToolsConfig(prjct.getBaseDir(), config);
		
		// Identify the application.
		
		log.info("OrganizationBuilder version 3.5");
		log.info("Copyright 2003-2009 Example Organization");
		
		if (verifyOnly) {
			log.warn("Enabling 'verify only' mode. No organizations will be created.");
		}
		
		// Processor configuration. This section accepts user properties or ANT properties 
		// that override the default or configured behavior of the processor.
		
		strictMode = "true".equals(prjct.getProperty("error.mode.strict"));
		
		if (! verifyOnly && strictMode) {
			log.warn("Enabling 'strict' mode. Strict error checking will apply.");
		}
		
		// Version namespace suppression. Overrides the configured append namespace option.
		
		spprssVerNS = "true".equals(prjct.getProperty("version.namespace.suppress"));
		
		if (toolsCfg.getAppendNamespace() && spprssVerNS) {
			log.warn("Ignoring append namespace option. Version namespace will be suppressed.");
		}
		
		// Compression level. Controls the compression level of the content organization ZIPs
		// that will be created for each content organization.
		
		String cmprsnLvl = prjct.getProperty("compression.level");
		
		if (cmprsnLvl != null) {
			try {
				cmprssnLvl = Integer.parseInt(cmprsnLvl);
				// Deflater accepts levels from NO_COMPRESSION (0) through BEST_COMPRESSION (9);
				// the default here is 9.
				if (cmprssnLvl < Deflater.NO_COMPRESSION || cmprssnLvl > Deflater.BEST_COMPRESSION) {
					StringBuilder message = new StringBuilder();
					message.append("Invalid compression level specified, out ");
					message.append("of range: level=").append(cmprsnLvl);
					log.error(message);
					throw new BuildException(message.toString());
				}
			}
			catch (NumberFormatException fmtExc) {
				StringBuilder message = new StringBuilder();
				message.append("Invalid compression level specified, not ");
				message.append("a number: level=").append(cmprsnLvl);
				log.error(message, fmtExc);
				throw new BuildException(message.toString(), fmtExc);
			}
			log.warn("Using custom compression level for organization archives: level=" + cmprssnLvl);
		}
		
		// Link expansion rule. Used to identify the algorithm used by the expansion process 
		// to decide when to create links in the content organization for all resources 
		// referenced by link elements.
		
		String lnkExpndRule = prjct.getProperty("link.expansion.rule");
		
		if (lnkExpndRule != null) {
			// The property value is upper-cased before lookup, so "heuristic" matches HEURISTIC.
			// An unknown name throws IllegalArgumentException from valueOf rather than a
			// BuildException.
			linkExpandRule = LinkExpansionRule.valueOf(lnkExpndRule.toUpperCase());
			log.warn("Overriding configured link expansion rule, using: " + linkExpandRule);
		}
		else {
			linkExpandRule = toolsCfg.getLinkExpansionRule();
		}
		
		namespace = prjct.getProperty("version.namespace");
		
		// Without a version.namespace property the namespace falls back to the user.name system
		// property, or to "dev" when that is not set.
		if (namespace == null) {
			namespace = System.getProperty("user.name", "dev");
		}
		
		// Create the XML parser for this build process, used for all manifests.
		
		xmlDocParser = new XMLDocumentParser();
		xmlDocParser.setEntityResolver(xmlCatalog);
		
		// Read the content package manifest from the filesystem.
		
		log.info("Parsing OLI content package manifest from file: " + pkgMnfstFile);
		
		try {
			pkgMnfst = PackageManifestReader.documentToManifest(
				xmlDocParser.parseDocument(pkgMnfstFile, true),
				toolsCfg.getResourceTypeResolver());
		}
		catch (IOException ioExc) {
			StringBuilder message = new StringBuilder();
			message.append("I/O error while loading content package ");
			message.append("manifest: file=").append(pkgMnfstFile);
			log.error(message, ioExc);
			throw new BuildException(message.toString(), ioExc);
		}
		catch (JDOMException jdomExc) {
			throw new BuildException("Error while parsing manifest XML.", jdomExc);
		}
		
		// Each subdirectory of the source directory holds one content organization.
		
		TypeSelector selector = new TypeSelector();
		
		TypeSelector.FileType fil = new TypeSelector.FileType();
		fil.setValue("dir");
		
		selector.setType(fil);
		
		DirectoryScanner dirScnr = new DirectoryScanner();
		dirScnr.setIncludes(new String[] { "*" });
		dirScnr.setExcludes(DirectoryScanner.getDefaultExcludes());
		dirScnr.setSelectors(new FileSelector[] { selector });
		dirScnr.setBasedir(srcDir);
		
		log.info("Scanning source directory for content organizations: " + srcDir);
		
		dirScnr.scan();
		
		String[] srcFiles = dirScnr.getIncludedDirectories();
		
		// Capacity is twice the number of subdirectories, which keeps the default load factor from
		// forcing a rehash.
		orgIds = new HashSet<String>(srcFiles.length * 2);
		
		// Process each organization. In verify only mode, errors are logged and 
		// processing continues with the next organization.
		
		for (int i=0; i<srcFiles.length; i++) {
			try {
				processOrganization(new File(srcDir, srcFiles[i]));
			}
			catch (BuildException buildExc) {
				// In verify-only mode a failing organization is skipped and not added to
				// organizations; otherwise the first failure stops the whole build.
				if (verifyOnly) {
					log.debug("Ignoring error, continuing build.", buildExc);
				}
				else {
					throw buildExc;
				}
			}
		}
		
		if (verifyOnly) {
			log.info("Verification complete. Please correct the problems listed above, if any, before building your organizations.");
			return;
		}
		
		// Create a deployment descriptor listing the content package and the 
		// organizations built for it.
		
		String dplyDscHref = toolsCfg.getDeploymentDescriptorHref();
		File dplyDscFile = new File(destDir, dplyDscHref);
		
		log.info("Creating deployment descriptor: " + dplyDscFile);
		
		Document dplyDoc = new Document();
		
		Element depEl = new Element("deploy");
		
		dplyDoc.setRootElement(depEl);
		
		Element pkgEl = new Element("package");
		pkgEl.setAttribute("id", pkgMnfst.getId());
		pkgEl.setAttribute("version", pkgMnfst.getVersion());
		
		depEl.addContent(pkgEl);
		
		Element ppEl = null;
		
		ppEl = new Element("title");
		ppEl.setText(pkgMnfst.getTitle());
		
		pkgEl.addContent(ppEl);
		
		ppEl = new Element("file");
		// Archive file names follow the pattern id-version.zip, the same form
		// createOrganizationZIP uses, so the descriptor points at the files actually written.
		ppEl.setText(pkgMnfst.getId() + "-" + pkgMnfst.getVersion() + ".zip");
		
		pkgEl.addContent(ppEl);
		
		for (OrganizationManifest orgMfst : organizations) {
			Element orgEl = new Element("organization");
			orgEl.setAttribute("id", orgMfst.getId());
			orgEl.setAttribute("version", orgMfst.getVersion());
			
			depEl.addContent(orgEl);
			
			ppEl = new Element("title");
			ppEl.setText(orgMfst.getTitle());
			
			orgEl.addContent(ppEl);
			
			ppEl = new Element("file");
			ppEl.setText(orgMfst.getId() + "-" + orgMfst.getVersion() + ".zip");
			
			orgEl.addContent(ppEl);
		}
		
		Format fmt = Format.getCompactFormat();
		fmt.setIndent("\t");
		
		XMLOutputter xmlOut = new XMLOutputter(fmt);
		
		try {
			OutputStream outStr = null;
			try {
				outStr = new BufferedOutputStream(
					new FileOutputStream(dplyDscFile));
				xmlOut.output(dplyDoc, outStr);
			}
			finally {
				if (outStr != null) {
					outStr.close();
				}
			}
		}
		catch (IOException ioExc) {
			StringBuilder message = new StringBuilder();
			message.append("I/O error while writing deploy descriptor: ");
			message.append("file=").append(dplyDscFile);
			log.error(message, ioExc);
			throw new BuildException(message.toString(), ioExc);
		}
		
		// This reports the number of scanned subdirectories, not the size of organizations.
		log.info(srcFiles.length + " organizations created successfully.");
	}
	
	/**
	 * Builds a single content organization into a deployment archive (ZIP file). 
	 * This method constructs file mappings, loads the organization manifest, 
	 * expands simplified organizations with resources from the content package, 
	 * validates the organization, then creates a deployment archive for it.
	 */
	private void processOrganization(final File orgHome)
	throws BuildException {
		
		assert orgHome != null;
		assert orgHome.canRead();
		
		log.info("Processing content organization in directory: " + orgHome);
		
		Project prjct = getProject();
		
		DirectoryScanner fileScnr = new DirectoryScanner();
		fileScnr.setIncludes(pttrnSet.getIncludePatterns(prjct));
		fileScnr.setExcludes(pttrnSet.getExcludePatterns(prjct));
		fileScnr.setBasedir(orgHome);
		
		log.info("Scanning directory for content organization files: " + orgHome);
		
		fileScnr.scan();
		
		String[] srcFiles = fileScnr.getIncludedFiles();
		
		log.info("Identified " + srcFiles.length + " files. Mapping organization relative file paths.");
		
		// Map the set of all eligible organization files. Each file is associated with 
		// a relative path from the organization HOME directory and a MIME type.
		
		FileMapper flMppr = new FileMapper();
		
		for (int i=0; i<srcFiles.length; i++) {
			
			String relFlPth = srcFiles[i];
			File srcFile = new File(orgHome, relFlPth);
			
			// Zero-byte files are left out of the file mapping, so they are neither validated as
			// present nor written to the archive.
			if (toolsCfg.getIgnoreEmptyFiles() && srcFile.length() == 0) {
				log.warn("Ignoring zero byte file located at: " + relFlPth);
				continue;
			}
			
			String mimeType = toolsCfg.getMimeType(srcFile);
			
			log.trace("Assigning MIME type to file: file=" + relFlPth + ", mimeType=" + mimeType);
			
			flMppr.map(relFlPth, mimeType, srcFile);
		}
		
		// Load the organization manifest.
		
		String orgMnfstHref = toolsCfg.getOrganizationManifestHref();
		File orgMnfstFile = new File(orgHome, orgMnfstHref);
		
		if (! orgMnfstFile.exists()) {
			StringBuilder message = new StringBuilder();
			message.append("Organization manifest does not exist: ");
			message.append("manifest=").append(orgMnfstFile);
			log.error(message);
			throw new BuildException(message.toString());
		}
		else if (! orgMnfstFile.canRead()) {
			StringBuilder message = new StringBuilder();
			message.append("Organization manifest cannot be read: ");
			message.append("manifest=").append(orgMnfstFile);
			log.error(message);
			throw new BuildException(message.toString());
		}
		
		log.info("Parsing OLI content organization manifest from file: " + orgMnfstFile);
		
		OrganizationManifest orgMfst = null;
		
		try {
			orgMfst = OrganizationReader.documentToManifest(
				xmlDocParser.parseDocument(orgMnfstFile, true));
		}
		catch (IOException ioExc) {
			StringBuilder message = new StringBuilder();
			message.append("I/O error while loading organization ");
			message.append("manifest: file=").append(orgMnfstFile);
			log.error(message, ioExc);
			throw new BuildException(message.toString(), ioExc);
		}
		catch (JDOMException jdomExc) {
			throw new BuildException("Error while parsing manifest XML.", jdomExc);
		}
		
		// Detect duplicate organization IDs.
		
		if (orgIds.contains(orgMfst.getId())) {
			StringBuilder message = new StringBuilder();
			message.append("Duplicate organization ID detected: ");
			message.append("id=").append(orgMfst.getId()).append(", ");
			message.append("path=").append(orgHome);
			log.error(message);
			throw new BuildException(message.toString());
		}
		
		orgIds.add(orgMfst.getId());
		
		// Apply the version namespace if configured. If a package reference has not been 
		// specified for the organization, the primary content package is assigned as the 
		// default package reference.
		
		Items items = orgMfst.getItems();
		
		// The suppress property overrides the configured append-namespace option. The organization
		// version becomes version plus "-" plus namespace, so "1.0" with namespace "dev" becomes
		// "1.0-dev".
		if (toolsCfg.getAppendNamespace() && ! spprssVerNS) {
			log.info("Appending namespace to organization version: namespace=" + namespace);
			orgMfst.setVersion(orgMfst.getVersion() + "-" + namespace);
			if (toolsCfg.getNamespaceResources()) {
				log.info("Applying version namespace to content package references.");
				namespaceResourceRefs(items);
			}
		}
		
		// The default package reference is set after namespacing, so it carries the package
		// manifest version without the namespace suffix.
		if (! items.hasPackageRef()) {
			log.info("Assigning default content package reference: " 
				+ "package=" + pkgMnfst.getId() + ", " 
				+ "version=" + pkgMnfst.getVersion());
			items.setPackageRef(new PackageRef(pkgMnfst.getId(), pkgMnfst.getVersion()));
		}
		
		log.info("Processing organization: " + "id=" + orgMfst.getId() + ", " + "version=" + orgMfst.getVersion());
		
		// Expand a simplified organization with the resources it requires from 
		// the content package.
		
		if (orgMfst.isSimplified()) {
			log.info("Expanding simplified organization from content package: " + "id=" + pkgMnfst.getId() + ", " + "version=" + pkgMnfst.getVersion());
			expandOrganization(orgMfst);
		}
		
		// Validate the organization. Errors fail the build unless in verify only mode; 
		// questionable lengths and values result in build warnings.
		
		validateOrganization(orgMfst, flMppr);
		
		// Aggregate all content for the organization into its archive.
		
		if (! verifyOnly) {
			createOrganizationZIP(orgMfst, flMppr);
		}
		
		// Track this organization for the deployment descriptor.
		
		organizations.add(orgMfst);
	}
	
	private void namespaceResourceRefs(final Items items) {
		
		if (items.hasPackageRef()) {
			PackageRef pkgRef = namespacePackageRef(items.getPackageRef());
			
			log.debug("Applying namespace to package reference: idref=" + pkgRef.getPackage() 
				+ ", version=" + pkgRef.getVersion());
			
			items.setPackageRef(pkgRef);
		}
		
		Iterator iterator = items.items();
		
		while (iterator.hasNext()) {
			Item item = (Item) iterator.next();
			
			namespaceResourceRef(item.getResourceRef());
			
			if (item.hasItems()) {
				namespaceResourceRefs(item.getItems());
			}
		}
	}
	
	private void namespaceResourceRef(final ResourceRef resRef) {
		
		if (resRef.hasPackageRef()) {
			PackageRef pkgRef = namespacePackageRef(resRef.getPackageRef());
			
			log.debug("Applying namespace to resource reference: idref=" + resRef.getIdref() 
				+ ", package=" + resRef.getPackageIdref() + ", version=" + resRef.getPackageVersion());
			
			resRef.setPackageRef(pkgRef);
		}
	}
	
	private PackageRef namespacePackageRef(final PackageRef pkgRef) {
		
		assert pkgRef != null;
		
		String version = pkgRef.getVersion() + "-" + namespace;
		
		return new PackageRef(pkgRef.getPackage(), version);
	}
	
	/**
	 * Expands a simplified organization into a complete organization by walking the associated 
	 * content package and adding references to resources required by the organization.
	 */
	private void expandOrganization(final OrganizationManifest orgMfst) {
		
		// Resource dependencies and edges are used during the expansion process to identify 
		// which resources need to be added to an organization to support other resources 
		// encountered within the organization.
		
		if (depsBySrc == null) {
			depsBySrc = pkgMnfst.getResources().getDependenciesBySource();
		}
		
		if (edgesBySrc == null) {
			edgesBySrc = pkgMnfst.getResources().getEdgesBySource();
		}
		
		// Reset for every organization so that items expanded for an earlier organization do not
		// block expansion of this one; the capacity is twice the item count to avoid rehashing.
		expandedItems = new HashSet<Item>(orgMfst.getNumTotalItems() * 2);
		
		final int numOrdered = orgMfst.getSequences().getNumOrdered();
		
		for (int i=0; i<numOrdered; i++) {
			expandSequenceable(orgMfst, null, orgMfst.getSequences().getOrdered(i));
		}
	}
	
	private void expandSequenceable(final OrganizationManifest orgMfst,
		final Segment parSgmnt, final Sequenceable seqnce) {
		
		if (seqnce instanceof Segment) {
			expandSegment(orgMfst, (Segment) seqnce);
		}
		else if (seqnce instanceof ItemRef) {
			ItemRef itmRef = (ItemRef) seqnce;
			if (itmRef.isLocal()) {
				AbstractItem absItm = orgMfst.getItem(itmRef);
				expandItem(orgMfst, parSgmnt, (Item) absItm);
			}
		}
	}
	
	private void expandSegment(final OrganizationManifest orgMfst, final Segment sgmnt) {
		
		final int numOrdered = sgmnt.getNumOrdered();
		for (int i=0; i<numOrdered; i++) {
			expandSequenceable(orgMfst, sgmnt, sgmnt.getOrdered(i));
		}
		
		final int numUnordered = sgmnt.getNumUnordered();
		for (int i=0; i<numUnordered; i++) {
			expandSequenceable(orgMfst, sgmnt, sgmnt.getUnordered(i));
		}
	}
	
	private void expandItem(final OrganizationManifest orgMfst, final Segment parSgmnt, final Item itm) {
		
		// Set.add returns false for an item already expanded in this organization, which ends
		// recursion over shared or cyclic dependencies.
		if (! expandedItems.add(itm)) {
			return;
		}
		
		ResourceRef resRef = itm.getResourceRef();
		
		// A resource reference with no package reference is treated as belonging to the primary
		// package and is expanded.
		if (resRef.getPackageRef() != null) {
			if (! pkgMnfst.toPackageRef().equals(resRef.getPackageRef())) {
				// Only perform content package expansion for scoping conditions identifying 
				// the primary content package for this organization.
				return;
			}
		}
		
		List<ResourceDependency> resDeps = depsBySrc.get(resRef.getIdref());
		if (resDeps != null) {
			for (ResourceDependency resDep : resDeps) {
				// A self-referencing dependency or edge is logged and skipped rather than
				// followed, since expanding it would add the item to itself.
				if (resDep.getSource().equalsIgnoreCase(resDep.getDestination())) {
					log.info("Circular reference error: " + resDep);
				}
				else {
					expandResourceDependency(orgMfst, parSgmnt, itm, resDep);
				}
			}
		}
		
		List<ResourceEdge> resEdges = edgesBySrc.get(resRef.getIdref());
		if (resEdges != null) {
			for (ResourceEdge resEdge : resEdges) {
				if (resEdge.getSource().equalsIgnoreCase(resEdge.getDestination())) {
					log.info("Circular reference error: " + resEdge);
				}
				else {
					expandResourceEdge(orgMfst, parSgmnt, itm, resEdge);
				}
			}
		}
	}
	
	private void expandResourceDependency(final OrganizationManifest orgMfst, 
		final Segment parSgmnt, final Item srcItm, final ResourceDependency resDep) {
		
		// Only dependency types outside this ignore list, such as contains, pull missing resources
		// into the organization.
		if (DependencyType.UTILIZES == resDep.getType()) {
			// Ignore 'utilizes' dependencies during expansion.
			return;
		}
		else if (DependencyType.SUGGESTS == resDep.getType()) {
			// Ignore 'suggests' dependencies during expansion.
			return;
		}
		else if (DependencyType.PREREQUISITE == resDep.getType()) {
			// Ignore 'prerequisite' dependencies during expansion.
			return;
		}
		else if (DependencyType.POSTREQUISITE == resDep.getType()) {
			// Ignore 'postrequisite' dependencies during expansion.
			return;
		}
		else if (DependencyType.MEMBEROF == resDep.getType()) {
			// Ignore 'memberof' dependencies during expansion.
			return;
		}
		
		ResourceRef itmRef = new ResourceRef(resDep.getDestination());
		
		// A dependency whose destination already appears anywhere in the organization is
		// considered satisfied, and nothing is added.
		if (orgMfst.getItemsByResource(itmRef) == null) {
			// The destination resource is not yet in the organization, so add it.
			
			log.debug("Unsatisfied resource dependency, destination not found: " + resDep);
			
			String itmId = orgMfst.generateUniqueItemId(resDep.getSource(), itmRef);
			
			Item addItm = new Item(orgMfst, itmId, itmRef);
			addItm.setItems(new Items()); // Expansion items can be nested.
			
			// A contains dependency nests the new item under its source item; every other
			// dependency type adds it at the top level of the organization items.
			if (DependencyType.CONTAINS == resDep.getType()) {
				log.debug("Adding destination item to source item: " 
					+ "source=" + srcItm.getId() + ", " + "destination=" + addItm.getId());
				// Contained resources are nested under the source item rather than 
				// added at the organization level.
				srcItm.getItems().addItem(addItm);
			}
			else {
				log.debug("Adding required content item to organization: "
					+ "id=" + itmId + ", " + "resource=" + itmRef);
				orgMfst.getItems().addItem(addItm);
			}
			
			expandItem(orgMfst, parSgmnt, addItm);
		}
	}
	
	private void expandResourceEdge(final OrganizationManifest orgMfst, 
		final Segment parSgmnt, final Item srcItm, final ResourceEdge resEdge) {
		
		log.trace("expandResourceEdge(): srcItem=" + srcItm + ", " + "edge=" + resEdge);
		
		ResourceRef itmRef = new ResourceRef(resEdge.getDestination());
		
		Item resEdgeItem = null;
		
		// The generated identifier depends on the edge source and destination, so a second edge
		// with the same pair finds the item created by the first one.
		String itmId = orgMfst.generateUniqueItemId(resEdge.getSource(), itmRef);
		
		AbstractItem absItm = orgMfst.getItem(itmId);
		
		if (absItm == null) {
			resEdgeItem = new Item(orgMfst, itmId, itmRef);
			resEdgeItem.setItems(new Items()); // Expansion items can be nested.
			resEdgeItem.setPurpose(resEdge.getPurpose());
			orgMfst.getItems().addItem(resEdgeItem);
			
			// Scoring defaults to DEFAULT; only scored resource types take a suggestion, not
			// scored for a did-I-get-this purpose and scored for a quiz purpose.
			ScoringMode scrdMode = ScoringMode.DEFAULT;
			
			// For scored resource types, suggest scoring based on the edge purpose.
			
			ResourceInfo resInfo = pkgMnfst.getResources().getResource(resEdge.getDestination());
			
			Capabilities resTypeCaps = toolsCfg.getCapabilities(resInfo.getResourceTypeId());
			
			if (resTypeCaps.isScored()) {
				if (Purpose.DIDIGETTHIS.equals(resEdge.getPurpose())) {
					scrdMode = ScoringMode.SUGGEST_NOT_SCORED;
				}
				else if (Purpose.QUIZ.equals(resEdge.getPurpose())) {
					scrdMode = ScoringMode.SUGGEST_SCORED;
				}
			}
			
			resEdgeItem.setScoringMode(scrdMode);
			
			log.debug("Adding required content item to organization: "
				+ "id=" + itmId + ", " + "resource=" + itmRef + ", " 
				+ "purpose=" + resEdge.getPurpose() + ", "
				+ "scoringMode=" + scrdMode);
		}
		else {
			resEdgeItem = (Item) absItm;
		}
		
		// Determine whether or not to link to the edge resource item from the segment 
		// where the source item appears, according to the link expansion rule.
		
		boolean addItmRef = false;
		
		switch (linkExpandRule) {
		case ALWAYS:
			addItmRef = true; break;
		case NEVER:
			addItmRef = false; break;
		// FIRST_USE_ONLY links only from the segment where the edge item was first created,
		// because later edges find it already present.
		case FIRST_USE_ONLY:
			addItmRef = (absItm == null); break;
			
		// Under HEURISTIC, a newly created edge item is always linked; an existing item is linked
		// again only for an inlines relationship or an edge that carries a purpose.
		case HEURISTIC:
			if (absItm != null) {
				addItmRef = (resEdge.getRelationship() == Relationship.INLINES) || 
					(resEdge.getPurpose() != null);
			}
			else { 
				addItmRef = true;
			}
			break;
			
		case MODULAR:
			if (absItm == null || (parSgmnt != null && ! moduleContains(parSgmnt, itmRef))) {
				addItmRef = true;
			}
			break;
		}
		
		if (addItmRef && parSgmnt != null) {
			log.debug("Adding destination item to referencing segment: "
				+ "segment=" + parSgmnt + ", " + "destination=" + resEdgeItem.getId());
			// The edge item is added to the unordered list of the segment that holds the source
			// item. This needs a non-null parent segment, which an item referenced at the top
			// level of the sequences does not have.
			parSgmnt.addUnordered(resEdgeItem.getLocalItemRef());
		}
		
		// Only newly created edge items are expanded.
		if (absItm == null) {
			expandItem(orgMfst, parSgmnt, resEdgeItem);
		}
	}
	
	/**
	 * Determines whether the enclosing module-level segment contains a reference 
	 * to the specified resource.
	 */
	private boolean moduleContains(final Segment sgmnt, final ResourceRef resRef) {
		
		// Walk up to the enclosing segment of at least module grain size.
		
		Segment sgmntItr = sgmnt;
		
		// Climbs parent segments until one of at least module grain size is reached. This assumes
		// such an ancestor exists, since the cast and the loop give no stopping point above the
		// root.
		while (sgmntItr.getGrainSize().smallerThan(GrainSize.MODULE)) {
			sgmntItr = (Segment) sgmntItr.getParent();
		}
		
		if (sgmntItr.referencesResource(resRef)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Validates an organization manifest. This manifest is validated with regards to 
	 * content provided by the organization manifest and the files included in the 
	 * organization mapper.
	 */
	private void validateOrganization(final OrganizationManifest orgMnfst, final FileMapper flMppr)
	throws BuildException {
		
		assert orgMnfst != null;
		assert flMppr != null;
		
		log.info("Validating content organization: " + orgMnfst);
		
		// Identifier.
		
		String id = orgMnfst.getId();
		
		if (! ContentBuildUtils.isValidIdentifier(id)) {
			StringBuilder message = new StringBuilder();
			message.append("Invalid organization identifier: ");
			message.append("id=").append(id);
			log.error(message);
			if (! verifyOnly) {
				throw new BuildException(message.toString());
			}
		}
		else if (id.length() < 3) {
			StringBuilder message = new StringBuilder();
			message.append("Organization identifier contains less than 3 ");
			message.append("characters: id=").append(id);
			log.warn(message);
		}
		else if (id.length() > 200) {
			StringBuilder message = new StringBuilder();
			message.append("Organization identifier contains more than 200 ");
			message.append("characters: id=").append(id);
			log.warn(message);
		}
		
		// Version.
		
		String version = orgMnfst.getVersion();
		
		if (! ContentBuildUtils.isValidVersion(version)) {
			StringBuilder message = new StringBuilder();
			message.append("Invalid organization version: ");
			message.append("version=").append(version);
			log.error(message);
			if (! verifyOnly) {
				throw new BuildException(message.toString());
			}
		}
		
		// Product identifier, if specified.
		
		String product = orgMnfst.getProduct();
		
		if (product != null && ! ContentBuildUtils.isValidIdentifier(product)) {
			StringBuilder message = new StringBuilder();
			message.append("Invalid product identifier: ");
			message.append("product=").append(product);
			log.error(message);
			if (! verifyOnly) {
				throw new BuildException(message.toString());
			}
		}
		
		// ---------------------------------------------------------------------
		// TITLE
		// ---------------------------------------------------------------------
		
		String title = orgMnfst.getTitle();
		// The lower-cased title is null only when the title is null, and in that case the first
		// branch below is taken, so the later comparisons never see null.
		String titleLower = (title == null) ? null : title.toLowerCase();
		String idVersion = id + "-" + version;
		
		if (title == null || "".equals(title)) {
			log.error("Organization is missing a title or has an empty title.");
			if (! verifyOnly) {
				throw new BuildException("Organization is missing a title or has an empty title.");
			}
		}
		else if (title.length() > 250) {
			StringBuilder message = new StringBuilder();
			message.append("Organization title contains more than 250 ");
			message.append("characters: title=").append(title);
			log.error(message);
			if (! verifyOnly) {
				throw new BuildException(message.toString());
			}
		}
		else if (title.length() < 5 || title.length() > 100) {
			StringBuilder message = new StringBuilder();
			message.append("Organization title is less than 5 or greater ");
			message.append("than 100 characters in length: ");
			message.append("title=").append(title);
			log.warn(message);
		}
		else if (titleLower.equals(id.toLowerCase())) {
			StringBuilder message = new StringBuilder();
			message.append("Organization title equals organization ID: ");
			message.append("title=").append(title);
			log.warn(message);
		}
		else if (titleLower.equals(idVersion.toLowerCase())) {
			StringBuilder message = new StringBuilder();
			message.append("Organization title equals organization ID ");
			message.append("and version: title=").append(title);
			log.warn(message);
		}
		
		// ---------------------------------------------------------------------
		// DESCRIPTION
		// ---------------------------------------------------------------------
		
		String description = orgMnfst.getDescription();
		String descriptionLower = (description == null) ? null : description.toLowerCase();
		
		if (description == null || "".equals(description)) {
			log.error("Organization is missing a description or has an empty description.");
			if (! verifyOnly) {
				throw new BuildException("Organization is missing a description or has an empty description.");
			}
		}
		else if (description.length() < 50 || description.length() > 650) {
			StringBuilder message = new StringBuilder();
			message.append("Organization description is less than 50 ");
			message.append("or greater than 650 characters in length: ");
			message.append("description=").append(description);
			log.warn(message);
		}
		else if (descriptionLower.equals(id.toLowerCase())) {
			StringBuilder message = new StringBuilder();
			message.append("Organization description equals ID: ");
			message.append("description=").append(description);
			log.warn(message);
		}
		else if (descriptionLower.toLowerCase().equals(idVersion.toLowerCase())) {
			StringBuilder message = new StringBuilder();
			message.append("Organization description equals ID and version: ");
			message.append("description=").append(description);
			log.warn(message);
		}
		else if (descriptionLower.toLowerCase().equals(titleLower)) {
			StringBuilder message = new StringBuilder();
			message.append("Organization description equals title: ");
			message.append("description=").append(description);
			log.warn(message);
		}
		
		// ---------------------------------------------------------------------
		// AUDIENCE
		// ---------------------------------------------------------------------
		
		String audience = orgMnfst.getAudience();
		String audienceLower = (audience == null) ? null : audience.toLowerCase();
		
		if (audience == null || "".equals(audience)) {
			log.error("Organization is missing a audience or has an empty audience.");
			if (! verifyOnly) {
				throw new BuildException("Organization is missing a audience or has an empty audience.");
			}
		}
		else if (audience.length() < 50 || audience.length() > 650) {
			StringBuilder message = new StringBuilder();
			message.append("Organization audience is less than 50 ");
			message.append("or greater than 650 characters in length: ");
			message.append("audience=").append(audience);
			log.warn(message);
		}
		else if (audienceLower.toLowerCase().equals(titleLower)) {
			StringBuilder message = new StringBuilder();
			message.append("Organization audience equals title: ");
			message.append("audience=").append(audience);
			log.warn(message);
		}
		else if (audienceLower.toLowerCase().equals(descriptionLower)) {
			StringBuilder message = new StringBuilder();
			message.append("Organization audience equals description: ");
			message.append("audience=").append(audience);
			log.warn(message);
		}
		
		// ---------------------------------------------------------------------
		// ICON
		// ---------------------------------------------------------------------
		
		edu.cmu.oli.content.model.File icon = orgMnfst.getIcon();
		
		if (icon != null) {
			
			if (! flMppr.hasManifestFile(icon.getHref())) {
				StringBuilder message = new StringBuilder();
				message.append("Organization icon does not exist: ");
				message.append("href=").append(icon.getHref());
				log.error(message);
				if (! verifyOnly) {
					throw new BuildException(message.toString());
				}
			}
			
			String mimeType = icon.getMimeType();
			
			if (! toolsCfg.isImageMimeType(mimeType)) {
				StringBuilder message = new StringBuilder();
				message.append("Organization icon does not have supported ");
				message.append("image MIME type: type=").append(mimeType);
				log.error(message);
				if (! verifyOnly) {
					throw new BuildException(message.toString());
				}
			}
		}
		
		// Validate the items of the organization.
		
		validateResourceItems(orgMnfst.getItems(), null);
		
		// Validate the sequencing tree of the organization.
		
		validateSequencing(orgMnfst);
	}
	
	private void validateResourceItems(final Items items, final PackageRef pkgRef) 
	throws BuildException {
		
		PackageRef pkgRefItr = pkgRef;
		
		// The package reference set on the items container applies to its children unless an item
		// declares its own, and the nearest declaration wins as the recursion goes deeper.
		if (pkgRefItr == null) {
			pkgRefItr = items.getPackageRef();
		}
		
		Iterator itmrItr = items.items();
		
		while (itmrItr.hasNext()) {
			validateResourceItem((Item) itmrItr.next(), pkgRefItr);
		}
	}
	
	private void validateResourceItem(final Item itm, final PackageRef pkgRef) 
	throws BuildException {
		
		String itmId = itm.getId();
		
		if (! ContentBuildUtils.isValidIdentifier(itmId)) {
			StringBuilder message = new StringBuilder();
			message.append("Invalid item identifier: ");
			message.append("id=").append(itmId);
			log.error(message);
			if (! verifyOnly) {
				throw new BuildException(message.toString());
			}
		}
		else if (itmId.length() < 3) {
			StringBuilder message = new StringBuilder();
			message.append("Item identifier contains less than 3 ");
			message.append("characters: id=").append(itmId);
			log.warn(message);
		}
		else if (itmId.length() > 200) {
			StringBuilder message = new StringBuilder();
			message.append("Item identifier contains more than 200 ");
			message.append("characters: id=").append(itmId);
			log.warn(message);
		}
		
		ResourceRef resRef = itm.getResourceRef();
		
		PackageRef pkgRefItr = resRef.getPackageRef();
		
		if (pkgRefItr == null) {
			pkgRefItr = pkgRef;
		}
		
		if (pkgRefItr == null) {
			StringBuilder message = new StringBuilder();
			message.append("Resource reference is not scoped to a package: ");
			message.append("item=").append(itmId);
			log.error(message);
			if (! verifyOnly) {
				throw new BuildException(message.toString());
			}
		}
		
		// Only resources in the primary content package are checked for existence and
		// capabilities; resources in other packages get just a warning.
		if (pkgRefItr.equals(pkgMnfst.toPackageRef())) {
			// The resource is scoped in the primary content package of this organization.
			ResourceInfo resInfo = pkgMnfst.getResources().getResource(resRef.getIdref());
			if (resInfo == null) {
				StringBuilder message = new StringBuilder();
				message.append("Resource does not exist in package: ");
				message.append("item=").append(itmId).append(", ");
				message.append("package=").append(pkgRefItr.getPackage()).append(", ");
				message.append("version=").append(pkgRefItr.getVersion()).append(", ");
				message.append("idref=").append(resRef.getIdref());
				log.error(message);
				if (! verifyOnly) {
					throw new BuildException(message.toString());
				}
				validateResourceItems(itm.getItems(), pkgRefItr);
				return;
			}
			
			Capabilities resTypeCaps = toolsCfg.getCapabilities(resInfo.getResourceTypeId());
			if (! resTypeCaps.isItem()) {
				StringBuilder message = new StringBuilder();
				message.append("Resource type cannot be used as an item: ");
				message.append("item=").append(itmId).append(", ");
				message.append("package=").append(pkgRefItr.getPackage()).append(", ");
				message.append("version=").append(pkgRefItr.getVersion()).append(", ");
				message.append("idref=").append(resRef.getIdref());
				log.error(message);
				if (! verifyOnly) {
					throw new BuildException(message.toString());
				}
			}
			
			// Scored modes are only allowed for resource types that can be scored.
			
			ScoringMode scrdMode = itm.getScoringMode();
			
			// Only the suggest-scored and require-scored modes need a scorable resource type;
			// other modes are accepted for any type.
			if (ScoringMode.SUGGEST_SCORED.equals(scrdMode) || ScoringMode.REQUIRE_SCORED.equals(scrdMode)) {
				if (! resTypeCaps.isScored()) {
					StringBuilder message = new StringBuilder();
					message.append("Resource type cannot be scored: ");
					message.append("item=").append(itmId).append(", ");
					message.append("scoring=").append(scrdMode).append(", ");
					message.append("type=").append(resInfo.getResourceTypeId());
					log.error(message);
					if (! verifyOnly) {
						throw new BuildException(message.toString());
					}
				}
			}
		}
		else {
			StringBuilder message = new StringBuilder();
			message.append("Organization references external content package: ");
			message.append("package=").append(pkgRefItr.getPackage()).append(", ");
			message.append("version=").append(pkgRefItr.getVersion());
			log.warn(message);
		}
		
		validateResourceItems(itm.getItems(), pkgRefItr);
	}
	
	/**
	 * Validates the sequencing tree of the organization: segments, includes and 
	 * local item references.
	 */
	private void validateSequencing(final OrganizationManifest orgMfst) {
		
		final int numOrdered = orgMfst.getSequences().getNumOrdered();
		
		for (int i=0; i<numOrdered; i++) {
			Sequenceable seqnc = orgMfst.getSequences().getOrdered(i);
			if (seqnc instanceof Segment) {
				validateSegment(orgMfst, (Segment) seqnc);
			}
			else if (seqnc instanceof Include) {
				Include incld = validateInclude(orgMfst, null, (Include) seqnc);
				if (incld != null) {
					// Includes are replaced in place by their namespaced copies, so the version
					// written into the archive matches the namespaced organization versions.
					orgMfst.getSequences().replaceOrdered(i, incld);
				}
			}
			else if (seqnc instanceof ItemRef) {
				ItemRef itmRef = (ItemRef) seqnc;
				if (itmRef.isLocal()) {
					AbstractItem absItm = orgMfst.getItem(itmRef);
					validateOrderedItem(orgMfst, null, (Item) absItm);
				}
			}
		}
	}
	
	private void validateSegment(final OrganizationManifest orgMfst, final Segment sgmnt) 
	throws BuildException {
		
		// An empty segment is reported, but validation continues, and the loop below simply finds
		// nothing to check.
		if (sgmnt.getNumOrdered() == 0) {
			StringBuilder message = new StringBuilder(sgmnt.getGrainSize().toString());
			message.append(" cannot be empty: ");
			message.append("segment=").append(sgmnt);
			log.error(message);
			if (! verifyOnly) {
				throw new BuildException(message.toString());
			}
		}
		
		String sgmntTitle = sgmnt.getTitle();
		
		if (sgmntTitle == null || "".equals(sgmntTitle)) {
			StringBuilder message = new StringBuilder(sgmnt.getGrainSize().getId());
			message.append(" is missing a title or has an empty title: ");
			message.append("id=").append(sgmnt.getId());
			log.error(message);
			if (! verifyOnly) {
				throw new BuildException(message.toString());
			}
		}
		else if (sgmntTitle.length() > 250) {
			StringBuilder message = new StringBuilder(sgmnt.getGrainSize().getId());
			message.append(" title contains more than 250 characters: ");
			message.append("id=").append(sgmnt.getId()).append(", ");
			message.append("title=").append(sgmntTitle);
			log.error(message);
			if (! verifyOnly) {
				throw new BuildException(message.toString());
			}
		}
		else if (sgmntTitle.length() > 100) {
			StringBuilder message = new StringBuilder(sgmnt.getGrainSize().getId());
			message.append(" title contains greater than 100 characters: ");
			message.append("id=").append(sgmnt.getId()).append(", ");
			message.append("title=").append(sgmntTitle);
			log.warn(message);
		}
		
		// Traverse the segment hierarchy, validating nested segments, includes 
		// and item references.
		
		final int numOrdered = sgmnt.getNumOrdered();
		for (int i=0; i<numOrdered; i++) {
			Sequenceable seqble = sgmnt.getOrdered(i);
			if (seqble instanceof Segment) {
				validateSegment(orgMfst, (Segment) seqble);
			}
			else if (seqble instanceof Include) {
				Include incld = validateInclude(orgMfst, sgmnt, (Include) seqble);
				if (incld != null) {
					sgmnt.replaceOrdered(i, incld);
				}
			}
			else if (seqble instanceof ItemRef) {
				ItemRef itmRef = (ItemRef) seqble;
				if (itmRef.isLocal()) {
					AbstractItem absItm = orgMfst.getItem(itmRef);
					validateOrderedItem(orgMfst, sgmnt, (Item) absItm);
				}
			}
		}
		
		final int numUnordered = sgmnt.getNumUnordered();
		// Only nested segments among the unordered entries are validated; unordered item
		// references added during expansion do not have to support standalone delivery or
		// sequencing.
		for (int i=0; i<numUnordered; i++) {
			Sequenceable seqble = sgmnt.getUnordered(i);
			if (seqble instanceof Segment) {
				validateSegment(orgMfst, (Segment) seqble);
			}
		}
	}
	
	/** 
	 * Validates that the resource of an ordered item supports standalone 
	 * delivery and sequencing.
	 */
	private void validateOrderedItem(final OrganizationManifest orgMfst, 
		final Segment sgmnt, final Item itm) 
	throws BuildException {
		
		ResourceRef resRef = itm.getResourceRef();
		
		// A reference with no package reference is treated as belonging to the primary package,
		// the same way expandItem treats it.
		if (resRef.getPackageRef() == null || pkgMnfst.toPackageRef().equals(resRef.getPackageRef())) {
			
			ResourceInfo resInfo = pkgMnfst.getResources().getResource(resRef.getIdref());
			
			// A missing resource has been reported by validateResourceItems.
			if (resInfo == null) {
				return;
			}
			
			Capabilities resTypeCaps = toolsCfg.getCapabilities(resInfo.getResourceTypeId());
			
			if (! resTypeCaps.isStandalone()) {
				
				StringBuilder message = new StringBuilder();
				message.append("Item does not support standalone delivery: ")
					.append(sgmnt == null ? "organization=" + orgMfst : sgmnt.getGrainSize() + "=" + sgmnt).append(", ")
					.append("item=").append(itm).append(", ")
					.append("resource=").append(resInfo.getId()).append(", ")
					.append("type=").append(resInfo.getResourceTypeId());
				
				log.error(message);
				
				if (! verifyOnly) {
					throw new BuildException(message.toString());
				}
			}
			
			if (! resTypeCaps.isSequenced()) {
				
				StringBuilder message = new StringBuilder();
				message.append("Cannot include item in navigation, sequencing not supported: ")
					.append(sgmnt == null ? "organization=" + orgMfst : sgmnt.getGrainSize() + "=" + sgmnt).append(", ")
					.append("item=").append(itm).append(", ")
					.append("resource=").append(resInfo.getId()).append(", ")
					.append("type=").append(resInfo.getResourceTypeId());
				
				log.error(message);
				
				if (! verifyOnly) {
					throw new BuildException(message.toString());
				}
			}
		}
	}
	
	/**
	 * Validates an organization include statement. Returns a namespaced copy of 
	 * the include when the version namespace is applied, otherwise null.
	 */
	private Include validateInclude(final OrganizationManifest orgMfst, 
		final Segment sgmnt, Include incld) 
	throws BuildException {
		
		boolean copyIncld = false;
		
		if (toolsCfg.getAppendNamespace() && ! spprssVerNS) {
			log.info("Appending namespace to included organization version: namespace=" + namespace);
			incld = new Include(incld, incld.getVersion() + "-" + namespace);
			copyIncld = true;
		}
		
		// The namespace is added before this check, so the self-include comparison uses the same
		// suffixed version as the organization itself, which was suffixed in processOrganization.
		if (orgMfst.getId().equals(incld.getOrganization()) && orgMfst.getVersion().equals(incld.getVersion())) {
			StringBuilder message = new StringBuilder();
			message.append("Organization cannot include content from itself: ");
			message.append("include=").append(incld.getIdref());
			log.error(message);
			if (! verifyOnly) {
				throw new BuildException(message.toString());
			}
		}
		
		if (sgmnt != null) {
			if (incld.getGrainSize() != null) {
				// An include inside a segment must have a strictly smaller grain size; an include
				// with no grain size is not checked.
				if (! sgmnt.getGrainSize().largerThan(incld.getGrainSize())) {
					StringBuilder message = new StringBuilder();
					message.append("Include grain size must be smaller than parent: ");
					message.append("include=").append(incld.getIdref()).append(", ");
					message.append("grainSize=").append(incld.getGrainSize()).append(", ");
					message.append("parent=").append(sgmnt.getGrainSize());
					log.error(message);
					if (! verifyOnly) {
						throw new BuildException(message.toString());
					}
				}
			}
		}
		
		// Every include references an external organization; issue a warning.
		
		StringBuilder message = new StringBuilder();
		message.append("Organization references external organization: ");
		message.append("organization=").append(incld.getOrganization()).append(", ");
		message.append("version=").append(incld.getVersion()).append(", ");
		message.append("item=").append(incld.getIdref());
		log.warn(message);
		
		// A non-null return tells the caller to replace the sequence entry with this namespaced
		// copy; null leaves the original include unchanged.
		return (copyIncld ? incld : null);
	}
	
	/**
	 * Creates the ZIP archive for the organization, containing all mapped files 
	 * followed by the organization manifest.
	 */
	private void createOrganizationZIP(final OrganizationManifest orgMnfst, final FileMapper flMppr) 
	throws BuildException { 
		
		assert orgMnfst != null;
		assert flMppr != null;
		
		String zipFlNme = orgMnfst.getId() + "-" + orgMnfst.getVersion() + ".zip";
		File zipFile = new File(destDir, zipFlNme);
		
		log.info("Writing content organization ZIP: " + zipFile);
		
		try {
			
			ZipOutputStream zipStr = null;
			
			try {
				
				FileOutputStream flOutStr = new FileOutputStream(zipFile);
				zipStr = new ZipOutputStream(new BufferedOutputStream(flOutStr));
				zipStr.setMethod(ZipOutputStream.DEFLATED);
				zipStr.setLevel(cmprssnLvl);
				
				Set<edu.cmu.oli.content.model.File> mnfstEnts = flMppr.getManifestFiles();
				
				log.debug("Adding " + mnfstEnts.size() + " files to content organization ZIP.");
				
				for (edu.cmu.oli.content.model.File mnfstFl : mnfstEnts) {
					
					String flHref = mnfstFl.getHref();
					
					ContentBuildUtils.addFileToZIP(flMppr.getLocalFile(mnfstFl), flHref, zipStr);
				}
				
				// The organization manifest is written as the last entry.
				
				String orgzMnfstHref = toolsCfg.getOrganizationManifestHref();
				
				log.debug("Writing content organization manifest to ZIP: manifest="+ orgzMnfstHref);
				
				// The manifest is written from the in-memory model after expansion, namespacing
				// and include replacement, so the archive holds the expanded manifest and not the
				// source file.
				zipStr.putNextEntry(new ZipEntry(orgzMnfstHref));
				OrganizationWriter.manifestToStream(orgMnfst, zipStr, false);
				zipStr.closeEntry();
			}
			finally {
				if (zipStr != null) {
					zipStr.close();
				}
			}
		}
		catch (IOException ioXc) {
			log.error("I/O error while building the organization.");
			throw new BuildException("I/O error while building the organization.", ioXc);
		}
	}
}
