/*
 * Validates one CPL item XML file and registers it as a package resource with no dependencies.
 * discoverResource rejects an empty file, parses it and accepts a problem or cptTask root. It
 * requires the root's id attribute to match the file name, takes the title from the root's title
 * attribute, and adds the resource.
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

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The resource builder implementation responsible for discovering CPL
 * item resources.
 */
public final class CPLItemResourceBuilder extends BasicResourceBuilder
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
        final String href = filePath.getHref();
        final File file = fileMapper.getLocalFile(href);
        final edu.cmu.oli.content.model.File manifestFile = fileMapper.getManifestFile(href);

        Document document;
        log.info("Creating CPL item resource: " + filePath);

        // An empty file is always fatal and is reported before parsing.
        if (file.length() == 0)
        {
            final StringBuilder buf = new StringBuilder();

            buf.append("File contains zero bytes, empty file: ");
            buf.append("href=").append(href);

            log.error(buf);

            throw new BuildException(buf.toString());
        }

        /*
         * Get the XML document
         */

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
            // A parse error is rethrown without being logged, and the parser message is appended
            // with no separator.
            message = "Error while parsing CPL item XML." + ex.getMessage();

            throw new BuildException(message, ex);
        }

        final Element root = document.getRootElement();
        final String name = root.getName();

        // Both "problem" and "cptTask" are accepted as the root element.
        if (!("cptTask".equals(name) | "problem".equals(name)))
        {
            // Any other root name is always fatal, whatever failOnError() returns; the actual root
            // name is included in the message.
            final StringBuilder buf = new StringBuilder();

            buf.append("Invalid CPL item document. Root ");
            buf.append("element must be named 'problem': ");
            buf.append("name=").append(name).append(", ");
            buf.append("href=").append(href);

            log.error(buf);

            throw new BuildException(buf.toString());
        }

        final String filebase = filePath.getName();

        final String ident = root.getAttributeValue("id");

        // The file name must be exactly the id plus ".xml": id "item7" accepts only "item7.xml",
        // and a missing id is compared as "null.xml".
        if (!filebase.equals(ident + ".xml"))
        {
            final StringBuilder buf = new StringBuilder();

            buf.append("Resource ID does not match filename: ");
            buf.append("id=").append(ident).append(", ");
            buf.append("filename=").append(filebase);

            log.error(buf);

            // With failOnError() false the mismatch is only logged, and the XML id still becomes
            // the resource id.
            if (failOnError())
            {
                throw new BuildException(buf.toString());
            }
        }

        final ResourceInfo rsrc;
        rsrc = new ResourceInfo(ident, resourceType, manifestFile);

        {
            // The title is read from the root attribute and is null when that attribute is absent.
            final String title = root.getAttributeValue("title");

            rsrc.setTitle(title);
        }

        // This line is reached only when every fatal check has passed, and an item registers no
        // dependencies.
        rsrcs.validateAndAddResource(rsrc);

        return;
    }
}
