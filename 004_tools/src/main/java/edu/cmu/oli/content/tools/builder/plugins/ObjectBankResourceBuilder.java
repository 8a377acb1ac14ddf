/*
 * Validates an object bank file (a questestinterop document with an objectbank child) and
 * registers it as a resource. It requires the root and objectbank elements, checks the objectbank
 * ident against the file name, and then walks each section and its items. A set local to the file
 * collects identifiers to find duplicates. It also warns when sections hold different numbers of
 * items. Structural failures always throw, and most content problems throw only when failOnError()
 * is true.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public final class ObjectBankResourceBuilder extends BasicResourceBuilder
{
    public void init() throws BuildException
    {
        // Nothing to do.
    }

    public void discoverResource(FilePath filePath, PackagePrototype rsrcs)
        throws BuildException
    {
        // A null argument is rejected before any work is done.
        if (filePath == null)
            throw new NullPointerException("'filePath' cannot be null");
        if (rsrcs == null)
            throw new NullPointerException("'rsrcs' cannot be null");

        final ResourceType type = getResourceType();
        final FileMapper mapper = getFileMapper();
        final String href = filePath.getHref();
        final File file = mapper.getLocalFile(href);
        final edu.cmu.oli.content.model.File rsrcFile = mapper.getManifestFile(href);

        log.info("Creating object bank resource: "  +  filePath);

        // Validate local file exists and is not empty.
        if (file.length() == 0L)
        {
            // A missing file also has length 0, so this check stops the build for both a missing
            // and an empty file.
            StringBuilder error = new StringBuilder();
            error.append("File contains zero bytes, empty file: ")
                 .append("href=").append(href);
            log.error(error);
            throw new BuildException(error.toString());
        }

        // Parse the object bank file.

        Document doc;
        // Unlike the feedback and objectives builders, this one passes false as the second parser
        // argument.
        try { doc = getXMLDocumentParser().parseDocument(file,
                                                         false); }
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
            throw new BuildException("Error while parsing object bank XML."
                                       + e.getMessage(),
                                     e);
        }

        Element root = doc.getRootElement();
        if (!"questestinterop".equals(root.getName()))
        {
            StringBuilder error = new StringBuilder();
            error.append("Invalid object bank document. Root element ")
                 .append("must be named 'questestinterop': ")
                 .append("href=").append(href);
            log.error(error);
            throw new BuildException(error.toString());
        }

        // Both the root name and the objectbank child are required; without them there is no ident
        // to take the resource id from.
        Element objBankElem = root.getChild("objectbank");
        if (objBankElem == null)
        {
            StringBuilder error = new StringBuilder();
            error.append("Invalid object bank. Root element must have ")
                 .append("a child element named 'objectbank': ")
                 .append("href=").append(href);
            log.error(error);
            throw new BuildException(error.toString());
        }

        String filename = filePath.getName();
        // The resource id comes from the objectbank ident, not from an attribute on the root;
        // "bank1.xml" needs ident="bank1".
        String rsrcId = objBankElem.getAttributeValue("ident");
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

        // The set is seeded with the bank's own id, so a section or item that reuses it is
        // reported as a duplicate. The set lives only for this file, so the same ident may appear
        // in other banks.
        HashSet<String> identifiers = new HashSet<String>();
        identifiers.add(rsrcId);

        ResourceInfo info = new ResourceInfo(rsrcId, type, rsrcFile);
        String title = objBankElem.getAttributeValue("title");
        // A missing or blank title attribute falls back to the resource id, so the title is never
        // left empty.
        if (title == null || "".equals(title.trim())) { title = rsrcId; }
        info.setTitle(title);

        List<?> sections = objBankElem.getChildren();
        // A bank with no child elements at all always throws, whatever failOnError() says.
        if (sections.isEmpty())
        {
            StringBuilder error = new StringBuilder();
            error.append("Object bank is empty, document contains no ")
                 .append("sections: resources=").append(rsrcId).append(", ")
                 .append("href=").append(href);
            log.error(error);
            throw new BuildException(error.toString());
        }

        int itemCount = 0;
        OUTER_LOOP:
        for (Iterator<?> iter = sections.iterator(); iter.hasNext();)
        {
            Element elem = (Element) iter.next();
            String name = elem.getName();
            // Non-section children are reported and then skipped, so their contents are never
            // checked for identifiers.
            if (!"section".equals(name))
            {
                StringBuilder error = new StringBuilder();
                error.append("Illegal element. Object banks may contain ")
                     .append("only sections of items: ")
                     .append("element=").append(name).append(", ")
                     .append("resource=").append(rsrcId).append(", ")
                     .append("href=").append(href);
                log.error(error);
                if (failOnError())
                    throw new BuildException(error.toString());
                continue OUTER_LOOP;
            }

            // validateIdentifier reads the ident attribute through the inherited check and uses
            // info for reporting; the returned id is then checked against the set.
            String id = validateIdentifier(elem, "ident", info);
            if (identifiers.contains(id))
            {
                StringBuilder error = new StringBuilder();
                error.append("Duplicate identifier in object bank: ")
                     .append("id=").append(id).append(", ")
                     .append("resources=").append(rsrcId).append(", ")
                     .append("href=").append(href);
                log.error(error);
                if (failOnError())
                    throw new BuildException(error.toString());
            }
            // Adding an id that is already present leaves the set unchanged, so this call is
            // harmless after a duplicate report.
            identifiers.add(id);

            List<?> items = elem.getChildren("item");
            // An empty section is reported but still counts in the size comparison below, with
            // zero items.
            if (items.isEmpty())
            {
                StringBuilder error = new StringBuilder();
                error.append("Section must contain at least one item: ")
                     .append("section=").append(id).append(", ")
                     .append("resources=").append(rsrcId).append(", ")
                     .append("href=").append(href);
                log.error(error);
                if (failOnError())
                    throw new BuildException(error.toString());
            }

            for (Iterator<?> iter1 = items.iterator(); iter1.hasNext();)
            {
                Element item = (Element) iter1.next();
                name = item.getName();

                // Items share one identifier space with the sections and the bank id, so an item
                // cannot reuse a section's ident.
                String id1 = validateIdentifier(item, "ident", info);
                if (identifiers.contains(id1))
                {
                    StringBuilder error = new StringBuilder();
                    error.append("Duplicate identifier in object bank: ")
                         .append("id=").append(id1).append(", ")
                         .append("resources=").append(rsrcId).append(", ")
                         .append("href=").append(href);
                    log.error(error);
                    if (failOnError())
                        throw new BuildException(error.toString());
                }
                identifiers.add(id1);
            }

            int currSize = items.size();
            // itemCount starts at 0 and takes the size of the first section that has items. A
            // later section with a different size triggers one warning and sets itemCount to -1,
            // which turns off further comparisons. For example, sizes 3, 3, 2, 4 set itemCount to
            // 3, pass the second 3, warn at 2, and stay silent at 4.
            if (itemCount > 0 && itemCount != currSize)
            {
                StringBuilder warning = new StringBuilder();
                warning.append("Sections do not contain the same number of ")
                       .append("items: resource=").append(rsrcId).append(", ")
                       .append("href=").append(href);
                log.warn(warning);
                itemCount = -1;
            }
            else if (itemCount == 0)
            {
                itemCount = currSize;
            }

        } // END OUTER_LOOP

        // The resource is added after all sections are checked, unless an earlier check threw.
        rsrcs.validateAndAddResource(info);
    }
}
