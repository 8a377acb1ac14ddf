package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.Metadata;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Reads the metadata element of package and organization manifests:
 * {@code metadata(author*, copyright?, license?, keywords?)}, all in the metadata
 * namespace.
 */
public final class MetadataReader {

    /**
     * Constructs a {@code MetadataReader} instance.
     */
    private MetadataReader() {
    }

    /**
     * Converts the specified metadata element into a {@code Metadata} instance.
     *
     * @param metaElem the metadata element.
     * @param ns the namespace of the metadata elements.
     * @return the metadata; its authors list is never {@code null}.
     * @throws NullPointerException if any argument is {@code null}.
     */
    public static Metadata elementToMetadata(Element metaElem, Namespace ns) {
        if (metaElem == null) {
            throw new NullPointerException("'metaElem' cannot be null");
        }

        if (ns == null) {
            throw new NullPointerException("'ns' cannot be null");
        }

        Metadata metadata = new Metadata();

        // JDOM returns an empty list when there are no author elements, so the authors list is
        // empty, not null.
        List<Element> authorElems = metaElem.getChildren("author", ns);
        List<String> authors = new ArrayList<String>(authorElems.size());
        for (Element authorElem : authorElems) {
            // Normalizing trims the text and collapses inner whitespace. An empty author element
            // gives "".
            authors.add(authorElem.getTextNormalize());
        }
        metadata.setAuthors(authors);

        // Only the first child of each name is read. A missing child gives null, and an empty one
        // gives "".
        metadata.setCopyright(metaElem.getChildTextNormalize("copyright", ns));
        metadata.setLicense(metaElem.getChildTextNormalize("license", ns));
        metadata.setKeywords(metaElem.getChildTextNormalize("keywords", ns));

        return metadata;
    }
}
