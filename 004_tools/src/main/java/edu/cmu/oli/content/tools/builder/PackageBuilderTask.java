package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.common.xml.XMLDocumentParser;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.content.service.ContentServiceException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.XMLCatalog;
import org.jdom.JDOMException;

/**
 * Ant task for building OLI simple content packages.
 * 
 * <p>
 * This task builds a content package according used the manifest file and file
 * sets specified in an Ant build file. A configuration file is also specified
 * to handle specific options for the type of content to be included in the
 * package. This configuration file allows developers to use a single Ant build
 * script and apply that script to various OLI runtimes and supported resource
 * types.
 * </p>
 * 
 * <h3>Example</h3>
 * 
 * <code><pre>
 * &lt;target name="build-content-package" depends="clean">
 *     &lt;package-builder manifest="web/manifest.xml" config="tools/package-builder-config.xml" destdir="build">
 *         &lt;fileset dir="web" excludes="**&#047;*.svn*, manifest.xml"/>
 *         &lt;xmlcatalog>
 *             &lt;catalogpath>
 *                 &lt;pathelement location="/usr/local/oli/xml/resources/mastery-1.1.0.xml"/>
 *                 &lt;pathelement location="/usr/local/oli/xml/resources/simple-content-manifest-1.0.0.xml"/>
 *                 &lt;pathelement location="/usr/local/oli/xml/resources/organization-1.1.0.xml"/>
 *             &lt;/catalogpath>
 *         &lt;/xmlcatalog>
 *     &lt;/package-builder>
 * &lt;/target>
 * </pre></code>
 * 
 * <h4>
 * Ant Task Attributes
 * </h4>
 * 
 * <dl>
 * <dt>manifest</dt>
 * <dd>The content package manifest file.</dd>
 * <dt>config</dt>
 * <dd>The configuration file for the packager builder.</dd>
 * <dt>destdir</dt>
 * <dd>The destination directory for the content package.</dd>
 * <dt>verifyonly</dt>
 * <dd>If <code>true</code> the task will only verify the content that has been
 * specified but, not actually build the content package.</dd>
 * </dl>
 * 
 * <h4>
 * Ant Task Elements
 * </h4>
 * 
 * <dl>
 * <dt>fileset</dt>
 * <dd>The file set for the content package.</dd>
 * <dt>xmlcatalog</dt>
 * <dd>The XML catalog for the content package.</dd>
 * </dl>
 * 
 * <h4>
 * Ant Properties
 * </h4>
 * 
 * <dl>
 * <dt>The ant property error.mode.strict</dt>
 * <dd>Sets whether or not the task is in strict error checking mode.</dd>
 * <dt>The ant property version.namespace.suppress</dt>
 * <dd>If <code>'true'</code>, the version suffix is suppressed.</dd>
 * <dt>The ant property version.namespace</dt>
 * <dd>The version namespace suffix for the package version.</dd>
 * <dt>The ant property compression.level</dt>
 * <dd>The content package ZIP compression level. This value can be between 0
 * and 9.</dd>
 * </dl>
 * 
 * @see FilePath
 * @see FileMapper
 * @see PackageManifest
 * @see ResourceBuilder
 */
public final class PackageBuilderTask
    extends Task
{
  /** The configuration XML file. */
  private File config;
  
  /** The manifest XML file. */
  private File manifest;
  
  /** The set of files to use for the package. */
  private FileSet fileSet;
  
  /** The output directory for the package. */
  private File destDir;
  
  /** If <code>true</code> the package should just be verified. */
  private boolean verifyOnly = false;
  
  /** The XML catalog to use for the package. */
  private XMLCatalog xmlCatalog;
  
  /** If <code>true</code> strict error checking applies. */
  private boolean strictMode = false;
  
  /** If <code>true</code> the package version will not be suffixed. */
  private boolean spprssVerNS = false;
  
  /** The compression level for the package ZIP. */
  private int cmprssnLvl = 1;
  
  /** The tools configuration. */
  private ContentToolsConfig toolsCfg;
  
  /** The XML document parser. */
  private XMLDocumentParser xmlDocParser;
  
  /** The file mapper for the package. */
  private FileMapper fileMapper;
  
  /** The manifest for the package. */
  private PackageManifest pkgMnfst;
  
  /** The resource builders used for the package. */
  private Map rsrcBldrs;
  
  /** The log for the package builder task. */
  private final Logger log = Logger.getLogger(PackageBuilderTask.class);
  
  /**
   * Creates an instance of <code>PackageBuilderTask</code>.
   */
  public PackageBuilderTask()
  {
    super();
  }
  
  /**
   * Sets the configuration file to be used. The configuration file indicates
   * how the packager builder task will handle specific types of content from
   * the currently supported OLI runtimes and resources.
   * 
   * @param config
   *            The configuration XML file.
   */
  public void setConfig(File config)
  {
    this.config = config;
  }
  
  /**
   * Sets the manifest file for the package.
   * 
   * @param manifest
   *            The manifest file for the package.
   */
  public void setManifest(File manifest)
  {
    this.manifest = manifest;
  }
  
  /**
   * Create a new file set for the content package.
   * 
   * @return The new file set for the content package.
   */
  public FileSet createFileSet()
  {
    fileSet = new FileSet();
    return fileSet;
  }
  
  /**
   * Sets the file set for the content package.
   * 
   * @param fileSet
   *            The file set for the content package.
   */
  public void setFileSet(FileSet fileSet)
  {
    this.fileSet = fileSet;
  }
  
  /**
   * Sets the destination directory for the task. The destination directory will
   * be the location where the content package is written.
   * 
   * @param destDir
   *            The output directory for the content package.
   */
  public void setDestDir(File destDir)
  {
    this.destDir = destDir;
  }
  
  /**
   * Sets the verification flag for the task. If <code>true</code>, the task
   * only validates the manifest and file set. The content package is not
   * created if this value is <code>true</code>.
   * 
   * @param verifyOnly
   *            If <code>true</code>, the task only verifies the content to
   *            include in the content package and does not actually create the
   *            package.
   */
  public void setVerifyOnly(boolean verifyOnly)
  {
    this.verifyOnly = verifyOnly;
  }
  
  /**
   * Create an XML catalog for the package. The XML catalog is used as the
   * entity resolver when parsing XML documents.
   * 
   * @return The XML catalog for the content package.
   */
  public XMLCatalog createXMLCatalog()
  {
    xmlCatalog = new XMLCatalog();
    return xmlCatalog;
  }
  
  /**
   * Sets the XML catalog for the package.
   * 
   * @param xmlCatalog
   *            The XML catalog for the content package.
   */
  public void setXMLCatalog(XMLCatalog xmlCatalog)
  {
    this.xmlCatalog = xmlCatalog;
  }
  
  /**
   * Overrides the <code>execute</code> method from Task to build the
   * package.
   */
  public void execute()
      throws BuildException
  {
    // Called before any attribute checks, so a task with no nested xmlcatalog element fails here
    // with a BuildException.
    if (xmlCatalog == null) {
      throw new BuildException("XML catalog not specified.");
    }
    String path = String.valueOf(xmlCatalog.getCatalogPath());
    log.info("xmlcatalog path " + path);
    
    if (config == null) {
      throw new BuildException("Configuration file not specified.");
    }
    else if (config.canRead() == false) {
      StringBuilder sb = new StringBuilder();
      sb.append("Configuration file does not exist or cannot be ");
      sb.append("read: ").append(config);
      throw new BuildException(sb.toString(), getLocation());
    }
    if (manifest == null) {
      throw new BuildException("Manifest file not specified.");
    }
    else if (manifest.canRead() == false) {
      StringBuilder sb = new StringBuilder();
      sb.append("Manifest file does not exist or cannot be ");
      sb.append("read: ").append(manifest);
      throw new BuildException(sb.toString(), getLocation());
    }
    if (fileSet == null) {
      throw new BuildException("File set not specified.");
    }
    // The destination directory is needed only when a package will be written; in verify-only mode
    // it may be omitted, but if given it must still be writable.
    if (destDir == null && verifyOnly == false) {
      throw new BuildException("Destination directory not specified.");
    }
    else if (destDir != null && destDir.canWrite() == false) {
      StringBuilder sb = new StringBuilder();
      sb.append("Destination directory does not exist or cannot ");
      sb.append("be written: ").append(destDir);
      throw new BuildException(sb.toString(), getLocation());
    }
    
    Project prj = getProject();
    
    // Reconfigures the process-wide root logger on each execution; its console appender is added
    // once per process.
    Logger logr = Logger.getRootLogger();
    logr.setLevel(Level.DEBUG);
    ContentBuildUtils.addConsoleAppender(logr);
    toolsCfg = new ContentToolsConfig(prj.getBaseDir(), config);
    
    log.info("PackageBuilder version 3.5");
    log.info("Copyright 2003-2009 Example Org");
    if (verifyOnly == true) {
      log.warn("Enabling 'verify only' mode. " + "Content package will not be created.");
    }
    
    // Determine if content verification should be strict
    String propErrorModeStrict = prj.getProperty("error.mode.strict");
    // Only the exact string "true" enables strict mode; an absent property or any other value,
    // including "TRUE", leaves it off.
    strictMode = "true".equals(propErrorModeStrict);
    
    if (strictMode == true) {
      log.warn("Enabling 'strict' mode. Strict error checking will apply.");
    }
    
    // Determine if package version should not be suffixed
    String propAppendNS = prj.getProperty("version.namespace.suppress");
    // Same exact-match rule as strict mode: only "true" suppresses the version suffix.
    spprssVerNS = "true".equals(propAppendNS);
    
    if (toolsCfg.getAppendNamespace() == true && spprssVerNS == true) {
      log.warn("Ignoring append namespace option. " + "Version namespace will be suppressed.");
    }
    
    String propCompLev = prj.getProperty("compression.level");
    if (propCompLev != null) {
      try {
        // If the compression level property is set, parse
        // the value and ensure that it is between 0 and 9
        // which are the allowable ZIP compression levels.
        
        cmprssnLvl = Integer.parseInt(propCompLev);
        // Integer.parseInt accepts values such as "-1" or "12", so the 0 to 9 range accepted by
        // the ZIP deflater is checked separately; an out-of-range value fails the build.
        if (cmprssnLvl < 0 || cmprssnLvl > 9) {
          StringBuilder sb = new StringBuilder();
          sb.append("Invalid compression level specified, out ");
          sb.append("of range: level=");
          sb.append(propCompLev);
          
          log.error(sb);
          throw new BuildException(sb.toString());
        }
      }
      catch (NumberFormatException nfe) {
        StringBuilder sb = new StringBuilder();
        sb.append("Invalid compression level specified, not ");
        sb.append("a number: level=");
        sb.append(propCompLev);
        
        log.error(sb, nfe);
        throw new BuildException(sb.toString(), nfe);
      }
      
      StringBuilder sb = new StringBuilder();
      sb.append("Using custom compression level for ");
      sb.append("content package archive: level=");
      sb.append(cmprssnLvl);
      log.warn(sb);
    }
    
    xmlDocParser = new XMLDocumentParser();
    // Parsing the manifest needs the catalog as entity resolver so schema and DTD references
    // resolve through the configured catalog paths.
    xmlDocParser.setEntityResolver(xmlCatalog);
    xmlDocParser.setCacheXMLGrammars(toolsCfg.getCacheXMLGrammars());
    xmlDocParser.setReuseParser(toolsCfg.getReuseXMLParser());
    
    log.info("Parsing OLI simple content package manifest " + "from file: " + manifest);
    
    try {
      pkgMnfst = PackageManifestReader.documentToSimpleManifest(xmlDocParser.parseDocument(manifest, true));
    }
    catch (IOException ioe) {
      StringBuilder sb = new StringBuilder("I/O error while loading content package " + "manifest: ");
      sb.append("file=").append(manifest);
      
      log.error(sb, ioe);
      throw new BuildException(sb.toString(), ioe);
    }
    catch (JDOMException jde) {
      throw new BuildException("Error while parsing manifest XML.", jde);
    }
    
    // The suffix is added only when the config asks for it and suppression is off, and it happens
    // before validatePackageInfo, so the validated version and the ZIP name both include it.
    // Example: version "1.0" with user "jdoe" becomes "1.0-jdoe".
    if (toolsCfg.getAppendNamespace() == true && spprssVerNS == false) {
      
      // check if the version namespace was specified
      String rev = prj.getProperty("version.namespace");
      
      // An explicit version.namespace property wins; otherwise the OS user name is used, falling
      // back to "dev" if that system property is absent.
      if (rev == null) {
        // lookup the version namespace using the system "user.name"
        // property and default to "dev" if the properties is not
        // defined
        String user = System.getProperty("user.name", "dev");
        rev = user;
      }
      
      log.info("Appending namespace to content package version: " + "namespace=" + rev);
      pkgMnfst.setVersion(pkgMnfst.getVersion() + "-" + rev);
    }
    
    DirectoryScanner scanr = fileSet.getDirectoryScanner(prj);
    File src = scanr.getBasedir();
    
    log.info("Scanning directory for content package files: " + src);
    
    scanr.scan();
    
    String[] files = scanr.getIncludedFiles();
    log.info("Identified " + files.length + " files. Mapping package relative file " + "paths.");
    
    fileMapper = new FileMapper();
    
    for (int i = 0; i < files.length; i++) {
      String href = files[i];
      File file = new File(src, href);
      
      // Zero-byte files are skipped only when the config enables it; skipped files are never
      // mapped, so later lookups by their href will not find them.
      if (toolsCfg.getIgnoreEmptyFiles() && file.length() == 0L) {
        log.warn("Ignoring zero byte file located at: " + href);
      }
      else {
        String mimeType = toolsCfg.getMimeType(file);
        
        log.trace("Assigning MIME type to file: file=" + href + ", mimeType=" + mimeType);
        
        // Every included file is mapped and added to the manifest before discovery, because the
        // resource builders and the web content and icon lookups resolve hrefs through this
        // mapper.
        edu.cmu.oli.content.model.File mfile = fileMapper.map(href, mimeType, file);
        pkgMnfst.addFile(mfile);
      }
    }
    
    log.info("Processing content package: id=" + pkgMnfst.getId() + ", " + "version=" + pkgMnfst.getVersion());
    
    validatePackageInfo();
    
    // Builders are created lazily per resource type during discovery and cached here, one per type
    // id.
    rsrcBldrs = new HashMap();
    
    log.info("Discovering content package resources and " + "web content.");
    
    discoverPackage(fileMapper.getRootPath());
    PackagePrototype rsrcProto = pkgMnfst.getResources();
    
    int numRsrcs = rsrcProto.getNumResources();
    
    StringBuilder sb = new StringBuilder();
    sb.append("Discovery complete. Identified ");
    sb.append(numRsrcs).append(" resources and ");
    sb.append(pkgMnfst.getNumWebContentFiles()).append(" web content files.");
    
    log.info(sb);
    
    // ensure that we have at least one resource in our content package
    // manifest
    if (numRsrcs == 0) {
      String msg = "Content package does not contain any resources.";
      log.error(msg);
      throw new BuildException(msg);
    }
    
    log.info("Post-processing " + numRsrcs + " content package resources.");
    
    // Post-processing runs after all discovery so each builder sees every resource in the package,
    // not only those found so far. In verify-only mode failures are logged and the loop continues.
    Iterator iter = rsrcBldrs.values().iterator();
    while (iter.hasNext()) {
      ResourceBuilder rsrcBldr = (ResourceBuilder) iter.next();
      try {
        rsrcBldr.postProcessResources(rsrcProto);
      }
      catch (BuildException bde) {
        if (verifyOnly == false) {
          throw bde;
        }
        
        log.debug("Ignoring error, continuing build.", bde);
      }
    }
    
    log.info("Post-processing complete.");
    
    log.info("Validating connections between content package resources.");
    
    // The flag is true when not verifying, which presumably makes connection errors fatal only
    // when building.
    pkgMnfst.getResources().validateConnections(!verifyOnly);
    
    log.info("Validating resource edges against runtime " + "capabilities.");
    
    Map rsrcTypeMap = toolsCfg.getCapabilities();
    Iterator edgeIter = pkgMnfst.getResources().getEdges().iterator();
    
    while (edgeIter.hasNext()) {
      ResourceEdge edge = (ResourceEdge) edgeIter.next();
      // A destination type without capabilities means a destination that was not found or has
      // another type, which validateConnections has already reported.
      Capabilities caps = (Capabilities) rsrcTypeMap.get(edge.getDestinationType());
      if (caps == null) continue;
      
      if (Relationship.LINKS == edge.getRelationship()) {
        if (caps.isLink() == false) {
          sb = new StringBuilder();
          sb.append("Invalid resource edge, destination does ");
          sb.append("not support links: edge=").append(edge);
          sb.append(", type=").append(edge.getDestinationType());
          
          log.error(sb);
          
          if (verifyOnly == false) {
            throw new BuildException(sb.toString());
          }
        }
      }
      else if (Relationship.INLINES == edge.getRelationship()) {
        if (caps.isInline() == false) {
          sb = new StringBuilder();
          sb.append("Invalid resource edge, destination ");
          sb.append("cannot be used inline: edge=").append(edge);
          sb.append(", type=").append(edge.getDestinationType());
          
          log.error(sb);
          
          if (verifyOnly == false) {
            throw new BuildException(sb.toString());
          }
        }
      }
      else if (Relationship.SUPPLEMENTS == edge.getRelationship()) {
        sb = new StringBuilder();
        sb.append("Invalid resource edge, ");
        sb.append("supplements are not supported: ");
        sb.append("edge=").append(edge);
        sb.append(", type=").append(edge.getDestinationType());
        
        log.error(sb);
        
        if (verifyOnly == false) {
          throw new BuildException(sb.toString());
        }
      }
    }
    
    log.info("Resource validation complete.");
    
    WebContentFile icFile = pkgMnfst.getIcon();
    if (icFile != null) {
      String href = icFile.getFileHref();
      
      log.debug("Assigning icon to content package: " + href);
      
      // In verify-only mode a missing icon does not stop here, so the lookup and WebContentFile
      // creation below still run with whatever the mapper returns for an unknown href.
      if (fileMapper.hasManifestFile(href) == false) {
        sb = new StringBuilder();
        sb.append("Content package icon does not exist: ");
        sb.append("href=").append(href);
        
        log.error(sb);
        
        if (verifyOnly == false) {
          throw new BuildException(sb.toString());
        }
      }
      
      // The icon entry parsed from the manifest is replaced by one built from the mapped file, so
      // the icon refers to the same file object as the rest of the package; it is removed first so
      // it is not listed twice.
      pkgMnfst.removeWebContentFile(icFile);
      pkgMnfst.removeFile(icFile.getFile());
      
      edu.cmu.oli.content.model.File mfile = fileMapper.getManifestFile(href);
      
      icFile = new WebContentFile(mfile);
      
      pkgMnfst.addFile(icFile.getFile());
      pkgMnfst.addWebContentFile(icFile);
      pkgMnfst.setIcon(icFile);
      
      String mimeType = icFile.getMimeType();
      
      if (toolsCfg.isImageMimeType(mimeType) == false) {
        sb = new StringBuilder();
        sb.append("Package icon does not have supported image ");
        sb.append("MIME type: type=").append(mimeType);
        
        log.error(sb);
        
        if (verifyOnly == false) {
          throw new BuildException(sb.toString());
        }
      }
    }
    
    // Verification ends before anything is written, so no manifest file or ZIP is produced.
    if (verifyOnly == true) {
      sb = new StringBuilder();
      sb.append("Verification complete. ");
      sb.append("Please correct the problems listed ");
      sb.append("above, if any, before building your content package.");
      
      log.info(sb);
      return;
    }
    
    try {
      String href = toolsCfg.getPackageManifestHref();
      // The manifest is written to destDir as a standalone file in addition to the copy placed
      // inside the ZIP.
      File file = new File(destDir, href);
      
      log.info("Writing content package manifest: " + file);
      
      PackageManifestWriter.manifestToFile(pkgMnfst, file);
    }
    catch (IOException ioe) {
      log.error("I/O error while writing the package manifest.");
      throw new BuildException("I/O error while writing the " + "package manifest.", ioe);
    }
    
    createPackageZIP(pkgMnfst);
    
    log.info("Content package created successfully.");
  }
  
  /**
   * Checks id, version, product, title and description. Hard errors throw unless in verify-only
   * mode; style problems only log warnings. The return value is always true.
   */
  private boolean validatePackageInfo()
      throws BuildException
  {
    String id = pkgMnfst.getId();
    StringBuilder sb = null;
    
    if (ContentBuildUtils.isValidIdentifier(id) == false) {
      sb = new StringBuilder();
      sb.append("Invalid content package ");
      sb.append("identifier: id=").append(id);
      
      log.error(sb);
      
      if (verifyOnly == false) {
        throw new BuildException(sb.toString());
      }
    }
    else if (id.length() < 3) {
      sb = new StringBuilder();
      sb.append("Content package identifier contains less ");
      sb.append("than 3 characters: id=").append(id);
      
      log.warn(sb);
    }
    else if (id.length() > 50) {
      sb = new StringBuilder();
      sb.append("Content package identifier contains more ");
      sb.append("than 50 characters: id=").append(id);
      
      log.warn(sb);
    }
    
    String version = pkgMnfst.getVersion();
    sb = null;
    
    if (ContentBuildUtils.isValidVersion(version) == false) {
      sb = new StringBuilder();
      sb.append("Invalid content package ");
      sb.append("version: version=").append(version);
      
      log.error(sb);
      
      if (verifyOnly == false) {
        throw new BuildException(sb.toString());
      }
    }
    
    String product = pkgMnfst.getProduct();
    sb = null;
    
    // Product is optional; it is only checked when present.
    if (product != null && ContentBuildUtils.isValidIdentifier(product) == false) {
      sb = new StringBuilder();
      sb.append("Invalid product ");
      sb.append("identifier: product=").append(product);
      
      log.error(sb);
      
      if (verifyOnly == false) {
        throw new BuildException(sb.toString());
      }
    }
    
    String tmlc = null;
    String title = pkgMnfst.getTitle();
    String dsclc = null;
    String desc = pkgMnfst.getDescription();
    
    sb = null;
    
    if (title == null) {
      tmlc = null;
    }
    else {
      tmlc = title.toLowerCase();
    }
    
    // Built from possibly invalid values in verify-only mode, for example "mypkg-1.0-dev", to
    // detect a title or description that just repeats the id and version.
    String idver = id + "-" + version;
    
    if (title == null || "".equals(title) == true) {
      log.error("Content package is missing a title or has an " + "empty title.");
      
      if (verifyOnly == false) {
        throw new BuildException("Content package is missing a " + "title or has an empty title.");
      }
    }
    else if (title.length() > 250) {
      sb = new StringBuilder();
      sb.append("Content package title contains more than ");
      sb.append("250 characters: ");
      sb.append("title=").append(title);
      
      log.error(sb);
      
      if (verifyOnly == false) {
        throw new BuildException(sb.toString());
      }
    }
    else if (title.length() < 5 || title.length() > 100) {
      sb = new StringBuilder();
      sb.append("Content package title is less than 5 or ");
      sb.append("greater than 100 characters in length: ");
      sb.append("title=").append(title);
      
      log.warn(sb);
    }
    else if (tmlc.equals(id.toLowerCase())) {
      sb = new StringBuilder();
      sb.append("Content package title equals package ID: ");
      sb.append("title=").append(title);
      
      log.warn(sb);
    }
    else if (tmlc.equals(idver.toLowerCase())) {
      sb = new StringBuilder();
      sb.append("Content package title equals package ID and version: ");
      sb.append("title=").append(title);
      
      log.warn(sb);
    }
    
    if (desc == null) {
      dsclc = null;
    }
    else {
      dsclc = desc.toLowerCase();
    }
    
    sb = null;
    if (desc == null || "".equals(desc) == true) {
      log.error("Content package is missing a description or " + "has an empty description.");
      
      if (verifyOnly == false) {
        throw new BuildException("Content package is missing a " + "description or has an empty description.");
      }
    }
    else if (desc.length() < 50 || desc.length() > 650) {
      sb = new StringBuilder();
      sb.append("Content package description is less than 50 ");
      sb.append("or greater than 650 characters in length: ");
      sb.append("description=").append(desc);
      
      log.warn(sb);
    }
    else if (dsclc.equals(id.toLowerCase())) {
      sb = new StringBuilder();
      sb.append("Content package description equals ID: ");
      sb.append("description=").append(desc);
      
      log.warn(sb);
    }
    else if (dsclc.toLowerCase().equals(idver.toLowerCase())) {
      sb = new StringBuilder();
      sb.append("Content package description equals ID and ");
      sb.append("version: description=").append(desc);
      
      log.warn(sb);
    }
    else if (dsclc.toLowerCase().equals(tmlc))
    {
      sb = new StringBuilder();
      sb.append("Content package description equals title: ");
      sb.append("description=").append(desc);
      
      log.warn(sb);
    }
    
    return true;
  }
  
  /**
   * Discovers resources located in the specified path for the package.
   * 
   * <p>
   * The location of the specified path is assumed to be the root for this
   * package.
   * </p>
   * 
   * @param parentPath
   *            The path under which resources should be discovered.
   */
  private void discoverPackage(FilePath parentPath)
      throws BuildException
  {
    // Walks the mapped file tree. Directories named as resource types go to their builder,
    // "webcontent" directories are taken as web content, other directories are searched further
    // down, and loose files are only warned about.
    assert parentPath != null;
    
    Iterator iter = parentPath.children();
    while (iter.hasNext()) {
      FilePath path = (FilePath) iter.next();
      String name = path.getName();
      boolean isDir = path.isDirectory();
      
      if (isDir && toolsCfg.hasResourceType(name)) {
        discoverResources(path);
      }
      else if (isDir && "webcontent".equals(name)) {
        discoverWebContentFiles(path);
      }
      else if (isDir) {
        discoverPackage(path);
      }
      else {
        log.warn("Extraneous file located at: " + path);
      }
    }
  }
  
  /**
   * Recursively registers every file under a webcontent directory, at any depth, as web content.
   */
  private void discoverWebContentFiles(FilePath path)
  {
    assert path != null;
    
    log.info("Including web content files from directory: " + path);
    
    Iterator iter = path.children();
    while (iter.hasNext()) {
      FilePath child = (FilePath) iter.next();
      String href = child.getHref();
      
      if (child.isDirectory()) {
        discoverWebContentFiles(child);
      }
      else {
        edu.cmu.oli.content.model.File mfile = fileMapper.getManifestFile(href);
        
        log.debug("Discovered web content file: " + href);
        
        pkgMnfst.addWebContentFile(new WebContentFile(mfile));
      }
    }
  }
  
  private void discoverResources(FilePath path)
      throws BuildException
  {
    // Callers must pass only directories whose name is a configured resource type.
    assert path != null;
    assert path.isDirectory();
    assert toolsCfg.hasResourceType(path.getName());
    
    String name = path.getName();
    ResourceType resType = toolsCfg.getResourceType(name);
    ResourceBuilder rsrcBldr = getResourceBuilder(resType);
    
    try {
      rsrcBldr.discoverResources(path, pkgMnfst.getResources());
    }
    catch (BuildException e) {
      // In verify-only mode a discovery failure in one resource directory is logged and discovery
      // moves on to the next.
      if (verifyOnly == false) {
        throw e;
      }
      
      log.debug("Ignoring error, continuing build.", e);
    }
  }
  
  /**
   * Returns the cached builder for the type, creating and initialising one the first time the type
   * is seen.
   */
  private ResourceBuilder getResourceBuilder(ResourceType resType)
  {
    assert resType != null;
    assert toolsCfg.hasResourceType(resType.getId());
    
    String resTypeId = resType.getId();
    
    if (rsrcBldrs.containsKey(resTypeId)) {
      return (ResourceBuilder) rsrcBldrs.get(resTypeId);
    }
    
    ResourceBuilder rsrcBldr = null;
    
    try {
      rsrcBldr = toolsCfg.getResourceBuilder(resTypeId);
    }
    catch (ContentServiceException cse) {
      log.fatal("Unexpected error while getting resource builder.", cse);
      // A configuration failure here is treated as unrecoverable and is thrown unchecked, so
      // verify-only mode does not tolerate it.
      throw new RuntimeException(cse);
    }
    
    // Builders share this task's file mapper and parser; the last argument is true only when the
    // package will actually be built.
    rsrcBldr.init(resType, fileMapper, xmlDocParser, strictMode, !verifyOnly);
    rsrcBldrs.put(resTypeId, rsrcBldr);
    
    return rsrcBldr;
  }
  
  /**
   * Writes destDir/<id>-<version>.zip with the selected files followed by the manifest; an I/O
   * failure aborts the build and may leave a partly written ZIP.
   */
  private void createPackageZIP(PackageManifest pkgMnfst)
      throws BuildException
  {
    assert pkgMnfst != null;
    
    String id = pkgMnfst.getId();
    String version = pkgMnfst.getVersion();
    String name = id + "-" + version + ".zip";
    File zipFile = new File(destDir, name);
    
    log.info("Writing content package ZIP: " + zipFile);
    
    ZipOutputStream zipOut = null;
    
    try {
      try {
        FileOutputStream fileOut = new FileOutputStream(zipFile);
        zipOut = new ZipOutputStream(new BufferedOutputStream(fileOut));
        
        zipOut.setMethod(ZipOutputStream.DEFLATED);
        zipOut.setLevel(cmprssnLvl);
        
        Set files = null;
        
        // Collating takes only the files the manifest references; otherwise every mapped file is
        // packed, including ones no resource uses.
        if (toolsCfg.getCollateFiles() == true) {
          log.debug("Collating content package manifest files.");
          files = pkgMnfst.collateFiles();
        }
        else {
          files = fileMapper.getManifestFiles();
        }
        
        log.debug("Adding " + files.size() + " files to content package ZIP.");
        
        Iterator iter = files.iterator();
        while (iter.hasNext()) {
          edu.cmu.oli.content.model.File mfile = (edu.cmu.oli.content.model.File) iter.next();
          String href = mfile.getHref();
          
          File toFile = fileMapper.getLocalFile(mfile);
          
          ContentBuildUtils.addFileToZIP(toFile, href, zipOut);
        }
        
        // The manifest entry is written last, from the in-memory manifest, so it reflects the icon
        // and version changes made above.
        String manifestHref = toolsCfg.getPackageManifestHref();
        
        log.debug("Writing content package manifest to ZIP: " + "manifest=" + manifestHref);
        
        ZipEntry mnfstEntry = new ZipEntry(manifestHref);
        
        zipOut.putNextEntry(mnfstEntry);
        PackageManifestWriter.manifestToStream(pkgMnfst, zipOut);
        
        zipOut.closeEntry();
      }
      finally {
        // Null only if the FileOutputStream could not be opened; closing the ZIP stream also
        // writes the central directory and closes the file.
        if (zipOut != null) {
          zipOut.close();
        }
      }
    }
    catch (IOException ioe) {
      log.error("I/O error while building the " + "content package.");
      throw new BuildException("I/O error while building the " + "content package.", ioe);
    }
  }
}
