/*
 * Validates one autolab XML file and registers it as a package resource. discoverResource rejects
 * an empty file, parses it, requires an autolab root whose id matches the file name, warns when
 * the description is empty, and rejects markup inside the title. It then runs the inherited
 * validateActivity, indexObjectives and createLinkEdges steps on the parsed document, in that
 * order. Only after those steps does validateAndAddResource add the resource.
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
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public final class AutoLabResourceBuilder extends BasicResourceBuilder
{
    @Override
    public void init() throws BuildException
    {
    }

    @Override
    public void discoverResource(final FilePath filePath,
                                 final PackagePrototype rsrcs)
        throws BuildException
    {
        if (filePath == null)
        {
            throw new NullPointerException("'filePath' cannot be null");
        }
        if (rsrcs == null)
        {
            throw new NullPointerException("'rsrcs' cannot be null");
        }

        final ResourceType resourceType = getResourceType();
        final FileMapper fileMapper = getFileMapper();
        final String path = filePath.getHref();
        final File file = fileMapper.getLocalFile(path);
        final edu.cmu.oli.content.model.File manifestFile = fileMapper.getManifestFile(path);

        Document document;
        log.info("Creating autolab resource: " + filePath);

        // An empty file is always fatal and is caught before parsing.
        if (file.length() == 0)
        {
            final StringBuilder buf = new StringBuilder();

            buf.append("File contains zero bytes, empty file: ");
            buf.append("href=").append(path);

            log.error(buf);

            throw new BuildException(buf.toString());
        }

        // Get the XML document
        try
        {
            document = getXMLDocumentParser().parseDocument(file, true);
        }
        catch (final IOException ex)
        {
            final StringBuilder buf = new StringBuilder();

            buf.append("I/O error while loading resource file: ");
            buf.append("file=").append(file);

            log.error(buf, ex);

            throw new BuildException(buf.toString(), ex);
        }
        catch (final JDOMException ex)
        {
            final String message;
            message = "Error while parsing discussion XML." + ex.getMessage();
            throw new BuildException(message, ex);
        }

        final Element root = document.getRootElement();
        final String element = root.getName();

        // A wrong root name is always fatal, whatever failOnError() returns.
        if (!"autolab".equals(element))
        {
            final StringBuilder buf = new StringBuilder();

            buf.append("Invalid autolab document. Root element ");
            buf.append("must be named 'autolab': ");
            buf.append("href=").append(path);

            log.error(buf);

            throw new BuildException(buf.toString());
        }

        final String filename = filePath.getName();
        final String autolabid = root.getAttributeValue("id");

        // Id "lab3" requires the file name "lab3.xml"; when failOnError() is false the mismatch is
        // only logged, and "lab3" still becomes the resource id.
        if (!filename.equals(autolabid + ".xml"))
        {
            final StringBuilder buf = new StringBuilder();

            buf.append("Resource ID does not match filename: ");
            buf.append("id=").append(autolabid).append(", ");
            buf.append("filename=").append(filename);

            log.error(buf);

            if (failOnError())
            {
                throw new BuildException(buf.toString());
            }
        }


        {
            final Element descriptionElement = root.getChild("description");
            // getChildren counts only element children, so a description holding just text still
            // produces the warning; this check never fails the build.
            final List    contents = descriptionElement.getChildren();

            if (contents.isEmpty())
            {
                final StringBuilder buf = new StringBuilder();

                buf.append("Description is empty, document contains no ");
                buf.append("content: ");
                buf.append("resource=").append(autolabid).append(", ");
                buf.append("href=").append(path);

                log.warn(buf);
            }
        }

        final ResourceInfo rsrc;
        rsrc = new ResourceInfo(autolabid, resourceType, manifestFile);

        {
            final Element titleElement =  root.getChild("title");
            // As in the other builders, only plain text is allowed in the title: any child element
            // is an error, and it fails the build only under failOnError().
            final List     contentlist = titleElement.getChildren();

            if (!contentlist.isEmpty())
            {
                final StringBuilder buf = new StringBuilder();

                buf.append("Document title may contain only text, XML was ");
                buf.append("found within title:");
                buf.append("resource=").append(autolabid).append(", ");
                buf.append("href=").append(path);

                log.error(buf);

                if (failOnError())
                {
                    throw new BuildException(buf.toString());
                }
            }
            final String title = titleElement.getTextNormalize();
            rsrc.setTitle(title);
        }

        // These three steps run after the title is set and before the resource is added;
        // createLinkEdges also receives the package prototype.
        validateActivity(filePath, rsrc, document);

        // Add resource properties for object table indexing
        indexObjectives(rsrc, document);

        createLinkEdges(rsrc, document, rsrcs);

        {
            final Element requirementsElement =  root.getChild("requirements");
        }

        // This line is reached only when no earlier step has thrown.
        rsrcs.validateAndAddResource(rsrc);

        return;
    }

}
