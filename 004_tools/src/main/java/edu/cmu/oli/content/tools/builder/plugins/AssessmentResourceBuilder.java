/*
 * Validates one assessment XML file, checks its identifiers for duplicates and registers it
 * together with its bank dependencies. discoverResource rejects an empty file, parses it, and
 * requires a questestinterop root with an assessment child whose ident matches the file name. It
 * then walks every section and, within each section, the direct item and selection_ordering
 * children in document order. Sections and items share one set of identifiers with the assessment
 * itself, while each selection_ordering adds a UTILIZES dependency on the bank it references. The
 * resource is added to the package only after the whole traversal finishes.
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
 * The resource builder implementation for standard OLI assessment resources.
 */
public final class AssessmentResourceBuilder extends BasicResourceBuilder
{
    @Override
    public void init() throws BuildException
    {
    }

    /**
     * Dependencies are registered on rsrcs as they are found during traversal, before
     * validateAndAddResource runs at the end.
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
        final File file = fileMapper.getLocalFile(path);
        final edu.cmu.oli.content.model.File manifestFile = fileMapper.getManifestFile(path);

        Document document;
        log.info("Creating assessment resource: " + filePath);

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
            // This builder passes false as the second parseDocument argument, where the Andes,
            // AutoLab and CPL builders pass true.
            document = getXMLDocumentParser().parseDocument(file, false);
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
            message = "Error while parsing assessment XML." + ex.getMessage();
            throw new BuildException(message, ex);
        }

        final Element root = document.getRootElement();
        final String element = root.getName();

        if (!"questestinterop".equals(element))
        {
            final StringBuilder buf = new StringBuilder();

            buf.append("Invalid assessment document. Root element ");
            buf.append("must be named 'questestinterop': ");
            buf.append("href=").append(path);

            log.error(buf);

            throw new BuildException(buf.toString());
        }

        final Element assessmentElement =  root.getChild("assessment");

        // getChild returns null when there is no direct assessment child, which is always fatal;
        // if there are several, only the first is used.
        if (assessmentElement == null)
        {
            final StringBuilder buf = new StringBuilder();

            buf.append("Invalid assessment. Root element must have ");
            buf.append("a child element named 'assessment': ");
            buf.append("href=").append(path);

            log.error(buf);

            throw new BuildException(buf.toString());
        }

        final String filename = filePath.getName();
        final String assenbly = assessmentElement.getAttributeValue("ident");

        // The ident attribute of the assessment element, not of the root, must match the file
        // name, so ident "quiz1" requires "quiz1.xml".
        if (!filename.equals(assenbly + ".xml"))
        {
            final StringBuilder buf = new StringBuilder();

            buf.append("Resource ID does not match filename: ");
            buf.append("id=").append(assenbly).append(", ");
            buf.append("filename=").append(filename);

            log.error(buf);

            if (failOnError())
            {
                throw new BuildException(buf.toString());
            }
        }

        // bbfs holds every identifier seen so far and is seeded with the assessment ident, so no
        // section or item may reuse it; for example, assessment "quiz1" with a section "quiz1" is
        // reported as a duplicate.
        final Set<String> bbfs = new HashSet<>();

        bbfs.add(assenbly);

        final ResourceInfo rsrc;
        rsrc = new ResourceInfo(assenbly, resourceType, manifestFile);

        {
            // The title comes from the assessment element's title attribute rather than from a
            // child element, and it is null when the attribute is absent.
            final String title = assessmentElement.getAttributeValue("title");

            rsrc.setTitle(title);
        }

        /*
         * Section traversal
         */
        {
            final Collection parts =
                assessmentElement.getChildren("section");

            // An assessment with no section children is always fatal, whatever failOnError()
            // returns.
            if (parts.isEmpty())
            {
                final StringBuilder buf = new StringBuilder();

                buf.append("Assessment is empty, document contains no ");
                buf.append("sections: ");
                buf.append("resources=").append(assenbly).append(", ");
                buf.append("href=").append(path);

                log.error(buf);

                throw new BuildException(buf.toString());
            }

            for (Object object : parts)
            {
                final Element part = (Element)object;
                // The value returned by validateIdentifier is the one used in the duplicate check
                // and stored in bbfs.
                final String    item = validateIdentifier(part, "ident", rsrc);

                if (bbfs.contains(item))
                {
                    final StringBuilder buf = new StringBuilder();

                    buf.append("Duplicate identifier in assessment: ");
                    buf.append("id=").append(item).append(", ");
                    buf.append("resources=").append(assenbly).append(", ");
                    buf.append("href=").append(path);

                    log.error(buf);

                    if (failOnError())
                    {
                        throw new BuildException(buf.toString());
                    }
                }

                // This add also runs after a duplicate has been logged; in that case the set is
                // unchanged and traversal simply continues.
                bbfs.add(item);

                /*
                 * Item (or selection-ordering) traversal
                 */
                {
                    final Collection items;

                    try
                    {
                        // The union selects only direct children of the section, in document
                        // order, so elements nested deeper are not visited.
                        final String expr = "./item | ./selection_ordering";

                        items = getXPathInstance(expr).selectNodes(part);
                    }
                    catch (final JDOMException ex)
                    {
                        // An XPath failure here is logged as fatal and rethrown as an unchecked
                        // exception, not as a BuildException.
                        log.fatal("Unexpected error while searching document.", ex);

                        throw new RuntimeException(ex);
                    }

                    // An empty section is fatal only when failOnError() is true; otherwise the
                    // loop below simply has nothing to visit.
                    if (items.isEmpty())
                    {
                        final StringBuilder buf = new StringBuilder();

                        buf.append("Sections must contain at least one item or ");
                        buf.append("selection: ");
                        buf.append("section=").append(item).append(", ");
                        buf.append("resources=").append(assenbly).append(", ");
                        buf.append("href=").append(path);

                        log.error(buf);

                        if (failOnError())
                        {
                            throw new BuildException(buf.toString());
                        }
                    }

                    for (Object obj : items)
                    {
                        final Element iteml = (Element)obj;
                        final String name = iteml.getName();

                        if ("item".equals(name))
                        {
                            // Item identifiers are checked against sections and earlier items
                            // alike: section "s1" holding items "q1" and "q1" reports the second
                            // "q1".
                            final String   itemb = validateIdentifier(iteml, "ident", rsrc);

                            if (bbfs.contains(itemb))
                            {
                                final StringBuilder buf = new StringBuilder();

                                buf.append("Duplicate identifier in assessment: ");
                                buf.append("id=").append(itemb).append(", ");
                                buf.append("resources=").append(assenbly).append(", ");
                                buf.append("href=").append(path);

                                log.error(buf);

                                if (failOnError())
                                {
                                    throw new BuildException(buf.toString());
                                }
                            }

                            bbfs.add(itemb);
                        }
                        else
                        {
                            // Any selected element that is not an item is a selection_ordering,
                            // and the text of its selection/sourcebank_ref names the bank.
                            // Selections add no identifiers to bbfs.
                            final Element selectionl = iteml.getChild("selection");
                            final Element bankrefel  = selectionl.getChild("sourcebank_ref");

                            final String sbrb = bankrefel.getTextNormalize();

                            final ResourceDependency rdep;

                            final DependencyType deptype = DependencyType.UTILIZES;
                            // The dependency runs from this assessment's id to the bank id, with
                            // type UTILIZES and destination type x-ims-objectbank; a bank
                            // referenced twice produces two separate add calls.
                            rdep = new ResourceDependency(assenbly, deptype, sbrb);
                            rdep.setDestinationType("x-ims-objectbank");

                            rsrcs.addResourceDependency(rdep);

                        }

                    }
                }
            }
        }

        rsrcs.validateAndAddResource(rsrc);

        return;
    }
}
