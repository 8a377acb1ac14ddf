package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.Metadata;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Writes the metadata element of package and organization manifests, in the form that
 * {@link MetadataReader} reads.
 */
public final class MetadataWriter {

    /**
     * Constructs a {@code MetadataWriter} instance.
     */
    private MetadataWriter() {
    }

    /**
     * Converts the specified metadata into a metadata element. Absent values are left out.
     *
     * @param metadata the metadata.
     * @param ns the namespace of the metadata elements.
     * @return the metadata element.
     * @throws NullPointerException if any argument is {@code null}.
     */
    public static Element metadataToElement(Metadata metadata, Namespace ns) {
        if (metadata == null) {
            throw new NullPointerException("'metadata' cannot be null");
        }

        if (ns == null) {
            throw new NullPointerException("'ns' cannot be null");
        }

        Element metaElem = new Element("metadata", ns);

        // A null authors list writes no author elements. Otherwise authors are written in list
        // order.
        if (metadata.getAuthors() != null) {
            for (String author : metadata.getAuthors()) {
                metaElem.addContent(new Element("author", ns).setText(author));
            }
        }

        addText(metaElem, "copyright", metadata.getCopyright(), ns);
        addText(metaElem, "license", metadata.getLicense(), ns);
        addText(metaElem, "keywords", metadata.getKeywords(), ns);

        return metaElem;
    }

    private static void addText(Element metaElem, String name, String text, Namespace ns) {
        // Null values are left out, so the reader gets null back. An empty string is still written
        // and reads back as "".
        if (text != null) {
            metaElem.addContent(new Element(name, ns).setText(text));
        }
    }
}
