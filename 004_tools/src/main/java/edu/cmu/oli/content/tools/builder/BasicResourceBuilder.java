package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.common.xml.XMLDocumentParser;
import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.xpath.XPath;

/**
 * The base class of the resource builders. It keeps the arguments of
 * {@link #init(ResourceType, FileMapper, XMLDocumentParser, boolean, boolean)},
 * hands every file of a resource type directory to
 * {@link #discoverResource(FilePath, PackagePrototype)} and holds the checks
 * that the builders share: file references, images, flash, sizes,
 * identifiers, links and learning objectives.
 *
 * <p>
 * Problems found by the shared checks are logged as errors; they abort the
 * build only when {@link #failOnError()} is true.
 * </p>
 */
public abstract class BasicResourceBuilder implements ResourceBuilder {

    /**
     * The namespace of the workbook elements, bound to the prefix "wb" in the
     * XPath expressions of the builders.
     */
    private static final Namespace _WB_NS =
        Namespace.getNamespace("wb", "http://oli.web.cmu.edu/content/workbook/");

    /**
     * The name of the package attribute holding the set of learning objective
     * identifiers declared in the package.
     */
    private static final String _OBJECTIVES_ATTR = "objectives";

    /**
     * The logger of the concrete builder.
     */
    protected final Logger log = Logger.getLogger(getClass());

    /**
     * The resource type discovered by this builder.
     */
    private ResourceType rsrcType;

    /**
     * The file mapper of the package.
     */
    private FileMapper fileMapper;

    /**
     * The XML document parser of the package.
     */
    private XMLDocumentParser parser;

    /**
     * If <code>true</code> every file discovered is logged.
     */
    private boolean verbose;

    /**
     * If <code>true</code> the first non-critical problem aborts the build.
     */
    private boolean strict;

    /**
     * The learning objectives referenced by each resource, in discovery order.
     */
    private final Map<ResourceInfo, List<String>> objectiveRefs =
        new LinkedHashMap<ResourceInfo, List<String>>();

    /**
     * @see ResourceBuilder#init(ResourceType, FileMapper, XMLDocumentParser, boolean, boolean)
     */
    public void init(ResourceType rsrcType, FileMapper fm,
        XMLDocumentParser parser, boolean verbose, boolean strict)
        throws BuildException {
        if (rsrcType == null)
            throw new NullPointerException("'rsrcType' cannot be null");
        if (fm == null)
            throw new NullPointerException("'fm' cannot be null");
        if (parser == null)
            throw new NullPointerException("'parser' cannot be null");
        this.rsrcType = rsrcType;
        this.fileMapper = fm;
        this.parser = parser;
        this.verbose = verbose;
        this.strict = strict;
        // Called last so that the subclass's init can already read the resource type, file mapper,
        // parser and flags set above.
        init();
    }

    /**
     * Initializes the builder once its resource type, file mapper and parser
     * are set.
     * 
     * @throws BuildException
     *             if the builder cannot be initialized
     */
    public abstract void init() throws BuildException;

    /**
     * Discovers the resource held by one file of the resource type directory
     * and records it, with its edges and dependencies, in the prototype.
     * 
     * @param filePath
     *            the path of the resource file
     * @param rsrcs
     *            the package prototype
     * @throws BuildException
     *             if the resource is not valid
     */
    public abstract void discoverResource(FilePath filePath,
        PackagePrototype rsrcs) throws BuildException;

    /**
     * Hands every file beneath the directory, at any depth, to
     * {@link #discoverResource(FilePath, PackagePrototype)}.
     * 
     * @see ResourceBuilder#discoverResources(FilePath, PackagePrototype)
     */
    public void discoverResources(FilePath root, PackagePrototype proto)
        throws BuildException {
        if (root == null)
            throw new NullPointerException("'root' cannot be null");
        if (proto == null)
            throw new NullPointerException("'proto' cannot be null");
        // Walks depth first in the order children() returns. Directories are only descended into
        // and are never handed to discoverResource.
        Iterator iter = root.children();
        while (iter.hasNext()) {
            FilePath path = (FilePath) iter.next();
            if (path.isDirectory()) {
                discoverResources(path, proto);
            }
            else {
                if (verbose) {
                    // Logged before discovery, so the last line logged names the file that was
                    // being read when discovery throws.
                    log.info("Discovering " + rsrcType.getId() + " resource: " + path);
                }
                discoverResource(path, proto);
            }
        }
    }

    /**
     * Does nothing; builders that check resources against each other once all
     * are discovered override it.
     * 
     * @see ResourceBuilder#postProcessResources(PackagePrototype)
     */
    public void postProcessResources(PackagePrototype proto)
        throws BuildException {
    }

    /**
     * Returns the resource type discovered by this builder.
     */
    public ResourceType getResourceType() {
        return rsrcType;
    }

    /**
     * Returns the file mapper of the package.
     */
    public FileMapper getFileMapper() {
        return fileMapper;
    }

    /**
     * Returns the XML document parser of the package.
     */
    public XMLDocumentParser getXMLDocumentParser() {
        return parser;
    }

    /**
     * Indicates if non-critical problems abort the build.
     * 
     * @return the strict flag given to init
     */
    public boolean failOnError() {
        return strict;
    }

    /**
     * Creates an XPath expression in which the prefix "wb" names the workbook
     * namespace.
     * 
     * @param expr
     *            the XPath expression
     * @return the XPath instance
     * @throws JDOMException
     *             if the expression is not valid
     */
    public XPath getXPathInstance(String expr) throws JDOMException {
        // A new instance is made per call. Unprefixed names such as "//image" still match only
        // elements in no namespace; the workbook namespace applies only to names written with the
        // "wb:" prefix.
        XPath xpath = XPath.newInstance(expr);
        xpath.addNamespace(_WB_NS);
        return xpath;
    }

    /**
     * Validates the content shared by activities: the images and flash
     * elements of the document. Alternate text is not required.
     * 
     * @see #validateActivity(FilePath, ResourceInfo, Document, boolean)
     */
    public void validateActivity(FilePath filePath, ResourceInfo rsrc,
        Document doc) throws BuildException {
        validateActivity(filePath, rsrc, doc, false);
    }

    /**
     * Validates the content shared by activities: every image and flash
     * element must name a file of the package, and its size, if given, must be
     * a positive integer.
     * 
     * @param filePath
     *            the path of the resource file
     * @param rsrc
     *            the resource
     * @param doc
     *            the resource document
     * @param requireAlt
     *            if <code>true</code> every image must have alternate text
     * @throws BuildException
     *             if a problem is found and {@link #failOnError()} is true
     */
    public void validateActivity(FilePath filePath, ResourceInfo rsrc,
        Document doc, boolean requireAlt) throws BuildException {
        if (filePath == null)
            throw new NullPointerException("'filePath' cannot be null");
        if (rsrc == null)
            throw new NullPointerException("'rsrc' cannot be null");
        if (doc == null)
            throw new NullPointerException("'doc' cannot be null");

        // Images are checked for file and size first. The alternate text check below selects the
        // same image elements a second time.
        validateImages(filePath, rsrc, doc);

        if (requireAlt) {
            for (Element elmnt : selectElements("//image", doc)) {
                String alt = elmnt.getAttributeValue("alt");
                // A missing alt attribute and one holding only white space are treated alike.
                if (alt == null || "".equals(alt.trim())) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Alternate text must be provided for images: ");
                    sb.append("image=").append(elmnt.getAttributeValue("src")).append(", ");
                    sb.append("resource=").append(rsrc.getId()).append(", ");
                    sb.append("href=").append(rsrc.getHref());
                    error(sb.toString());
                }
            }
        }

        // Unlike an image, a flash file must have the flash MIME type, and its height and width
        // are both required.
        for (Element elmnt : selectElements("//flash", doc)) {
            validateFlash(filePath, rsrc, elmnt);
        }
    }

    /**
     * Validates every image element of the document.
     * 
     * @see #validateImage(FilePath, ResourceInfo, Element)
     */
    protected void validateImages(FilePath filePath, ResourceInfo rsrc,
        Document doc) throws BuildException {
        for (Element elmnt : selectElements("//image", doc)) {
            validateImage(filePath, rsrc, elmnt);
        }
    }

    /**
     * Validates an image element: its src attribute must name a file of the
     * package and its optional height and width must be positive integers.
     * 
     * @param filePath
     *            the path of the resource file
     * @param rsrc
     *            the resource
     * @param elmnt
     *            the image element
     * @throws BuildException
     *             if a problem is found and {@link #failOnError()} is true
     */
    public void validateImage(FilePath filePath, ResourceInfo rsrc,
        Element elmnt) throws BuildException {
        if (elmnt == null)
            throw new NullPointerException("'elmnt' cannot be null");
        String src = elmnt.getAttributeValue("src");
        // The null MIME type accepts an image file of any type. The src text, not the resolved
        // file, names the image in size messages.
        validateFileSource(elmnt.getName(), src, null, filePath, rsrc);
        validateHeightWidth(elmnt, false, src, rsrc);
    }

    /**
     * Validates a flash element: its src attribute must name a file of the
     * package and it must have a height and width.
     * 
     * @param filePath
     *            the path of the resource file
     * @param rsrc
     *            the resource
     * @param elmnt
     *            the flash element
     * @throws BuildException
     *             if a problem is found and {@link #failOnError()} is true
     */
    public void validateFlash(FilePath filePath, ResourceInfo rsrc,
        Element elmnt) throws BuildException {
        if (elmnt == null)
            throw new NullPointerException("'elmnt' cannot be null");
        String src = elmnt.getAttributeValue("src");
        validateFileSource(elmnt.getName(), src, "application/x-shockwave-flash", filePath, rsrc);
        validateHeightWidth(elmnt, true, src, rsrc);
    }

    /**
     * Validates a file reference of a resource. A relative reference is
     * resolved against the directory of the resource file, one starting with
     * "/" against the package root; a reference with a URL scheme is not
     * checked. A file found is added to the files of the resource.
     * 
     * @param elmntName
     *            the name of the referencing element, for messages
     * @param src
     *            the file reference
     * @param mimeType
     *            the MIME type the file must have, or <code>null</code> for
     *            any
     * @param filePath
     *            the path of the resource file
     * @param rsrc
     *            the resource
     * @throws BuildException
     *             if a problem is found and {@link #failOnError()} is true
     */
    public void validateFileSource(String elmntName, String src,
        String mimeType, FilePath filePath, ResourceInfo rsrc)
        throws BuildException {
        if (filePath == null)
            throw new NullPointerException("'filePath' cannot be null");
        if (rsrc == null)
            throw new NullPointerException("'rsrc' cannot be null");

        // Nothing is added to the resource files in this case. When not strict, validation goes on
        // with the next element.
        if (src == null || "".equals(src.trim())) {
            StringBuilder sb = new StringBuilder();
            sb.append("No file specified for ").append(elmntName).append(": ");
            sb.append("resource=").append(rsrc.getId()).append(", ");
            sb.append("href=").append(rsrc.getHref());
            error(sb.toString());
            return;
        }
        // Trimmed so that " a.png " resolves the same as "a.png".
        src = src.trim();
        if (src.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            log.debug("Not checking external file reference: " + src);
            return;
        }

        // The parent of the resource file, so a relative src resolves next to that file. A src
        // starting with "/" resolves from the package root instead, and ".." may climb above the
        // file's directory.
        FilePath dir = filePath.resolve("..");
        FilePath target = (dir == null) ? null : dir.resolve(src);
        // A reference that names a directory is reported as a missing file.
        if (target == null || target.isDirectory()) {
            StringBuilder sb = new StringBuilder();
            sb.append("File referenced by ").append(elmntName);
            sb.append(" does not exist: ");
            sb.append("src=").append(src).append(", ");
            sb.append("resource=").append(rsrc.getId()).append(", ");
            sb.append("href=").append(rsrc.getHref());
            error(sb.toString());
            return;
        }

        edu.cmu.oli.content.model.File mfile = fileMapper.getManifestFile(target);
        // The MIME check applies only when a type was asked for. A file of the wrong type is
        // reported but still added below when not strict.
        if (mimeType != null && !mimeType.equals(mfile.getMimeType())) {
            StringBuilder sb = new StringBuilder();
            sb.append("File referenced by ").append(elmntName);
            sb.append(" does not have MIME type ").append(mimeType).append(": ");
            sb.append("src=").append(src).append(", ");
            sb.append("type=").append(mfile.getMimeType()).append(", ");
            sb.append("resource=").append(rsrc.getId()).append(", ");
            sb.append("href=").append(rsrc.getHref());
            error(sb.toString());
        }
        rsrc.addResourceFile(mfile);
    }

    /**
     * Validates the height and width attributes of an element: each must be a
     * positive integer.
     * 
     * @param elmnt
     *            the element
     * @param required
     *            if <code>true</code> both attributes must be present
     * @param name
     *            what the element shows, for messages
     * @param rsrc
     *            the resource
     * @throws BuildException
     *             if a problem is found and {@link #failOnError()} is true
     */
    public void validateHeightWidth(Element elmnt, boolean required,
        String name, ResourceInfo rsrc) throws BuildException {
        if (elmnt == null)
            throw new NullPointerException("'elmnt' cannot be null");
        if (rsrc == null)
            throw new NullPointerException("'rsrc' cannot be null");

        String[] attrs = { "height", "width" };
        for (int i = 0; i < attrs.length; i++) {
            String value = elmnt.getAttributeValue(attrs[i]);
            // Only an absent attribute is skipped. An empty value such as height="" is present,
            // fails to parse and is reported as not positive.
            if (value == null) {
                if (required) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("No ").append(attrs[i]).append(" specified for ");
                    sb.append(elmnt.getName()).append(": ");
                    sb.append(elmnt.getName()).append("=").append(name).append(", ");
                    sb.append("resource=").append(rsrc.getId()).append(", ");
                    sb.append("href=").append(rsrc.getHref());
                    error(sb.toString());
                }
                continue;
            }
            // Stays 0 when parsing fails, so "auto", "12px" and "3000000000" (beyond int range)
            // get the same message as "0" or "-5".
            int size = 0;
            try {
                size = Integer.parseInt(value.trim());
            }
            catch (NumberFormatException e) {
                // Reported below with the values that are not positive.
            }
            if (size <= 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("The ").append(attrs[i]).append(" of ");
                sb.append(elmnt.getName()).append(" must be a positive integer: ");
                sb.append(attrs[i]).append("=").append(value).append(", ");
                sb.append(elmnt.getName()).append("=").append(name).append(", ");
                sb.append("resource=").append(rsrc.getId()).append(", ");
                sb.append("href=").append(rsrc.getHref());
                error(sb.toString());
            }
        }
    }

    /**
     * Returns the value of an identifier attribute, which must be a valid
     * identifier.
     * 
     * @param elmnt
     *            the element
     * @param attr
     *            the name of the identifier attribute
     * @param rsrc
     *            the resource
     * @return the attribute value, <code>null</code> if absent
     * @throws BuildException
     *             if the identifier is not valid and {@link #failOnError()}
     *             is true
     */
    public String validateIdentifier(Element elmnt, String attr,
        ResourceInfo rsrc) throws BuildException {
        if (elmnt == null)
            throw new NullPointerException("'elmnt' cannot be null");
        if (rsrc == null)
            throw new NullPointerException("'rsrc' cannot be null");

        String id = elmnt.getAttributeValue(attr);
        // An absent attribute (null) is invalid too. When not strict, the value is returned
        // anyway, invalid or null.
        if (!ContentBuildUtils.isValidIdentifier(id)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid identifier for ").append(elmnt.getName()).append(": ");
            sb.append(attr).append("=").append(id).append(", ");
            sb.append("resource=").append(rsrc.getId()).append(", ");
            sb.append("href=").append(rsrc.getHref());
            error(sb.toString());
        }
        return id;
    }

    /**
     * Indicates if an element holds neither elements nor text other than
     * white space.
     */
    public boolean isEmptyElement(Element elmnt) {
        if (elmnt == null)
            throw new NullPointerException("'elmnt' cannot be null");
        // Text is trimmed, so "<p> </p>" counts as empty. "<p><br/></p>" does not, because it has
        // a child element.
        return elmnt.getChildren().isEmpty() && "".equals(elmnt.getTextTrim());
    }

    /**
     * Creates a link edge for every activity_link element of the document, to
     * the resource named by its idref. Its type attribute, if any, is the
     * destination type required and its purpose attribute the purpose of the
     * edge.
     * 
     * @param rsrc
     *            the resource
     * @param doc
     *            the resource document
     * @param rsrcs
     *            the package prototype
     * @throws BuildException
     *             if a purpose is not supported and {@link #failOnError()} is
     *             true
     */
    protected void createLinkEdges(ResourceInfo rsrc, Document doc,
        PackagePrototype rsrcs) throws BuildException {
        if (rsrc == null)
            throw new NullPointerException("'rsrc' cannot be null");
        if (rsrcs == null)
            throw new NullPointerException("'rsrcs' cannot be null");

        // One edge per element, duplicates included. The edge is added to the prototype before its
        // type and purpose are set on it.
        for (Element elmnt : selectElements("//activity_link", doc)) {
            String targetId = elmnt.getAttributeValue("idref");
            ResourceEdge edge = new ResourceEdge(rsrc.getId(), Relationship.LINKS, targetId);
            rsrcs.addResourceEdge(edge);

            String type = elmnt.getAttributeValue("type");
            if (type != null) {
                edge.setDestinationType(type);
            }
            String purpose = elmnt.getAttributeValue("purpose");
            if (purpose != null) {
                try {
                    // valueOf needs the exact constant name, case included. An unknown name is
                    // reported, and the edge stays added with no purpose set here.
                    edge.setPurpose(Purpose.valueOf(purpose));
                }
                catch (IllegalArgumentException e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Unsupported link purpose specified: ");
                    sb.append("purpose=").append(purpose).append(", ");
                    sb.append("idref=").append(targetId).append(", ");
                    sb.append("resource=").append(rsrc.getId()).append(", ");
                    sb.append("href=").append(rsrc.getHref());
                    error(sb.toString());
                }
            }
        }
    }

    /**
     * Records the learning objectives the document refers to with objref
     * elements, to be checked by {@link #validateObjectives(PackagePrototype)}.
     * 
     * @param rsrc
     *            the resource
     * @param doc
     *            the resource document
     */
    public void indexObjectives(ResourceInfo rsrc, Document doc) {
        if (rsrc == null)
            throw new NullPointerException("'rsrc' cannot be null");

        List<String> refs = new ArrayList<String>();
        for (Element elmnt : selectElements("//objref", doc)) {
            refs.add(elmnt.getAttributeValue("idref"));
        }
        // Resources without objref elements are not recorded. Indexing a resource again replaces
        // the list kept under an equal key.
        if (!refs.isEmpty()) {
            objectiveRefs.put(rsrc, refs);
        }
    }

    /**
     * Checks that every learning objective indexed by this builder is declared
     * by a learning objectives resource of the package.
     * 
     * @param rsrcs
     *            the package prototype
     * @throws BuildException
     *             if an objective is not declared and {@link #failOnError()}
     *             is true
     */
    public void validateObjectives(PackagePrototype rsrcs)
        throws BuildException {
        if (rsrcs == null)
            throw new NullPointerException("'rsrcs' cannot be null");

        log.info("Validating learning objective references.");
        // Must run after every resource has been indexed. When the package has no objectives
        // attribute, every recorded reference is reported. Messages follow discovery order because
        // the map is a LinkedHashMap.
        Set objectives = (Set) rsrcs.getAttribute(_OBJECTIVES_ATTR);
        for (Map.Entry<ResourceInfo, List<String>> entry : objectiveRefs.entrySet()) {
            ResourceInfo rsrc = entry.getKey();
            for (String objective : entry.getValue()) {
                if (objectives == null || !objectives.contains(objective)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Learning objective does not exist: ");
                    sb.append("objective=").append(objective).append(", ");
                    sb.append("resource=").append(rsrc.getId()).append(", ");
                    sb.append("href=").append(rsrc.getHref());
                    error(sb.toString());
                }
            }
        }
    }

    /**
     * Logs the problem and throws it if {@link #failOnError()} is true.
     */
    private void error(String msg) throws BuildException {
        log.error(msg);
        // In strict mode the first problem stops the calling check. Otherwise every problem is
        // logged and the check continues.
        if (failOnError()) {
            throw new BuildException(msg);
        }
    }

    /**
     * Returns the elements of the document matched by the XPath expression.
     */
    private Collection<Element> selectElements(String expr, Document doc) {
        if (doc == null)
            throw new NullPointerException("'doc' cannot be null");
        try {
            // The expressions passed here select elements only, so the unchecked list holds
            // Element objects.
            return getXPathInstance(expr).selectNodes(doc);
        }
        catch (JDOMException e) {
            log.fatal("Unexpected error while searching document.", e);
            // Callers do not declare JDOMException, so an expression that cannot be parsed
            // surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
