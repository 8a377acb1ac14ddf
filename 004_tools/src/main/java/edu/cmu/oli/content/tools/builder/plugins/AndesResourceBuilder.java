/*
 * Validates one Andes assignment XML file and registers it as a package resource. discoverResource
 * maps the href to a local file and a manifest entry, rejects an empty file, parses it, and
 * requires an andes_assignment root whose id attribute matches the file name. It then takes the
 * title text and checks that the path element names an existing directory under the mapper's root
 * path. It also checks that a path for the <id>.prb problem file resolves there, and only then
 * hands the ResourceInfo to validateAndAddResource. The id and title checks throw only when
 * failOnError() is true; every other check always throws BuildException.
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

public final class AndesResourceBuilder extends BasicResourceBuilder
{
    @Override
    public void init() throws BuildException
    {
    }

    /**
     * validateAndAddResource is the last step, so any BuildException thrown here leaves rsrcs
     * without this resource.
     */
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
        // The local File is used for the size check and for parsing, while the manifest File is
        // only carried into the ResourceInfo.
        final File file = fileMapper.getLocalFile(path);
        final edu.cmu.oli.content.model.File manifestFile = fileMapper.getManifestFile(path);

        Document document;
        log.info("Creating andes resource: " + filePath);

        // A zero-length file is always fatal, even when failOnError() is false, and is caught
        // before the parser sees it.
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
            // Unlike the I/O branch, a parse error is not logged here, and the parser message is
            // appended straight onto the text with no separator.
            final String message;
            message = "Error while parsing andes XML." + ex.getMessage();
            throw new BuildException(message, ex);
        }

        final Element root = document.getRootElement();
        final String element = root.getName();

        if (!"andes_assignment".equals(element))
        {
            final StringBuilder buf = new StringBuilder();

            buf.append("Invalid andes exercise. Root element must ");
            buf.append("be named 'andes_assignment': ");
            buf.append("href=").append(path);

            log.error(buf);

            throw new BuildException(buf.toString());
        }

        final String filename = filePath.getName();
        final String assenbly= root.getAttributeValue("id");

        // The file name must be exactly the id plus ".xml", compared case-sensitively: id "kin1"
        // accepts "kin1.xml" but not "Kin1.xml". A missing id attribute comes back as null and is
        // compared as "null.xml".
        if (!filename.equals(assenbly + ".xml"))
        {
            final StringBuilder buf = new StringBuilder();

            buf.append("Resource ID does not match filename: ");
            buf.append("id=").append(assenbly).append(", ");
            buf.append("filename=").append(filename);

            log.error(buf);

            // With failOnError() false the mismatch is only logged, and the id from the XML is
            // still used as the resource id.
            if (failOnError())
            {
                throw new BuildException(buf.toString());
            }
        }

        final ResourceInfo rsrc;
        rsrc = new ResourceInfo(assenbly, resourceType, manifestFile);

        {
            final Element aa_titleElement =  root.getChild("title");
            // JDOM's getChildren lists only child elements, so plain text passes while any nested
            // markup inside the title triggers the error. When the build does not fail, the
            // normalized text is still stored.
            final List   contentlist = aa_titleElement.getChildren();

            if (!contentlist.isEmpty())
            {
                final StringBuilder buf = new StringBuilder();

                buf.append("Document title may contain only text, XML was ");
                buf.append("found within title:");
                buf.append("resource=").append(assenbly).append(", ");
                buf.append("href=").append(path);

                log.error(buf);

                if (failOnError())
                {
                    throw new BuildException(buf.toString());
                }
            }
            final String aa_title = aa_titleElement.getTextNormalize();
            rsrc.setTitle(aa_title);
        }

        {
            final Element  pathElement = root.getChild("path");
            final FilePath rootpath    = fileMapper.getRootPath();
            final String   assendir    = pathElement.getTextNormalize();

            // An empty or whitespace-only path element normalizes to an empty string, and that is
            // always fatal.
            if (assendir == null || "".equals(assendir))
            {
                final StringBuilder buf = new StringBuilder();

                buf.append("Problem path not specified: ");
                buf.append("resource=").append(assenbly).append(", ");
                buf.append("href=").append(path);

                log.error(buf);

                throw new BuildException(buf.toString());
            }

            // The directory is resolved against the mapper's root path, not the directory holding
            // this XML file, and it must exist as a directory.
            final FilePath assenmappedpath = rootpath.resolve(assendir);

            if (assenmappedpath == null || !assenmappedpath.isDirectory())
            {
                final StringBuilder buf = new StringBuilder();

                buf.append("Invalid problem path specified: ");
                buf.append("path=").append(assendir).append(", ");
                buf.append("resource=").append(assenbly).append(", ");
                buf.append("href=").append(path);

                log.error(buf);

                throw new BuildException(buf.toString());
            }

            // The problem file name is built from the resource id, so id "kin1" looks for
            // "kin1.prb" inside that directory; only a null result from resolve is treated as
            // missing.
            final String assenprob = assenbly + ".prb";
            final FilePath assenprobpath = assenmappedpath.resolve(assenprob);
            if (assenprobpath == null)
            {
                final StringBuilder buf = new StringBuilder();

                buf.append("Required problem file does not exist: ");
                buf.append("problem=").append(assenprob).append(", ");
                buf.append("resource=").append(assenbly).append(", ");
                buf.append("href=").append(path);

                log.error(buf);

                throw new BuildException(buf.toString());
            }

            rsrcs.validateAndAddResource(rsrc);

        }

        return;
    }

}
