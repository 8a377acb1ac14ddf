package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.content.model.File;
import edu.cmu.oli.content.model.Metadata;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.content.model.manifest.PackageRef;
import edu.cmu.oli.preference.model.PreferenceSet;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Content package manifest file representation.
 *
 */
public final class PackageManifest
	implements Serializable {

    private String id;
    private String version;
    private String product;
    private String title;
    private String description;

    private Metadata metadata;
    private WebContentFile icon;
    private PreferenceSet prefSet;

    /**
     * Resources, their dependencies and their edges live in this prototype. The field is final, so
     * getResources always returns the same instance and callers change it in place.
     */
    private final PackagePrototype rsrcs = new PackagePrototype();

    /**
     * Web content entries must refer to files already in the files set. addWebContentFile enforces
     * this, but removeFile does not remove matching web content entries.
     */
    private final Set webContent = new HashSet(1024);
    /**
     * This field is not final because collateFiles replaces the whole set. Views taken earlier
     * from getFiles still show the old set after that.
     */
    private Set files = new HashSet(1024);

    /**
     * Create a new <code>PackageManifest</code> object.
     *
     * @param id package ID
     *
     * @param version package version ID
     *
     * @throws NullPointerException if <code>id</code> or
     *         <code>version</code> is <code>null</code>
     */
    public PackageManifest(final String id,
			   final String version) {
	// The id and version are checked before either is assigned. A failed construction therefore
	// never leaves a half-set object.
	super();
	if ( ( id == null )
	     ) {
	    throw ( new NullPointerException
		    ( "'id' cannot be null" )
		    );
	} //if
	if ( ( version == null )
	     ) {
	    throw ( new NullPointerException
		    ( "'version' cannot be null" )
		    );
	} //if
	this.id = id;
	this.version = version;
    }

    /**
     * Get the ID of this object.
     *
     * @return ID
     */
    public String getId() {
	return ( id );
    }

    /**
     * Set the ID of this object.
     *
     * @param id ID
     *
     * @throws NullPointerException if * <code>id</code> is * <code>null</code>
     */
    public void setId(final String id) {
	if ( ( id == null )
	     ) {
	    throw ( new NullPointerException
		    ( "'id' cannot be null" )
		    );
	} //if
	this.id = id;
    }

    /**
     * Get the version of this object.
     *
     * @return version
     */
    public String getVersion() {
	return ( version );
    }

    /**
     * Set the version of this object.
     *
     * @param version version
     *
     * @throws NullPointerException if * <code>version</code> is * <code>null</code>
     */
    public void setVersion(final String version) {
	if ( ( version == null )
	     ) {
	    throw ( new NullPointerException
		    ( "'version' cannot be null" )
		    );
	} //if
	this.version = version;
    }

    /**
     * Create a package reference to this object.
     *
     * @return package reference
     */
    public PackageRef toPackageRef() {
	// The reference holds only the id and version. Two manifests that are equal under equals give
	// equal references.
	return ( new PackageRef
		 ( id,
		   version
		   )
		 );
    }

    /**
     * Get the product associated with this package. This may be
     * <code>null</code>.
     *
     * @return product, or <code>null</code> if not specified
     */
    public String getProduct() {
	return ( product );
    }

    /**
     * Set the product associated with this package. This may be
     * <code>null</code>.
     *
     * @param product product, or <code>null</code> if not specified
     */
    public void setProduct(final String product) {
	this.product = product;
    }

    /**
     * Get the title of this object. This may be <code>null</code>.
     *
     * @return title, or <code>null</code> if not specified
     */
    public String getTitle() {
	return ( title );
    }

    /**
     * Set the title of this object. This may be <code>null</code>.
     *
     * @param title title, or <code>null</code> if not specified
     */
    public void setTitle(final String title) {
	this.title = title;
    }

    /**
     * Get the description of this object. This may be <code>null</code>.
     *
     * @return description, or <code>null</code> if not specified
     */
    public String getDescription() {
	return ( description );
    }

    /**
     * Set the description of this object. This may be <code>null</code>.
     *
     * @param description description, or <code>null</code> if not
     *        specified
     */
    public void setDescription(final String description) {
	this.description = description;
    }

    /**
     * Get the icon of this package. This may be <code>null</code>.
     *
     * @return icon, or <code>null</code> if not specified
     */
    public WebContentFile getIcon() {
	return ( icon );
    }

    /**
     * Set the icon of this package. This may be <code>null</code>.
     *
     * @param icon icon, or <code>null</code> if not specified
     *
     * @throws IllegalArgumentException if <code>icon != null</code>
     *         and not a registered web content file
     */
    public void setIcon(final WebContentFile icon) {
	// An icon can only be set to a web content file already registered through addWebContentFile.
	// For that reason the reader registers the icon before calling setIcon.
	if ( ( null != icon )
	     &&
	     ( ! hasWebContentFile(icon) )
	     ) {
	    throw ( new IllegalArgumentException
		    ( "web content file does not exist" )
		    );
	} //if
	this.icon = icon;
    }

    /**
     * Get the metadata of this object. This may be <code>null</code>.
     *
     * @return metadata, or <code>null</code> if not specified
     */
    public Metadata getMetadata() {
	return ( metadata );
    }

    /**
     * Set the metadata of this object. This may be <code>null</code>.
     *
     * @param metadata metadata, or <code>null</code> if not specified
     */
    public void setMetadata(final Metadata metadata) {
	this.metadata = metadata;
    }

    /**
     * Get the preference set for this package. This may be
     * <code>null</code>.
     *
     * @return preference set, or <code>null</code> if not specified
     */
    public PreferenceSet getPreferenceSet() {
	return ( prefSet );
    }

    /**
     * Set the preference set for this package. This may be
     * <code>null</code>.
     *
     * @param prefSet preference set, or <code>null</code> if not
     *        specified
     */
    public void setPreferenceSet(final PreferenceSet prefSet) {
	this.prefSet = prefSet;
    }

    /**
     * Get a set of all associated files. This is calculated by
     * collating all associated resource files for all resources and
     * all web content files to produce a set. This set replaces the
     * files currently associated with this object.
     *
     * @return set of <code>File</code> objects
     */
    public Set collateFiles() {
	// The capacity is only a sizing hint taken from the current set. The new set is filled
	// entirely from resources and web content.
	final Set set = new HashSet(this.files.size());
	// Each resource adds its main file and then its extra resource files. The set removes any file
	// shared by several resources.
	for ( final Iterator i = rsrcs.resources();
	      i.hasNext();
	      ) {
	    final ResourceInfo rsrcInfo = (ResourceInfo)i.next();
	    set.add(rsrcInfo.getFile());
	    set.addAll(rsrcInfo.getResourceFiles());
	} //for
	// Web content files are added as their underlying File objects, so icons are included as well.
	for ( final Iterator i = this.webContent.iterator();
	      i.hasNext();
	      ) {
	    final WebContentFile wbCntntFile = (WebContentFile)i.next();
	    set.add(wbCntntFile.getFile());
	} //for
	// Files that were added with addFile but are not referenced by any resource or web content
	// entry are dropped here. Web content entries are not rechecked against the new set.
	this.files = set;
	return ( Collections.unmodifiableSet(set) );
    }

    /**
     * Get the prototype package resources associated with this
     * object.
     *
     * @return prototype package resources
     */
    public PackagePrototype getResources() {
	return ( rsrcs );
    }

    /**
     * Add a web content file to this object.
     *
     * @param wbCntntFile web content file
     *
     * @return <code>true</code> if web content file added
     *
     * @throws NullPointerException if <code>wbCntntFile</code> is
     *         <code>null</code>
     * @throws IllegalArgumentException if <code>wbCntntFile</code> is
     *         not a registered file
     */
    public boolean addWebContentFile(final WebContentFile wbCntntFile) {
	if ( ( wbCntntFile == null )
	     ) {
	    throw ( new NullPointerException
		    ( "'wbCntntFile' cannot be null" )
		    );
	} //if
	if ( ! hasFile(wbCntntFile.getFile())
	     ) {
	    throw ( new IllegalArgumentException
		    ( "file does not exist" )
		    );
	} //if
	// This returns false when an equal entry is already present, and the set is left unchanged.
	return ( webContent.add(wbCntntFile) );
    }

    /**
     * Remove a web content file from this object.
     *
     * @param wbCntntFile web content file
     *
     * @return <code>true</code> if web content file removed
     *
     * @throws NullPointerException if <code>wbCntntFile</code> is
     *         <code>null</code>
     * @throws IllegalArgumentException if <code>wbCntntFile</code> is
     *         not a registered file
     */
    public boolean removeWebContentFile(final WebContentFile wbCntntFile) {
	if ( ( wbCntntFile == null )
	     ) {
	    throw ( new NullPointerException
		    ( "'wbCntntFile' cannot be null" )
		    );
	} //if
	// Removal also requires the backing file to be registered. A web content entry whose file was
	// removed from the files set, directly or by collateFiles, therefore throws instead of
	// returning false.
	if ( ! hasFile(wbCntntFile.getFile())
	     ) {
	    throw ( new IllegalArgumentException
		    ( "file does not exist" )
		    );
	} //if
	return ( webContent.remove(wbCntntFile) );
    }

    /**
     * Determine whether the specified web content file is associated
     * with this object.
     *
     * @param wbCntntFile web content file
     *
     * @return <code>true</code> if web content file associated with
     *         this object
     *
     * @throws NullPointerException if <code>wbCntntFile</code> is
     *         <code>null</code>
     */
    public boolean hasWebContentFile(final WebContentFile wbCntntFile) {
	if ( ( wbCntntFile == null )
	     ) {
	    throw ( new NullPointerException
		    ( "'wbCntntFile' cannot be null" )
		    );
	} //if
	return ( this.webContent.contains(wbCntntFile) );
    }

    /**
     * Get the number of web content files associated with this
     * object.
     *
     * @return number of web content files
     */
    public int getNumWebContentFiles() {
	return ( this.webContent.size() );
    }

    /**
     * Get the web content files associated with this object.
     *
     * @return unmodifiable set of <code>WebContentFile</code> objects
     */
    public Set getWebContentFiles() {
	return ( Collections.unmodifiableSet(this.webContent) );
    }

    /**
     * Get an iterator over the web content files associated with
     * this object.
     *
     * @return iterator over <code>WebContentFile</code> objects
     */
    public Iterator webContentFiles() {
	return ( getWebContentFiles().iterator() );
    }

    /**
     * Add a file to this object.
     *
     * @param file file
     *
     * @return <code>true</code> if file added
     *
     * @throws NullPointerException if <code>file</code> is
     *         <code>null</code>
     */
    public boolean addFile(final File file) {
	if ( ( file == null )
	     ) {
	    throw ( new NullPointerException
		    ( "'file' cannot be null" )
		    );
	} //if
	// Files are not checked against resources or web content here. collateFiles may later drop a
	// file that is unreferenced.
	return ( files.add(file) );
    }

    /**
     * Remove a file from this object.
     *
     * @param file file
     *
     * @return <code>true</code> if file removed
     *
     * @throws NullPointerException if <code>file</code> is
     *         <code>null</code>
     */
    public boolean removeFile(final File file) {
	if ( ( file == null )
	     ) {
	    throw ( new NullPointerException
		    ( "'file' cannot be null" )
		    );
	} //if
	// Web content entries that point to this file are not touched and stay in the web content set.
	return ( files.remove(file) );
    }

    /**
     * Determine whether the specified file is associated
     * with this object.
     *
     * @param file file
     *
     * @return <code>true</code> if file is associated with
     *         this object
     *
     * @throws NullPointerException if <code>file</code> is
     *         <code>null</code>
     */
    public boolean hasFile(final File file) {
	if ( ( file == null )
	     ) {
	    throw ( new NullPointerException
		    ( "'file' cannot be null" )
		    );
	} //if
	return ( this.files.contains(file) );
    }

    /**
     * Get the number of files associated with this
     * object.
     *
     * @return number of files
     */
    public int getNumFiles() {
	return ( this.files.size() );
    }

    /**
     * Get the files associated with this object.
     *
     * @return unmodifiable set of <code>File</code> objects
     */
    public Set getFiles() {
	// The view is read-only but live. It reflects later addFile and removeFile calls until
	// collateFiles swaps the set.
	return ( Collections.unmodifiableSet(this.files) );
    }

    /**
     * Iterator over the files associated with this
     * object.
     *
     * @return iterator over <code>File</code> objects
     */
    public Iterator files() {
	return ( getFiles().iterator() );
    }

    /** 
     * Implementation based on object ID and version attributes. 
     *  
     * @param obj reference object with which to compare 
     * 
     * @return <code>true</code> if this object is the same as the 
     *         obj argument 
     */ 
    public boolean equals(final Object obj)  { 
	if ( obj == this ) {
	    return ( true ); 
	} //if
	
	if ( obj == null ) { 
	    return ( false ); 
	} //if
	
	if ( ! ( obj instanceof PackageManifest ) ) { 
	    return ( false ); 
	} //if 
	
	final PackageManifest other = (PackageManifest)obj; 
	// Equality uses only the id and version. Two manifests with different files or resources
	// compare equal if those two values match.
	if ( ! other.getId().equals(this.id) ) {
	    return ( false ); 
	} //if
	if ( ! other.getVersion().equals(this.version) ) {
	    return ( false ); 
	} //if
	return ( true ); 
    } 
    
    /**
     * The hash uses the same two fields as equals. Both are non-null because the constructor and
     * setters reject null.
     */
    public int hashCode() {
	int hash = 17; 
	hash = ( 31 * hash ) + id.hashCode(); 
	hash = ( 31 * hash ) + version.hashCode(); 
	return ( hash ); 
    } 
}
