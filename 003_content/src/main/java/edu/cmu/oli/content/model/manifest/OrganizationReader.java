/*
 * Reads a JDOM organization document into an OrganizationManifest. documentToManifest checks the
 * root element and creates the manifest from its id and version. It marks the manifest simplified
 * from the document type, then reads the descriptive children, then the sequences, and then the
 * items. Segments are read recursively. Each itemref met along the way is added to one shared
 * list, and the list is checked only after the items are read. Items written inline inside
 * segments are added to the manifest's top-level items as they are met, so the lookups done during
 * segment reading see the items read so far.
 */
package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.Audience;
import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.GrainSize;
import edu.cmu.oli.content.model.Labels;
import edu.cmu.oli.content.model.PreconditionType;
import edu.cmu.oli.content.model.ProgressConstraint;
import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.ScoringMode;
import edu.cmu.oli.content.model.SegmentCategory;
import edu.cmu.oli.preference.model.manifest.PreferenceReader;

import java.util.ArrayList;
import java.util.List;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Reads an XML document that conforms to the
 * {@code http://oli.web.cmu.edu/dtd/oli_content_organization_2_3.dtd} DTD, in the full or the
 * simple form that {@link OrganizationWriter} writes, and converts it to an
 * {@code OrganizationManifest}. A simple organization names the simple document type in its
 * system identifier; its items are written in place of their references and it has no
 * {@code items} element.
 */
public final class OrganizationReader {

    /**
     * Compared with the document type's system identifier; only an exact match sets the manifest's
     * simplified flag.
     */
    private static final String _ORGANIZATION_SIMPLE_2_3_ID =
        "-//Carnegie Mellon University//DTD Content Organization Simple 2.3//EN";

    /**
     * getChild(name, ns) matches on namespace URI as well as name, so a metadata element outside
     * this namespace is not found and no metadata is set.
     */
    private static final Namespace _METADATA_NS = Namespace.getNamespace(
            "cmd", "http://oli.web.cmu.edu/content/metadata/");

    /**
     * Same namespace rule for the preferences of the organization and of each item.
     */
    private static final Namespace _PREFERENCES_NS = Namespace.getNamespace(
            "pref", "http://oli.web.cmu.edu/preferences/");

    /**
     * Constructs an {@code OrganizationReader} instance.
     */
    private OrganizationReader() {
    }

    /**
     * Creates an organization manifest from the provided XML document.
     *
     * @param doc the XML document conforming to the above specified DTD.
     * @return the manifest corresponding to the specified XML document.
     * @throws NullPointerException if {@code doc} is {@code null}.
     * @throws InvalidManifestException if the document is not an organization, or an item
     *         reference names no item of the organization.
     */
    public static OrganizationManifest documentToManifest(Document doc) {
        if (doc == null) {
            throw new NullPointerException("'doc' cannot be null");
        }

        // Only the local name is tested below; the root's namespace is not checked.
        Element orgElem = doc.getRootElement();

        if (!"organization".equals(orgElem.getName())) {
            StringBuffer errMsg = new StringBuffer();
            errMsg.append("Root element must be named 'organization': ");
            errMsg.append("name=").append(orgElem.getName());
            throw new InvalidManifestException(errMsg.toString());
        }

        // The constructor throws NullPointerException when the id or version attribute is absent,
        // so such a root fails with that exception rather than InvalidManifestException.
        OrganizationManifest mnfst = new OrganizationManifest(
                orgElem.getAttributeValue("id"), orgElem.getAttributeValue("version"));

        DocType docType = doc.getDocType();
        // A document parsed without a DOCTYPE has a null DocType; it is then read as a full
        // organization.
        mnfst.setSimplified((docType != null) &&
                _ORGANIZATION_SIMPLE_2_3_ID.equals(docType.getSystemID()));

        mnfst.setProduct(orgElem.getAttributeValue("product"));
        // getChildTextNormalize returns null when the child is absent and otherwise trims and
        // collapses whitespace, so these fields may be null.
        mnfst.setTitle(orgElem.getChildTextNormalize("title"));
        mnfst.setDescription(orgElem.getChildTextNormalize("description"));
        mnfst.setAudience(orgElem.getChildTextNormalize("audience"));

        Element elem = orgElem.getChild("metadata", _METADATA_NS);
        if (elem != null) {
            mnfst.setMetadata(MetadataReader.elementToMetadata(elem, _METADATA_NS));
        }

        elem = orgElem.getChild("icon");
        if (elem != null) {
            mnfst.setIcon(elementToFile(elem));
        }

        elem = orgElem.getChild("preferences", _PREFERENCES_NS);
        if (elem != null) {
            mnfst.setPreferenceValues(PreferenceReader.elementToValues(elem, _PREFERENCES_NS));
        }

        // Each label attribute that is absent is stored as null.
        elem = orgElem.getChild("labels");
        if (elem != null) {
            Labels labels = new Labels();
            labels.setSequence(elem.getAttributeValue("sequence"));
            labels.setUnit(elem.getAttributeValue("unit"));
            labels.setModule(elem.getAttributeValue("module"));
            labels.setSection(elem.getAttributeValue("section"));
            mnfst.setLabels(labels);
        }

        // References are checked once the items, which follow the sequences, have been read.
        List<ItemRef> itemRefs = new ArrayList<ItemRef>();

        // Sequences are read before items, so an inline item's id is already registered before a
        // later inline copy of the same id is met.
        Element seqsElem = orgElem.getChild("sequences");
        if (seqsElem != null) {
            readSequences(seqsElem, mnfst, itemRefs);
        }

        // A simple organization has no items element; its items then come only from inline items
        // added during segment reading.
        Element itemsElem = orgElem.getChild("items");
        if (itemsElem != null) {
            readItems(itemsElem, mnfst.getItems(), mnfst, itemRefs);
        }

        for (ItemRef itemRef : itemRefs) {
            // getItem yields null for an unknown or non-local reference and a Segment when the
            // idref names a segment; the instanceof test rejects both. For example, an itemref to
            // a segment id fails here even though that id exists.
            if (!(mnfst.getItem(itemRef) instanceof Item)) {
                StringBuffer errMsg = new StringBuffer();
                errMsg.append("Unable to resolve item reference: ");
                errMsg.append("idref=").append(itemRef.getIdref());
                throw new InvalidManifestException(errMsg.toString());
            }
        }

        return mnfst;
    }

    private static void readSequences(Element seqsElem, OrganizationManifest mnfst,
            List<ItemRef> itemRefs) {
        Sequences seqs = mnfst.getSequences();

        // Progress constraints are read before any segment that refers to them by id, although
        // nothing here checks that those ids exist.
        Element pcsElem = seqsElem.getChild("progress_constraints");
        if (pcsElem != null) {
            List<Element> pcElems = pcsElem.getChildren("progress_constraint");
            for (Element pcElem : pcElems) {
                ProgressConstraint pc = new ProgressConstraint(pcElem.getAttributeValue("id"),
                        PreconditionType.valueOf(pcElem.getAttributeValue("condition")),
                        GrainSize.valueOf(pcElem.getAttributeValue("grain_size")));
                String message = pcElem.getTextNormalize();
                // A constraint whose text is empty or only whitespace gets a null message rather
                // than an empty string.
                pc.setMessage("".equals(message) ? null : message);
                seqs.addProgressConstraint(pc);
            }
        }

        // Children are walked in document order, which becomes the order of the sequences.
        // Elements other than include and the segment grain sizes, such as progress_constraints,
        // are skipped.
        List<Element> children = seqsElem.getChildren();
        for (Element child : children) {
            if ("include".equals(child.getName())) {
                seqs.addOrdered(elementToInclude(child));
            } else if (isSegment(child)) {
                seqs.addOrdered(elementToSegment(child, mnfst, itemRefs));
            }
        }
    }

    /**
     * A segment is recognized by its element name matching one of four grain-size ids; any other
     * name is ignored by the callers.
     */
    private static boolean isSegment(Element elem) {
        String name = elem.getName();
        return GrainSize.SEQUENCE.getId().equals(name) || GrainSize.UNIT.getId().equals(name) ||
                GrainSize.MODULE.getId().equals(name) || GrainSize.SECTION.getId().equals(name);
    }

    private static Segment elementToSegment(Element segElem, OrganizationManifest mnfst,
            List<ItemRef> itemRefs) {
        // The element name itself selects the grain size, so a child recognized by isSegment
        // always maps to one of those four.
        Segment seg = new Segment(mnfst, segElem.getAttributeValue("id"),
                GrainSize.valueOf(segElem.getName()), segElem.getChildTextNormalize("title"));

        String value = segElem.getAttributeValue("category");
        if (value != null) {
            seg.setCategory(SegmentCategory.valueOf(value));
        }

        value = segElem.getAttributeValue("audience");
        if (value != null) {
            seg.setAudience(Audience.valueOf(value));
        }

        value = segElem.getAttributeValue("duration");
        if (value != null) {
            // Integer.valueOf throws NumberFormatException for a non-numeric duration, which
            // aborts the whole read.
            seg.setDuration(Integer.valueOf(value));
        }

        // Set even when absent, leaving a null idref.
        seg.setProgressConstraintIdref(segElem.getAttributeValue("progress_constraint_idref"));

        Element elem = segElem.getChild("description");
        if (elem != null) {
            seg.setDescription(elem.getTextNormalize());
        }

        elem = segElem.getChild("metadata", _METADATA_NS);
        if (elem != null) {
            seg.setMetadata(MetadataReader.elementToMetadata(elem, _METADATA_NS));
        }

        elem = segElem.getChild("overview");
        if (elem != null) {
            // The overview's own file comes from the overview element's href and mime_type
            // attributes; its file children add further files in document order.
            Overview ov = new Overview(elem.getAttributeValue("id"),
                    elem.getAttributeValue("type"), elementToFile(elem));
            List<Element> fileElems = elem.getChildren("file");
            for (Element fileElem : fileElems) {
                ov.addOverviewFile(elementToFile(fileElem));
            }
            seg.setOverview(ov);
        }

        elem = segElem.getChild("dependencies");
        if (elem != null) {
            List<Element> depElems = elem.getChildren("dependency");
            for (Element depElem : depElems) {
                seg.addDependency(new Dependency(depElem.getAttributeValue("idref"),
                        DependencyType.valueOf(depElem.getAttributeValue("type"))));
            }
        }

        readPreconditionsAndSupplements(segElem, seg);

        // This loop revisits all children, so descriptive children read above are simply skipped
        // here. Within an unordered block, only segments and itemrefs are taken; include and
        // inline item children there are ignored.
        List<Element> children = segElem.getChildren();
        for (Element child : children) {
            String name = child.getName();
            if (isSegment(child)) {
                seg.addOrdered(elementToSegment(child, mnfst, itemRefs));
            } else if ("include".equals(name)) {
                seg.addOrdered(elementToInclude(child));
            } else if ("itemref".equals(name)) {
                seg.addOrdered(elementToItemRef(child, itemRefs));
            } else if ("item".equals(name)) {
                seg.addOrdered(inlineItem(child, mnfst, itemRefs));
            } else if ("unordered".equals(name)) {
                List<Element> unordElems = child.getChildren();
                for (Element unordElem : unordElems) {
                    if (isSegment(unordElem)) {
                        seg.addUnordered(elementToSegment(unordElem, mnfst, itemRefs));
                    } else if ("itemref".equals(unordElem.getName())) {
                        seg.addUnordered(elementToItemRef(unordElem, itemRefs));
                    }
                }
            }
        }

        return seg;
    }

    private static Include elementToInclude(Element incElem) {
        String grainSize = incElem.getAttributeValue("grain_size");
        return new Include(incElem.getAttributeValue("organization"),
                incElem.getAttributeValue("version"), incElem.getAttributeValue("idref"),
                (grainSize == null) ? null : GrainSize.valueOf(grainSize),
                incElem.getChildTextNormalize("title"));
    }

    private static ItemRef elementToItemRef(Element itemRefElem, List<ItemRef> itemRefs) {
        // Every explicit itemref goes into the shared list so documentToManifest can check it once
        // all items exist.
        ItemRef itemRef = new ItemRef(itemRefElem.getAttributeValue("idref"));
        itemRefs.add(itemRef);
        return itemRef;
    }

    /**
     * An item written in place of its reference joins the top-level items, once, and is
     * referenced from where it was written.
     */
    private static ItemRef inlineItem(Element itemElem, OrganizationManifest mnfst,
            List<ItemRef> itemRefs) {
        // getItem throws NullPointerException when the id attribute is absent. The lookup searches
        // both items and segments, so a second inline copy of the same id adds nothing and only
        // yields another reference. For example, item "a" written in two segments is added once,
        // on the first. The reference returned here is not added to itemRefs, so it is not part of
        // the final check.
        String id = itemElem.getAttributeValue("id");
        if (mnfst.getItem(id) == null) {
            mnfst.getItems().addItem(elementToItem(itemElem, mnfst, itemRefs));
        }
        return new ItemRef(id);
    }

    private static void readItems(Element itemsElem, Items items, OrganizationManifest mnfst,
            List<ItemRef> itemRefs) {
        // The packageref becomes the default package of this list; getItemsByResource passes it
        // down to items whose resourceref names no package.
        Element pkgRefElem = itemsElem.getChild("packageref");
        if (pkgRefElem != null) {
            items.setPackageRef(new PackageRef(pkgRefElem.getAttributeValue("package"),
                    pkgRefElem.getAttributeValue("version")));
        }

        // Only direct item children are read; nested lists are reached through elementToItem.
        List<Element> itemElems = itemsElem.getChildren("item");
        for (Element itemElem : itemElems) {
            items.addItem(elementToItem(itemElem, mnfst, itemRefs));
        }
    }

    private static Item elementToItem(Element itemElem, OrganizationManifest mnfst,
            List<ItemRef> itemRefs) {
        // The resourceref child is required; without it the next line throws NullPointerException.
        Element rsrcRefElem = itemElem.getChild("resourceref");
        String pkg = rsrcRefElem.getAttributeValue("package");
        // The version attribute is read only when package is present; with no package the
        // reference has no package of its own and takes the enclosing default when items are
        // looked up by resource.
        PackageRef pkgRef = (pkg == null) ? null :
                new PackageRef(pkg, rsrcRefElem.getAttributeValue("version"));
        Item item = new Item(mnfst, itemElem.getAttributeValue("id"),
                new ResourceRef(pkgRef, rsrcRefElem.getAttributeValue("idref")));

        String value = itemElem.getAttributeValue("purpose");
        if (value != null) {
            item.setPurpose(Purpose.valueOf(value));
        }

        value = itemElem.getAttributeValue("duration");
        if (value != null) {
            item.setDuration(Integer.valueOf(value));
        }

        value = itemElem.getAttributeValue("scoring_mode");
        if (value != null) {
            item.setScoringMode(ScoringMode.valueOf(value));
        }

        Element elem = itemElem.getChild("preferences", _PREFERENCES_NS);
        if (elem != null) {
            item.setPreferenceValues(PreferenceReader.elementToValues(elem, _PREFERENCES_NS));
        }

        readPreconditionsAndSupplements(itemElem, item);

        elem = itemElem.getChild("schedule");
        if (elem != null) {
            Schedule schedule = new Schedule();
            List<Element> beforeElems = elem.getChildren("before");
            for (Element beforeElem : beforeElems) {
                // These before references are not added to itemRefs, so the final check does not
                // cover them.
                schedule.addBefore(new ItemRef(beforeElem.getAttributeValue("idref")));
            }
            item.setSchedule(schedule);
        }

        elem = itemElem.getChild("items");
        if (elem != null) {
            // The nested list keeps its own packageref, which overrides the enclosing default for
            // the items inside it.
            readItems(elem, item.getItems(), mnfst, itemRefs);
        }

        return item;
    }

    /**
     * Shared by segments and items through AbstractItem, so both read preconditions and
     * supplements the same way.
     */
    private static void readPreconditionsAndSupplements(Element parentElem, AbstractItem item) {
        Element elem = parentElem.getChild("preconditions");
        if (elem != null) {
            List<Element> preElems = elem.getChildren("precondition");
            for (Element preElem : preElems) {
                item.addPrecondition(new Precondition(preElem.getAttributeValue("idref"),
                        PreconditionType.valueOf(preElem.getAttributeValue("condition"))));
            }
        }

        elem = parentElem.getChild("supplements");
        if (elem != null) {
            // Groups are read first, then the loose supplements. getChildren returns only direct
            // children, so supplements inside a group are not added a second time as loose ones.
            List<Element> groupElems = elem.getChildren("supplement_group");
            for (Element groupElem : groupElems) {
                SupplementGroup group = new SupplementGroup();
                group.setTitle(groupElem.getChildTextNormalize("title"));
                group.setDescription(groupElem.getChildTextNormalize("description"));
                List<Element> suppElems = groupElem.getChildren("supplement");
                for (Element suppElem : suppElems) {
                    group.addSupplement(elementToSupplement(suppElem));
                }
                item.addSupplementGroup(group);
            }

            List<Element> suppElems = elem.getChildren("supplement");
            for (Element suppElem : suppElems) {
                item.addSupplement(elementToSupplement(suppElem));
            }
        }
    }

    private static Supplement elementToSupplement(Element suppElem) {
        Supplement supp = new Supplement(suppElem.getAttributeValue("idref"));
        supp.setTitle(suppElem.getChildTextNormalize("title"));
        String purpose = suppElem.getAttributeValue("purpose");
        if (purpose != null) {
            supp.setPurpose(Purpose.valueOf(purpose));
        }
        return supp;
    }

    private static edu.cmu.oli.content.model.File elementToFile(Element elem) {
        // Both attributes are passed as read and may be null when absent.
        return new edu.cmu.oli.content.model.File(elem.getAttributeValue("href"),
                elem.getAttributeValue("mime_type"));
    }
}
