/*
 * Builds a PackageManifest from a parsed JDOM manifest document, turning bad input into
 * BuildException. documentToSimpleManifest reads only the package header and an icon given by a
 * direct href. documentToManifest reads the files section first into a map from file id to File,
 * then web content, icon and resources, and resolves every idref against that map. Order matters:
 * PackageManifest.addWebContentFile rejects files not yet added, setIcon rejects web content not
 * yet added, and edge parsing looks up destination resources, so files must precede web content,
 * web content must precede the icon, and resources must precede edges.
 */
package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.File;
import edu.cmu.oli.content.model.Metadata;
import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.model.ResourceTypeResolver;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.content.model.manifest.MetadataReader;
import edu.cmu.oli.preference.model.PreferenceSet;
import edu.cmu.oli.preference.model.manifest.PreferenceReader;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Content package manifest reader.
 *
 */
public final class PackageManifestReader {

    /**
     * Namespace used to find the cmd:metadata child of both the package element and each resource
     * element; it is also passed to MetadataReader.
     */
    private static final Namespace _METADATA_NS =
	Namespace.getNamespace
	(  "cmd",
	   "http://oli.web.cmu.edu/content/metadata/"
	   );

    /**
     * Namespace used to find the pref:preferences child of the package element and passed to
     * PreferenceReader.
     */
    private static final Namespace _PREFERENCES_NS =
	Namespace.getNamespace
	(  "pref",
	   "http://oli.web.cmu.edu/preferences/"
	   );

    private static final Logger log =
	Logger.getLogger
	( PackageManifestReader.class
	  );

    /**
     * Private constructor prevents object instantiation.
     */
    private PackageManifestReader() {
	super();
    }

    /**
     * Reads the package header and an icon given as an href attribute, with no files, web content
     * or resources sections. A null document throws NullPointerException, whose message names
     * 'mnfstDoc'.
     */
    public static PackageManifest
	documentToSimpleManifest
	(final Document document
	)
	throws
	    BuildException {
	if ( document == null ) {
	    throw
		new
		    NullPointerException
		    ( "'mnfstDoc' cannot be null"
		      );
	} //if

	//1. Get the root element.
	final Element rootElem =
	    document.getRootElement();

	//2. Get the package.
	final PackageManifest res =
	    parsePackageElement
	    ( rootElem
	      );

	//3. Parse icon
	final Element iconElem =
	    rootElem.getChild
	    ( "icon"
	      );
	if ( iconElem != null ) {
	    final String iconHref =
		iconElem.getAttributeValue
		( "href"
		  );

	    // The icon File gets a fixed "application/binary" MIME type, since this form of the icon
	    // element carries no type.
	    final File file =
		new File
		( iconHref,
		  "application/binary"
		  );
	    // The order here is required: addWebContentFile throws IllegalArgumentException unless the
	    // file was added first, and setIcon throws unless the web content file is already
	    // registered.
	    res.addFile
		( file
		  );
	    final WebContentFile iconWbCntntFile =
		new WebContentFile
		( file
		  );
	    res.addWebContentFile
		( iconWbCntntFile
		  );
	    res.setIcon
		( iconWbCntntFile
		  );
	} // if

	return
	    res;
    }

    /**
     * Parse a package manifest file.
     *
     * @param mnfstDoc document containing package manifest
     *
     * @param rsrcTypeRslvr resource type resolver
     *
     * @return package manifest
     *
     * @throws BuildException if the <code>mnfstDoc</code>
     *         represents an invalid resource manifest file
     * @throws NullPointerException if <code>mnfstDoc</code> or
     *         <code>rsrcTypeRslvr</code> is <code>null</code>
     */
    public static PackageManifest
	documentToManifest
	(final Document mnfstDoc,
	 final ResourceTypeResolver rsrcTypeRslvr
	 )
	throws BuildException {
	// Both arguments are checked up front, so neither null reaches the parsing steps below.
	if ( mnfstDoc == null ) {
	    throw
		( new NullPointerException
		  ( "'mnfstDoc' cannot be null"
		    )
		  );
	} //if
	if ( rsrcTypeRslvr == null ) {
	    throw
		( new NullPointerException
		  ( "'rsrcTypeRslvr' cannot be null"
		    )
 		  );
	} //if

	//1. Get the root element.
	final Element rootElem =
	    mnfstDoc.getRootElement();

	//2. Get the package.
	final PackageManifest res =
	    parsePackageElement
	    ( rootElem
	      );

	//3. Parse all files.
	final Element fileCntnrElem =
	    rootElem.
	    getChild
	    ( "files"
	      );
	// The manifest must contain a files element, since fileCntnrElem is used without a null check.
	final Collection fileElems =
	    fileCntnrElem.
	    getChildren
	    ( "file"
	      );
	// Maps each file's id attribute to its File; every later fileref idref and resource file_idref
	// is resolved only through this map. A repeated id leaves the later File in the map.
	final Map fileMap =
	    new HashMap
	    ( fileElems.size()
	      );
	for ( final Iterator i =
		  fileElems.iterator();
	      i.hasNext();
	      ) {
	    final Element fileElem =
		(Element)i.next();
	    final String idAttrVal =
		fileElem.getAttributeValue
		( "id"
		  );
	    final String hrefAttrVal =
		fileElem.getAttributeValue
		( "href"
		  );
	    final String mimeTypeAttrVal =
		fileElem.getAttributeValue
		( "mime_type"
		  );
	    final File file =
		new File
		( hrefAttrVal,
		  mimeTypeAttrVal
		  );
	    fileMap.put
		( idAttrVal,
		  file
		  );
	    // Registering the file here is what lets addWebContentFile accept it in step 4.
	    res.addFile
		( file
		  );
	} //for

	//4. Parse web content.
	final Element webCntntElem =
	    rootElem.
	    getChild
	    ( "web_content"
	      );
	// The web_content section is optional; when absent the manifest has no web content files.
	if ( webCntntElem != null ) {
	    final Collection fileRefElems =
		webCntntElem.
		getChildren
		( "fileref"
		  );
	    for ( final Iterator i =
		      fileRefElems.iterator();
		  i.hasNext();
		  ) {
		final Element fileRefElem =
		    (Element)i.next();
		// An idref with no matching file id throws BuildException from resolveFileRef.
		final WebContentFile wbCntntFile =
		    toWebContentFile
		    ( fileRefElem,
		      fileMap
		      );
		res.addWebContentFile
		    ( wbCntntFile
		      );
	    } //for
	} //if
	
	//5. Parse icon
	final Element iconElem =
	    rootElem.
	    getChild
	    ( "icon"
	      );
	// Unlike the simple form, this icon is a fileref into the files section. setIcon only accepts
	// it if the same file was listed under web_content in step 4, otherwise it throws
	// IllegalArgumentException.
	if ( iconElem != null ) {
	    final Element fileRefElem =
		iconElem.getChild
		( "fileref"
		  );
	    final WebContentFile iconWbCntntFile =
		toWebContentFile
		( fileRefElem,
		  fileMap
		  );
	    res.setIcon
		( iconWbCntntFile
		  );
	} //if
	
	//6. Parse resources.
	final PackagePrototype prototype =
	    res.getResources();
	// The resources element is required, since it is used without a null check.
	final Element rsrcsElem =
	    rootElem.
	    getChild
	    ( "resources"
	      );

	final Collection rsrcElems =
	    rsrcsElem.
	    getChildren
	    ( "resource"
	      );
	for ( final Iterator i =
		  rsrcElems.iterator();
	      i.hasNext();
	      ) {
	    final Element rsrcElem =
		(Element)i.next();

	    final String idAttrVal =
		rsrcElem.getAttributeValue
		( "id"
		  );
	    final String typeAttrVal =
		rsrcElem.getAttributeValue
		( "type"
		  );
	    // Unknown types are logged and rejected; for example id "r1" with type "x" gives the
	    // message "Unsupported resource type referenced: resource=r1, type=x".
	    if ( ! rsrcTypeRslvr.hasResourceType(typeAttrVal)
		 ) {
		final StringBuilder errMsg =
		    new StringBuilder();
		errMsg.append
		    ( "Unsupported resource type referenced: "
		      );
		errMsg.append
		    ( "resource="
		      ).append(idAttrVal).append(", "
			       );
		errMsg.append
		    ( "type="
		      ).append(typeAttrVal
			       );
		log.error
		    ( errMsg
		      );
		throw
		    new BuildException
		    ( errMsg.toString()
		      );
	    } // if
	    final ResourceType type =
		rsrcTypeRslvr.getResourceType
		( typeAttrVal
		  );

	    String fileRefIdAttrVal = null;
	    File mainFile = null;

	    // The main file comes from file_idref; the string overload of resolveFileRef throws
	    // BuildException when the id is not in fileMap.
	    fileRefIdAttrVal =
		rsrcElem.getAttributeValue
		( "file_idref"
		  );
	    mainFile =
		resolveFileRef
		( fileRefIdAttrVal,
		  fileMap
		  );

	    final ResourceInfo info =
		new ResourceInfo
		( idAttrVal,
		  type,
		  mainFile
		  );

	    //(a) resource title
	    final Element titleElem =
		rsrcElem.
		getChild
		( "title"
		  );
	    // An absent title element leaves the title unset, while an empty or whitespace-only one
	    // sets it explicitly to null.
	    if ( titleElem != null ) {
		final String titleElemText =
		    titleElem.
		    getTextNormalize();
		final String title;
		if ( ! ( "".equals(titleElemText)
			 )
		     ) {
		    title = titleElemText;
		} //if
		else {
		    title = null;
		} //if
		info.setTitle
		    ( title
		      );
	    } //if

	    //(b) resource short title
	    final Element shortTitleElem =
		rsrcElem.
		getChild
		( "short_title"
		  );
	    if ( shortTitleElem != null ) {
		final String shortTitleElemText =
		    shortTitleElem.
		    getTextNormalize();
		final String shortTitle;
		if ( ! ( "".equals(shortTitleElemText)
			 )
		     ) {
		    shortTitle = shortTitleElemText;
		} //if
		else {
		    shortTitle = null;
		} //if
		info.setShortTitle
		    ( shortTitle
		      );
	    } //if

	    //(c) resource metadata
	    final Element rsrcMetadataElem =
		rsrcElem.
		getChild
		( "metadata",
		  _METADATA_NS
		  );
	    // Resource metadata is looked up in the cmd namespace, so a metadata child without that
	    // namespace is ignored.
	    if ( rsrcMetadataElem != null ) {
		final Metadata metadata =
		    elementToMetadata
		    ( rsrcMetadataElem
		      );
		info.setMetadata
		    ( metadata
		      );
	    } //if

	    //(d) other resource file references
	    final Collection fileRefElems =
		rsrcElem.
		getChildren
		( "fileref"
		  );
	    // Each extra fileref child is resolved the same way as the main file, and an unknown idref
	    // throws BuildException.
	    for ( final Iterator j =
		      fileRefElems.iterator();
		  j.hasNext();
		  ) {
		final Element fileRefElem =
		    (Element)j.next();
		final File file =
		    resolveFileRef
		    ( fileRefElem,
		      fileMap
		      );

		info.addResourceFile
		    ( file
		      );
	    } //for

	    // All resources are added in document order before dependencies and edges are read.
	    prototype.addResource
		( info
		  );
	} //for

	final Element rsrcDependencyCntnrElem =
	    rsrcsElem.
	    getChild
	    ( "dependencies"
	      );
	// The dependencies section is optional; each entry records source id, type and destination id
	// without checking that the resources exist.
	if ( rsrcDependencyCntnrElem != null ) {
	    final Collection rsrcDependencyElems =
		rsrcDependencyCntnrElem.
		getChildren
		( "dependency"
		  );
	    for ( final Iterator i =
		      rsrcDependencyElems.iterator();
		  i.hasNext();
		  ) {
		final Element rsrcDependencyElem =
		    (Element)i.next();

		//(a) dependency source resource ID
		final String srcAttrVal =
		    rsrcDependencyElem.getAttributeValue
		    ( "src"
		      );

		//(b) dependency type
		final String typeAttrVal =
		    rsrcDependencyElem.getAttributeValue
		    ( "type"
		      );
		final DependencyType depType =
		    DependencyType.valueOf
		    ( typeAttrVal
		      );

		//(c) dependency destination resource ID
		final String dstAttrVal =
		    rsrcDependencyElem.getAttributeValue
		    ( "dst"
		      );

		//(d) create a resource dependency
		final ResourceDependency rsrcDependency =
		    new ResourceDependency
		    ( srcAttrVal,
		      depType,
		      dstAttrVal
		      );
		prototype.addResourceDependency
		    ( rsrcDependency
		      );
	    } //for
	} //if

	// The edges section is optional. Unlike dependencies, each edge needs its destination resource
	// to already be in the prototype.
	final Element rsrcEdgesCntnrElem =
	    rsrcsElem.
	    getChild
	    ( "edges"
	      );
	if ( rsrcEdgesCntnrElem != null ) {
	    final Collection rsrcEdgeElems =
		rsrcEdgesCntnrElem.
		getChildren
		( "edge"
		  );
	    for ( final Iterator i =
		      rsrcEdgeElems.iterator();
		  i.hasNext();
		  ) {
		final Element rsrcEdgeElem =
		    (Element)i.next();

		//(a) edge's source resource ID
		final String srcAttrVal =
		    rsrcEdgeElem.getAttributeValue
		    ( "src"
		      );

		//(b) edge's relationship
		final String relationshipAttrVal =
		    rsrcEdgeElem.getAttributeValue
		    ( "relationship"
		      );
		final Relationship rel =
		    Relationship.valueOf
		    ( relationshipAttrVal
		      );

		//(c) edge's target resource ID
		final String dstAttrVal =
		    rsrcEdgeElem.getAttributeValue
		    ( "dst"
		      );

		// The destination resource's type id is looked up among the resources added above and
		// stored on the edge, so dst must name a resource in this manifest; the lookup result is
		// used without a null check.
		final PackageManifest manifest =
		    res;
		final PackagePrototype protoPkg =
		    manifest.getResources();
		final ResourceInfo rsrcInfo =
		    protoPkg.getResource
		    ( dstAttrVal
		      );
		final String dstType =
		    rsrcInfo.getResourceTypeId();

		//(d) create resource edge
		final ResourceEdge rsrcEdge =
		    new ResourceEdge
		    ( srcAttrVal,
		      rel,
		      dstAttrVal
		      );
		rsrcEdge.setDestinationType
		    ( dstType
		      );

		//(e) edge's purpose
		final String purposeAttrVal =
		    rsrcEdgeElem.getAttributeValue
		    ( "purpose"
		      );
		// Purpose is optional and set only when the attribute is present.
		if ( purposeAttrVal != null ) {
		    final Purpose purpose =
			Purpose.valueOf
			( purposeAttrVal
			  );
		    rsrcEdge.setPurpose
			( purpose
			  );
		} //if
		prototype.addResourceEdge
		    ( rsrcEdge
		      );
	    } //for
	} //if

	return res;
    } //documentToManifest

    /**
     * Shared by both entry points: checks the root is named "package", then reads id, version,
     * product, title, description, metadata and preferences.
     */
    private static PackageManifest
	parsePackageElement
	(final Element packageElem
	 )
	throws
	    BuildException {
	assert packageElem != null;

	// A wrong root name is logged and rejected; for a root named "foo" the message ends
	// "'package': name=foo".
	if ( ! ( "package".equals
		 ( packageElem.
		   getName()
		   )
		 )
	     ) {
	    final StringBuilder errMsg =
		new StringBuilder();
	    errMsg.append
		( "Invalid manifest, root element must be named "
		  );
	    errMsg.append
		( "'package': "
		  ).append
		( "name="
		  ).append
		( packageElem.
		  getName()
		  );
	    log.error
		( errMsg
		  );
	    throw
		new BuildException
		( errMsg.toString()
		  );
	} //if
	final String idAttrVal =
	    packageElem.getAttributeValue
	    ( "id"
	      );
	final String versionAttrVal =
	    packageElem.getAttributeValue
	    ( "version"
	      );
	// A missing id or version attribute yields null here, and the PackageManifest constructor
	// throws NullPointerException rather than BuildException.
	final PackageManifest res =
	    new PackageManifest
	    ( idAttrVal,
	      versionAttrVal
	      );

	final String product =
	    packageElem.getAttributeValue
	    ( "product"
	      );
	res.setProduct
	    ( product
	      );

	final Element titleElem =
	    packageElem.
	    getChild
	    ( "title"
	      );
	// Title follows the same rule as resource titles: empty normalized text is stored as null.
	if ( titleElem != null ) {
	    final String titleElemText =
		titleElem.
		getTextNormalize();
	    final String title;
	    if ( ! ( "".equals(titleElemText)
		     )
		 ) {
		title = titleElemText;
	    } //if
	    else {
		title = null;
	    } //if
	    res.setTitle
		( title
		  );
	} //if

	final Element descriptionElem =
	    packageElem.
	    getChild
	    ( "description"
	      );
	// Description text is stored as normalized, so an empty description stays an empty string
	// rather than null.
	if ( descriptionElem != null ) {
	    final String description =
		descriptionElem.getTextNormalize();
	    res.setDescription
		( description
		  );
	} //if

	final Element metadataElem =
	    packageElem.
	    getChild
	    ( "metadata",
	      _METADATA_NS
	      );
	if ( metadataElem != null ) {
	    final Metadata metadata =
		elementToMetadata
		( metadataElem
		  );
	    res.setMetadata
		( metadata
		  );
	} //if

	final Element preferencesElem =
	    packageElem.
	    getChild
	    ( "preferences",
	      _PREFERENCES_NS
	      );
	if ( preferencesElem != null ) {
	    final PreferenceSet prefSet =
		elementToPreferenceSet
		( preferencesElem
		  );
	    res.setPreferenceSet
		( prefSet
		  );
	} //if

	return
	    res;
    }

    /**
     * Convert an element representation of a metadata object to a
     * metadata object.
     *
     * @param metadataElem element representation of a metadata object
     *
     * @return metadata object
     */
    private static Metadata
	elementToMetadata
	(final Element metadataElem
	 ) {
	assert metadataElem != null;
	return
	    MetadataReader.
	    elementToMetadata
	    ( metadataElem,
	      _METADATA_NS
	      );
    } //elementToMetadata

    /**
     * Convert an element representation of a preference set to a
     * preference set.
     *
     * @param prefSetElem element representation of a preference set
     *
     * @return preference set
     */
    private static PreferenceSet
	elementToPreferenceSet
	(final Element prefSetElem
	 ) {
	assert prefSetElem != null;
	return
	    PreferenceReader.
	    elementToPreferenceSet
	    ( prefSetElem,
	      _PREFERENCES_NS
	      );
    } //elementToPrefereceSet

    /**
     * Resolves the fileref's idref to its File and wraps it in a new WebContentFile.
     */
    private static WebContentFile toWebContentFile
	(final Element elem,
	 final Map fileMap
	 ) {
	assert elem != null;
	assert fileMap != null;

	final File file =
	    resolveFileRef
	    ( elem,
	      fileMap
	      );
	return
	    new WebContentFile
	    ( file
	      );
    }

    /**
     * Reads the idref attribute and delegates to the string overload.
     */
    private static File resolveFileRef
	(final Element fileRefElem,
	 final Map fileMap
	 ) {
	assert fileRefElem != null;
	assert fileMap != null;
	final String idRefAttrVal =
	    fileRefElem.getAttributeValue
	    ( "idref"
	      );
	return
	    resolveFileRef
	    ( idRefAttrVal,
	      fileMap
	      );
    }

    /**
     * Looks up a file id in fileMap. An unknown id throws BuildException with "Unable to resolve
     * file reference: idref=" and the id; unlike the unsupported type error, this is not logged.
     */
    private static File resolveFileRef
	(final String fileRefId,
	 final Map fileMap
	 ) {
	assert fileRefId != null;
	assert fileMap != null;

	if ( ! fileMap.containsKey(fileRefId)
	     ) {
	    final StringBuilder errMsg =
		new StringBuilder();
	    errMsg.append
		( "Unable to resolve file reference: "
		  );
	    errMsg.append
		( "idref="
		  ).append(fileRefId
			   );
	    throw
		new BuildException
		( errMsg.toString()
		  );
	} //if
	return
	    (File)fileMap.get(fileRefId);
    }

}
