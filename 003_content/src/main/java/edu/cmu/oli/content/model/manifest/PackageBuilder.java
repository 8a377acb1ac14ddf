/*
 * Brings an existing package manifest model up to date with the files now under base/content, then
 * writes the result to the build directory. The constructor works out the paths and the cutoff
 * time, and execute does all the work in order: it checks the paths; it finds files that were
 * deleted and files that changed since the cutoff; it detaches their resources, edges and web
 * content from the model; it remaps the changed files; and it checks the package header. Per-type
 * resource builders then fill the package prototype, and execute turns the prototype's contents
 * into model objects. Each object is filed as new, modified or deleted, and the manifest is
 * written. The helper methods read the fields that execute sets up first (toolsCfg, xmlDocParser,
 * fileMapper, rsrcBldrs), so they only work when called from inside execute after that setup.
 */
package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.common.xml.XMLDocumentParser;
import edu.cmu.oli.content.model.Metadata;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.ResourceDependency;
import edu.cmu.oli.content.model.ResourceEdge;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.model.ResourceTypeResolver;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.content.service.ContentServiceException;
import edu.cmu.oli.content.tools.builder.Capabilities;
import edu.cmu.oli.content.tools.builder.ContentBuildUtils;
import edu.cmu.oli.content.tools.builder.ContentToolsConfig;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.PackagePrototype;
import edu.cmu.oli.content.tools.builder.ResourceBuilder;
import edu.cmu.oli.preference.model.PreferenceSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.JDOMException;

/**
 * Creates a content package from the content directory.
 */
public final class PackageBuilder
{
    /**
     * base directory
     */
    private File base;

    /**
     * Our configuration file.
     */
    private File config;

    /**
     * Our manifest file.
     */
    private File manifest;

    /**
     * Our destination directory.
     */
    private File destDir;

    /**
     * Property indicating that the build is being run just for validation, that is, not to create the package.
     */
    private boolean verifyOnly = false;

    /**
     * Property indicating that resource and web content validation should use strict content type rules.
     */
    private boolean strictMode = false;

    /**
     * Our tools configuration.
     */
    private ContentToolsConfig toolsCfg;

    /**
     * Our own document parser instance.
     */
    private XMLDocumentParser xmlDocParser;

    /**
     * The file mapper.
     */
    private FileMapper fileMapper;

    /**
     * Our package manifest model.
     */
    private edu.cmu.oli.content.model.Package pkgMnfst;

    /**
     * Our resource builders; a resource builder for each type of resource that is found.
     */
    private Map<String, ResourceBuilder> rsrcBldrs;

    /**
     * Our logger.
     */
    private final Logger log = Logger.getLogger(PackageBuilder.class);

    /**
     * Time of the last package update, used to find files modified since then.
     */
    private long lastModifiedTime;


    /**
     * Create a new package builder.
     */
    
    public PackageBuilder(edu.cmu.oli.content.model.Package pkg,File baseDir)
    {
        // The model passed in is changed in place and is also the object that execute returns.
        this.pkgMnfst = pkg;
        // Every other path is resolved relative to this base directory.
        this.base  = baseDir;
        // The manifest is expected at base/content/package.xml, and execute refuses to run unless
        // it can be read.
        this.manifest = new File(this.base, "content"+File.separator+"package.xml");
        // Cutoff for change detection: the update date if one is set, otherwise the creation date.
        // When the update date is null, the creation date must be non-null, or this line throws a
        // NullPointerException.
        lastModifiedTime = pkg.getDateUpdated() != null ? pkg.getDateUpdated().getTime() : pkg.getDateCreated().getTime();
        // Tools configuration path under base/tools/oli, checked for readability at the start of
        // execute.
        this.config = new File(this.base, "tools"+File.separator+"oli"+File.separator+"oli-content-tools.conf");
        // Output directory base/build. execute rejects it unless it already exists and is
        // writable, because canWrite is false for a missing directory.
        this.destDir = new File(this.base,"build"+File.separator);
            
    }

    /**
     * Build the content package.
     *
     * @return The constructed content package.
     */
    public edu.cmu.oli.content.model.Package execute(ResourceTypeResolver rsrcTypeRsvr) throws InvalidManifestException
    {

        // Verify each of our required properties.
        if (this.config == null)
        {
            // The checks run in a fixed order and the first one that fails throws, so only one
            // problem is reported per run.
            throw new InvalidManifestException("Configuration file not specified.");
        }
        // canRead is false both for a missing file and for an unreadable one, which is why the
        // message covers both cases.
        if (!this.config.canRead())
        {
            final StringBuilder buf = new StringBuilder();
            buf.append("Configuration file does not exist or cannot be ");
            buf.append("read: ").append(this.config);
            throw new InvalidManifestException(buf.toString());
        }
        if (this.manifest == null)
        {
            throw new InvalidManifestException("Manifest file not specified.");
        }
        if (!this.manifest.canRead())
        {
            final StringBuilder buf = new StringBuilder();
            buf.append("Manifest file does not exist or cannot be ");
            buf.append("read: ").append(this.manifest);
            throw new InvalidManifestException(buf.toString());
        }
        // A destination is required only when the build is not verify-only.
        if (this.destDir == null && !this.verifyOnly)
        {
            throw new InvalidManifestException("Destination directory not specified.");
        }
        // Whenever a destination is set, it must be writable, even in verify-only mode.
        if (this.destDir != null && !this.destDir.canWrite())
        {
            final StringBuilder buf = new StringBuilder();
            buf.append("Destination directory does not exist or cannot ");
            buf.append("be written: ").append(this.destDir);
            throw new InvalidManifestException(buf.toString());
        }

        // Setup our rootLogger to write to the console.
        final Logger rootLogger = Logger.getRootLogger();
        // This sets the global root logger to DEBUG, so it affects every logger in the process
        // that does not set its own level.
        rootLogger.setLevel(Level.DEBUG);
        ContentBuildUtils.addConsoleAppender(rootLogger);

        // Load the tools configuration file.
        this.toolsCfg = new ContentToolsConfig(base, this.config);

        // Log our version and copyright notice.
        log.info("PackageBuilder version 3.5");
        log.info("Copyright 2003-2009 Example Institute");

        // Setup our own instance of the document parser.
        this.xmlDocParser = new XMLDocumentParser();
        // These parser options come from the tools configuration. This parser must exist before
        // updatePkgMfst and getResourceBuilder run, because both use it.
        this.xmlDocParser.setCacheXMLGrammars(this.toolsCfg.getCacheXMLGrammars());
        this.xmlDocParser.setReuseParser(this.toolsCfg.getReuseXMLParser());

        // Crawl the directory structure to discover the content package files.
        final File contentDir = new File(base,"content/");
        // Two scans follow: one for every file currently present and one for files modified after
        // the cutoff.
        log.info("Scanning directory for content package files: " + contentDir);
        
        // The finder is built with the cutoff from the constructor. The hrefs it reports are
        // compared exactly against the manifest's file hrefs below, so both must use the same
        // package-relative form.
        FileFinder finder  = new FileFinder(lastModifiedTime);
        Set<String> includedSet = new HashSet<String>();

        // After this call, includedSet holds every file currently in the content tree. Any
        // manifest file missing from it counts as deleted.
        finder.findIncluded(contentDir.toURI(), contentDir, includedSet);

        // The counts are only informational at this point, before any deletions are applied.
        log.info("Identified " + includedSet.size() + " files. Mapping package relative file paths. NumWebContentFiles " +pkgMnfst.getNumWebContentFiles());
        
        // Identify all files that have been deleted in this iteration

        Set<String> deletionSet = new HashSet<String>();
        
        // These lists gather the edges and dependencies of deleted and changed resources. They are
        // detached from their resources later, after both scans, so the edge and dependency
        // iterators used inside the loops are never changed while still in use.
        List<ResourceEdge> deletedEdges = new ArrayList<ResourceEdge> ();
        // Dependencies follow the same deferred-detach rule as the edges above.
        List<ResourceDependency> deletedDependencies = new ArrayList<ResourceDependency> ();
        
        // First pass: each file in the volume whose href is no longer present is removed through
        // the iterator. Its resources, edges, dependencies and web content entries are moved onto
        // the package's deleted lists.
        for( Iterator iter = pkgMnfst.getFileVolume().files(); iter.hasNext();)
        {
            edu.cmu.oli.content.model.File eachFile = (edu.cmu.oli.content.model.File)iter.next();
            // Deletion is detected by an exact, case-sensitive href match, while resources and web
            // content below are matched to the file ignoring case.
            if (!includedSet.contains(eachFile.getHref()))
            {
                deletionSet.add(eachFile.getHref());
                // Removing through the iterator keeps the walk over the file volume valid while
                // entries are taken out.
                iter.remove();
                // delete the resources associated with the file, with their edges and dependencies
                for( Iterator rsrcIter = pkgMnfst.resources(); rsrcIter.hasNext();)
                {
                    Resource eachRsrc = (Resource)rsrcIter.next();
                    // A resource belongs to the file when their hrefs match ignoring case; for
                    // example, x/A.xml and x/a.xml both match.
                    if (eachRsrc.getHref().equalsIgnoreCase(eachFile.getHref()))
                    {
                        // For a deleted file, every edge of the resource is recorded as deleted,
                        // whether it points into or out of the resource.
                        for (Iterator piter=eachRsrc.edges();piter.hasNext();) {
                            ResourceEdge redge = (ResourceEdge)piter.next();
                            deletedEdges.add(redge);
                            pkgMnfst.addDeletedResourceEdge(redge);
                        }
                        
                        // Every dependency of the resource is likewise recorded as deleted.
                        for (Iterator diter=eachRsrc.dependencies();diter.hasNext();) {
                            ResourceDependency reD = (ResourceDependency)diter.next();
                            deletedDependencies.add(reD);
                            pkgMnfst.addDeletedResourceDependency(reD);
                        }

                        // The resource is recorded as deleted before being removed from the
                        // manifest's resource list.
                        pkgMnfst.addDeletedRsrc(eachRsrc);
                        rsrcIter.remove();
                    }
                }
                 // delete webcont files
                for (Iterator webFIter =pkgMnfst.webContentFiles(); webFIter.hasNext();) {
                    WebContentFile webF = (WebContentFile)webFIter.next();
                    // Web content entries are tied to the file through the file href, also
                    // compared ignoring case.
                    if (webF.getFileHref().equalsIgnoreCase(eachFile.getHref()))
                    {
                        webFIter.remove();
                        pkgMnfst.addDeletedWebCntFile(webF);
                    }
                }
                
                // The file record itself goes on the deleted-file list once its dependents are
                // handled.
                pkgMnfst.addDeletedFile(eachFile);
                
            }
            
        }

        // Identify all files that have been Modified and corresponding resourceEdges and Dependencies

        Set<String> changedSet = new HashSet<String>();
        // modifiedSet ends up holding the changed files that were already in the manifest.
        // Subtracting it from changedSet leaves the newly added files.
        Set<String> modifiedSet = new HashSet<String>();

        // changedSet receives every file modified after the cutoff, whether new or already known.
        // Files removed in the first pass are no longer in the volume, so the loop below cannot
        // see them.
        finder.findModified(contentDir.toURI(), contentDir, changedSet);// new or modified files

        // These lists hold the old outgoing edges and dependencies of changed resources. After the
        // rebuild, any that the prototype produces again count as modified, and the rest count as
        // deleted.
        List <ResourceEdge> newEdges = new ArrayList <ResourceEdge>();
        List <ResourceDependency> newDependencies = new ArrayList <ResourceDependency>();

        
        for( Iterator iter = pkgMnfst.getFileVolume().files(); iter.hasNext();)
        {
            edu.cmu.oli.content.model.File eachFile = (edu.cmu.oli.content.model.File)iter.next();
            // A changed file already in the volume is removed here, and the mapping loop below
            // adds it back from disk.
            if (changedSet.contains(eachFile.getHref()))
            {
                modifiedSet.add(eachFile.getHref());
                iter.remove();
                //delete the resources associated with the file, the rsrc edges and dependencies with the resource as source
                for( Iterator rsrcIter = pkgMnfst.resources(); rsrcIter.hasNext();)
                {
                    Resource eachRsrc = (Resource)rsrcIter.next();
                    if (eachRsrc.getHref().equalsIgnoreCase(eachFile.getHref()))
                    {
                        for (Iterator piter=eachRsrc.edges();piter.hasNext();) {
                            ResourceEdge redge = (ResourceEdge)piter.next();
                            // Only edges whose source is this resource are collected. Edges coming
                            // into it from unchanged resources stay attached.
                            if (redge.getSource().equals(eachRsrc))
                            {
                                // Each collected edge goes into both lists: newEdges for matching
                                // against the rebuilt edges, and deletedEdges so it is detached
                                // before the rebuild.
                                newEdges.add(redge);
                                deletedEdges.add(redge);
                            }
                        }
                        
                        for (Iterator diter=eachRsrc.dependencies();diter.hasNext();) {
                            ResourceDependency reD = (ResourceDependency)diter.next();
                            // Dependencies are filtered the same way, keeping only those whose
                            // source is the changed resource.
                            if (reD.getSource().equals(eachRsrc))
                            {
                                newDependencies.add(reD);
                                deletedDependencies.add(reD);
                            }
                        }
                        // The resource is removed without being listed as deleted. It is expected
                        // to come back from the prototype and be classified as modified near the
                        // end of execute.
                        rsrcIter.remove();
                    }
                }
                 //mark the webcont files as modified
                for (Iterator webFIter =pkgMnfst.webContentFiles(); webFIter.hasNext();) {
                    WebContentFile webF = (WebContentFile)webFIter.next();
                    if (webF.getFileHref().equalsIgnoreCase(eachFile.getHref()))
                    {
                        // Web content files of a changed file are marked modified and taken out of
                        // the manifest, so discovery can add them back without a duplicate.
                        webFIter.remove();
                        // The web content entry is removed and recorded as modified, so discovery
                        // can add it back without creating a duplicate.
                        pkgMnfst.addModifiedWebCntFile(webF);
                    }
                }

            }

        }
        
        // detach the collected edges and dependencies from both their source and destination resources.
        for (ResourceEdge eachEdge : deletedEdges)
        {
            // Each edge is removed from both ends, matching how rebuilt edges are attached to both
            // source and destination further down.
            eachEdge.getSource().removeEdge(eachEdge);
            eachEdge.getDestination().removeEdge(eachEdge);
        }

        for (ResourceDependency eachDep : deletedDependencies)
        {
            // Dependencies are removed from both ends here, although rebuilt dependencies are
            // attached to their source only.
            eachDep.getSource().removeDependency(eachDep);
            eachDep.getDestination().removeDependency(eachDep);
        }


        // Example: changedSet {a, b} minus modifiedSet {a} gives additionSet {b}.
        Set<String> additionSet = new HashSet<String>(changedSet);
        additionSet.removeAll(modifiedSet);// now addition contains only added files.

        //Map the files
        fileMapper = new FileMapper();
        // This loop covers every changed file, both new and modified, despite the loop variable's
        // name.
        for (String eachAddedFile:changedSet)
        {
            File file = new File(contentDir, eachAddedFile);
            // When the configuration enables it, zero-byte files are skipped entirely: they are
            // not put in the volume and not listed as new or modified.
            if (this.toolsCfg.getIgnoreEmptyFiles() && file.length() == 0)
            {
                // Ignore zero byte files.
                log.warn("Ignoring zero byte file located at: " + eachAddedFile);
            } else {
                // A changed package.xml at the content root is not mapped as a content file.
                // Instead, its header fields are copied onto the model. A package.xml in a
                // subdirectory does not match and is mapped like any other file.
                if(eachAddedFile.equals("package.xml")){
                    updatePkgMfst(file,rsrcTypeRsvr);
                } else {
                    // The MIME type is decided by the tools configuration from the file on disk.
                    final String mimeType = this.toolsCfg.getMimeType(file);
                    log.trace("Assigning MIME type to file: file=" + eachAddedFile + ", mimeType="
                            + mimeType);
                    // The mapped file record is what discovery and the icon binding later look up
                    // by href.
                    final edu.cmu.oli.content.model.File mfile = fileMapper.map(eachAddedFile, mimeType, file);
                    pkgMnfst.getFileVolume().addFile(mfile);
                    // A mapped file is listed as new if its href is an addition, and otherwise as
                    // modified.
                    if (additionSet.contains(mfile.getHref()))
                        pkgMnfst.addNewFile(mfile);
                    else pkgMnfst.addModifiedFile(mfile);

                }
            }
        }

        // Log the content package details we discovered in the manifest file.
        log.info("Processing content package: " +
                "id=" + this.pkgMnfst.getId() + ", version=" + this.pkgMnfst.getVersion());

        // Validate the base information from the package manifest file.
        this.validatePackageInfo();

        // Create our resource builders.
        this.rsrcBldrs = new HashMap<String, ResourceBuilder>();

        // Crawl the directory structure and discover the resources and supplemental files.
        log.info("Discovering content package resources and web content.");
        // Discovery must come after the builder map is created. It walks the tree from the
        // mapper's root path and lets each resource builder fill the package prototype.
        this.discoverPackage(this.fileMapper.getRootPath());

        // Update the package with all the discovered resources and related information.
        final PackagePrototype pkgPrtty = this.pkgMnfst.getPackagePrototype();
        
        // Each prototype resource becomes a manifest Resource. The double cast through a raw Set
        // is unchecked. Logging depends only on which set the file href is in, so resources from
        // unchanged files log nothing.
        for (ResourceInfo res: (Set<ResourceInfo>) (Set) pkgPrtty.getResources())
        {
            
            if (deletionSet.contains(res.getFile().getHref()))
            {
                log.info("Resource Deleted :" + res.getId());
            } else if (modifiedSet.contains(res.getFile().getHref()))
            {
                log.info("Resource Modified :" + res.getId());
            } else if (additionSet.contains(res.getFile().getHref()))
            {
                log.info("Resource Added :" + res.getId());
            }

            // The new Resource copies id, type, file, titles, metadata and package guid from the
            // discovered info.
            final Resource rsrc = new Resource(res.getId(), res.getType(), res.getFile());
            rsrc.setTitle(res.getTitle());
            rsrc.setShortTitle(res.getShortTitle());
            rsrc.setMetadata(res.getMetadata());

            rsrc.setPackageGuid(res.getPackageGuid());

            // Every file the builder linked to the resource is copied across as a resource file.
            for (final edu.cmu.oli.content.model.File rf : res.getResourceFiles())
            {
              rsrc.addResourceFile(rf);
            }
            this.pkgMnfst.addResource(rsrc);
        }

        // Validate the content package resource edges based on runtime capability requirements.
        log.info("Validating resource edges against runtime capabilities.");
        // Capabilities are keyed by resource type id. The raw map means the lookup below must be
        // cast.
        Map capsMap = this.toolsCfg.getCapabilities();
        for (final edu.cmu.oli.content.tools.builder.ResourceEdge edge:
                (Set<edu.cmu.oli.content.tools.builder.ResourceEdge>) (Set) this.pkgMnfst.getPackagePrototype().getEdges())
        {
            // Capabilities are looked up by the destination's resource type id. An edge whose
            // destination is not in the manifest is skipped here and logged by the loop below.
            final Resource capsDst = this.pkgMnfst.getResource(edge.getDestination());
            if (capsDst == null)
            {
                continue;
            }
            // Every destination type must have an entry in the map; otherwise caps is null and the
            // isLink or isInline call fails.
            final Capabilities caps = (Capabilities)capsMap.get(capsDst.getResourceTypeId());
            // Rules: LINKS needs a destination that supports links, INLINES needs one that
            // supports inline use, and SUPPLEMENTS is always rejected; any other relationship
            // passes. In verify-only mode each failure is logged and the loop moves on to the next
            // edge.
            if (Relationship.LINKS == edge.getRelationship())
            {
                if (!caps.isLink())
                {
                    final StringBuilder buf = new StringBuilder();
                    buf.append("Invalid resource edge, destination does not support links: ");
                    buf.append("edge=").append(edge).append(", ");
                    buf.append("type=").append(edge.getDestinationType());
                    log.error(buf);
                    if (!this.verifyOnly)
                    {
                        throw new InvalidManifestException(buf.toString());
                    }
                }
            }
            else
            {
                if (Relationship.INLINES == edge.getRelationship())
                {
                    if (!caps.isInline())
                    {
                        final StringBuilder buf = new StringBuilder();
                        buf.append("Invalid resource edge, destination cannot be used inline: ");
                        buf.append("edge=").append(edge).append(", ");
                        buf.append("type=").append(edge.getDestinationType());
                        log.error(buf);
                        if (!this.verifyOnly)
                        {
                            throw new InvalidManifestException(buf.toString());
                        }
                    }
                }
                else
                {
                    if (Relationship.SUPPLEMENTS == edge.getRelationship())
                    {
                        final StringBuilder buf = new StringBuilder();
                        buf.append("Invalid resource edge, supplements are not supported: ");
                        buf.append("edge=").append(edge).append(", ");
                        buf.append("type=").append(edge.getDestinationType());
                        log.error(buf);
                        if (!this.verifyOnly)
                        {
                            throw new InvalidManifestException(buf.toString());
                        }
                    }
                }
            }
        }

        // From here on, prototype edges and dependencies are turned into manifest objects and
        // compared with the old outgoing ones.
        log.info("Resource validation complete.");

        // retainedEdges collects the old outgoing edges that a rebuilt edge matches again.
        final List <ResourceEdge> retainedEdges = new ArrayList <ResourceEdge>(); 
        
        for (final edu.cmu.oli.content.tools.builder.ResourceEdge pedge:
                (Set<edu.cmu.oli.content.tools.builder.ResourceEdge>) (Set) pkgPrtty.getEdges())
        {
            // A missing endpoint is only logged, never thrown, even outside verify-only mode, and
            // the edge is dropped.
            final Resource src = this.pkgMnfst.getResource(pedge.getSource());
            if (src == null)
            {
                final StringBuilder buf = new StringBuilder();
                buf.append("Invalid resource edge, source not found: ");
                buf.append("edge=").append(pedge);
                log.error(buf);
            }
            final Resource dst = this.pkgMnfst.getResource(pedge.getDestination());
            if (dst == null)
            {
                final StringBuilder buf = new StringBuilder();
                buf.append("Invalid resource edge, destination not found: ");
                buf.append("edge=").append(pedge);
                log.error(buf);
            }
            if (src != null && dst != null)
            {
                // The edge is built between the newly created manifest Resources, not the
                // prototype's objects.
                ResourceEdge redge = new ResourceEdge(src, pedge.getRelationship(), dst);
                
                log.debug("Resource Edge source "+src+" destination "+dst);
                
                // Attaching the edge to both ends is what the detach step earlier relies on to
                // remove it cleanly from both resources.
                src.addEdge(redge);
                dst.addEdge(redge);
                
                // The match uses ResourceEdge.equals. A rebuilt edge equal to an old outgoing edge
                // counts as modified, and any other rebuilt edge counts as new.
                if (newEdges.contains(redge))
                {
                    retainedEdges.add(redge);
                    pkgMnfst.addModifiedResourceEdge(redge);
                    
                } else
                {
                    log.debug("New Resource Edge source "+src+" destination "+dst);
                    pkgMnfst.addNewResourceEdge(redge);
                }
            }
        }

        // What remains are old outgoing edges with no rebuilt counterpart, and these are recorded
        // as deleted. Example: a changed resource had edges to X and Y, and the rebuild yields
        // only X, so the X edge is modified and the Y edge is deleted.
        newEdges.removeAll(retainedEdges);
        for (ResourceEdge reD : newEdges)
        {
                pkgMnfst.addDeletedResourceEdge(reD);
        }

        // Dependencies go through the same retain, new or deleted comparison as edges.
        final List <ResourceDependency> retainedDependencies = new ArrayList <ResourceDependency> ();        

        for (final edu.cmu.oli.content.tools.builder.ResourceDependency pdep:
                (Set<edu.cmu.oli.content.tools.builder.ResourceDependency>) (Set) pkgPrtty.getDependencies())
        {
            // As with edges, a dependency whose endpoint cannot be found is logged and skipped.
            final Resource src = this.pkgMnfst.getResource(pdep.getSource());
            if (src == null)
            {
                final StringBuilder buf = new StringBuilder();
                buf.append("Invalid resource dependency, source not found: ");
                buf.append("edge=").append(pdep);
                log.error(buf);
            }
            final Resource dst = this.pkgMnfst.getResource(pdep.getDestination());
            if (dst == null)
            {
                final StringBuilder buf = new StringBuilder();
                buf.append("Invalid resource dependency, destination not found: ");
                buf.append("edge=").append(pdep);
                log.error(buf);
            }
            if (src != null && dst != null)
            {
                ResourceDependency rdep = new ResourceDependency(src, pdep.getType(), dst);
                // Unlike an edge, a rebuilt dependency is attached to its source only.
                src.addDependency(rdep);
                // The match uses ResourceDependency.equals against the old outgoing dependencies
                // of changed resources.
                if (newDependencies.contains(rdep))
                {
                    retainedDependencies.add(rdep);
                    pkgMnfst.addModifiedResourceDependency(rdep);
                } else
                {
                    pkgMnfst.addNewResourceDependency(rdep);
                }
            }
            
            
        }
        
        // Old dependencies that the rebuild did not produce again are recorded as deleted.
        newDependencies.removeAll(retainedDependencies);
        for (ResourceDependency rdep : newDependencies)
        {
                pkgMnfst.addDeletedResourceDependency(rdep);
        }

        // Bind the package icon file, if one has been defined.
        final WebContentFile icon = this.pkgMnfst.getIcon();
        if (icon != null)
        {
            final String href = icon.getFileHref();
            if (this.fileMapper.hasManifestFile(href))
            {
                log.debug("Assigning icon to content package: " + href);
                // The old web content entry and its file are removed before the replacement is
                // added, so the manifest does not list the icon twice.
                this.pkgMnfst.removeWebContentFile(icon);
                this.pkgMnfst.getFileVolume().removeFile(icon.getFile());
                final WebContentFile newIcon = new WebContentFile(this.fileMapper.getManifestFile(href));
                this.pkgMnfst.getFileVolume().addFile(newIcon.getFile());
                this.pkgMnfst.addWebContentFile(newIcon);
                // The icon is put on the added list, and the trimming loop below keeps it only if
                // its href is an addition.
                this.pkgMnfst.addNewWebCntFile(newIcon);
                this.pkgMnfst.setIcon(newIcon);
                final String type = newIcon.getMimeType();
                // The MIME type is checked after the swap, so in verify-only mode an icon that is
                // not an image stays bound.
                if (!this.toolsCfg.isImageMimeType(type))
                {
                    final StringBuilder buf = new StringBuilder();
                    buf.append("Package icon does not have supported image ");
                    buf.append("MIME type: type=").append(type);
                    log.error(buf);
                    if (!this.verifyOnly)
                    {
                        throw new InvalidManifestException(buf.toString());
                    }
                }
            }
        }
        
        // Every manifest resource is classified by its file href: deleted, then modified, then
        // added. Resources from unchanged files match no set and are left unclassified.
        for (Resource eachRsrc : pkgMnfst.getResources())
        {
            if (deletionSet.contains(eachRsrc.getFile().getHref()))
            {
                pkgMnfst.addDeletedRsrc(eachRsrc);

            } else if (modifiedSet.contains(eachRsrc.getFile().getHref()))
            {
                pkgMnfst.addModifiedRsrc(eachRsrc);

            } else if (additionSet.contains(eachRsrc.getFile().getHref()))
            {
                pkgMnfst.addAddedRsrc(eachRsrc);
            }
        }

        // Keep only web content files that were actually added in this iteration
        for (Iterator iter =pkgMnfst.getWebCntFilesAdded().iterator(); iter.hasNext();) {
            WebContentFile  wf = (WebContentFile)iter.next();
            if (!additionSet.contains(wf.getFileHref())) {
                iter.remove();
            }
        }
        
        // The logged web content count is the added entries after trimming plus the modified
        // entries.
        int numRes = pkgPrtty.getNumResources();
        log.info("Discovery complete. Processed " +
                numRes+ " resources and "  + (pkgMnfst.getWebCntFilesAdded().size() + pkgMnfst.getWebCntFilesModified().size()) + " web content files.");

        // Write the completed content package to our manifest file.
        try
        {
            // The manifest is written to destDir under the href from the tools configuration.
            // Nothing here checks verifyOnly, so a verify-only run that gets this far also writes
            // the file.
            final String pkgMnfstHref = this.toolsCfg.getPackageManifestHref();
            final File pkgMnfstFile = new File(destDir, pkgMnfstHref);
            log.info("Writing content package manifest: " + pkgMnfstFile);
            PackageWriter.packageToFile(this.pkgMnfst, pkgMnfstFile);
        }
        catch (IOException e)
        {
            log.error("I/O error while writing the package manifest.");
            // The IOException is kept as the cause of the thrown exception.
            throw new InvalidManifestException("I/O error while writing the package manifest.", e);
        }

        log.info("Content package created successfully.");
        // The same model object that was passed to the constructor is returned, now updated.
        return this.pkgMnfst;
    }
    
    

    /**
     * Validates the identifier, version, title, and description information for the content package we
     * are building. This validates both required elements and elements that are optional but still
     * important to validate to ensure consistent, quality manifest entries.
     *
     * @return always <code>true</code>; problems are logged or raised as exceptions.
     */
    private boolean validatePackageInfo() throws InvalidManifestException
    {
        // Verify that the package identifier is valid.
        final String id = this.pkgMnfst.getId();
        // An invalid identifier is an error and throws outside verify-only mode. The length
        // warnings apply only to identifiers that pass this check.
        if (!ContentBuildUtils.isValidIdentifier(id))
        {
            final StringBuilder buf = new StringBuilder();
            buf.append("Invalid content package identifier: ");
            buf.append("id=").append(id);
            log.error(buf);
            if (!this.verifyOnly)
            {
                throw new InvalidManifestException(buf.toString());
            }
        }
        else
        {
            // Verify that the package identifier is in an acceptable range. Generate a warning if the
            // package identifier is less than three or greater than 50 characters.
            if (id.length() < 3)
            {
                final StringBuilder buf = new StringBuilder();
                buf.append("Content package identifier contains less than ");
                buf.append("3 characters: id=").append(id);
                log.warn(buf);
            }
            else
            {
                if (id.length() > 50)
                {
                    final StringBuilder buf = new StringBuilder();
                    buf.append("Content package identifier contains more than ");
                    buf.append("50 characters: id=").append(id);
                    log.warn(buf);
                }
            }
        }

        // Verify that the package version is valid.
        final String version = this.pkgMnfst.getVersion();
        // The version check is independent of the identifier result, so both problems are logged
        // in a verify-only run.
        if (!ContentBuildUtils.isValidVersion(version))
        {
            final StringBuilder buf = new StringBuilder();
            buf.append("Invalid content package version: ");
            buf.append("version=").append(version);
            log.error(buf);
            if (!this.verifyOnly)
            {
                throw new InvalidManifestException(buf.toString());
            }
        }

        // Verify that the title element is not null or empty, and the value is in an acceptable range.
        final String title = this.pkgMnfst.getTitle();
        // Lower-case copies let the title and description be compared with the identifier without
        // regard to case. For example, id "chem" and version "1.0" give idver "chem-1.0", so the
        // title "CHEM-1.0" triggers the warning below.
        final String titlel = (title == null ? null : title.toLowerCase());
        final String idver = id + '-' + version;

        // Title rules, in order: missing or empty is an error; more than 250 characters is an
        // error; fewer than 5 or more than 100 is a warning; otherwise the title is compared with
        // the identifier and with identifier plus version.
        if (title == null || "".equals(title))
        {
            log.error("Content package is missing a title or has an empty title.");
            if (!this.verifyOnly)
            {
                throw new InvalidManifestException(
                        "Content package is missing a title or has an empty title.");
            }
        }
        else
        {
            if (title.length() > 250)
            {
                final StringBuilder buf = new StringBuilder();
                buf.append("Content package title contains more than ");
                buf.append("250 characters: ");
                buf.append("title=").append(title);
                log.error(buf);
                if (!this.verifyOnly)
                {
                    throw new InvalidManifestException(buf.toString());
                }
            }
            else
            {
                // Example: a 120-character title only warns, and the identifier comparisons are
                // skipped for it.
                if (title.length() < 5 || title.length() > 100)
                {
                    final StringBuilder buf = new StringBuilder();
                    buf.append("Content package title is less than 5 or ");
                    buf.append("greater than 100 characters in length: ");
                    buf.append("title=").append(title);
                    log.warn(buf);
                }
                else
                {
                    // The identifier comparisons are reached only for titles of 5 to 100
                    // characters.
                    if (titlel.equals(id.toLowerCase()))
                    {
                        final StringBuilder buf = new StringBuilder();
                        buf.append("Content package title equals package ID: ");
                        buf.append("title=").append(title);
                        log.warn(buf);
                    }
                    else
                    {
                        if (titlel.equals(idver.toLowerCase()))
                        {
                            final StringBuilder buf = new StringBuilder();
                            buf.append("Content package title equals package ID and version: ");
                            buf.append("title=").append(title);
                            log.warn(buf);
                        }
                    }
                }
            }
        }

        // Verify that the description element is not null or empty, and the value is in an acceptable
        // range.
        final String description = this.pkgMnfst.getDescription();
        final String descriptionl = (description == null ? null : description.toLowerCase());
        // A missing or empty description is an error and throws unless the build is verify-only.
        if (description == null || "".equals(description))
        {
            log.error("Content package is missing a description or has an empty description.");
            if (!this.verifyOnly)
            {
                throw new InvalidManifestException(
                        "Content package is missing a description or has an empty description.");
            }
        }
        else
        {
            // Example: a 40-character description gets a length warning, and the comparisons with
            // identifier and title are skipped.
            if (description.length() < 50 || description.length() > 650)
            {
                final StringBuilder buf = new StringBuilder();
                buf.append("Content package description is less than 50 ");
                buf.append("or greater than 650 characters in length: ");
                buf.append("description=").append(description);
                log.warn(buf);
            }
            else
            {
                // The three comparisons stop at the first match, so only one of these warnings is
                // ever logged.
                if (descriptionl.equals(id.toLowerCase()))
                {
                    final StringBuilder buf = new StringBuilder();
                    buf.append("Content package description equals ID: ");
                    buf.append("description=").append(description);
                    log.warn(buf);
                }
                else
                {
                    if (descriptionl.toLowerCase().equals(idver.toLowerCase()))
                    {
                        final StringBuilder buf = new StringBuilder();
                        buf.append("Content package description equals ID and version: ");
                        buf.append("description=").append(description);
                        log.warn(buf);
                    }
                    else
                    {
                        // This compares with the lower-cased title, which is null when the title
                        // is null, so no match is possible in that case.
                        if (descriptionl.toLowerCase().equals(titlel))
                        {
                            final StringBuilder buf = new StringBuilder();
                            buf.append("Content package description equals title: ");
                            buf.append("description=").append(description);
                            log.warn(buf);
                        }
                    }
                }
            }
        }

        // The result is always true. Problems show up only as log entries or thrown exceptions.
        return true;
    }

    /**
     * Discovers all resources and supplemental files for the content package.
     *
     * @param dir The directory to start searching in.
     * @throws InvalidManifestException if there is an error in the package manifest file.
     */
    private void discoverPackage(final FilePath dir) throws InvalidManifestException
    {
        // The assert runs only when assertions are enabled in the JVM.
        assert dir != null;

        // Find all accepted resource type directories in this directory.
        for (final Iterator fileIter = dir.children(); fileIter.hasNext();)
        {
            final FilePath file = (FilePath)fileIter.next();
            final String filename = file.getName();
            final boolean isDir = file.isDirectory();

            // Order of checks: a directory named after a configured resource type is handled as
            // resources first, then a directory named webcontent, then any other directory is
            // searched recursively.
            if (isDir && this.toolsCfg.hasResourceType(filename))
            {
                // Found a resource type directory.
                this.discoverResources(file);
            }
            else if (isDir && "webcontent".equals(filename))
            {
                // Found the web content directory.
                this.discoverWebContentFiles(file);
            }
            else if (isDir)
            {
                // Found a subdirectory which contains resources, go deeper.
                this.discoverPackage(file);
            }
            else
            {
                // Plain files sitting outside resource type and web content directories are only
                // warned about and never added to the manifest.
                log.warn("Extraneous file located at: " + file);
            }
        }
    }

    /**
     * Discover all web content files in this directory and its subdirectories.
     *
     * @param dir The directory to start searching in.
     */
    private void discoverWebContentFiles(final FilePath dir)
    {
        // The directory must be non-null, though the assert enforces this only when assertions are
        // enabled.
        assert dir != null;

        // Everything under this directory is included, however deep, through the recursion below.
        log.info("Including web content files from directory: " + dir);

        for (final Iterator iterator = dir.children(); iterator.hasNext();)
        {
            final FilePath file = (FilePath)iterator.next();
            // Each file is looked up by its href in the mapper.
            final String href = file.getHref();
            if (file.isDirectory())
            {
                this.discoverWebContentFiles(file);
            }
            else
            {

                // The manifest file record comes from the mapper, so the web content entry shares
                // the record placed in the volume by the mapping loop in execute.
                final edu.cmu.oli.content.model.File mfile = fileMapper.getManifestFile(href);
                log.debug("Discovered web content file: " + href);
                final WebContentFile wcf = new WebContentFile(mfile);
                // Every file found is added both as web content and as a new entry; execute later
                // trims the new entries down to additions.
                this.pkgMnfst.addWebContentFile(wcf);
                this.pkgMnfst.addNewWebCntFile(wcf);
            }
        }
    }

    /**
     * Discover all resources in this directory.
     *
     * @param dir THe resource type directory to discover all resources in.
     * @throws InvalidManifestException if there is an error in the package manifest file.
     */
    private void discoverResources(final FilePath dir) throws InvalidManifestException
    {
        // The directory's name is its resource type id, which must be known to the tools
        // configuration.
        assert dir != null && dir.isDirectory();
        assert this.toolsCfg.hasResourceType(dir.getName());

        // Get the resource builder for this type of resource.
        final String id = dir.getName();
        final ResourceType type = this.toolsCfg.getResourceType(id);
        // The builder is shared by every directory of this type within one execute call.
        final ResourceBuilder builder = this.getResourceBuilder(type);

        // Have the resource builder process the current directory.
        try
        {
            // The builder writes what it discovers into the shared package prototype, not into the
            // manifest directly.
            builder.discoverResources(dir, this.pkgMnfst.getPackagePrototype());
        }
        catch (final Exception ex)
        {
            // Outside verify-only mode, any exception becomes an InvalidManifestException with the
            // same message. In verify-only mode it is logged at debug level and discovery
            // continues with the remaining directories.
            if (!this.verifyOnly)
            {
                throw new InvalidManifestException(ex.getMessage(), ex);
            }
            else
            {
                log.debug("Ignoring error, continuing build.", ex);
            }
        }
    }

    /**
     * Get the resource builder for the given resource type, creating and caching it on first use.
     *
     * @param type The resource type for the content we are building.
     * @return The resource builder for this resource type.
     */
    private ResourceBuilder getResourceBuilder(final ResourceType type)
    {
        // Verify that the resource builder and namespace are defined.
        assert type != null;
        assert this.toolsCfg.hasResourceType(type.getId());

        // If a resource builder already exists for this resource type, return it.
        final String id = type.getId();
        // Builders are cached per type id, so init runs once per type for each execute call.
        if (this.rsrcBldrs.containsKey(id))
        {
            return (ResourceBuilder)this.rsrcBldrs.get(id);
        }

        // Create a new resource builder for this resource type.
        ResourceBuilder builder;
        try
        {
            // A ContentServiceException is logged as fatal and rethrown unchecked, ending the
            // build.
            builder = this.toolsCfg.getResourceBuilder(id);
        }
        catch (ContentServiceException e)
        {
            log.fatal("Unexpected error while getting resource builder.", e);
            throw new RuntimeException(e);
        }
        // Each builder gets the shared file mapper and parser, the strict-mode flag, and the
        // inverse of verifyOnly.
        builder.init(type, this.fileMapper, this.xmlDocParser, this.strictMode, !this.verifyOnly);
        this.rsrcBldrs.put(id, builder);

        return builder;
    }
    
    /**
     * Parses the changed package.xml and copies its header fields onto the model: title,
     * description and language only when non-null, metadata when present, and the preference set
     * always. It then flags the package info as updated. InvalidManifestException is thrown here
     * without a throws clause, so it must be an unchecked exception.
     */
    private void updatePkgMfst(File manifest,ResourceTypeResolver rsrcTypeRsvr){
        log.info("updatePkgMfst()");
        edu.cmu.oli.content.model.Package pkg = null;
        try
        {
            // Parsing uses the parser configured in execute, so this method cannot run before that
            // setup.
            pkg = PackageReader.documentToPackage(xmlDocParser.parseDocument(manifest, true),rsrcTypeRsvr);
        }
        catch (final IOException e)
        {
            final StringBuilder buf = new StringBuilder();
            buf.append("I/O error while loading content package ");
            buf.append("manifest: file=").append(this.manifest);
            log.error(buf, e);
            // The I/O failure is logged and then rethrown with the IOException as its cause.
            throw new InvalidManifestException(buf.toString(), e);
        }
        catch (final JDOMException e)
        {
            // A parse error is rethrown without being logged here.
            throw new InvalidManifestException("Error while parsing manifest XML.", e);
        }
        
        // Fields that are null in the new file keep the model's existing values.
        if(pkg.getTitle()!=null){
            pkgMnfst.setTitle(pkg.getTitle());
        }
        if (pkg.getDescription()!=null) {
            pkgMnfst.setDescription(pkg.getDescription());
        }
        if (pkg.getLanguage()!=null) {
            pkgMnfst.setLanguage(pkg.getLanguage());
        }
        Metadata mfst = pkg.getMetadata();
        if (mfst!=null){
            pkgMnfst.setMetadata(mfst);
        }
        PreferenceSet prefSet = pkg.getPreferenceSet();
            // Unlike the fields above, the preference set is replaced even when the parsed file
            // gives null.
            pkgMnfst.setPreferenceSet(prefSet);
        
        // This flag records that the package header was refreshed from package.xml during this
        // run.
        pkgMnfst.setPkgInfoUpdated(true);
    }
}
