package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.Metadata;
import edu.cmu.oli.content.model.Package;
import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.Resource;
import edu.cmu.oli.content.model.ResourceDependency;
import edu.cmu.oli.content.model.ResourceEdge;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.preference.model.PreferenceSet;
import edu.cmu.oli.preference.model.manifest.PreferenceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Converts a {@code Package} into an XML document that conforms to the
 * {@code http://oli.web.cmu.edu/dtd/oli_content_package_2_1.dtd} DTD.
 */
public final class PackageWriter
{
    /** The package's public identifier. */
    private static final String _PUBLIC_ID =
        "-//Carnegie Mellon University//DTD Content Package 2.1//EN";

    /** The package's system identifier. */
    private static final String _SYSTEM_ID =
        "http://oli.web.cmu.edu/dtd/oli_content_package_2_1.dtd";

    /******************************* Constants ********************************/

    /** The { @code http://oli.web.cmu.edu/content/metadata/ } namespace. */
    private static final Namespace _METADATA_NS = Namespace.getNamespace(
            "cmd", "http://oli.web.cmu.edu/content/metadata/");

    /** The { @code http://oli.web.cmu.edu/preferences/ } namespace. */
    private static final Namespace _PREFERENCES_NS = Namespace.getNamespace(
            "pref", "http://oli.web.cmu.edu/preferences/");

    /** The logger for this class. */
    private static final Logger log = Logger.getLogger(PackageWriter.class);

    /****************************** Constructors ******************************/

    /**
     * Constructs a {@code PackageWriter} instance.
     */
    private PackageWriter()
    {
    }

    /******************************* Methods **********************************/

    /**
     * Writes the specified package in the OLI package format to the
     * specified file. 
     *
     * @param pkg the package to be written.
     * @param dstFile the file to which the package is written.
     * @throws NullPointerException if {@code pkg} or {@code dstFile} is
     *         {@code null}.
     * @throws IOException if {@code dstFile} cannot be written to.
     */
    public static void packageToFile(Package pkg, File dstFile)
        throws IOException
    {
        // The null checks come before the stream is opened, so a bad argument never creates or
        // truncates dstFile.
        if (pkg == null) {
            throw new NullPointerException("'pkg' cannot be null");
        } else if (dstFile == null) {
            throw new NullPointerException("'dstFile' cannot be null");
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(dstFile);
            packageToStream(pkg, fos);
        }
        finally {
            // fos stays null if the constructor throws, so close is called only on a stream that
            // was opened.
            if (fos != null) {
                fos.close();
            }
        }

    }

    /**
     * Writes the specified package to the output stream.
     *
     * @param pkg the package to be written.
     * @param os the stream to which the package is written.
     * @throws NullPointerException if {@code pkg} or {@code os} is {@code null}.
     * @throws IOException if {@code os} cannot be written to.
     */
    public static void packageToStream(Package pkg, OutputStream os)
        throws IOException
    {
        if (pkg == null) {
            throw new NullPointerException("'pkg' cannot be null");
        } else if (os == null) {
            throw new NullPointerException("'os' cannot be null");
        }

        // Compact format trims whitespace in text; the tab indent is applied on top of it.
        Format format = Format.getCompactFormat();
        format.setIndent("\t");
        XMLOutputter outputter = new XMLOutputter(format);
        outputter.output(packageToDocument(pkg), os);
    }

    /**
     * Converts the specified {@code Package} into valid manifest XML.
     *
     * @param pkg the {@code Package} to be converted.
     * @return an XML document specifying the metadata contained in the
     *         particular {@code Package}.
     * @throws NullPointerException if {@code pkg} is {@code null}.
     */
    public static Document packageToDocument(Package pkg)
    {
        if (pkg == null) {
            throw new NullPointerException("'pkg' cannot be null");
        }

        Document doc = new Document();
        // The DOCTYPE names the 2.1 public and system ids, which the validating reader needs in
        // order to check the output.
        DocType docType = new DocType("package", _PUBLIC_ID, _SYSTEM_ID);
        doc.setDocType(docType);
        doc.setRootElement(packageToElement(pkg));
        return doc;
    }

    /**
     * Converts the provided {@code Package} into an {@code Element}.
     *
     * @param pkg the package to convert to an XML element.
     * @return the specified instance represented as an {@code Element}.
     */
    private static Element packageToElement(Package pkg)
    {
        assert (pkg != null);

        Element pkgElem = new Element("package");

        // Add the 'id' property.
        pkgElem.setAttribute("id", pkg.getId());

        // Add the 'version' property.
        pkgElem.setAttribute("version", pkg.getVersion());

        // Add the title to the package.
        Element titleElem = new Element("title");
        // Title and description are always written, even when null, so an empty element stands in
        // for a missing value.
        titleElem.setText(pkg.getTitle());
        pkgElem.addContent(titleElem);

        Element descElem = new Element("description");
        descElem.setText(pkg.getDescription());
        pkgElem.addContent(descElem);

        // Add the 'language' property.
        if (pkg.getLanguage() != null) {
            pkgElem.setAttribute("language", pkg.getLanguage());
        }

        // Add the metadata if it exists.
        Metadata metadata = pkg.getMetadata();
        if (metadata != null) {
            pkgElem.addContent(MetadataWriter.metadataToElement(metadata, _METADATA_NS));
        }

        // File ids are handed out on first use as "file0", "file1", and so on, in the order the
        // icon, resources and web content are written.
        Map<edu.cmu.oli.content.model.File, String> fileToId =
                new HashMap<edu.cmu.oli.content.model.File, String>(2 *
                pkg.getNumFiles());

        // Setup the icon.
        WebContentFile icon = pkg.getIcon();
        if (icon != null) {
            Element iconElem = new Element("icon");
            // The icon is written as a fileref, never as an href attribute, even if it was read
            // from one.
            iconElem.addContent(toFileRefElement(icon.getFile(), fileToId));
            pkgElem.addContent(iconElem);
        }

        PreferenceSet preferenceSet = pkg.getPreferenceSet();
        if (preferenceSet != null) {
            pkgElem.addContent(PreferenceWriter.preferenceSetToElement(preferenceSet, _PREFERENCES_NS));
        }

        // Add the resources and their contents
        Element rsrcsElem = new Element("resources");

        // Process the resources
        Iterator<Resource> rsrcIter = pkg.resources();
        while (rsrcIter.hasNext()) {
            Resource rsrc = rsrcIter.next();
            Element rsrcElem = resourceToElement(rsrc, fileToId);
            rsrcsElem.addContent(rsrcElem);
        }
        pkgElem.addContent(rsrcsElem);

        // Process the dependencies
        Element rsrcElem2 = null;
        // The resources are walked a second time so 'dependencies' follows every 'resource'
        // element inside 'resources'.
        for (rsrcIter = pkg.resources(); rsrcIter.hasNext(); ) {
            Resource rsrc = rsrcIter.next();
            if (rsrc.getNumDependencies() > 0) {
                // The 'dependencies' element is created lazily, so a package with no dependencies
                // gets no empty element.
                if (rsrcElem2 == null) {
                    rsrcElem2 = new Element("dependencies");
                    rsrcsElem.addContent(rsrcElem2);
                }

                Iterator<ResourceDependency> depIter = rsrc.dependencies();
                while (depIter.hasNext()) {
                    ResourceDependency dep = depIter.next();
                    Element depElem = dependencyToElement(dep);
                    rsrcElem2.addContent(depElem);
                }
            }
        }

        // Process the edges
        rsrcElem2 = null;
        for (rsrcIter = pkg.resources(); rsrcIter.hasNext(); ) {
            Resource rsrc = rsrcIter.next();
            Iterator<ResourceEdge> edgeIter = rsrc.edges();
            while (edgeIter.hasNext()) {
                ResourceEdge edge = edgeIter.next();

                // Only include the edge if it is an outgoing edge.
                if (edge.getDestination().equals(rsrc)) {
                    continue;
                }

                if (rsrcElem2 == null) {
                    rsrcElem2 = new Element("edges");
                    rsrcsElem.addContent(rsrcElem2);
                }

                Element edgeElem = edgeToElement(edge);
                rsrcElem2.addContent(edgeElem);
            }
        }

        // Handle web content files, if any
        if (pkg.getNumWebContentFiles() > 0) {
            Element wcElem = new Element("web_content");
            pkgElem.addContent(wcElem);
            Iterator<WebContentFile> wcIter = pkg.webContentFiles();
            while (wcIter.hasNext()) {
                WebContentFile wcf = wcIter.next();
                // The icon was added as web content by the reader, so it is written here again and
                // reuses the id it already got.
                Element wcfElem = toFileRefElement(wcf.getFile(), fileToId);
                wcElem.addContent(wcfElem);
            }
        }

        // Process the files themselves
        Element filesElem = new Element("files");
        pkgElem.addContent(filesElem);
        Iterator<edu.cmu.oli.content.model.File> fileIter = pkg.getFileVolume().files();
        while (fileIter.hasNext()) {
            edu.cmu.oli.content.model.File file = fileIter.next();

            // Not all files present are present in resources or
            // web content, so we must weed them out here.
            if (fileToId.get(file) != null) {
                Element e = fileToElement(file, fileToId);
                filesElem.addContent(e);
            }
        }

        return pkgElem;
    }

    private static Element resourceToElement(Resource r,
            Map<edu.cmu.oli.content.model.File, String> fileToId)
    {
        assert r != null;
        assert fileToId != null;

        Element e = new Element("resource");
        e.setAttribute("id", r.getId());
        e.setAttribute("type", r.getResourceTypeId());
        // file_idref is assigned before the resource's extra files, so the main file gets the
        // lower id.
        e.setAttribute("file_idref", toFileRefId(r.getFile(), fileToId));

        Element e2 = new Element("title");
        e2.setText(r.getTitle());
        e.addContent(e2);

        if (r.getShortTitle() != null) {
            e2 = new Element("short_title");
            e2.setText(r.getShortTitle());
            e.addContent(e2);
        }

        Iterator<edu.cmu.oli.content.model.File> fileIter = r.resourceFiles();
        while (fileIter.hasNext()) {
            edu.cmu.oli.content.model.File f = fileIter.next();
            Element fe = toFileRefElement(f, fileToId);
            e.addContent(fe);
        }

        return e;
    }

    private static Element dependencyToElement(ResourceDependency dependency)
    {
        assert dependency != null;

        Element e = new Element("dependency");
        e.setAttribute("src", dependency.getSource().getId());
        e.setAttribute("type", dependency.getType().getId());
        e.setAttribute("dst", dependency.getDestination().getId());
        return e;
    }

    private static Element edgeToElement(ResourceEdge edge)
    {
        assert edge != null;

        Element e = new Element("edge");
        e.setAttribute("src", edge.getSource().getId());
        e.setAttribute("relationship", edge.getRelationship().getId());
        e.setAttribute("dst", edge.getDestination().getId());
        Purpose purpose = edge.getPurpose();
        if (purpose != null) {
            e.setAttribute("purpose", purpose.getId());
        }
        return e;
    }

    private static Element toFileRefElement(edu.cmu.oli.content.model.File file,
            Map<edu.cmu.oli.content.model.File, String> fileToId)
    {
        assert file != null;
        assert fileToId != null;

        Element e = new Element("fileref");
        String fileId = toFileRefId(file, fileToId);
        e.setAttribute("idref", fileId);
        return e;
    }

    private static String toFileRefId(edu.cmu.oli.content.model.File file,
            Map<edu.cmu.oli.content.model.File, String> fileToId)
    {
        assert file != null;
        assert fileToId != null;

        if (fileToId.containsKey(file)) {
            return fileToId.get(file);
        } else {
            // The map size is the next free number, since entries are only ever added here; this
            // keeps the ids unique.
            String fileId = "file" + fileToId.size();
            fileToId.put(file, fileId);
            return fileId;
        }
    }

    private static Element fileToElement(edu.cmu.oli.content.model.File file,
            Map<edu.cmu.oli.content.model.File, String> fileToId)
    {
        Element e = new Element("file");
        // This is only called for files already in the map, so the id is never null here.
        e.setAttribute("id", fileToId.get(file));
        e.setAttribute("href", file.getHref());
        e.setAttribute("mime_type", file.getMimeType());
        return e;
    }
}
