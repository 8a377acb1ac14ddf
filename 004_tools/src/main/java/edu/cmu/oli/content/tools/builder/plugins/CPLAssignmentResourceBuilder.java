/*
 * Validates one CPL assignment XML file and links it to its sections in both directions.
 * discoverResource rejects an empty file, parses it, and requires an assignment root whose id
 * attribute matches the file name. It takes the title from the root's title attribute. Each direct
 * section child then adds a CONTAINS dependency from the assignment and a MEMBEROF dependency back
 * to it, once per distinct section id. The resource itself is added last, after all of its
 * dependencies.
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
 * The resource builder implementation responsible for discovering CPL
 * assignment documents (type {@code x-cmu-phil-cpl-assignment}).
 */
public final class CPLAssignmentResourceBuilder extends BasicResourceBuilder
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
        log.info("Creating CPL assignment resource: " + filePath);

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
            message = "Error while parsing CPL assignment XML." +
                ex.getMessage();

            throw new BuildException(message, ex);
        }

        final Element root = document.getRootElement();
        final String name = root.getName();

        // A wrong root name is always fatal, whatever failOnError() returns.
        if (!"assignment".equals(name))
        {
            final StringBuilder buf = new StringBuilder();

            buf.append("Invalid CPL assignment document. Root element ");
            buf.append("must be named 'assignment': ");
            buf.append("href=").append(href);

            log.error(buf);

            throw new BuildException(buf.toString());
        }

        final String filebase = filePath.getName();
        final String ident = root.getAttributeValue("id");

        // Id "a1" requires "a1.xml"; when failOnError() is false a mismatch is only logged and the
        // XML id is still used.
        if (!filebase.equals(ident + ".xml"))
        {
            final StringBuilder buf = new StringBuilder();

            buf.append("Resource ID does not match filename: ");
            buf.append("id=").append(ident).append(", ");
            buf.append("filename=").append(filebase);

            log.error(buf);

            if (failOnError())
            {
                throw new BuildException(buf.toString());
            }
        }

        final ResourceInfo rsrc;
        rsrc = new ResourceInfo(ident, resourceType, manifestFile);

        {
            // The title is read from the root's title attribute and is null when that attribute is
            // absent.
            final String title = root.getAttributeValue("title");

            rsrc.setTitle(title);
        }

        // sections tracks the ids seen within this one file only, so the same section id in two
        // different assignments is not reported here.
        final Set<String> sections = new HashSet<>();

        /*
         * Section traversal
         */
        {
            // Sections are optional: an assignment with none is still added, with no dependencies.
            final Collection secs = root.getChildren("section");

            for (Object object : secs)
            {
                final Element  section = (Element)object;
                final String secident = section.getAttributeValue("id");
                ResourceDependency rdep;

                // A section id already in sections is a duplicate; it is reported and gets no
                // second dependency pair.
                if (sections.contains(secident))
                {
                    final StringBuilder buf = new StringBuilder();

                    buf.append("Invalid CPL assignment, duplicate section: ");
                    buf.append("section=").append(secident).append(", ");
                    buf.append("resource=").append(ident).append(", ");
                    buf.append("href=").append(href);

                    log.error(buf);

                    if (failOnError())
                    {
                        throw new BuildException(buf.toString());
                    }

                    continue;
                }

                sections.add(secident);

                // For example, assignment "a1" with sections s1, s2, s1 yields four dependencies:
                // a1 CONTAINS s1, s1 MEMBEROF a1, a1 CONTAINS s2 and s2 MEMBEROF a1. The third
                // section is logged as a duplicate.
                rdep = new ResourceDependency(ident,
                                              DependencyType.CONTAINS,
                                              secident);
                // The destination type describes the target id: the section type here, and the
                // assignment type for the reverse link below.
                rdep.setDestinationType("x-cmu-phil-cpl-section");
                rsrcs.addResourceDependency(rdep);

                rdep = new ResourceDependency(secident,
                                              DependencyType.MEMBEROF,
                                              ident);
                rdep.setDestinationType("x-cmu-phil-cpl-assignment");
                rsrcs.addResourceDependency(rdep);
            }
        }

        rsrcs.validateAndAddResource(rsrc);

        return;
    }
}
