/*
 * Validates a learning-objectives XML file, registers it as a resource, and records its objective
 * ids in a set shared by the whole package. It parses the file and requires an "objectives" root,
 * an id that matches the file name, and a title that holds only text. It then runs the inherited
 * activity validation, adds every objective id to the package-wide set, and finally adds the
 * resource. Fatal problems throw at once, while content problems throw only when failOnError() is
 * true.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public final class LearningObjectivesResourceBuilder extends BasicResourceBuilder
{
    public void init() throws BuildException
    {
        // Nothing to do.
    }

    public void discoverResource(FilePath filePath, PackagePrototype rsrcs)
        throws BuildException
    {
        // Both arguments are required; a null is rejected before any file access.
        if (filePath == null)
            throw new NullPointerException("'filePath' cannot be null");
        if (rsrcs == null)
            throw new NullPointerException("'rsrcs' cannot be null");

        final ResourceType type = getResourceType();
        final FileMapper mapper = getFileMapper();
        final String href = filePath.getHref();
        final File file = mapper.getLocalFile(href);
        final edu.cmu.oli.content.model.File rsrcFile = mapper.getManifestFile(href);

        log.info("Creating learning objectives resource: "  +  filePath);

        // Validate local file exists and is not empty.
        if (file.length() == 0L)
        {
            // File.length() is 0 for both a missing file and an empty one, and either case always
            // stops the build.
            StringBuilder error = new StringBuilder();
            error.append("File contains zero bytes, empty file: ")
                 .append("href=").append(href);
            log.error(error);
            throw new BuildException(error.toString());
        }

        // Parse the learning objectives file.

        Document doc;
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
            throw new BuildException("Error while parsing learning objectives XML."
                                       + e.getMessage(),
                                     e);
        }

        Element root = doc.getRootElement();
        // A wrong root element always throws, whatever failOnError() says.
        if (!"objectives".equals(root.getName()))
        {
            StringBuilder error = new StringBuilder();
            error.append("Invalid document. Root element must ")
                 .append("be named 'objectives': href=").append(href);
            log.error(error);
            throw new BuildException(error.toString());
        }

        String filename = filePath.getName();
        String rsrcId = root.getAttributeValue("id");
        // For example, "unit1_objectives.xml" needs id="unit1_objectives". On a mismatch the
        // resource is still built under the id from the XML when failOnError() is false.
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

        ResourceInfo info = new ResourceInfo(rsrcId, type, rsrcFile);
        Element titleElem = root.getChild("title");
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
        // The title is set from its normalized text even after markup inside it was reported.
        info.setTitle(titleElem.getTextNormalize());

        Element shortTitleElem = root.getChild("short_title");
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

        // The extra true argument selects a variant of the inherited validation; it runs after the
        // titles are set and before the objective ids are recorded.
        validateActivity(filePath, info, doc, true);

        // The set is kept as a named attribute on the PackagePrototype so that it lasts across
        // calls. The first objectives file processed creates it, and later files add to the same
        // set.
        Set<String> objectives = (Set<String>)
            rsrcs.getAttribute("objectives");
        if (objectives == null)
        {
            objectives = new HashSet<String>();
            rsrcs.setAttribute("objectives", objectives);
        }

        Collection<?> objectElems = root.getChildren("objective");
        for (Iterator<?> iter = objectElems.iterator(); iter.hasNext();)
        {
            Element objectElem = (Element) iter.next();
            String objectId = objectElem.getAttributeValue("id");
            // Set.add returns false for an id already present, so duplicates are caught within
            // this file and also against objectives files processed earlier. A later file
            // therefore gets the report, not the earlier one.
            if (!(objectives.add(objectId)))
            {
                StringBuilder error = new StringBuilder();
                error.append("Duplicate learning objective found, each ")
                     .append("objective must have a unique ID:")
                     .append("id=").append(objectId).append(", ")
                     .append("resource=").append(rsrcId).append(", ")
                     .append("href=").append(href);
                log.error(error);
                if (failOnError())
                    throw new BuildException(error.toString());
            }
        }

        // The resource is added even if duplicates were logged, as long as failOnError() is false.
        rsrcs.validateAndAddResource(info);
    }
}
