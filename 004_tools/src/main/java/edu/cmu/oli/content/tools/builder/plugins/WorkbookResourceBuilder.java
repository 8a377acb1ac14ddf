/*
 * Reads one workbook XML file, checks its shape, and registers it as a resource along with the
 * dependency links it implies. discoverResource uses the inherited file mapper to resolve the href
 * to a local file and a manifest file. It then parses the file and validates the root element, id
 * and title. Next it records Contains and MemberOf links for each page and Utilizes links for each
 * dataset in the shared PackagePrototype, and adds the resource itself last. Some checks always
 * throw, while others throw only when failOnError() is true and otherwise just log.
 */
package edu.cmu.oli.content.tools.builder.plugins;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.tools.builder.BasicResourceBuilder;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.PackagePrototype;
import edu.cmu.oli.content.tools.builder.ResourceDependency;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * ResourceBuilder implementation for Workbook type resources.
 */
public final class WorkbookResourceBuilder extends BasicResourceBuilder {

    /**
     * Default constructor.
     */
    public WorkbookResourceBuilder() {
        super();
    }


    /** {@inheritDoc} */
    public void init() throws BuildException {
        // nothing to initialize
    }


    /** {@inheritDoc} */
    public void discoverResource(final FilePath filePath, final PackagePrototype rsrcs)
        throws BuildException {

        // Null arguments fail with NullPointerException rather than BuildException, before any
        // file is touched.
        if (filePath == null) {
            throw new NullPointerException("'filePath' cannot be null");
        }

        if (rsrcs == null) {
            throw new NullPointerException("'rsrcs' cannot be null");
        }

        final ResourceType resType = getResourceType();
        final FileMapper mapper = getFileMapper();
        final String href = filePath.getHref();

        final File resFile = mapper.getLocalFile(href);
        final edu.cmu.oli.content.model.File tgtFile = mapper.getManifestFile(href);

        log.info("Creating workbook resource: " + filePath);

        // An empty file is rejected before parsing, and this check is fatal whatever failOnError()
        // returns.
        if (resFile.length() == 0) {
            final StringBuilder s = new StringBuilder();

            s.append("File contains zero bytes, empty file: ");
            s.append("href=").append(href);

            log.error(s);
            throw new BuildException(s.toString());
        }

        Document doc = null;

        try {
            doc = getXMLDocumentParser().parseDocument(resFile, true);

        } catch (final IOException ex) {
            final StringBuilder s = new StringBuilder();

            s.append("I/O error while loading resource file: ");
            s.append("file=").append(resFile);

            log.error(s, ex);
            throw new BuildException(s.toString(), ex);

        } catch (final JDOMException ex) {
            // This path throws without writing to the log; the parser's own message becomes the
            // exception text.
            final StringBuilder s = new StringBuilder();

            s.append("Error while parsing workbook XML. ");
            s.append(ex.getMessage());

            throw new BuildException(s.toString(), ex);
        }

        final Element root = doc.getRootElement();

        // The name comparison is exact and case-sensitive, and a wrong root always aborts.
        if (!"workbook".equals(root.getName())) {
            final StringBuilder s = new StringBuilder();

            s.append("Invalid workbook document. Root element ");
            s.append("must be named 'workbook': ");
            s.append("href=").append(href);

            log.error(s);
            throw new BuildException(s.toString());
        }


        final String resFilename = filePath.getName();
        final String resId = root.getAttributeValue("id");

        // The id must equal the filename minus ".xml", so "intro.xml" needs id="intro". A missing
        // id makes resId null, which is compared as "null.xml" and fails. When failOnError() is
        // false the build goes on and the mismatched id becomes the resource id.
        if (!resFilename.equals(resId + ".xml")) {
            final StringBuilder s = new StringBuilder();

            s.append("Resource ID does not match filename: ");
            s.append("id=").append(resId).append(", ");
            s.append("filename=").append(resFilename);

            log.error(s);

            if (failOnError()) {
                throw new BuildException(s.toString());
            }
        }

        final ResourceInfo resource = new ResourceInfo(resId, resType, tgtFile);

        // The metadata and title elements must exist, because getChild returns null for an absent
        // child and the next call dereferences it.
        final Element metadata = root.getChild("metadata");
        final Element title = metadata.getChild("title");

        /*
         * Verify that the document title contains only text
         */
        if (!title.getChildren().isEmpty()) {
            final StringBuilder s = new StringBuilder();

            s.append("Document title may contain only text, XML was ");
            s.append("found within title:");
            s.append("resource=").append(resId).append(", ");
            s.append("href=").append(href);

            log.error(s);

            if (failOnError()) {
                throw new BuildException(s.toString());
            }
        }

        // getTextNormalize trims and collapses whitespace and takes only the title's direct text.
        // If nested elements were let through because failOnError() is false, their text is
        // dropped.
        resource.setTitle(title.getTextNormalize());


        /*
         * Discover the page resources childed by this workbook. Add page resource
         * dependencies in Contains direction and verify that:
         *    • A page's page ID is unique
         */
        final Element structure = root.getChild("structure");
        // The structure and pages elements must exist, just as metadata and title must. Pages are
        // visited in document order.
        final Element pagesElm = structure.getChild("pages");

        @SuppressWarnings("unchecked")
        final Collection<Element> pages = pagesElm.getChildren("page");

        final Set<String> pageIds = new HashSet<String>();

        for (final Element page : pages) {
            final String pageId = page.getAttributeValue("id");

            // A repeated id adds no links, so each distinct page id yields exactly one pair of
            // dependencies. For pages a, b, a, two pairs are added.
            if (pageIds.contains(pageId)) {
                final StringBuilder s = new StringBuilder();

                s.append("Invalid workbook, duplicate page: ");
                s.append("page=").append(pageId).append(", ");
                s.append("resource=").append(resId).append(", ");
                s.append("href=").append(href);

                log.error(s);

                if (failOnError()) {
                    throw new BuildException(s.toString());
                }

            } else {
                pageIds.add(pageId);

                // Links are recorded in both directions: the workbook contains the page, typed as
                // a workbook page, and the page is a member of this workbook, typed with this
                // builder's resource type.
                final ResourceDependency dependency = new ResourceDependency(
                    resId, DependencyType.CONTAINS, pageId);

                dependency.setDestinationType("x-oli-workbook_page");
                rsrcs.addResourceDependency(dependency);

                final ResourceDependency page2Parent = new ResourceDependency(
                    pageId, DependencyType.MEMBEROF, resId);

                page2Parent.setDestinationType(getResourceType().getId());
                rsrcs.addResourceDependency(page2Parent);
            }
        }


        /*
         * Search the workbook for dependencies on datasets.
         */
        final Element processing = root.getChild("processing");

        // The processing and datasets elements are optional, and when either is absent no dataset
        // links are recorded. Each dataset's idref becomes the target of a Utilizes link.
        if (processing != null) {
            final Element datasets = processing.getChild("datasets");

            if (datasets != null) {
                for (final Object obj : datasets.getChildren("dataset")) {
                    final Element e = (Element) obj;
                    final String dsid = e.getAttributeValue("idref");

                    final ResourceDependency dsDependency = new ResourceDependency(
                        resId, DependencyType.UTILIZES, dsid);

                    dsDependency.setDestinationType("x-oli-dataset");
                    rsrcs.addResourceDependency(dsDependency);
                }
            }
        }

        // The resource is added only after all of its dependencies are recorded, and the prototype
        // performs the final validation.
        rsrcs.validateAndAddResource(resource);
    }
}
