/*
 * Writes a PackageManifest out as an XML document with a "package" DOCTYPE, either to a JDOM
 * Document, to a stream, or to a file. File ids are not kept in the manifest, so they are
 * generated during writing: one map from File to "fileN" is shared by the icon, resource, web
 * content and files sections. Because of that shared map, every reference to the same File gets
 * the same id. The files section, written last, gives each file element the id its references
 * already received. Child order under package is title, description, metadata, icon, preferences,
 * resources, web_content, files.
 */
package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.content.model.Metadata;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.content.model.manifest.MetadataWriter;
import edu.cmu.oli.preference.model.PreferenceSet;
import edu.cmu.oli.preference.model.manifest.PreferenceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Content package manifest filewriter.
 *
 */
public final class PackageManifestWriter {

    /**
     * Public and system identifiers placed in the DOCTYPE of every written document.
     */
    private static final String _PUBLIC_ID =
	"-//Carnegie Mellon University//DTD Content Package 2.1//EN";
    private static final String _SYSTEM_ID =
	"http://oli.web.cmu.edu/dtd/oli_content_package_2_1.dtd";

    /**
     * Same namespace URIs and prefixes as PackageManifestReader uses, so the metadata and
     * preferences written here are found when read back.
     */
    private static final Namespace _METADATA_NS =
	Namespace.getNamespace
	( "cmd",
	  "http://oli.web.cmu.edu/content/metadata/"
	  );

    private static final Namespace _PREFERENCES_NS =
	Namespace.getNamespace
	( "pref",
	  "http://oli.web.cmu.edu/preferences/"
	  );

    /**
     * Private constructor prevents object instantiation.
     */
    private PackageManifestWriter() {
	super();
    }

    /**
     * Write a package manifest to a file.
     *
     * @param mnfst package manifest
     *
     * @param dstFile destination file
     *
     * @throws IOException if there is an I/O error writing to the
     *         file
     * @throws NullPointerException if <code>mnfst</code> or
     *         <code>dstFile</code> is <code>null</code>
     */
    public static void manifestToFile
	(final PackageManifest mnfst,
	 final File dstFile
	 )
	throws IOException {
	if ( mnfst == null ) {
	    throw
		new NullPointerException
		( "'mnfst' cannot be null"
		  );
	} //if
	if ( dstFile == null ) {
	    throw
		new NullPointerException
		( "'dstFile' cannot be null"
		  );
	} //if

	// The stream is closed in finally even if writing fails; if the constructor itself throws, os
	// stays null and nothing is closed.
	FileOutputStream os = null;
	try {
	    os =
		new FileOutputStream
		( dstFile
		  );
	    manifestToStream
		( mnfst,
		  os
		  );
	} //try
	finally {
	    if ( os != null ) {
		os.close();
	    } //if
	} //finally
    }

    /**
     * Write a package manifest to an output stream.
     *
     * @param mnfst package manifest
     *
     * @param os output stream
     *
     * @throws IOException if there is an I/O error writing to the
     *         output stream
     * @throws NullPointerException if <code>mnfst</code> or
     *         <code>os</code> is <code>null</code>
     */
    public static void manifestToStream
	(final PackageManifest mnfst,
	 final OutputStream os
	 )
	throws IOException {
	if ( mnfst == null ) {
	    throw
		new NullPointerException
		( "'mnfst' cannot be null"
		  );
	} //if
	if ( os == null ) {
	    throw
		new NullPointerException
		( "'os' cannot be null"
		  );
	} //if

	// Starts from JDOM's compact format, which normalizes text whitespace, and indents nested
	// elements with a tab.
	final Format format =
	    Format.
	    getCompactFormat();
	format.setIndent
	    ( "\t"
	      );
	final XMLOutputter outputter =
	    new XMLOutputter
	    ( format
	      );
	final Document document =
	    manifestToDocument
	    ( mnfst
	      );
	outputter.output
	    ( document,
	      os
	      );
    }

    /**
     * Convert a manifest object to a document object.
     *
     * @param mnfst manifest
     *
     * @return document
     *
     * @throws NullPointerException if <code>mnfst</code> is
     *         <code>null</code>
     */
    public static Document manifestToDocument
	(final PackageManifest mnfst
	 ) {
	if ( mnfst == null ) {
	    throw
		new NullPointerException
		( "'mnfst' cannot be null"
		  );
	} //if
	final Document res =
	    new Document();
	// The DOCTYPE root name "package" matches the root element built below, which the reader
	// requires.
	final DocType docType =
	    new DocType
	    ( "package",
	      _PUBLIC_ID,
	      _SYSTEM_ID
	      );
	res.setDocType
	    ( docType
	      );
	final Element rootElem =
	    manifestToElement
	    ( mnfst
	      );
	res.setRootElement
	    ( rootElem
	      );
	return
	    res;
    }

    private static Element manifestToElement
	(final PackageManifest mf
	 ) {
	assert mf != null;

	final Element packageElem =
	    new Element
	    ( "package"
	      );
	packageElem.setAttribute
	    ( "id",
	      mf.getId()
	      );
	packageElem.setAttribute
	    ( "version",
	      mf.getVersion()
	      );

	// Product is written only when set. Title and description are always written, and JDOM treats
	// null text as empty, so a null title reads back as null through the reader's empty-title
	// rule.
	if ( mf.getProduct() != null ) {
	    packageElem.setAttribute
		( "product",
		  mf.getProduct()
		  );
	} //if

	final Element titleElem =
	    new Element
	    ( "title"
	      );
	titleElem.setText
	    ( mf.getTitle()
	      );
	packageElem.addContent
	    ( titleElem
	      );

	final Element descriptionElem =
	    new Element
	    ( "description"
	      );
	descriptionElem.setText
	    ( mf.getDescription()
	      );
	packageElem.addContent
	    ( descriptionElem
	      );

	final Metadata metadata =
	    mf.getMetadata();
	if ( metadata != null ) {
	    final Element metadataElem =
		MetadataWriter.
		metadataToElement
		( metadata,
		  _METADATA_NS
		  );
	    packageElem.addContent
		( metadataElem
		  );
	} //if

	// A single id map for the whole document. Its size is only a capacity hint; ids are assigned
	// lazily in toFileRefId.
	final Map idMap =
	    new HashMap
	    ( mf.getNumFiles()
	      );
	//1. Icon
	final WebContentFile icWbCntnt =
	    mf.getIcon();
	// The icon is written as a fileref child, the form documentToManifest expects.
	if ( icWbCntnt != null ) {
	    final Element iconElem =
		new Element
		( "icon"
		  );
	    iconElem.addContent
		( toFileRefElement
		  ( icWbCntnt.getFile(),
		    idMap
		    )
		  );
	    packageElem.addContent
		( iconElem
		  );
	} //if

	final PreferenceSet prefSet =
	    mf.getPreferenceSet();
	if ( prefSet != null ) {
	    final Element prefsElem =
		PreferenceWriter.
		preferenceSetToElement
		( prefSet,
		  _PREFERENCES_NS
		  );
	    packageElem.addContent
		( prefsElem
		  );
	} //if

	//2. Resources
	final Element rsrcsElem =
	    resourcesToElement
	    ( mf.getResources(),
	      idMap
	      );
	packageElem.addContent
	    ( rsrcsElem
	      );

	//3. Web content
	if ( mf.getNumWebContentFiles() > 0 ) {
	    final Element wbCntntElem =
		new Element
		( "web_content"
		  );
	    packageElem.addContent
		( wbCntntElem
		  );
	    for ( final Iterator i =
		      mf.webContentFiles();
		  i.hasNext();
		  ) {
		final WebContentFile wbCntntFile =
		    (WebContentFile)i.next();
		final edu.cmu.oli.content.model.File file =
		    wbCntntFile.getFile();
		final Element fileRefElem =
		    toFileRefElement
		    ( file,
		      idMap
		      );
		wbCntntElem.addContent
		    ( fileRefElem
		      );
	    } //for
	} // if

	//4. Files
	final Element filesElem =
	    new Element
	    ( "files"
	      );
	// Files are written last, but their ids were already fixed by earlier references. For example,
	// an icon file gets file0, a resource main file file1, and a file referenced nowhere else gets
	// file2 here.
	packageElem.addContent
	    ( filesElem
	      );

	// Only files in the manifest's file set get a file element, so every File referenced above
	// must also be in that set for the reader to resolve its idref.
	for ( final Iterator i =
		  mf.files();
	      i.hasNext();
	      ) {
	    final edu.cmu.oli.content.model.File file =
		(edu.cmu.oli.content.model.File)i.next();
	    final Element fileElem =
		fileToElement
		( file,
		  idMap
		  );
	    filesElem.addContent
		( fileElem
		  );
	} //for

	return
	    packageElem;
    }

    /**
     * Writes the resources, then the dependencies and edges containers, matching the layout the
     * reader expects. Each container is added only when the prototype has entries for it.
     */
    private static Element resourcesToElement
	(final PackagePrototype proto,
	 final Map idMap
	 ) {
	assert proto != null;
	assert idMap != null;

	final Element rsrcsElem =
	    new Element
	    ( "resources"
	      );

	for ( final Iterator i =
		  proto.resources();
	      i.hasNext();
	      ) {
	    final ResourceInfo rsrcInfo =
		(ResourceInfo)i.next();
	    final Element rsrcElem =
		resourceToElement
		( rsrcInfo,
		  idMap
		  );
	    rsrcsElem.addContent
		( rsrcElem
		  );
	} //for

	if ( proto.hasDependencies() ) {
	    final Element rsrcDepsElem =
		new Element
		( "dependencies"
		  );
	    rsrcsElem.addContent
		( rsrcDepsElem
		  );

	    for ( final Iterator j =
		      proto.dependencies();
		  j.hasNext();
		  ) {
		final ResourceDependency rsrcDep =
		    (ResourceDependency)j.next();
		final Element rsrcDepElem =
		    dependencyToElement
		    ( rsrcDep
		      );
		rsrcDepsElem.addContent
		    ( rsrcDepElem
		      );
	    } //for
	} //if

	if ( proto.hasEdges() ) {
	    final Element rsrcEdgesElem =
		new Element
		( "edges"
		  );
	    rsrcsElem.addContent
		( rsrcEdgesElem
		  );

	    for ( final Iterator j =
		      proto.edges();
		  j.hasNext();
		  ) {
		final ResourceEdge rsrcEdge =
		    (ResourceEdge)j.next();
		final Element rsrcEdgeElem =
		    edgeToElement
		    ( rsrcEdge
		      );
		rsrcEdgesElem.addContent
		    ( rsrcEdgeElem
		      );
	    } //for
	} //if

	return
	    rsrcsElem;
    }

    /**
     * file_idref comes from the resource's main file through the shared id map. Title is always
     * written, but short_title is written only when non-null.
     */
    private static Element resourceToElement
	(final ResourceInfo rsrcInfo,
	 final Map idMap
	 ) {
	assert rsrcInfo != null;
	assert idMap != null;

	final Element rsrcElem =
	    new Element
	    ( "resource"
	      );
	rsrcElem.setAttribute
	    ( "id",
	      rsrcInfo.getId()
	      );
	rsrcElem.setAttribute
	    ( "type",
	      rsrcInfo.getResourceTypeId()
	      );
	rsrcElem.setAttribute
	    ( "file_idref",
	      toFileRefId
	      ( rsrcInfo.getFile(),
		idMap
		)
	      );

	//(a) resource title
	final Element titleElem =
	    new Element
	    ( "title"
	      );
	titleElem.setText
	    ( rsrcInfo.getTitle()
	      );
	rsrcElem.addContent
	    ( titleElem
	      );

	//(b) short resource title
	if ( rsrcInfo.getShortTitle() != null ) {
	    final Element shortTitleElem =
		new Element
		( "short_title"
		  );
	    shortTitleElem.setText
		( rsrcInfo.getShortTitle()
		  );
	    rsrcElem.addContent
		( shortTitleElem
		  );
	} //if

	//(c) resource metadata
	final Metadata metadata =
	    rsrcInfo.getMetadata();
	if ( metadata != null ) {
	    final Element rsrcMetadataElem =
		MetadataWriter.
		metadataToElement
		( metadata,
		  _METADATA_NS
		  );
	    rsrcElem.addContent
		( rsrcMetadataElem
		  );
	}

	//(d) additional resource files
	for ( final Iterator j =
		  rsrcInfo.resourceFiles();
	      j.hasNext();
	      ) {
	    final edu.cmu.oli.content.model.File rsrcFile =
		(edu.cmu.oli.content.model.File)j.next();
	    final Element rsrcFileElem =
		toFileRefElement
		( rsrcFile,
		  idMap
		  );
	    rsrcElem.addContent
		( rsrcFileElem
		  );
	} //for

	return
	    rsrcElem;
    }

    /**
     * Writes a dependency as src, type and dst attributes, using the type's id string.
     */
    private static Element dependencyToElement
	(final ResourceDependency rsrcDep
	 ) {
	assert rsrcDep != null;
	final Element rsrcDepElem =
	    new Element
	    ( "dependency"
	      );
	rsrcDepElem.setAttribute
	    ( "src",
	      rsrcDep.getSource()
	      );
	rsrcDepElem.setAttribute
	    ( "type",
	      rsrcDep.getType().getId()
	      );
	rsrcDepElem.setAttribute
	    ( "dst",
	      rsrcDep.getDestination()
	      );
	return
	    rsrcDepElem;
    }

    /**
     * The edge's destination type is not written; the reader recomputes it from the destination
     * resource. Purpose is written only when present.
     */
    private static Element edgeToElement
	(final ResourceEdge rsrcEdge
	 ) {
	assert rsrcEdge != null;

	final Element rsrcEdgeElem =
	    new Element
	    ( "edge"
	      );
	rsrcEdgeElem.setAttribute
	    ( "src",
	      rsrcEdge.getSource()
	      );
	rsrcEdgeElem.setAttribute
	    ( "relationship",
	      rsrcEdge.getRelationship().getId()
	      );
	rsrcEdgeElem.setAttribute
	    ( "dst",
	      rsrcEdge.getDestination()
	      );
	if ( rsrcEdge.getPurpose() != null ) {
	    rsrcEdgeElem.setAttribute
		( "purpose",
		  rsrcEdge.getPurpose().getId()
		  );
	} //if
	return
	    rsrcEdgeElem;
    }

    private static Element toFileRefElement
	(final edu.cmu.oli.content.model.File file,
	 final Map uniqMap
	 ) {
	assert file != null;
	assert uniqMap !=null;

	final Element elem =
	    new Element
	    ( "fileref"
	      );
	elem.setAttribute
	    ( "idref",
	      toFileRefId
	      ( file,
		uniqMap
		)
	      );
	return
	    elem;
    }

    /**
     * A new File gets "file" plus the current map size, so ids count from file0 in first-reference
     * order. Entries are never removed, so each new id is distinct. For example, with two files
     * already mapped, a third gets "file2", and the first one still returns "file0". Matching
     * depends on File's equals and hashCode.
     */
    private static String toFileRefId
	(final edu.cmu.oli.content.model.File file,
	 final Map uniqMap
	 ) {
	assert file != null;
	assert uniqMap !=null;

	final String res;

	if ( uniqMap.containsKey(file)
	     ) {
	    res = (String)uniqMap.get(file);
	}
	else {
	    res = "file" + uniqMap.size();
	    uniqMap.put
		( file,
		  res
		  );
	} //else

	return
	    res;
    }

    /**
     * The id comes from the same map, so it matches every fileref idref and file_idref already
     * written for this File.
     */
    private static Element fileToElement
	(final edu.cmu.oli.content.model.File file,
	 final Map idMap
	 ) {
	assert file != null;
	assert idMap != null;

	final Element elem =
	    new Element
	    ( "file"
	      );
	elem.setAttribute
	    ( "id",
	      toFileRefId
	      ( file,
		idMap
		)
	      );
	elem.setAttribute
	    ( "href",
	      file.getHref()
	      );
	elem.setAttribute
	    ( "mime_type",
	      file.getMimeType()
	      );
	return
	    elem;
    }

}
