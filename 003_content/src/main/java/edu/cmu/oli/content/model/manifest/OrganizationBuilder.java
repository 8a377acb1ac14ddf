package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.common.xml.XMLDocumentParser;
import edu.cmu.oli.content.interfaces._ItemLocal;
import edu.cmu.oli.content.interfaces._ItemSetMembershipLocal;
import edu.cmu.oli.content.interfaces._SegmentLocalHome;
import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.GrainSize;
import edu.cmu.oli.content.model.ItemNode;
import edu.cmu.oli.content.model.Organization;
import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.ResourceDependency;
import edu.cmu.oli.content.model.ResourceEdge;
import edu.cmu.oli.content.model.ScoringMode;
import edu.cmu.oli.content.tools.builder.Capabilities;
import edu.cmu.oli.content.tools.builder.ContentBuildUtils;
import edu.cmu.oli.content.tools.builder.ContentToolsConfig;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.LinkExpansionRule;
import edu.cmu.oli.content.util._SegmentUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.NamingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Orchestrates the generation of multiple content
 * organizations from a single filesystem source base. This
 * source base requires that certain files and directories
 * are present, and adhere to an internal expected structure.
 * This class encapsulates all logic specific to scanning a
 * base directory, locating organization files, validating
 * them against the content package, and then producing the
 * final distributable organization binaries (ZIP) and the
 * deployment descriptor.
 */
public final class OrganizationBuilder {
	
	private File config;
	/** The path to the content files. */
	private File srcDir;
	/** The destination directory. */
	private File destDir;
	/** {@code true} if only file verification is needed. */
	private boolean verifyOnly = false;
	/** {@code true} if version namespacing is suppressed. */
	private boolean spprssVerNS = true;
	/** Compression level. */
	private int cmprssnLvl = 9;
	/** Resource reference resolution policy. */
	private LinkExpansionRule linkExpandRule = null;
	
	/** Tools configuration manager. */
	private ContentToolsConfig toolsCfg;
	/** XML document parser. */
	private XMLDocumentParser xmlDocParser;
	/** The namespace for the organization version. */
	private String namespace;
	/** The content organizations built by this instance. */
	private List<OrganizationManifest> organizations =
			new ArrayList<OrganizationManifest>();
	/** The content package with which the organization is associated. */
	private edu.cmu.oli.content.model.Package pkgMnfst;
	/** Unique organization identifiers. */
	private Set<String> orgIds;
	
	/** Logger. */
	private final Logger log = Logger.getLogger(OrganizationBuilder.class);
	/** The base directory (from which all relative paths stem). */
	private final File base;
	/** The timestamp when the package containing this organization was last modified. */
	private long lastModifiedTime;
	/** The organizations referencing content that is part of the pacakge being built. */
	private final List<Organization> orgsDependentOnPackage;
	/** The local segment home. */
	private _SegmentLocalHome segLocalHome;
	/** All internal resource dependencies from the package grouped by their source resource. */
	private Map<String, Set<ResourceDependency>> depsBySrc;
	/** All resource edges in the package grouped by their source resource. */
	private Map<String, Set<ResourceEdge>> edgesBySrc;
	/** Items for which destination expansion has occurred. */
	private Set<Item> expandedItems;
	
	/**
	 * Constructs a new instance {@code OrganizationBuilder}
	 * with the specified base directory and content package
	 * manifest.
	 * 
	 * @param base the base directory
	 * @param pkgMnfst the content package manifest
	 * @param orgsDependentOnPackage the organizations referencing the package
	 */
	public OrganizationBuilder(File base,
		edu.cmu.oli.content.model.Package pkgMnfst,
		List<Organization> orgsDependentOnPackage) {
		// Initialize fields
		this.base = base;
		this.srcDir = new File(base, "organizations/");
		this.destDir = new File(base, "build" + File.separator);
		this.config = new File(base, "tools" + File.separator + "oli"+ File.separator +"oli-content-tools.conf");
		this.pkgMnfst = pkgMnfst;
		this.orgsDependentOnPackage = orgsDependentOnPackage;
		
		// Look up a local segment home
		try {
			// A failed naming lookup is rethrown unchecked, so constructing the builder fails
			// outside a container that provides the segment home.
			this.segLocalHome = _SegmentUtil.getLocalHome();
		} catch (NamingException e) {
			throw new EJBException(e);
		}
	}
	
	/**
	 * Executes this builder instance. Once completed, the
	 * content organization ZIP has been generated.
	 * @throws InvalidManifestException 
	 */
	public void execute() throws InvalidManifestException {
		// Validate configuration directory
		if (this.config == null) {
			throw new InvalidManifestException("Configuration file not specified.");
		}
		if (!this.config.canRead()) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Configuration file does not exist or cannot be ");
			buf.append("read: ").append(this.config);
			throw new InvalidManifestException(buf.toString());
		}

		// Validate manifest file
		if (this.pkgMnfst == null) {
			throw new InvalidManifestException(
					"Package manifest file not specified.");
		}

		// Validate source directory
		if (this.srcDir == null) {
			throw new InvalidManifestException("Source directory not specified.");
		}
		if (!this.srcDir.canRead()) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Source directory does not exist or cannot ");
			buf.append("be read: ").append(this.srcDir);
			throw new InvalidManifestException(buf.toString());
		}

		// Validate destination directory
		if (this.destDir == null && !this.verifyOnly) {
			throw new InvalidManifestException("Destination directory not specified.");
		}
		// canWrite is false for a missing directory, so the destination must already exist, even
		// in verify-only mode when a path is set.
		if (this.destDir != null && !this.destDir.canWrite()) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Destination directory does not exist or cannot ");
			buf.append("be written: ").append(this.destDir);
			throw new InvalidManifestException(buf.toString());
		}

		// "Slightly" configure Log4J
		Logger root = Logger.getRootLogger();
		// The root logger is changed globally; its console appender is added once per process.
		root.setLevel(Level.DEBUG);
		ContentBuildUtils.addConsoleAppender(root);
		
		// Load the configuration file
		this.toolsCfg = new ContentToolsConfig(this.base, this.config);
		
		
		// Check timestamp of package deployment descriptor 
		String deployFileName = toolsCfg.getDeploymentDescriptorHref();
		// Assumes destDir is non-null. The constructor always sets it, but the null check above
		// allows verify-only runs without one.
		File deployFile = new File(this.destDir, deployFileName);
		
		// With no existing descriptor the threshold becomes the current time, and the full
		// included scan is used below instead of the modified-only scan.
		if (!deployFile.exists()) {
			// If no package deployment descriptor exists
			// then the last modified time is set to today for threshold comparison
			this.lastModifiedTime = System.currentTimeMillis();
		} else {
			// Otherwise we use the timestamp of the existing descriptor
			this.lastModifiedTime = deployFile.lastModified();
		}
		
		

		log.info("OrganizationBuilder version 3.5");
		log.info("Copyright 2003-2009 Example Foundation");
		
		this.linkExpandRule = this.toolsCfg.getLinkExpansionRule();
		
		// Generate a version namespace if necessary
		if (this.namespace == null) {
			// The namespace defaults to the user.name system property, or "dev" when that is
			// unset. It is only applied when appending is enabled and spprssVerNS is false, and
			// spprssVerNS starts as true.
			this.namespace =
				System.getProperty("user.name", "dev");
		}

		
		// Create a new file parser
		this.xmlDocParser = new XMLDocumentParser();
		
		// Scan for single packages to assemble
		FileFinder finder = new FileFinder(this.lastModifiedTime);
		log.info("Scanning source directory for content organizations: " +
				 this.srcDir);
		
		// Construct the set of files in the directory
		Set<String> files = new HashSet<String>();
		// Unless we have changes to package content, using the modified check should
		// reduce the work needed to be performed during organization analysis 
		if (deployFile.exists() && pkgMnfst.getRsrcsDeleted().isEmpty() && pkgMnfst.getRsrcsAdded().isEmpty() &&
			pkgMnfst.getResourceEdgesAdded().isEmpty() && pkgMnfst.getResourceEdgesDeleted().isEmpty()) {
			finder.findModified(this.srcDir.toURI(), this.srcDir, files);
		} else {
			finder.findIncluded(this.srcDir.toURI(), this.srcDir, files);
		}
		
		// Process each organization manifest; in verify only mode errors are logged and skipped
		this.orgIds = new HashSet<String>();
		for (String file : files) {
			try {
				if (file.endsWith(this.toolsCfg.getOrganizationManifestHref())) {
					// The organization directory is the parent of the matched manifest path. For
					// example, "a/b/manifest" under srcDir resolves to srcDir/a/b.
					processOrganization(new File(this.srcDir, file).getParentFile());
				}
			}
			catch (InvalidManifestException ime) {
				// In verify-only mode an invalid organization is skipped and the scan continues.
				// Otherwise the first error aborts the build, and descriptors already written stay
				// on disk.
				if (!verifyOnly) {
					throw ime;
				}
				this.log.debug("Ignoring error, continuing build.", ime);
			}
		}
		
		// If we are running in "verify only" mode then
		// we don't output the deployment descriptor and stop here
		if (verifyOnly) {
			log.info("Verification complete. Please correct the " +
					"problems listed above, if any, before building your organizations.");
			return;
		}
		
		// Generate the package deployment descriptor
		File deployDesc = new File(this.destDir, deployFileName);
		log.info("Creating deployment descriptor: " + deployDesc);

		// Construct the XML document
		Document deployDoc = new Document();
		Element deploy = new Element("deploy");
		deployDoc.setRootElement(deploy);
		Element pkg = new Element("package");
		pkg.setAttribute("id", this.pkgMnfst.getId());
		pkg.setAttribute("version", this.pkgMnfst.getVersion());
		deploy.addContent(pkg);
		Element pkgTitle = new Element("title");
		pkgTitle.setText(this.pkgMnfst.getTitle());
		pkg.addContent(pkgTitle);
		Element pkgFile = new Element("file");
		pkgFile.setText(this.pkgMnfst.getId() + "-" +
				                this.pkgMnfst.getVersion() + ".zip");
		pkg.addContent(pkgFile);
		// Lists only the organizations built in this run. In modified-only mode, organizations
		// left unchanged are absent from the descriptor.
		for (OrganizationManifest org : this.organizations) {  // not returning all existing organizations, just the built ones
			Element orgElem = new Element("organization");
			orgElem.setAttribute("id", org.getId());
			orgElem.setAttribute("version", org.getVersion());
			deploy.addContent(orgElem);
			Element orgTitle = new Element("title");
			orgTitle.setText(org.getTitle());
			orgElem.addContent(orgTitle);
			Element orgFile = new Element("file");
			// The file name must match the one createOrganizationZIP produces, id-version.zip,
			// using the version after namespacing.
			orgFile.setText(org.getId() + "-" + org.getVersion() + ".zip");
			orgElem.addContent(orgFile);
		}

		// Output the deployment descriptor
		Format format = Format.getCompactFormat();
		format.setIndent("\t");
		XMLOutputter out = new XMLOutputter(format);
		try {
			OutputStream output = null;
			try {
				output = new BufferedOutputStream(new FileOutputStream(deployDesc));
				out.output(deployDoc, output);
			} finally {
				if (output != null) {
					output.close();
				}
			}
		} catch (IOException ioe) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("I/O error while writing deploy descriptor: ");
			buf.append("file=").append(deployDesc);
			this.log.error(buf, ioe);
			throw new InvalidManifestException(buf.toString(), ioe);
		}

		// Log number of organizations generated
		log.info(this.organizations.size() + " organizations created successfully.");
	}
	
	/**
	 * Returns the content organizations generated by this instance.
	 * 
	 * @return the content organizations created by this instance
	 */
	public List<OrganizationManifest> getOrganizations() {
		return this.organizations;
	}
	
	/**
	 * Locates the organization within the specified list that is
	 * identified by the manifest information. This method is used
	 * for locating the corresponding organization for an organization
	 * manifest.
	 * @param id
	 * @param version
	 * @return organization
	 */
	private Organization orgForMnfst(String id, String version){
		for (Organization pbOrg : this.orgsDependentOnPackage){
			if ((pbOrg.getId().equals(id) &&
				 pbOrg.getVersion().equals(version)))
				return pbOrg;
		}
		return null;
	}
	
	/**
	 * Processes a single organization in the specified directory.
	 * 
	 * @param dir the organization base directory
	 */
	private void processOrganization(File dir) throws InvalidManifestException {
		assert dir != null;
		assert dir.canRead();
		log.info("Processing content organization in directory: " + dir);
		
		// Locate organization files
		FileFinder finder = new FileFinder(this.lastModifiedTime);
		log.info("Scanning directory for content organization files: " + dir);
		Set<String> files = new HashSet<String>();
		finder.findIncluded(dir.toURI(), dir, files);
		
		// Add organization files
		log.info("Identified " + files.size() + " files. Mapping " +
				 "organization relative file paths.");
		String mnfstHref = this.toolsCfg.getOrganizationManifestHref();
		FileMapper fileMapper = new FileMapper();
		for (String href : files) {
			File file = new File(dir, href);
			
			// Skip empty files if configured to do so
			if (this.toolsCfg.getIgnoreEmptyFiles() && file.length() == 0) {
				log.warn("Ignoring zero byte file located at: " + href);
				continue;
			}

			// Skip the organization manifest file
			if (href.endsWith(mnfstHref))  {
				continue;
			}
			
			// Assign MIME type to the file
			String type = this.toolsCfg.getMimeType(file);
			log.trace("Assigning MIME type to file: file=" + href + ", " +
					  "mimeType=" + type);
			fileMapper.map(href, type, file);
		}
		
		// Load the organization manifest
		File manifestFile = new File(dir, mnfstHref);
		if (!manifestFile.exists()) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization manifest does not exist: ");
			buf.append("manifest=").append(manifestFile);
			this.log.error(buf);
			throw new InvalidManifestException(buf.toString());
		}
		if (!manifestFile.canRead()) {
			StringBuilder buf = new StringBuilder();
			buf.append("Organization manifest cannot be read: ");
			buf.append("manifest=").append(manifestFile);
			this.log.error(buf);
			throw new InvalidManifestException(buf.toString());
		}
		log.info("Parsing OLI content organization manifest from file: " +
				 manifestFile);
		Document doc;
		OrganizationManifest orgManifest;
		try {
			doc = this.xmlDocParser.parseDocument(manifestFile, true);
			
			// Convert document to a content organization manifest
			orgManifest = OrganizationReader.documentToManifest(doc);
			orgManifest.setOrgDir(dir);
		} catch (IOException ioe) {
			StringBuilder buf = new StringBuilder();
			buf.append("I/O error while loading organization ");
			buf.append("manifest: file=").append(manifestFile);
			this.log.error(buf, ioe);
			throw new InvalidManifestException(buf.toString(), ioe);
		} catch (JDOMException jde) {
			throw new InvalidManifestException("Error while parsing manifest XML.",jde);
		}
		
		// Check for unique IDs
		if (this.orgIds.contains(orgManifest.getId())) {
			StringBuilder buf = new StringBuilder();
			buf.append("Duplicate organization ID detected: ");
			buf.append("id=").append(orgManifest.getId()).append(", ");
			buf.append("path=").append(dir);
			this.log.error(buf);
			throw new InvalidManifestException(buf.toString());
		}
		this.orgIds.add(orgManifest.getId());
		
		// Append namespace to version unless version namespacing
		// is suppressed or disabled in the configuration
		Items items = orgManifest.getItems();
		if (this.toolsCfg.getAppendNamespace() && !this.spprssVerNS) {
			log.info("Appending namespace to organization version: " +
					 "namespace=" + this.namespace);
			// For example, version "1.0" with namespace "dev" becomes "1.0-dev". The ZIP name and
			// the lookup of the existing organization both use this modified version.
			String version = orgManifest.getVersion() + '-' + this.namespace;
			orgManifest.setVersion(version);

			// Namespace references to package references
			if (this.toolsCfg.getNamespaceResources()) {
				log.info("Applying version namespace to content package references.");
				namespaceResourceRefs(items);
			}
		}
		
		// Assign default package reference
		if (!items.hasPackageRef()) {
			log.info("Assigning default content package reference: " +
					"package=" + this.pkgMnfst.getId() + ", " +
					  "version=" + this.pkgMnfst.getVersion());
			items.setPackageRef(new PackageRef(
					this.pkgMnfst.getId(), this.pkgMnfst.getVersion()));
		}
		
		// Process organization
		log.info("Processing organization: " +
				"id=" + orgManifest.getId() + ", " +
				"version=" + orgManifest.getVersion());
		
		// Expand simplified organizations
		if (orgManifest.isSimplified()) {
			log.info("Expanding simplified organization from content " +
					 "package: id=" + this.pkgMnfst.getId() + ", version=" +
					 this.pkgMnfst.getVersion());
			// Expansion runs before validation, so items created from dependencies and edges are
			// validated together with the authored items.
			expandOrganization(orgManifest);
		}
		
		// Validate organization
		validateOrganization(orgManifest, fileMapper);
		
		// Determine if organization already exists
		Organization existingOrg = orgForMnfst(orgManifest.getId(),orgManifest.getVersion());
		// Deletions are detected by looking up the stored organization under the final id and
		// version. A new or re-versioned organization finds nothing and records no deletions.
		if (existingOrg != null)
			findDeletedItems(existingOrg, orgManifest);

		// Create organization ZIP file
		createOrganizationZIP(orgManifest, fileMapper);
		
		// Add content organization
		this.organizations.add(orgManifest);
	}
	
	/**
	 * Applies the namespace to the package references in
	 * the specified item collection.
	 * 
	 * @param items the item collection
	 */
	private void namespaceResourceRefs(Items items) {
		// Namespace the package reference
		if (items.hasPackageRef()) {
			PackageRef namespaced =
				namespacePackageRef(items.getPackageRef());
			log.debug("Applying namespace to package reference: " +
					  "idref=" + namespaced.getPackage() + ", " +
					  "version=" + namespaced.getVersion());
			items.setPackageRef(namespaced);
		}

		// Apply namespace to resource references
		Iterator<Item> iter = items.items();
		while (iter.hasNext()) {
			Item item = iter.next();
			namespaceResourceRef(item.getResourceRef());
			if (item.hasItems()) {
				namespaceResourceRefs(item.getItems());
			}
		}
	}
	
	/**
	 * Applies the namespace to the package reference
	 * for the specified resource reference, if it has one.
	 * 
	 * @param ref the resource reference
	 */
	private void namespaceResourceRef(ResourceRef ref) {
		// Namespace the package reference if present
		if (ref.hasPackageRef()) {
			PackageRef namespaced =
				namespacePackageRef(ref.getPackageRef());
			log.debug("Applying namespace to resource reference: " +
					  "idref=" + ref.getIdref() + ", " +
					  "package=" + ref.getPackageIdref() + ", " +
					  "version=" + ref.getPackageVersion());
			ref.setPackageRef(namespaced);
		}
	}
	
	/**
	 * Applies the namespace to the specified source package
	 * reference and returns the result.
	 * 
	 * @param source the source package reference
	 * @return the namespaced package reference
	 */
	private PackageRef namespacePackageRef(PackageRef source) {
		assert source != null;
		StringBuilder buf = new StringBuilder(128);
		buf.append(source.getVersion()).append('-').append(this.namespace);
		return new PackageRef(source.getPackage(), buf.toString());
	}
	
	/**
	 * Expands the specified simplified organization.
	 * 
	 * @param orgMnfst the simplified organization manifest
	 */
	private void expandOrganization(OrganizationManifest orgMnfst) {
		this.depsBySrc =
			new HashMap<String, Set<ResourceDependency>>();
		this.edgesBySrc =
			new HashMap<String, Set<ResourceEdge>>();
		
		/* 
		 * Locate internal resource dependencies
		 */
		for (Resource res : this.pkgMnfst.getResources()) {
			for (ResourceDependency dep : res.getDependencies()) {
				// Only dependencies whose source is this resource are indexed, keyed by the source
				// id. The same dependency listed on its destination resource is ignored.
				if (dep.getSource().equals(res)) {
					if (this.depsBySrc.get(res.getId()) == null) {
						this.depsBySrc.put(res.getId(), new HashSet<ResourceDependency>());
					}
					this.depsBySrc.get(res.getId()).add(dep);
				}
			}
			for (ResourceEdge edge : res.getEdges()) { // this isn't considering Relationship.INLINES
				if (edge.getSource().equals(res)) {
					if (this.edgesBySrc.get(res.getId()) == null) {
						this.edgesBySrc.put(res.getId(), new HashSet<ResourceEdge>());
					}
					log.debug("expandOrganization Edge: "+edge);
					this.edgesBySrc.get(res.getId()).add(edge);
				}
			}
		}
		
		// Sized at twice the total item count, which is meant to avoid rehashing while items are
		// added.
		this.expandedItems =
			new HashSet<Item>(orgMnfst.getNumTotalItems() * 2);
		int n = orgMnfst.getSequences().getNumOrdered();
		for (int i = 0; i < n; i++) {
			expandSequenceable(orgMnfst, null,
				orgMnfst.getSequences().getOrdered(i));
		}
	}
	
	/**
	 * Expands the grouping object and if it is an item
	 * results in the generation of any necessary internal
	 * dependent items.
	 * 
	 * @param orgMnfst the organization manifest to be expanded
	 * @param seg the parent segment
	 * @param seq the grouping object to expand
	 */
	private void expandSequenceable(OrganizationManifest orgMnfst,
		Segment seg, Sequenceable seq) {
		if (seq instanceof Segment) {
			expandSegment(orgMnfst, (Segment) seq);
		} else if (seq instanceof ItemRef) {
			ItemRef itemRef = (ItemRef) seq;
			if (itemRef.isLocal()) {
				Item item = (Item) orgMnfst.getItem(itemRef);
				expandItem(orgMnfst, seg, item);
			}
		}
	}
	
	/**
	 * Expands the segment and any nested segments.
	 * 
	 * @param orgMnfst the organization manifest
	 * @param seg the segment to be expanded
	 */
	private void expandSegment(OrganizationManifest orgMnfst,
							   Segment seg) {
		// Process ordered sequence members
		int n = seg.getNumOrdered();
		for (int i = 0; i < n; i++) {
			expandSequenceable(orgMnfst, seg, seg.getOrdered(i));
		}
		
		// Process unordered members
		n = seg.getNumUnordered();
		for (int i = 0; i < n; i++) {
			expandSequenceable(orgMnfst, seg, seg.getUnordered(i));
		}
	}
	
	/**
	 * Expands item dependencies and edges creating any necessary items.
	 * 
	 * @param orgMnfst the organization manifest
	 * @param seg the segment, if any, in which to expand
	 * @param item the item to process
	 */
	private void expandItem(OrganizationManifest orgMnfst,
		Segment seg, Item item) {
		// The set add doubles as the visited check. A second visit returns at once, which stops
		// cycles of dependencies or edges between distinct resources from recursing forever.
		if (!this.expandedItems.add(item)) {
			return;
		}

		// Get resource dependencies
		ResourceRef resRef = item.getResourceRef();
		// Only items bound to this package, either implicitly with no package reference or by an
		// exact id and version match, have their dependencies and edges expanded. External items
		// are left as they are.
		if ((resRef.getPackageRef() == null) || // no version specified, so check the deps
			this.pkgMnfst.toPackageRef().equals(resRef.getPackageRef())) {
			Set<ResourceDependency> deps = this.depsBySrc.get(resRef.getIdref());
			if (deps != null) {
				Iterator<ResourceDependency> depIter = deps.iterator();
				while (depIter.hasNext()) {
					ResourceDependency dep = depIter.next();
					// A self-referencing dependency would otherwise create an item for the same
					// resource on every pass, so it is only logged and skipped.
					if (dep.getSource().equals(dep.getDestination())){
						this.log.info("Circular reference error: "+dep);
						continue;
					} else {
						expandResourceDependency(orgMnfst, seg, item, dep);
					}
				}
			}
			Set<ResourceEdge> edges = this.edgesBySrc.get(resRef.getIdref());
			if (edges != null) {
				Iterator<ResourceEdge> edgeIter = edges.iterator();
				while (edgeIter.hasNext()) {
					ResourceEdge edge = edgeIter.next();
					if (edge.getSource().equals(edge.getDestination())){
						this.log.info("Circular reference error: "+edge);
						continue;
					} else {
						expandResourceEdge(orgMnfst, seg, item, edge);
					}
				}
			}
		}
	}
	
	private void expandResourceDependency(OrganizationManifest orgMnfst,
			Segment seg, Item item, ResourceDependency dep) { 		
		// UTILIZES, SUGGESTS and MEMBEROF dependencies are not expanded

		if (DependencyType.UTILIZES == dep.getType()) {
			return;
		}
		
		if (DependencyType.SUGGESTS == dep.getType()) {
			return;
		}
		
		if (DependencyType.MEMBEROF == dep.getType()) {
			return;
		}
		
		// Lookup/create item for destination if necessary
		ResourceRef destRef = new ResourceRef(
				new PackageRef(this.pkgMnfst.getId(), this.pkgMnfst.getVersion()),
				dep.getDestination().getId());
		// A new item is created only when no item in the organization already references the
		// destination resource. Repeated dependencies on the same destination therefore add just
		// one item.
		if (orgMnfst.getItemsByResource(destRef) == null) {
			// Destination item not found
			log.debug("Unsatisfied resource dependency, destination " +
					  "not found: " + dep);
			String newId = orgMnfst.generateUniqueItemId(dep.getSource().getId(), destRef);
			Item destItem = new Item(orgMnfst, newId, destRef);
			destItem.setItems(new Items());
			
			// Add item to parent container if containment is noted
			if (DependencyType.CONTAINS ==
				dep.getType()) {
				// Add to source item
				log.debug("Adding destination item to source item: " +
						"source=" + item.getId() + ", " +
						"destination=" + destItem.getId());
				// A CONTAINS dependency nests the new item under its source item. Every other
				// expanded type adds it at the top level of the organization's items.
				item.getItems().addItem(destItem);
			} else {
				// Top-level item (not scoped)
				log.debug("Adding required content item to " +
						  "organization: id=" + newId + ", " +
						  "resource=" + destRef);
				orgMnfst.getItems().addItem(destItem);				
			}
			
			// Expand new item
			expandItem(orgMnfst, seg, destItem);
		}
	}
	
	/**
	 * Resolves the resource edge, creating a destination item.
	 * 
	 * Already known not a circular reference edge.
	 * 
	 * @param orgMnfst
	 * @param seg
	 * @param item
	 * @param edge
	 */
	private void expandResourceEdge(OrganizationManifest orgMnfst,
			Segment seg, Item item, ResourceEdge edge) {
		log.trace("expandResourceEdge(): srcItem="+ item + ", edge="+edge);
		Item destItem = null;
		ResourceRef destRef = new ResourceRef(
				new PackageRef(this.pkgMnfst.getId(), this.pkgMnfst.getVersion()),
				edge.getDestination().getId());
		// The generated id depends only on the source resource id and the destination reference. A
		// second edge from the same source to the same destination therefore finds the existing
		// item instead of creating another.
		String newId = orgMnfst.generateUniqueItemId(edge.getSource().getId(), destRef);
		AbstractItem existingItem = orgMnfst.getItem(newId);
		boolean expanded = false;
		
		if (existingItem == null) {
			expanded = true;
			destItem = new Item(orgMnfst, newId, destRef);
			destItem.setItems(new Items());
			
			// Top-level item (not scoped)
			destItem.setPurpose(edge.getPurpose());
			orgMnfst.getItems().addItem(destItem);
			ScoringMode scoringMode = ScoringMode.DEFAULT;
			
			Resource dest = this.pkgMnfst.getResource(edge.getDestination().getId());
			// Scoring is suggested only when the destination type is scored. DIDIGETTHIS gives
			// SUGGEST_NOT_SCORED, QUIZ gives SUGGEST_SCORED, and any other purpose keeps DEFAULT.
			if (this.toolsCfg.getCapabilities(dest.getResourceTypeId()).isScored()) {
				Purpose p = edge.getPurpose();
				
				if (Purpose.DIDIGETTHIS.equals(p)) {
					scoringMode = ScoringMode.SUGGEST_NOT_SCORED;
				} else if (Purpose.QUIZ.equals(p)) {
					scoringMode = ScoringMode.SUGGEST_SCORED;
				}
			}
			
			destItem.setScoringMode(scoringMode);
			
			log.debug("Adding required content item to " +
					  "organization: id=" + newId + ", " +
					  "resource=" + destRef + ", " +
					  "purpose=" + edge.getPurpose() +", scoringMode="+scoringMode);

		} else { 
			// destItem already exists, just returning the item at this point
			destItem = (Item) existingItem;
		}

		// Decide whether the destination is linked into the referencing segment
		boolean expandDest = false;
		switch (linkExpandRule){
			case ALWAYS:
				// always expand content that is linked
				expandDest = true;
				break;
			case NEVER:
				// never expand linked content
				expandDest = false;
				break;
			case HEURISTIC:
				// expand unless the item already exists and the edge neither inlines nor has a purpose
				expandDest = expanded;
				if (existingItem != null &&
					edge.getRelationship() != Relationship.INLINES &&
					edge.getPurpose() == null) {
					expandDest = false;
				} else {
					expandDest = true;
				}
				break;
			case FIRST_USE_ONLY:
				// expand edge transition to reference if newly added to package
				expandDest = expanded;
				break;
			case MODULAR:
				// expand edge transition to reference if not already included in module
				expandDest = expanded;
				if (existingItem != null && (seg == null || moduleContains(seg, destRef))) {
					expandDest = false;
				} else {
					expandDest = true;
				}
				break;
		}
		
		if (expandDest && seg != null) {
			log.debug("Adding destination item to referencing segment: " +
					  "segment=" + seg + ", destination=" + destItem.getId());
			// An edge expanded from an item that sits directly in the top-level sequence has no
			// segment, so its destination remains only a top-level item.
			destItem.parent = seg;
			seg.addUnordered(destItem.getLocalItemRef());
		}

		// Only newly created items are expanded further. An item that already existed has been or
		// will be expanded on its own.
		if (expanded){
			expandItem(orgMnfst, seg, destItem);
		}
	}
	
	private boolean moduleContains(Segment seg, ResourceRef destRef) {
		Segment root = seg;
		// Climbs parent segments until the grain size is at least MODULE. This assumes every
		// segment below module size has a Segment parent; otherwise the cast or the null parent
		// fails.
		while (root.getGrainSize().smallerThan(GrainSize.MODULE)) {
			root = (Segment) root.getParent();
		}
		return root.referencesResource(destRef);
	}
	
	/**
	 * Validates the specified organization manifest.
	 * 
	 * @param orgMnfst the organization manifest
	 * @throws InvalidManifestException 
	 */
	private void validateOrganization(OrganizationManifest orgMnfst,
		FileMapper mapper) throws InvalidManifestException {
		assert orgMnfst != null;
		assert mapper != null;
		log.info("Validating content organization: " + orgMnfst);
		
		// Validate content organization id
		String id = orgMnfst.getId();
		if (!ContentBuildUtils.isValidIdentifier(id)) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Invalid organization identifier: ");
			buf.append("id=").append(id);
			this.log.error(buf);
			if (!this.verifyOnly) {
				throw new InvalidManifestException(buf.toString());
			}
		} else if (id.length() < 3) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization identifier contains less than 3 ");
			buf.append("characters: id=").append(id);
			this.log.warn(buf);
		} else if (id.length() > 200) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization identifier contains more than 200 ");
			buf.append("characters: id=").append(id);
			this.log.warn(buf);
		}
		
		// Validate content organization version
		String version = orgMnfst.getVersion();
		if (!ContentBuildUtils.isValidVersion(version)) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Invalid organization version: ");
			buf.append("version=").append(version);
			this.log.error(buf);
			if (!this.verifyOnly) {
				throw new InvalidManifestException(buf.toString());
			}
		}
		
		// Validate product identifier
		String product = orgMnfst.getProduct();
		if ((product != null) &&
			!ContentBuildUtils.isValidIdentifier(product)) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Invalid product identifier: ");
			buf.append("product=").append(product);
			this.log.error(buf);
			if (!this.verifyOnly) {
				throw new InvalidManifestException(buf.toString());
			}
		}
		
		// Validate title 
		String title = orgMnfst.getTitle();
		// Lowercased copies are taken for case-insensitive comparisons with the id and id-version.
		// They are only used after the null and empty check passes.
		String titleL = title == null ? null : title.toLowerCase();
		String idPlusVer = id + '-' + version;
		// An empty title is an error. Titles over 250 characters are errors, while 100 to 250 or
		// under 5 characters only log a warning.
		if (title == null || "".equals(title)) {
			this.log.error("Organization is missing a title or has an " +
				"empty title.");
			if (!this.verifyOnly) {
				throw new InvalidManifestException("Organization is missing a title " +
					"or has an empty title.");
			}
		} else if (title.length() > 250) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization title contains more than 250 ");
			buf.append("characters: title=").append(title);
			this.log.error(buf);
			if (!this.verifyOnly) {
				throw new InvalidManifestException(buf.toString());
			}
		} else if ((title.length() < 5) || (title.length() > 100)) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization title is less than 5 or greater ");
			buf.append("than 100 characters in length: ");
			buf.append("title=").append(title);
			this.log.warn(buf);
		} else if (titleL.equals(id.toLowerCase())) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization title equals organization ID: ");
			buf.append("title=").append(title);
			this.log.warn(buf);
		} else if (titleL.equals(idPlusVer.toLowerCase())) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization title equals organization ID ");
			buf.append("and version: title=").append(title);
			this.log.warn(buf);
		}
		
		// Validate description
		String desc = orgMnfst.getDescription();
		String descL = desc == null ? null : desc.toLowerCase();
		if (desc == null || "".equals(desc)) {
			this.log.error("Organization is missing a description or " +
				"has an empty description.");
			if (!this.verifyOnly) {
				throw new InvalidManifestException("Organization is missing a " +
					"description or has an empty description.");
			}
		} else if ((desc.length() < 50) || (desc.length() > 650)) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization description is less than 50 ");
			buf.append("or greater than 650 characters in length: ");
			buf.append("description=").append(desc);
			this.log.warn(buf);
		} else if (descL.equals(id.toLowerCase())) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization description equals ID: ");
			buf.append("description=").append(desc);
			this.log.warn(buf);
		} else if (descL.toLowerCase().equals(idPlusVer.toLowerCase())) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization description equals ID and version: ");
			buf.append("description=").append(desc);
			this.log.warn(buf);
		} else if (descL.toLowerCase().equals(titleL)) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization description equals title: ");
			buf.append("description=").append(desc);
			this.log.warn(buf);
		}
		
		// Validate audience description
		String aud = orgMnfst.getAudience();
		String audL = aud == null ? null : aud.toLowerCase();
		if (aud == null || "".equals(aud)) {
			this.log.error("Organization is missing a audience or " +
				"has an empty audience.");
			if (!this.verifyOnly) {
				throw new InvalidManifestException("Organization is missing a " +
					"audience or has an empty audience.");
			}
		} else if ((aud.length() < 50) || (aud.length() > 650)) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization audience is less than 50 ");
			buf.append("or greater than 650 characters in length: ");
			buf.append("audience=").append(aud);
			this.log.warn(buf);
		} else if (audL.toLowerCase().equals(titleL)) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization audience equals title: ");
			buf.append("audience=").append(aud);
			this.log.warn(buf);
		} else if (audL.toLowerCase().equals(descL)) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization audience equals description: ");
			buf.append("audience=").append(aud);
			this.log.warn(buf);
		}
		
		// Validate icon
		edu.cmu.oli.content.model.File icon = orgMnfst.getIcon();
		if (icon != null) {
			if (!mapper.hasManifestFile(icon.getHref())) {
				StringBuilder buf = new StringBuilder(128);
				buf.append("Organization icon does not exist: ");
				buf.append("href=").append(icon.getHref());
				this.log.error(buf);
				if (!this.verifyOnly) {
					throw new InvalidManifestException(buf.toString());
				}
			}
			String iconMimeType = icon.getMimeType();
			if (!this.toolsCfg.isImageMimeType(iconMimeType)) {
				StringBuilder buf = new StringBuilder(128);
				buf.append("Organization icon does not have supported ");
				buf.append("image MIME type: type=").append(iconMimeType);
				this.log.error(buf);
				if (!this.verifyOnly) {
					throw new InvalidManifestException(buf.toString());
				}
			}
		}
		
		// Validate sequence resources
		validateResourceItems(orgMnfst.getItems(), null);

		// Validate sequencing
		validateSequencing(orgMnfst);
	}
	
	/**
	 * Validates the specified set of (recursively nested)
	 * resources.
	 * 
	 * @param items the collection of (recursively nested)
	 *              resource items
	 * @param pkgRef the default package reference
	 * @throws InvalidManifestException 
	 */
	private void validateResourceItems(Items items, PackageRef pkgRef)
		throws InvalidManifestException {
		// If a default package reference for this set was not provided,
		// then check to see if one was assigned
		if (pkgRef == null) {
			// An explicit reference passed from a parent item takes precedence over this set's own
			// reference. For nested items the inherited reference wins.
			pkgRef = items.getPackageRef();
		}
		
		// Validate all items in set
		Iterator<Item> iter = items.items();
		while (iter.hasNext()) {
			validateResourceItem(iter.next(), pkgRef);
		}
	}
	
	/**
	 * Validates the specified resource item.
	 * 
	 * @param item the resource item to be validated
	 * @param pkgRef the parent item set default package
	 *               reference
	 * @throws InvalidManifestException 
	 */
	private void validateResourceItem(Item item, PackageRef pkgRef) throws InvalidManifestException {
		// Validate resource item ID
		String id = item.getId();
		if (!ContentBuildUtils.isValidIdentifier(id)) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Invalid item identifier: ");
			buf.append("id=").append(id);
			this.log.error(buf);
			if (!this.verifyOnly) {
				throw new InvalidManifestException(buf.toString());
			}
		} else if (id.length() < 3) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Item identifier contains less than 3 ");
			buf.append("characters: id=").append(id);
			this.log.warn(buf);
		} else if (id.length() > 200) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Item identifier contains more than 200 ");
			buf.append("characters: id=").append(id);
			this.log.warn(buf);
		}
		
		// Get resource reference
		ResourceRef resource = item.getResourceRef();
		
		// Resolve package reference
		PackageRef resolved = null;
		PackageRef resPkgRef = resource.getPackageRef();
		if (resPkgRef != null) {
			resolved = resPkgRef;
		} else {
			resolved = pkgRef;
		}
		
		// Validate resource reference
		if (resolved == null) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Resource reference is not scoped to a package: ");
			buf.append("item=").append(id);
			this.log.error(buf);
			if (!this.verifyOnly) {
				throw new InvalidManifestException(buf.toString());
			}
		}
		
		// Check the resource type -> item-ability if bound within package
		if (resolved.equals(this.pkgMnfst.toPackageRef())) {
			Resource res = this.pkgMnfst.getResource(resource.getIdref());
			if (res == null) {
				StringBuilder buf = new StringBuilder(128);
				buf.append("Resource does not exist in package: ");
				buf.append("item=").append(id).append(", ");
				buf.append("package=").append(resolved.getPackage()).append(", ");
				buf.append("version=").append(resolved.getVersion()).append(", ");
				buf.append("idref=").append(resource.getIdref());
				this.log.error(buf);
				if (!this.verifyOnly) {
					throw new InvalidManifestException(buf.toString());
				}
			}			

			// When the resource is missing and verifyOnly is set, res is null here and this
			// dereference throws.
			Capabilities caps = this.toolsCfg.getCapabilities(res.getResourceTypeId());
			if (!caps.isItem()) {
				StringBuilder buf = new StringBuilder(128);
				buf.append("Resource type cannot be used as an item: ");
				buf.append("item=").append(id).append(", ");
				buf.append("package=").append(resolved.getPackage()).append(", ");
				buf.append("version=").append(resolved.getVersion()).append(", ");
				buf.append("idref=").append(resource.getIdref());
				this.log.error(buf);
				if (!this.verifyOnly) {
					throw new InvalidManifestException(buf.toString());
				}
			}
			
			ScoringMode mode = item.getScoringMode();
			if (ScoringMode.SUGGEST_SCORED.equals(mode) ||
				ScoringMode.REQUIRE_SCORED.equals(mode)) {
				if (!caps.isScored()) {
					StringBuilder buf = new StringBuilder(128);
					buf.append("Resource type cannot be scored: ");
					buf.append("item=").append(id).append(", ");
					buf.append("scoring=").append(mode).append(", ");
					buf.append("type=").append(res.getResourceTypeId());
					this.log.error(buf);
					if (!this.verifyOnly) {
						throw new InvalidManifestException(buf.toString());
					}
				}
			}
		} else {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization references external content package: ");
			buf.append("package=").append(resolved.getPackage()).append(", ");
			buf.append("version=").append(resolved.getVersion());
			this.log.warn(buf);
		}
		
		// Validate nested resources
		validateResourceItems(item.getItems(), resolved);
	}
	
	/**
	 * Validates the specified manifest sequencing for correctness.
	 * 
	 * @param orgMnfst the organization manifest to be validated
	 */
	private void validateSequencing(OrganizationManifest orgMnfst) {
		// Process all ordered segments
		int n = orgMnfst.getSequences().getNumOrdered();
		for (int i = 0; i < n; i++) {
			// Check if this is a segment
			Sequenceable seqable = orgMnfst.getSequences().getOrdered(i);
			if (seqable instanceof Segment) {
				validateSegment(orgMnfst, (Segment) seqable);
			} else if (seqable instanceof Include) {
				Include newInc = validateInclude(orgMnfst, null, (Include) seqable);
				if (newInc != null) {
					// replace item in order
					orgMnfst.getSequences().replaceOrdered(i, newInc);
				}
			} else if (seqable instanceof ItemRef) {
				ItemRef itemRef = (ItemRef) seqable;
				if (itemRef.isLocal()) {
					Item item = (Item) orgMnfst.getItem(itemRef);
					validateOrderedItem(orgMnfst, null, item);
				}
			}
		}
	}
	
	/**
	 * Validates the specified segment. A segment must contain at
	 * least one ordered member and have a non-empty title of at most
	 * 250 characters; otherwise an {@link InvalidManifestException}
	 * is thrown. If the title is greater than 100 characters in
	 * length, a warning is logged. Nested segments are validated
	 * recursively.
	 * 
	 * @param orgMnfst the organization manifest
	 * @param seg the segment to be validated
	 * @throws InvalidManifestException 
	 */
	private void validateSegment(final OrganizationManifest orgMnfst,
								 final Segment seg) throws InvalidManifestException {
		StringBuilder buf;
		
		// Check for empty segment
		if (seg.getNumOrdered() == 0) {
			// Uses the grain size's toString(), while the messages below use getId(). The same
			// segment can therefore be labelled differently in different messages.
			buf = new StringBuilder(seg.getGrainSize().toString());
			buf.append(" cannot be empty: ");
			buf.append("segment=").append(seg);
			this.log.error(buf);
			if (!this.verifyOnly) {
				throw new InvalidManifestException(buf.toString());
			}
		}
		
		// Validate segment
		String title = seg.getTitle();
		if (title != null && !"".equals(title)) {
			if (title.length() > 250) {
				buf = new StringBuilder(seg.getGrainSize().getId());
				buf.append(" title contains more than 250 characters: ");
				buf.append("id=").append(seg.getId()).append(", ");
				buf.append("title=").append(title);
				this.log.error(buf);
				if (!this.verifyOnly) {
					throw new InvalidManifestException(buf.toString());
				}
			} else if (title.length() > 100) {
				buf = new StringBuilder(seg.getGrainSize().getId());
				buf.append(" title contains greater than 100 characters: ");
				buf.append("id=").append(seg.getId()).append(", ");
				buf.append("title=").append(title);
				this.log.warn(buf);
			}
		} else {
			buf = new StringBuilder(seg.getGrainSize().getId());
			buf.append(" is missing a title or has an empty title: ");
			buf.append("id=").append(seg.getId());
			this.log.error(buf);
			if (!this.verifyOnly) {
				throw new InvalidManifestException(buf.toString());
			}
		}
		
		// Validate the ordered sequences
		int n = seg.getNumOrdered();
		for (int i = 0; i < n; i++) {
			Sequenceable seqable = seg.getOrdered(i);
			if (seqable instanceof Segment) {
				validateSegment(orgMnfst, (Segment) seqable);
			} else if (seqable instanceof Include) {
				Include newInc = validateInclude(orgMnfst, seg, (Include) seqable);
				if (newInc != null) {
					// replace item in order
					seg.replaceOrdered(i, newInc);
				}
			} else if (seqable instanceof ItemRef) {
				ItemRef itemRef = (ItemRef) seqable;
				if (itemRef.isLocal()) {
					Item item = (Item) orgMnfst.getItem(itemRef);
					validateOrderedItem(orgMnfst, seg, item);
				}
			}
		}
		
		// Validate unordered nested segments
		n = seg.getNumUnordered();
		for (int i = 0; i < n; i++) {
			// Unordered members are checked only when they are nested segments. Unordered includes
			// and items are not validated here.
			Sequenceable seqable = seg.getUnordered(i);
			if (seqable instanceof Segment) {
				validateSegment(orgMnfst, (Segment) seqable);
			}
		}
	}
	
	/**
	 * Validates the item contained in the specified
	 * parent segment.
	 * 
	 * @param orgMnfst the organization manifest
	 * @param seg the parent segment
	 * @param item the item to be validated
	 * @throws InvalidManifestException 
	 */
	private void validateOrderedItem(final OrganizationManifest orgMnfst,
		final Segment seg, final Item item)
			throws InvalidManifestException {
		// External items are not validated
		ResourceRef resRef = item.getResourceRef();
		if ((resRef.getPackageRef() == null) ||
			this.pkgMnfst.toPackageRef().equals(resRef.getPackageRef())) {
			// Assumes the resource exists in the package. validateResourceItems runs first and
			// rejects missing resources, unless verifyOnly is set.
			Resource res = this.pkgMnfst.getResource(resRef.getIdref());
			Capabilities caps = this.toolsCfg.getCapabilities(res.getResourceTypeId());
			
			// seg is null for items in the top-level sequence; the messages below then name the
			// organization.
			if (!caps.isStandalone()) {
				StringBuilder buf = new StringBuilder(128);
				buf.append("Item does not support standalone delivery: ");
				buf.append(seg == null ? "organization=" + orgMnfst : seg.getGrainSize() + "=" + seg).append(", ");
				buf.append("item=").append(item).append(", ");
				buf.append("resource=").append(res.getId()).append(", ");
				buf.append("type=").append(res.getResourceTypeId());
				this.log.error(buf);
				if (!this.verifyOnly) {
					throw new InvalidManifestException(buf.toString());
				}			
			}
			
			if (!caps.isSequenced()) {
				StringBuilder buf = new StringBuilder(128);
				buf.append("Cannot include item in navigation, sequencing " +
						   "not supported: ");
				buf.append(seg == null ? "organization=" + orgMnfst : seg.getGrainSize() + "=" + seg).append(", ");
				buf.append("item=").append(item).append(", ");
				buf.append("resource=").append(res.getId()).append(", ");
				buf.append("type=").append(res.getResourceTypeId());
				this.log.error(buf);
				if (!this.verifyOnly) {
					throw new InvalidManifestException(buf.toString());
				}			
			}
		}
	}
	
	/**
	 * Validates the organization reference, and returns
	 * a new include object with the appropriate namespace
	 * if an override is not present.
	 * 
	 * @param orgMnfst the organization manifest
	 * @param seg the parent segment
	 * @param include the include object to be validated
	 * @return the new include if namespaced, otherwise null
	 * @throws InvalidManifestException 
	 */
	private Include validateInclude(final OrganizationManifest orgMnfst,
		final Segment seg, final Include include)
			throws InvalidManifestException {
		Include include2 = include;
		// Append namespace to include version unless version namespacing
		// is suppressed or disabled in the configuration
		boolean namespaced = false;
		// Uses the same rule as the organization version. When both are namespaced, the
		// self-include check compares the two namespaced versions consistently.
		if (this.toolsCfg.getAppendNamespace() && !this.spprssVerNS) {
			log.info("Appending namespace to included organization version: " +
					 "namespace=" + this.namespace);
			String version = include2.getVersion() + '-' + this.namespace;
			include2 = new Include(include2, version);
			namespaced = true;
		}
		
		// Validate replacement organization
		if (orgMnfst.getId().equals(include2.getOrganization()) &&
			orgMnfst.getVersion().equals(include2.getVersion())) {
			StringBuilder buf = new StringBuilder(128);
			buf.append("Organization cannot include content from itself: ");
			buf.append("include=").append(include2.getIdref());
			this.log.error(buf);
			if (!this.verifyOnly) {
				throw new InvalidManifestException(buf.toString());
			}
		}
		
		// Validate parent grain size
		if (seg != null && include2.getGrainSize() != null) {
			// The parent must be strictly larger than the include. For example, an include of the
			// same grain size as its parent fails.
			if (!seg.getGrainSize().largerThan(
					include2.getGrainSize())) {
				StringBuilder buf = new StringBuilder(128);
				buf.append("Include grain size must be smaller than parent: ");
				buf.append("include=").append(include2.getIdref()).append(", ");
				buf.append("grainSize=").append(include2.getGrainSize()).append(", ");
				buf.append("parent=").append(seg.getGrainSize());
				this.log.error(buf);
				if (!this.verifyOnly) {
					throw new InvalidManifestException(buf.toString());
				}
			}			
		}
		
		StringBuilder buf = new StringBuilder(128);
		buf.append("Organization references external organization: ");
		buf.append("organization=").append(include2.getOrganization()).append(", ");
		buf.append("version=").append(include2.getVersion()).append(", ");
		buf.append("item=").append(include2.getIdref());
		this.log.warn(buf);
		
		// Returns a new Include only when the version was changed, so callers replace the sequence
		// entry only in that case.
		return (namespaced) ? include2 : null;
	}
	

	private void createOrganizationZIP(OrganizationManifest orgMnfst,
			FileMapper fileMapper)  throws InvalidManifestException {
		
		assert orgMnfst != null;
		assert fileMapper != null;
		// Determine ZIP file name and set on the manifest
		StringBuilder buf = new StringBuilder(128);
		buf.append(orgMnfst.getId()).append('-');
		buf.append(orgMnfst.getVersion()).append(".zip");
		File outFile = new File(this.destDir, buf.toString());
		// The ZIP name, id-version.zip, is stored on the manifest before the write happens. If the
		// write fails, the manifest still points at the partial file.
		orgMnfst.setOrgZipFile(outFile);
		
		log.info("Writing content organization ZIP: " + outFile);
		try {
			ZipOutputStream zos = null;
			try {
				zos = new ZipOutputStream(new BufferedOutputStream(
						new FileOutputStream(outFile)));
				// Set method and compression
				zos.setMethod(ZipOutputStream.DEFLATED);
				zos.setLevel(this.cmprssnLvl);
				Set<edu.cmu.oli.content.model.File> files = fileMapper.getManifestFiles();
				log.debug("Adding " + files.size() + " files to content " +
						"organization ZIP.");
				for (edu.cmu.oli.content.model.File manifestFile : files) {
					String fileName = manifestFile.getHref();
					ContentBuildUtils.addFileToZIP(fileMapper.getLocalFile(manifestFile), fileName, zos);
				}

				// Add the organization manifest
				String mnfstHref = this.toolsCfg.getOrganizationManifestHref();
				log.debug("Writing content organization manifest to " +
						"ZIP: manifest=" + mnfstHref);
				// The manifest is written after all mapped files. The manifest file itself was
				// excluded from the mapper, so it appears only once in the ZIP.
				zos.putNextEntry(new ZipEntry(mnfstHref));
				// The false argument is passed through to OrganizationWriter.manifestToStream
				// unchanged.
				OrganizationWriter.manifestToStream(orgMnfst, zos, false);
				zos.closeEntry();
			} finally {
				if (zos != null) {
					zos.close();
				}
			}
		} catch (IOException ioe) {
			log.error("I/O error while building the organization.");
			throw new InvalidManifestException("I/O error while building the organization.",ioe);
		}
	}
	
	/**
	 * Marks items of the stored organization that no longer appear in the rebuilt manifest. An id
	 * counts as present if it matches a segment or include idref, an item reached through an
	 * included segment, or an item reference anywhere in the ordered or unordered tree. Each
	 * missing node's GUID is recorded on the manifest as deleted.
	 */
	private void findDeletedItems(Organization existingOrg, OrganizationManifest orgManifest) {
		// process segments with matching existing org content
		// find any existing segments or items that are no longer present in updated org
		// and mark them as removed
				
		Map<String, Sequenceable> sequenceablesById = new HashMap<String, Sequenceable>();
		Map<String, _ItemLocal> itemLocalsById = new HashMap<String, _ItemLocal>();
		Map<String, ItemRef> itemRefsById = new HashMap<String, ItemRef>();
		
		for (Sequenceable seqable : orgManifest.getSequences().getOrdered()) {
			indexSequenceable(seqable, sequenceablesById, itemLocalsById, itemRefsById);
		}
		
		Iterator<ItemNode> memberNodeIter = existingOrg.memberNodes();
		while(memberNodeIter.hasNext()){
			ItemNode node = memberNodeIter.next();
			String itemId = node.getItemId();
			
			if (!(sequenceablesById.containsKey(itemId)
					|| itemLocalsById.containsKey(itemId)
					|| itemRefsById.containsKey(itemId))) {
				log.info("Segment/Item to be removed "+itemId);
				orgManifest.addDeletedItem(node.getItem().getGuid());
			}
		}
	}

	/**
	 * Walks the persisted item set depth first, so every item reachable from an included segment
	 * counts as still present and is not marked deleted.
	 */
	private void expandInclude(_ItemLocal item, Map<String, _ItemLocal> itemLocalsById) {
		itemLocalsById.put(item.getId(), item);
				
		Iterator<_ItemSetMembershipLocal> membersIter = item.getItemSetLocal().getMembersLocal().iterator();
		while (membersIter.hasNext()) {
			expandInclude(membersIter.next().getItemLocal(), itemLocalsById);
		}
	}

	private void indexSequenceable(Sequenceable sequenceable, 
			Map<String, Sequenceable> sequenceablesById, Map<String, _ItemLocal> itemLocalsById, Map<String, ItemRef> itemRefsById) {
		
		if (sequenceable instanceof ItemRef) {
			ItemRef itemRef = (ItemRef) sequenceable;
			itemRefsById.put(itemRef.getIdref(), itemRef);
		} else if (sequenceable instanceof Include) {
			Include include = (Include) sequenceable;
			String idref = include.getIdref();
			sequenceablesById.put(idref, include);

			String organization = include.getOrganization();
			String version = include.getVersion();
			 
			// A missing included segment is fatal here even in verify-only mode, because the
			// EJBException is not an InvalidManifestException and the execute loop does not catch
			// it.
			try {
				expandInclude(this.segLocalHome.findByInclude(organization, version, idref).getItemLocal(),
						itemLocalsById);
				
			} catch (ObjectNotFoundException e) {
				StringBuilder buf = new StringBuilder(128);
	            buf.append("Included segment does not exist: ");
	            buf.append("organization=").append(organization).append(", ");
	            buf.append("version=").append(version).append(", ");
	            buf.append("idref=").append(idref);
				throw new EJBException(buf.toString(),e);
			} catch (FinderException e) {
				throw new EJBException(e);
			}
			
		} else if (sequenceable instanceof Segment) {
			Segment segment = (Segment) sequenceable;
			sequenceablesById.put(segment.getId(), segment);
			
			for (Sequenceable seqable : segment.getOrdered()) {
				indexSequenceable(seqable, sequenceablesById, itemLocalsById, itemRefsById);
			}
			
			for (Sequenceable seqable : segment.getUnordered()) {
				indexSequenceable(seqable, sequenceablesById, itemLocalsById, itemRefsById);
			}
		} 
	}

}
