package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.FileVolume;
import edu.cmu.oli.content.model.Metadata;
import edu.cmu.oli.content.model.Package;
import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.ResourceDependency;
import edu.cmu.oli.content.model.ResourceEdge;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.model.ResourceTypeResolver;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.preference.model.PreferenceSet;
import edu.cmu.oli.preference.model.manifest.PreferenceReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 * Reads an XML document that conforms to the
 * {@code http://oli.web.cmu.edu/dtd/oli_content_package_2_1.dtd} DTD and
 * converts it to a {@code Package} instance.
 */
public final class PackageReader {

    /******************************** Constants ********************************/

    /**
     * The { @code http://oli.web.cmu.edu/content/metadata/ } namespace.
     */
    private static final Namespace _METADATA_NS = Namespace.getNamespace(
            "cmd", "http://oli.web.cmu.edu/content/metadata/");

    /**
     * The { @code http://oli.web.cmu.edu/preferences/ } namespace.
     */
    private static final Namespace _PREFERENCES_NS = Namespace.getNamespace(
            "pref", "http://oli.web.cmu.edu/preferences/");

    /****************************** Constructors ******************************/

    /**
     * Constructs a {@code PackageReader} instance.
     */
    private PackageReader()
    {
    }

    /******************************* Methods **********************************/

    public static Package documentToPackage(File file,
            ResourceTypeResolver rsrcTypeRslvr) throws IOException
    {
        // Argument checks run before any file access, so a null path fails here rather than inside
        // the stream constructor.
        if (file == null) {
            throw new NullPointerException("'file' cannot be null");
        }

        // Existence, type and readability are checked separately so each failure carries its own
        // message instead of one generic open error.
        if (!file.exists()) {
            StringBuffer errMsg = new StringBuffer();
            errMsg.append("Unable to locate manifest file: ");
            errMsg.append("file=").append(file);
            throw new FileNotFoundException(errMsg.toString());
        }

        if (!file.isFile()) {
            StringBuffer errMsg = new StringBuffer();
            errMsg.append("The specified path is not a file: ");
            errMsg.append("path=").append(file);
            throw new IOException(errMsg.toString());
        }

        if (!file.canRead()) {
            StringBuffer errMsg = new StringBuffer();
            errMsg.append("Cannot read from manifest file: ");
            errMsg.append("file=").append(file);
            throw new IOException(errMsg.toString());
        }

        // The stream belongs to this method; the finally block closes it whether parsing succeeds
        // or throws.
        FileInputStream fis = new FileInputStream(file);
        try {
            return documentToPackage(fis, rsrcTypeRslvr);
        }
        finally {
            fis.close();
        }
    }

    /**
     * Converts the specified {@code InputStream} into a {@code Package}.
     *
     * @param is the resource that is the source of the manifest XML data.
     * @param rsrcTypeRslvr the resolver used the to parse resource type usage.
     * @return the manifest corresponding to the specified {@code InputStream}.
     * @throws InvalidManifestException if the XML does not conform to the
     *         expected DTD (see
     *         {@code http://oli.web.cmu.edu/dtd/oli_content_package_2_1.dtd}).
     * @throws IOException if there is an I/O error reading data from the
     *         {@code InputStream}.
     *
     * @see #documentToPackage(Document, ResourceTypeResolver)
     */
    public static Package documentToPackage(InputStream is,
            ResourceTypeResolver rsrcTypeRslvr) throws IOException
    {
        // The resolver is not checked here; a null resolver is rejected only after parsing, by the
        // Document overload.
        if (is == null) {
            throw new NullPointerException("'InputStream' cannot be null");
        }

        Document pkgDoc;
        try {
            // The builder validates against the declared DTD, so structural errors surface here as
            // JDOMException.
            SAXBuilder builder = new SAXBuilder(true);
            // External general and parameter entities are turned off, so the parser does not pull
            // in entity content from outside the document.
            builder.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            builder.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            pkgDoc  = builder.build(is);
        }
        // The SAXBuilder.build throws Jdom parsing exceptions if the XML is
        // invalid.
        catch (JDOMException e) {
            // Parse failures are rethrown as InvalidManifestException with the JDOM exception kept
            // as the cause; plain I/O errors pass through unchanged.
            throw new InvalidManifestException(
                    "Error while parsing manifest XML", e);
        }

        return documentToPackage(pkgDoc, rsrcTypeRslvr);
    }

    /**
     * Creates a Package from the provided XML document.
     *
     * @param pkgDoc the XML document conforming to the above specified DTD.
     * @param rsrcTypeRslvr the resolver used the to parse resource type usage.
     * @return the manifest corresponding to the specified XML document.
     * @throws NullPointerException if any argument is {@code null}.
     * @throws InvalidManifestException if the XML does not conform to the
     *         expected DTD (see
     *         {@code http://oli.web.cmu.edu/dtd/oli_content_package_2_1.dtd}).
     *
     * @see #documentToPackage(InputStream, ResourceTypeResolver)
     */
    public static Package documentToPackage(Document pkgDoc,
            ResourceTypeResolver rsrcTypeRslvr)
    {
        // Validate the arguments
        if (pkgDoc == null) {
            throw new NullPointerException("'pkgDoc' cannot be null");
        }

        if (rsrcTypeRslvr == null) {
            throw new NullPointerException("'rsrcTypeRslvr' cannot be null");
        }

        // Only the root element's name is checked here; everything below it is read by
        // elementToPackage.
        Element pkgElem = pkgDoc.getRootElement();

        if (!"package".equals(pkgElem.getName())) {
            StringBuffer errMsg = new StringBuffer();
            errMsg.append("Root element must be named 'package': ");
            errMsg.append("name=").append(pkgElem.getName());
            throw new InvalidManifestException(errMsg.toString());
        }

        return elementToPackage(pkgElem, rsrcTypeRslvr);
    }

    /**
     * Creates a metadata instance from the specified element. Assumes the
     * metadata is declared to be in the 'cmd' namespace.
     *
     * @param metaElem the {@code Element} to parsed for its metadata.
     * @return the metadata contained in the specified element.
     */
    private static Metadata elementToMetadata(Element metaElem)
    {
        // Metadata is always read in the 'cmd' namespace, so metadata elements under any other
        // prefix or URI are ignored.
        return MetadataReader.elementToMetadata(metaElem, _METADATA_NS);
    }

    private static Package elementToPackage(Element pkgElem,
            ResourceTypeResolver rsrcTypeRslvr)
    {
        // This repeats the root name check, so the private method holds its own precondition even
        // when called from elsewhere.
        if (!"package".equals(pkgElem.getName())) {
            String errMsg = "Package name " + pkgElem.getName() +
                    " not equal 'package'";
            throw new IllegalArgumentException(errMsg);
        }

        // Get the required attributes for a package.
        String id = pkgElem.getAttributeValue("id");
        String version = pkgElem.getAttributeValue("version");
        // Missing id or version attributes are passed on as null; whether that is allowed is left
        // to Package.
        Package pkg = new Package(id, version);

        // Get the optional title.
        Element elem = pkgElem.getChild("title");
        if (elem != null) {
            String title = elem.getTextNormalize();
            // An empty or whitespace-only title becomes null, so "no title" has a single
            // representation.
            pkg.setTitle("".equals(title) ? null : title);
        }

        // get the optional description.
        elem = pkgElem.getChild("description");
        if (elem != null) {
            String description = elem.getTextNormalize();
            // Unlike the title, an empty description is stored as the empty string, not null.
            pkg.setDescription(description);
        }

        // Get the optional language.
        String language = pkgElem.getAttributeValue("language");
        pkg.setLanguage(language);

        // Get the optional metadata.
        elem = pkgElem.getChild("metadata", _METADATA_NS);
        if (elem != null) {
            Metadata m = elementToMetadata(elem);
            pkg.setMetadata(m);
        }

        // Get the preferences.
        elem = pkgElem.getChild("preferences", _PREFERENCES_NS);
        if (elem != null) {
            PreferenceSet preferenceSet = elementToPreferenceSet(elem);
            pkg.setPreferenceSet(preferenceSet);
        }

        // Create and set the file volume.
        FileVolume fileVol = new FileVolume();
        pkg.setFileVolume(fileVol);

        // Files must be indexed before the icon, web content and resources are read, because all
        // of those resolve file ids through this map.
        Element filesElem = pkgElem.getChild("files");
        Map<String, edu.cmu.oli.content.model.File> idToFile =
                new HashMap<String, edu.cmu.oli.content.model.File>();
        if (filesElem != null) {
            List<Element> fileElems = filesElem.getChildren("file");
            for (Element fileElem : fileElems) {
                // Get the required attributes for a file.
                String href = fileElem.getAttributeValue("href");
                String mimeType = fileElem.getAttributeValue("mime_type");
                edu.cmu.oli.content.model.File f =
                        new edu.cmu.oli.content.model.File(href, mimeType);

                fileVol.addFile(f);

                // Remember the id to File mapping.
                String id2 = fileElem.getAttributeValue("id");
                // A repeated file id replaces the earlier entry in the map, while both File
                // objects stay in the volume.
                idToFile.put(id2, f);
            }
        }

        // Get the optional icon.
        elem = pkgElem.getChild("icon");
        if (elem != null) {
            // An icon can have an embedded fileref or simply specify an href
            // attribute. So we need to check both forms.
            Element subElem = elem.getChild("fileref");
            // The icon is added both as the package icon and as a web content file, so the writer
            // will later see it in both places.
            WebContentFile wcf;
            if (subElem == null) {
                String href = elem.getAttributeValue("href");
                // The icon is the file listed for this href, else a new file of the volume typed
                // by its name, so that the writer finds it among the files.
                edu.cmu.oli.content.model.File iconFile = fileVol.getFile(href);
                if (iconFile == null) {
                    String mimeType = URLConnection.guessContentTypeFromName(href);
                    iconFile = new edu.cmu.oli.content.model.File(href,
                            (mimeType == null) ? "application/binary" : mimeType);
                    fileVol.addFile(iconFile);
                }
                wcf = new WebContentFile(iconFile);
            }
            else {
                wcf = toWebContentFile(subElem, idToFile);
            }

            pkg.setIcon(wcf);
            pkg.addWebContentFile(wcf);
        }

        // Get the optional web content.
        Element wcElem = pkgElem.getChild("web_content");
        if (wcElem != null) {
            List<Element> wcfElems = wcElem.getChildren("fileref");
            for (Element wcfRefElem : wcfElems) {
                WebContentFile wcf = toWebContentFile(wcfRefElem, idToFile);
                pkg.addWebContentFile(wcf);
            }
        }

        // Create the resources
        Element rsrcsElem = pkgElem.getChild("resources");
        // Resources are indexed first so dependencies and edges can refer to any resource in the
        // list, whatever its position.
        Map<String, Resource> idToResource = new HashMap<String, Resource>();
        if (rsrcsElem != null) {
            List<Element> rsrcElems = rsrcsElem.getChildren("resource");
            for (Element rsrcElem : rsrcElems) {
                // Get the required attributes for a resource.
                String id3 = rsrcElem.getAttributeValue("id");
                String typeId = rsrcElem.getAttributeValue("type");

                // Checking the resolver first turns an unknown type id into
                // InvalidManifestException instead of whatever getResourceType would do with it.
                if (!rsrcTypeRslvr.hasResourceType(typeId)) {
                    StringBuffer errMsg = new StringBuffer();
                    errMsg.append("Unsupported resource type referenced: ");
                    errMsg.append("rsrcTypeId=").append(typeId);
                    throw new InvalidManifestException(errMsg.toString());
                }

                ResourceType type = rsrcTypeRslvr.getResourceType(typeId);
                String fileIdref = rsrcElem.getAttributeValue("file_idref");
                // The main file_idref must name a file declared under 'files', otherwise
                // InvalidManifestException is thrown.
                edu.cmu.oli.content.model.File rsrcFile = resolveFileRef(fileIdref, idToFile);
                Resource r = new Resource(id3, type, rsrcFile);

                // Get the optional title.
                Element elem2 = rsrcElem.getChild("title");
                if (elem2 != null) {
                    String title = elem2.getTextNormalize();
                    r.setTitle("".equals(title) ? null : title);
                }

                // Get the optional short title.
                elem2 = rsrcElem.getChild("short_title");
                if (elem2 != null) {
                    String title2 = elem2.getTextNormalize();
                    r.setShortTitle("".equals(title2) ? null : title2);
                }

                // Get the optional metadata.
                elem2 = rsrcElem.getChild("metadata", _METADATA_NS);
                if (elem2 != null) {
                    Metadata m = elementToMetadata(elem2);
                    r.setMetadata(m);
                }

                List<Element> filerefs = rsrcElem.getChildren("fileref");
                for (Element fileref : filerefs) {
                    // Extra fileref children are resolved the same way; a single unknown idref
                    // rejects the whole manifest.
                    edu.cmu.oli.content.model.File rsrcAuxFile = resolveFileRef(fileref, idToFile);
                    r.addResourceFile(rsrcAuxFile);
                }

                // A repeated resource id replaces the earlier map entry, but both resources are
                // still added to the package.
                idToResource.put(id3, r);
                pkg.addResource(r);
            }

            // Get the optional dependencies.
            Element depsElem = rsrcsElem.getChild("dependencies");
            if (depsElem != null) {
                List<Element> dependencies =
                    depsElem.getChildren("dependency");
                for (Element dependency : dependencies) {
                    // Get the required attributes for a resource dependency.
                    String srcRef = dependency.getAttributeValue("src");
                    // Both ends are resolved before the self-dependency check, so an unknown id is
                    // reported before a self-reference is.
                    Resource src = resolveResourceRef(srcRef, idToResource);
                    DependencyType dependencyType =
                        DependencyType.valueOf(dependency.getAttributeValue("type"));
                    String dstRef = dependency.getAttributeValue("dst");

                    Resource dst = resolveResourceRef(dstRef, idToResource);
                    // Self-dependencies are rejected; edges below have no such check.
                    if (srcRef.equals(dstRef)) {
                        StringBuffer errMsg = new StringBuffer();
                        errMsg.append("Resource cannot depend upon itself: ");
                        errMsg.append("rsrc=").append(src);
                        throw new InvalidManifestException(errMsg.toString());
                    }

                    ResourceDependency dep = new ResourceDependency(src, dependencyType, dst);
                    // A dependency is stored only on its source resource.
                    src.addDependency(dep);
                }
            }

            // Get the optional edges.
            Element edgesElem = rsrcsElem.getChild("edges");
            if (edgesElem != null) {
                List<Element> edges = edgesElem.getChildren("edge");
                for (Element edge : edges) {
                    String srcRef = edge.getAttributeValue("src");
                    Resource src = resolveResourceRef(srcRef, idToResource);
                    // As with dependency types, an unknown relationship or purpose name comes out
                    // of valueOf, not as InvalidManifestException.
                    Relationship relationship = Relationship.valueOf(edge.getAttributeValue("relationship"));
                    String dstRef = edge.getAttributeValue("dst");
                    Resource dst = resolveResourceRef(dstRef, idToResource);

                    ResourceEdge resourceEdge = new ResourceEdge(src, relationship, dst);
                    String purpose = edge.getAttributeValue("purpose");
                    if (purpose != null) {
                        resourceEdge.setPurpose(Purpose.valueOf(purpose));
                    }

                    // An edge is stored on both its ends; the writer relies on this and writes
                    // each edge only from its source side.
                    src.addEdge(resourceEdge);
                    dst.addEdge(resourceEdge);
                }
            }
        }

        return pkg;
    }

    private static PreferenceSet elementToPreferenceSet(Element preferencesElem)
    {
        return PreferenceReader.elementToPreferenceSet(preferencesElem, _PREFERENCES_NS);
    }

    private static WebContentFile toWebContentFile(Element wcfRefElem,
            Map<String, edu.cmu.oli.content.model.File> idToFile)
    {
        edu.cmu.oli.content.model.File file = resolveFileRef(wcfRefElem, idToFile);
        return new WebContentFile(file);
    }

    private static edu.cmu.oli.content.model.File resolveFileRef(Element fileRefElem,
            Map<String, edu.cmu.oli.content.model.File> idToFile)
    {
        String idref = fileRefElem.getAttributeValue("idref");
        return resolveFileRef(idref, idToFile);
    }

    private static edu.cmu.oli.content.model.File resolveFileRef(String fileRef,
            Map<String, edu.cmu.oli.content.model.File> idToFile)
    {
        // Validate the file reference.
        if (!idToFile.containsKey(fileRef)) {
            StringBuffer errMsg = new StringBuffer();
            errMsg.append("Unable to resolve file reference: ");
            errMsg.append("idref=").append(fileRef);
            throw new InvalidManifestException(errMsg.toString());
        }

        return idToFile.get(fileRef);
    }

    private static Resource resolveResourceRef(String resourceRef,
            Map<String, Resource> idToResource)
    {
        // Validate the resource reference.
        if (!idToResource.containsKey(resourceRef)) {
            StringBuffer errMsg = new StringBuffer();
            errMsg.append("Unable to resolve resource reference: ");
            errMsg.append("idref=").append(resourceRef);
            throw new InvalidManifestException(errMsg.toString());
        }

        return idToResource.get(resourceRef);
    }
}
