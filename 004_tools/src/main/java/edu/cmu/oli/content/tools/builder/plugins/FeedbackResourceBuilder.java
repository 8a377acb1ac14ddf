/*
 * Validates a feedback XML file and registers it as a resource in the package being built.
 * discoverResource reads the local file, parses it, and checks in order the root element, the id
 * against the file name, the description, the titles, the prompts and labels, and the likert
 * scales. It then passes the resulting ResourceInfo to the PackagePrototype. An empty file, an I/O
 * or parse failure, or a wrong root name always throws. Most content problems are logged and throw
 * only when failOnError() is true, and some are only warnings.
 */
package edu.cmu.oli.content.tools.builder.plugins;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.tools.builder.BasicResourceBuilder;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.PackagePrototype;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Holds no state of its own, so init has nothing to set up; the file mapper, parser, XPath and
 * logging all come from BasicResourceBuilder.
 */
public final class FeedbackResourceBuilder extends BasicResourceBuilder
{
    public void init() throws BuildException
    {
        // Nothing to do.
    }

    /**
     * Either argument being null is rejected up front with a NullPointerException, before any
     * logging or file access happens.
     */
    public void discoverResource(FilePath filePath, PackagePrototype rsrcs)
        throws BuildException
    {
        if (filePath == null)
            throw new NullPointerException("'filePath' cannot be null");
        if (rsrcs == null)
            throw new NullPointerException("'rsrcs' cannot be null");

        final ResourceType type = getResourceType();
        final FileMapper mapper = getFileMapper();
        final String href = filePath.getHref();
        // The same href yields both the file read from disk and the manifest entry stored in the
        // ResourceInfo.
        final File file = mapper.getLocalFile(href);
        final edu.cmu.oli.content.model.File rsrcFile = mapper.getManifestFile(href);

        log.info("Creating feedback resource: "  +  filePath);

        // Validate local file exists and is not empty.
        if (file.length() == 0L)
        {
            // File.length() also returns 0 when the file does not exist, so this one check covers
            // both a missing file and an empty one. It always throws, whatever failOnError() says,
            // because there is nothing to parse.
            StringBuilder error = new StringBuilder();
            error.append("File contains zero bytes, empty file: ")
                 .append("href=").append(href);
            log.error(error);
            throw new BuildException(error.toString());
        }

        // Parse the feedback file.

        Document doc;
        // A read failure is logged with its cause and rethrown as a BuildException. A JDOM parse
        // error is wrapped without being logged here.
        try { doc = getXMLDocumentParser().parseDocument(file,
                                                         true); }
        catch (IOException e)
        {
            StringBuilder err = new StringBuilder();
            err.append("I/O error while loading resource file: ")
               .append("file=").append(file);
            log.error(err, e);
            throw new BuildException(err.toString(), e);
        }
        catch (JDOMException e)
        {
            throw new BuildException("Error while parsing feedback XML."
                                       + e.getMessage(),
                                     e);
        }

        Element root = doc.getRootElement();
        // The root name check is fatal, unlike the content checks further down, because the rest
        // of the method walks a feedback structure.
        if (!"feedback".equals(root.getName()))
        {
            StringBuilder error = new StringBuilder();
            error.append("Invalid feedback document. Root element must")
                 .append(" be named 'feedback': href=").append(href);
            log.error(error);
            throw new BuildException(error.toString());
        }

        String filename = filePath.getName();
        String rsrcId = root.getAttributeValue("id");
        // The id must equal the file name minus ".xml"; for example "survey1.xml" needs
        // id="survey1". On a mismatch the build goes on with the id taken from the XML when
        // failOnError() is false.
        if (!filename.equals(rsrcId + ".xml"))
        {
            StringBuilder error = new StringBuilder();
            error.append("Resource ID does not match filename: ")
                 .append("id=").append(rsrcId).append(", ")
                 .append("filename=").append(filename);
            log.error(error);
            if (failOnError())
                throw new BuildException(error.toString());
        }

        Element description = root.getChild("description");
        List<?> children = description.getChildren();
        // A description with no child elements is only a warning; text directly inside it does not
        // count as content.
        if (children.isEmpty())
        {
            StringBuilder warning = new StringBuilder();
            warning.append("Description is empty, document contains no ")
                   .append("content: resource=").append(rsrcId).append(", ")
                   .append("href=").append(href);
            log.warn(warning);
        }

        ResourceInfo info = new ResourceInfo(rsrcId, type, rsrcFile);
        Element titleElem = root.getChild("title");
        // Child elements inside the title are an error, but the title is still set from its
        // normalized text when the build continues.
        if (!titleElem.getChildren().isEmpty())
        {
            StringBuilder error = new StringBuilder();
            error.append("Document title may contain only text, XML was ")
                 .append("found within title:")
                 .append("resource=").append(rsrcId).append(", ")
                 .append("href=").append(href);
            log.error(error);
            if (failOnError())
                throw new BuildException(error.toString());
        }
        // getTextNormalize trims the text and collapses runs of whitespace, so a title spread over
        // several lines becomes one line.
        info.setTitle(titleElem.getTextNormalize());

        Element shortTitleElem = root.getChild("short_title");
        // short_title is optional; when absent, setShortTitle is never called.
        if (shortTitleElem != null)
        {
            if (!shortTitleElem.getChildren().isEmpty())
            {
                StringBuilder error = new StringBuilder();
                error.append("Short title may contain only text, XML was ")
                     .append("found within title:")
                     .append("resource=").append(rsrcId).append(", ")
                     .append("href=").append(href);
                log.error(error);
                if (failOnError())
                    throw new BuildException(error.toString());
            }
            info.setShortTitle(shortTitleElem.getTextNormalize());
        }

        // These inherited steps take the ResourceInfo and the parsed document and run before the
        // likert checks and before the resource is added.
        validateActivity(filePath, info, doc);
        indexObjectives(info, doc);
        createLinkEdges(info, doc, rsrcs);

        Collection<?> huh;
        // The union finds prompt and label elements anywhere in the document, including the labels
        // inside likert scales.
        try { huh = getXPathInstance("//prompt | //label").selectNodes(doc); }
        catch (JDOMException e)
        {
            log.fatal("Unexpected error while searching document.", e);
            throw new RuntimeException(e);
        }

        for (Iterator<?> iter = huh.iterator(); iter.hasNext();)
        {
            Element elem = (Element) iter.next();
            String text = elem.getTextNormalize();
            // An element counts as empty only when it has no child elements and its normalized
            // text is empty. Whitespace-only text therefore counts as empty.
            boolean isEmpty = elem.getChildren().isEmpty()
                                  && (text == null || "".equals(text));
            if (isEmpty)
            {
                StringBuilder warning = new StringBuilder();
                warning.append("Document contains empty ")
                       .append(elem.getName()).append("(s): ")
                       .append("resource=").append(rsrcId)
                       .append(", href=").append(href);
                log.warn(warning);
                // Only the first empty element is reported, so the warning appears once per file
                // however many there are.
                break;
            }
        }

        Collection<?> results;
        try { results = getXPathInstance("//likert_scale").selectNodes(doc); }
        catch (JDOMException e) { throw new RuntimeException(e); }

        likert_loop:
        for (Iterator<?> iter = results.iterator(); iter.hasNext();)
        {
            Element scale = (Element) iter.next();
            int size = 0;
            int center = 0;

            boolean fail = false;
            Attribute attrSize = scale.getAttribute("size");
            // A non-integer size records the failure and, when failOnError() is false, still goes
            // on to check center so that both problems are logged.
            try { size = attrSize.getIntValue(); }
            catch (DataConversionException e)
            {
                fail = true;
                StringBuilder error = new StringBuilder();
                error.append("Size of likert scale must be an odd integer: ")
                     .append("size=").append(attrSize.getValue()).append(", ")
                     .append("resource=").append(rsrcId).append(", ")
                     .append("href=").append(href);
                log.error(error);
                if (failOnError())
                    throw new BuildException(error.toString());
            }

            Attribute attrCenter = scale.getAttribute("center");
            try { center = attrCenter.getIntValue(); }
            catch (DataConversionException e)
            {
                fail = true;
                StringBuilder error = new StringBuilder();
                error.append("Center of likert scale must be an integer: ")
                     .append("center=").append(attrCenter.getValue()).append(", ")
                     .append("resource=").append(rsrcId).append(", ")
                     .append("href=").append(href);
                log.error(error);
                if (failOnError())
                    throw new BuildException(error.toString());
            }

            // When size or center could not be read, the label bounds cannot be computed, so that
            // scale's labels are skipped.
            if (fail) { continue likert_loop; }

            Collection<?> labels = scale.getChildren("label");
            // With an even number of labels, center is ignored and the values run from 1 to size.
            if ((labels.size() % 2) == 0) { center = -1; }

            // With an odd label count, the range is centred on center: size=5 and center=3 give
            // 1..5, and size=5 and center=0 give -2..2. With an even count and size=4, the range
            // is 1..4.
            int minValue = (center == -1) ? 1 : center - (size / 2);
            int maxValue = (center == -1) ? size : center + (size / 2);

            for (Iterator<?> iter1 = labels.iterator(); iter1.hasNext();)
            {
                Element label = (Element) iter1.next();
                Attribute attr = label.getAttribute("value");
                try
                {
                    int value = attr.getIntValue();
                    // Both bounds are inclusive, so with a 1..5 range the values 1 and 5 pass and
                    // 0 or 6 is reported.
                    if (value < minValue || value > maxValue)
                    {
                        StringBuilder error = new StringBuilder();
                        error.append("Label value not within bounds of")
                             .append(" likert scale: ")
                             .append("value=").append(value).append(", ")
                             .append("resource=").append(rsrcId).append(", ")
                             .append("href=").append(href);
                        log.error(error);
                        if (failOnError())
                            throw new BuildException(error.toString());
                    }
                }
                catch (DataConversionException e)
                {
                    StringBuilder error = new StringBuilder();
                    error.append("Value of likert scale label must be ")
                         .append("an integer: ")
                         .append("value=").append(attr.getValue()).append(", ")
                         .append("resource=").append(rsrcId).append(", ")
                         .append("href=").append(href);
                    log.error(error);
                    if (failOnError())
                        throw new BuildException(error.toString());
                }
            }
        }

        // Reached only if no check above has thrown; the resource is handed to the package even
        // when errors were logged with failOnError() false.
        rsrcs.validateAndAddResource(info);
    }
}
