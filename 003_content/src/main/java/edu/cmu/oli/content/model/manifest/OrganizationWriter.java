/*
 * Builds a JDOM XML document from an organization manifest and can write it to a stream or a file.
 * The public entry points go from file to stream to document: manifestToFile opens the file,
 * manifestToStream serializes the result of manifestToDocument, and manifestToDocument assembles
 * the root element. The private helpers each turn one model object into one element and append
 * children in a fixed order. Segments and nested items are handled by recursion. The simple flag
 * is passed down the whole tree: it changes the document type's system identifier, puts referenced
 * items inline, and drops the items and unordered sections.
 */
package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.Audience;
import edu.cmu.oli.content.model.ContentModelException;
import edu.cmu.oli.content.model.GrainSize;
import edu.cmu.oli.content.model.Labels;
import edu.cmu.oli.content.model.Metadata;
import edu.cmu.oli.content.model.ProgressConstraint;
import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.SegmentCategory;
import edu.cmu.oli.preference.model.manifest.PreferenceValue;
import edu.cmu.oli.preference.model.manifest.PreferenceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Utility class for writing organization manifests and manifest content to stream and files.
 * 
 */
public final class OrganizationWriter
    {
    /**
     * Public identifier written into every document's DOCTYPE, whatever the simple flag is.
     */
    private static final String _PUBLIC_ID             = "-//Carnegie Mellon University//DTD Content Organization 2.3//EN";
    /**
     * System identifier used for the DOCTYPE when simple is false; manifestToDocument picks
     * between this and the next constant.
     */
    private static final String _SYSTEM_ID             = "http://oli.web.cmu.edu/dtd/oli_content_organization_2_3.dtd";
    /**
     * Used in the DOCTYPE's system-identifier slot when simple is true.
     */
    private static final String _ORGANIZATION_SIMPLE_2_3_ID =
        "-//Carnegie Mellon University//DTD Content Organization Simple 2.3//EN";

    /**
     * Namespace, with prefix cmd, passed to MetadataWriter for both organization-level and
     * segment-level metadata elements.
     */
    private static final Namespace _METADATA_NS    = Namespace.getNamespace("cmd", "http://oli.web.cmu.edu/content/metadata/");
    /**
     * Namespace, with prefix pref, passed to PreferenceWriter for organization-level and
     * item-level preference values.
     */
    private static final Namespace _PREFERENCES_NS = Namespace.getNamespace("pref", "http://oli.web.cmu.edu/preferences/");

    /**
     * The private constructor keeps this class as a holder of static methods only.
     */
    private OrganizationWriter() {
        // prevent instantiation
        }

    /**
     * Writes a organization manifest to the specified file.
     * <p>
     * This method is a convenience method that {@link #manifestToStream creates a stream} to the specified destination file and
     * invokes {@link #manifestToStream writes the manifest to the stream}.
     * 
     * @param orgMnfst the organization manifest.
     * @param dstFile the destination file.
     * @param simple the flag indicating whether or not the XML document type should indicate that the manifest is a simple
     *        organization.
     * @throws NullPointerException if either <code>orgMnfst</code> or <code>dstFile</code> is null.
     * @throws IOException if there were problems writing the manifest to the destination file.
     */
    public static void manifestToFile(final OrganizationManifest orgMnfst, final File dstFile, final boolean simple)
        throws IOException {
        // The argument is checked before any file is opened, so a null manifest never creates or
        // truncates the destination file.
        if (orgMnfst == null) {
            throw new NullPointerException("'orgMnfst' cannot be null");
            }

        if (dstFile == null) {
            throw new NullPointerException("'dstFile' cannot be null");
            }

        // The stream starts as null so the finally block can tell whether the constructor
        // succeeded; if opening the file throws, there is nothing to close.
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(dstFile);
            // The stream is closed in finally even when writing fails, because manifestToStream
            // does not close the stream it is given.
            OrganizationWriter.manifestToStream(orgMnfst, fos, simple);
            } finally {
                if (fos != null) {
                    fos.close();
                    }
                }
        }

    /**
     * Writes an organization manifest to the specified stream.
     * 
     * @param orgMnfst the organization manifest.
     * @param os the destination stream.
     * @param simple the flag indicating whether or not the XML document type should indicate that the manifest is a simple
     *        organization.
     * @throws NullPointerException if either <code>orgMnfst</code> or <code>os</code> is null.
     * @throws IOException if there were problems writing the manifest to the destination stream.
     */
    public static void manifestToStream(final OrganizationManifest orgMnfst, final OutputStream os, final boolean simple)
        throws IOException {
        if (orgMnfst == null) {
            throw new NullPointerException("'orgMnfst' cannot be null");
            }

        if (os == null) {
            throw new NullPointerException("'os' cannot be null");
            }

        // Compact format collapses whitespace inside text. Setting a tab indent on top of it makes
        // each nested element start on its own tab-indented line.
        final Format format = Format.getCompactFormat();

        format.setIndent("\t");
        // The whole document is built in memory before any byte is written. A
        // ContentModelException from building it is thrown before the stream is touched. The
        // caller still owns the stream and must close it.
        new XMLOutputter(format).output(OrganizationWriter.manifestToDocument(orgMnfst, simple), os);
        }

    /**
     * Converts an organization manifest to a XML document.
     * 
     * @param orgMnfst the organization manifest.
     * @param simple the flag indicating whether or not the XML document type should indicate that the manifest is a simple
     *        organization.
     * @return the converted XML document. The XML document is <i>orphaned</i> and does not have a parent element.
     * @throws NullPointerException if <code>orgMnfst</code> is null.
     */
    public static Document manifestToDocument(final OrganizationManifest orgMnfst, final boolean simple) {
        if (orgMnfst == null) {
            throw new NullPointerException("'orgMnfst' cannot be null");
            }

        // The document gets its DOCTYPE and root element before children are added, and it is
        // returned without being attached to anything else.
        final Document document = new Document();

        // The DOCTYPE root name must match the root element created below. Only the system
        // identifier depends on simple, and the public identifier stays the same.
        final DocType dt =
            new DocType("organization", OrganizationWriter._PUBLIC_ID, simple ? OrganizationWriter._ORGANIZATION_SIMPLE_2_3_ID
                                                                              : OrganizationWriter._SYSTEM_ID);

        document.setDocType(dt);

        final Element orgElem = new Element("organization");

        // id and version are set unconditionally, while product is only set when non-null.
        orgElem.setAttribute("id", orgMnfst.getId());
        orgElem.setAttribute("version", orgMnfst.getVersion());

        document.setRootElement(orgElem);

        final String product = orgMnfst.getProduct();

        if (product != null) {
            orgElem.setAttribute("product", product);
            }

        // Child elements are appended in a fixed order: title, description, optional metadata,
        // audience, optional icon, optional preferences, optional labels, sequences, and then
        // optional items. Reordering these calls reorders the output.
        final Element tiElem = new Element("title");

        tiElem.setText(orgMnfst.getTitle());
        orgElem.addContent(tiElem);

        final Element deElem = new Element("description");

        deElem.setText(orgMnfst.getDescription());
        orgElem.addContent(deElem);

        final Metadata md = orgMnfst.getMetadata();

        if (md != null) {
            orgElem.addContent(MetadataWriter.metadataToElement(md, OrganizationWriter._METADATA_NS));
            }

        final Element auElem = new Element("audience");

        auElem.setText(orgMnfst.getAudience());
        orgElem.addContent(auElem);

        final edu.cmu.oli.content.model.File icon = orgMnfst.getIcon();

        if (icon != null) {
            orgElem.addContent(OrganizationWriter.iconToElement(icon));
            }

        final PreferenceValue[] values = orgMnfst.getPreferenceValues();

        if (values != null) {
            orgElem.addContent(OrganizationWriter.preferenceValuesToElement(values));
            }

        final Labels labels = orgMnfst.getLabels();

        if (labels != null) {
            orgElem.addContent(OrganizationWriter.labelsToElement(labels));
            }

        // Sequences are always written. getSequences must return non-null, because
        // sequencesToElement reads it directly and its assert only runs when assertions are
        // enabled.
        orgElem.addContent(OrganizationWriter.sequencesToElement(orgMnfst.getSequences(), orgMnfst, simple));

        // In simple mode the items section is left out, because sequencesToElement and
        // segmentToElement have already written each referenced item inline.
        if (!simple) {
            // In non-simple mode getItems must be non-null, since getNumItems is called on it
            // without a check. An empty collection produces no items element.
            final Items items = orgMnfst.getItems();

            if (items.getNumItems() > 0) {
                orgElem.addContent(OrganizationWriter.itemsToElement(items));
                }
            }

        return document;
        }

    private static Element iconToElement(final edu.cmu.oli.content.model.File icon) {
        // The assert documents the caller's null check and only fires with assertions enabled.
        assert icon != null;

        final Element icElem = new Element("icon");

        icElem.setAttribute("href", icon.getHref());
        icElem.setAttribute("mime_type", icon.getMimeType());

        return icElem;
        }

    private static Element preferenceValuesToElement(final PreferenceValue[] values) {
        assert values != null;
        // The pref namespace is passed through so preference elements get the same prefix at the
        // organization level and in items.
        return PreferenceWriter.valuesToElement(values, OrganizationWriter._PREFERENCES_NS);
        }

    /**
     * Always writes all four attributes, filling any missing one from Labels.getDefaultLabels().
     * For example, if the unit label is null and the other three are set, only unit gets the
     * default value.
     */
    private static Element labelsToElement(final Labels labels) {
        assert labels != null;

        final Element labsElem = new Element("labels");
        final Labels defaults = Labels.getDefaultLabels();

        if (labels.getSequence() == null) {
            labsElem.setAttribute("sequence", defaults.getSequence());
            } else {
                labsElem.setAttribute("sequence", labels.getSequence());
                }

        if (labels.getUnit() == null) {
            labsElem.setAttribute("unit", defaults.getUnit());
            } else {
                labsElem.setAttribute("unit", labels.getUnit());
                }

        if (labels.getModule() == null) {
            labsElem.setAttribute("module", defaults.getModule());
            } else {
                labsElem.setAttribute("module", labels.getModule());
                }

        if (labels.getSection() == null) {
            labsElem.setAttribute("section", defaults.getSection());
            } else {
                labsElem.setAttribute("section", labels.getSection());
                }

        return labsElem;
        }

    /**
     * Writes progress constraints first, then each ordered sequence entry in order. orgMft and
     * simple are passed in so ItemRefs can be resolved against the manifest when simple is true.
     */
    private static Element sequencesToElement(final Sequences seqs, final OrganizationManifest orgMft, final boolean simple) {
        assert seqs != null;

        final Element seqsElem = new Element("sequences");

        // The progress_constraints wrapper is only created when there is at least one constraint,
        // so an empty collection leaves no empty element.
        if (seqs.getNumProgressConstraints() > 0) {
            final Element pcsElem = new Element("progress_constraints");

            seqsElem.addContent(pcsElem);

            for (Iterator i = seqs.progressConstraints(); i.hasNext();) {
                pcsElem.addContent(OrganizationWriter.progressConstraintToElement((ProgressConstraint) i.next()));
                }
            }

        // The type checks run in the order Segment, Include, ItemRef, Item. Any other Sequenceable
        // stops the whole conversion with a ContentModelException, and no document is returned.
        for (Sequenceable seq : seqs.getOrdered()) {
            if (seq instanceof Segment) {
                seqsElem.addContent(OrganizationWriter.segmentToElement((Segment) seq, orgMft, simple));
                } else if (seq instanceof Include) {
                    seqsElem.addContent(OrganizationWriter.includeToElement((Include) seq));
                    } else if (seq instanceof ItemRef) {
                        // In simple mode the reference is replaced by the full item element taken
                        // from orgMft.getItem. That lookup must return an Item, or the cast fails.
                        // In non-simple mode only an itemref with the idref is written.
                        if (simple) {
                            seqsElem.addContent(OrganizationWriter.itemToElement((Item) orgMft.getItem((ItemRef) seq)));
                            } else {
                                seqsElem.addContent(OrganizationWriter.itemRefToElement((ItemRef) seq));
                                }
                        } else if (seq instanceof Item) {
                            seqsElem.addContent(OrganizationWriter.itemToElement((Item) seq));
                            } else {
                                // The message names the runtime class of the entry, which shows
                                // which subtype has no branch here.
                                throw new ContentModelException("unsupported item type: " + seq.getClass());
                                }
            }

        return seqsElem;
        }

    private static Element progressConstraintToElement(final ProgressConstraint pc) {
        assert pc != null;

        final Element pcElem = new Element("progress_constraint");

        pcElem.setAttribute("id", pc.getId());
        // condition and grain_size are written through getId() with no null check, so a constraint
        // must have both set.
        pcElem.setAttribute("condition", pc.getCondition().getId());
        pcElem.setAttribute("grain_size", pc.getGrainSize().getId());

        // The message becomes the element's text content instead of an attribute, and it is left
        // out when null.
        if (pc.getMessage() != null) {
            pcElem.setText(pc.getMessage());
            }

        return pcElem;
        }

    /**
     * Converts a segment recursively. Nested segments in the ordered and unordered lists call back
     * into this method with the same orgMft and simple values, so the flag applies at every depth.
     */
    private static Element segmentToElement(final Segment seg, final OrganizationManifest orgMft, final boolean simple) {
        assert seg != null;

        final GrainSize gs = seg.getGrainSize();
        // The element name is the grain size's id, not a fixed tag, so segments at different grain
        // sizes become differently named elements. A segment without a grain size throws a
        // NullPointerException here.
        final Element segElem = new Element(gs.getId());

        segElem.setAttribute("id", seg.getId());

        if (seg.getScoringMode() != null)
          {
          }

        // The category, audience, duration and progress-constraint reference attributes are each
        // written only when present.
        final SegmentCategory cat = seg.getCategory();

        if (cat != null) {
            segElem.setAttribute("category", cat.getId());
            }

        final Audience au = seg.getAudience();

        if (au != null) {
            segElem.setAttribute("audience", au.getId());
            }

        if (seg.getPurpose() != null) {
            }

        final Integer duration = seg.getDuration();

        if (duration != null) {
            segElem.setAttribute("duration", duration.toString());
            }

        final String pcIdref = seg.getProgressConstraintIdref();

        if (pcIdref != null) {
            segElem.setAttribute("progress_constraint_idref", pcIdref);
            }

        // The title is always written. The description, metadata and overview elements that follow
        // are optional.
        final Element tiElem = new Element("title");

        tiElem.setText(seg.getTitle());
        segElem.addContent(tiElem);

        final String desc = seg.getDescription();

        if (desc != null) {
            final Element deElem = new Element("description");

            deElem.setText(desc);
            segElem.addContent(deElem);
            }

        final Metadata md = seg.getMetadata();

        if (md != null) {
            segElem.addContent(MetadataWriter.metadataToElement(md, OrganizationWriter._METADATA_NS));
            }

        if (seg.getPreferenceValues() != null) {
            }

        final Overview ov = seg.getOverview();

        if (ov != null) {
            segElem.addContent(OrganizationWriter.overviewToElement(ov));
            }

        // Dependencies, preconditions and supplements each get a wrapper element only when their
        // count is positive.
        if (seg.getNumDependencies() > 0) {
            final Element depsElem = new Element("dependencies");

            segElem.addContent(depsElem);

            for (Iterator i = seg.dependencies(); i.hasNext();) {
                depsElem.addContent(OrganizationWriter.dependencyToElement((Dependency) i.next()));
                }
            }

        if (seg.getNumPreconditions() > 0) {
            final Element redsElem = new Element("preconditions");

            segElem.addContent(redsElem);

            for (Iterator i = seg.preconditions(); i.hasNext();) {
                redsElem.addContent(OrganizationWriter.preconditionToElement((Precondition) i.next()));
                }
            }

        if (seg.getNumSupplements() > 0) {
            final Element suppsElem = new Element("supplements");

            segElem.addContent(suppsElem);

            // Inside supplements, all supplement groups are written first and then the ungrouped
            // supplements, whatever order they were added in.
            for (Iterator i = seg.supplementGroups(); i.hasNext();) {
                suppsElem.addContent(OrganizationWriter.supplementGroupToElement((SupplementGroup) i.next()));
                }

            for (Iterator i = seg.supplements(); i.hasNext();) {
                suppsElem.addContent(OrganizationWriter.supplementToElement((Supplement) i.next()));
                }
            }

        if (seg.getSchedule() != null) {
            }

        // Ordered children are dispatched the same way as top-level sequences, including inline
        // expansion of ItemRefs when simple is true. They come after all of the segment's
        // metadata-like children.
        for (Iterator i = seg.ordered(); i.hasNext();) {
            final Object obj = i.next();

            if (obj instanceof Segment) {
                segElem.addContent(OrganizationWriter.segmentToElement((Segment) obj, orgMft, simple));
                } else if (obj instanceof Include) {
                    segElem.addContent(OrganizationWriter.includeToElement((Include) obj));
                    } else if (obj instanceof ItemRef) {
                        if (simple) {
                            segElem.addContent(OrganizationWriter.itemToElement((Item) orgMft.getItem((ItemRef) obj)));
                            } else {
                                segElem.addContent(OrganizationWriter.itemRefToElement((ItemRef) obj));
                                }
                        } else if (obj instanceof Item) {
                            segElem.addContent(OrganizationWriter.itemToElement((Item) obj));
                            } else {
                                throw new ContentModelException("unsupported item type: " + obj.getClass());
                                }
            }

        // Unordered children are only written when simple is false. In simple mode they are
        // dropped from the output.
        if ((seg.getNumUnordered() > 0) && !simple) {
            final Element unordElem = new Element("unordered");

            segElem.addContent(unordElem);

            for (Iterator i = seg.unordered(); i.hasNext();) {
                final Object obj = i.next();

                if (obj instanceof Segment) {
                    unordElem.addContent(OrganizationWriter.segmentToElement((Segment) obj, orgMft, simple));
                    } else {
                        // Any unordered entry that is not a Segment is cast to ItemRef, so an
                        // Include or Item here would throw a ClassCastException instead of a
                        // ContentModelException.
                        unordElem.addContent(OrganizationWriter.itemRefToElement((ItemRef) obj));
                        }
                }
            }

        return segElem;
        }

    private static Element overviewToElement(final Overview ov) {
        assert ov != null;

        final Element ovElem = new Element("overview");

        ovElem.setAttribute("id", ov.getId());
        ovElem.setAttribute("type", ov.getType());
        // The overview's own file becomes the href and mime_type attributes, and each additional
        // overview file becomes a nested file child in iteration order.
        ovElem.setAttribute("href", ov.getFileHref());
        ovElem.setAttribute("mime_type", ov.getMimeType());

        for (Iterator i = ov.overviewFiles(); i.hasNext();) {
            ovElem.addContent(OrganizationWriter.fileToElement((edu.cmu.oli.content.model.File) i.next()));
            }

        return ovElem;
        }

    private static Element fileToElement(final edu.cmu.oli.content.model.File file) {
        assert file != null;

        final Element fElem = new Element("file");

        fElem.setAttribute("href", file.getHref());
        fElem.setAttribute("mime_type", file.getMimeType());

        return fElem;
        }

    private static Element dependencyToElement(final Dependency dep) {
        assert dep != null;

        final Element depElem = new Element("dependency");

        depElem.setAttribute("idref", dep.getIdref());
        // The dependency type is written through getId(), so every dependency must have a type.
        depElem.setAttribute("type", dep.getType().getId());

        return depElem;
        }

    private static Element preconditionToElement(final Precondition pre) {
        assert pre != null;

        final Element preElem = new Element("precondition");

        preElem.setAttribute("idref", pre.getIdref());
        preElem.setAttribute("condition", pre.getCondition().getId());

        return preElem;
        }

    private static Element supplementGroupToElement(final SupplementGroup sg) {
        assert sg != null;

        final Element sgElem = new Element("supplement_group");

        // Title and description are optional children that come before the group's supplements.
        if (sg.getTitle() != null) {
            final Element tiElem = new Element("title");

            tiElem.setText(sg.getTitle());
            sgElem.addContent(tiElem);
            }

        if (sg.getDescription() != null) {
            final Element deElem = new Element("description");

            deElem.setText(sg.getDescription());
            sgElem.addContent(deElem);
            }

        for (Iterator i = sg.supplements(); i.hasNext();) {
            sgElem.addContent(OrganizationWriter.supplementToElement((Supplement) i.next()));
            }

        return sgElem;
        }

    private static Element supplementToElement(final Supplement supp) {
        assert supp != null;

        final Element suppElem = new Element("supplement");

        // idref is required. The title is written as a child element, while purpose is written as
        // an attribute only when present.
        suppElem.setAttribute("idref", supp.getIdref());

        if (supp.getTitle() != null) {
            final Element tiElem = new Element("title");

            tiElem.setText(supp.getTitle());
            suppElem.addContent(tiElem);
            }

        if (supp.getPurpose() != null) {
            suppElem.setAttribute("purpose", supp.getPurpose().getId());
            }

        return suppElem;
        }

    /**
     * Used only for items. Each ItemRef returned by before() becomes an empty before element that
     * carries its idref, in iteration order.
     */
    private static Element scheduleToElement(final Schedule schedule) {
        assert schedule != null;

        final Element scheduleElem = new Element("schedule");

        for (Iterator i = schedule.before(); i.hasNext();) {
            final ItemRef iRef = (ItemRef) i.next();
            final Element bElem = new Element("before");

            bElem.setAttribute("idref", iRef.getIdref());
            scheduleElem.addContent(bElem);
            }

        return scheduleElem;
        }

    /**
     * Unlike the other helpers, this has no null assertion, so a null reference throws a
     * NullPointerException directly.
     */
    private static Element itemRefToElement(final ItemRef iRef) {
        final Element iRefElem = new Element("itemref");

        iRefElem.setAttribute("idref", iRef.getIdref());

        return iRefElem;
        }

    private static Element includeToElement(final Include inc) {
        final Element incElem = new Element("include");

        // organization, version and idref are always set, while grain_size and the title child are
        // only written when non-null.
        incElem.setAttribute("organization", inc.getOrganization());
        incElem.setAttribute("version", inc.getVersion());
        incElem.setAttribute("idref", inc.getIdref());

        if (inc.getGrainSize() != null) {
            incElem.setAttribute("grain_size", inc.getGrainSize().getId());
            }

        if (inc.getTitle() != null) {
            final Element tiElem = new Element("title");

            tiElem.setText(inc.getTitle());
            incElem.addContent(tiElem);
            }

        return incElem;
        }

    /**
     * Called for the manifest's top-level items and, recursively through itemToElement, for items
     * nested inside an item.
     */
    private static Element itemsToElement(final Items items) {
        assert items != null;

        final Element itemsElem = new Element("items");

        // The package reference, when present, is written before any item so it comes first in the
        // items element.
        final PackageRef pRef = items.getPackageRef();

        if (pRef != null) {
            itemsElem.addContent(OrganizationWriter.packageRefToElement(pRef));
            }

        for (Iterator i = items.items(); i.hasNext();) {
            itemsElem.addContent(OrganizationWriter.itemToElement((Item) i.next()));
            }

        return itemsElem;
        }

    private static Element packageRefToElement(final PackageRef pRef) {
        assert pRef != null;

        final Element pRefElem = new Element("packageref");

        pRefElem.setAttribute("package", pRef.getPackage());
        pRefElem.setAttribute("version", pRef.getVersion());

        return pRefElem;
        }

    /**
     * Builds one item element. It shares itemsToElement with its caller, so nested items can go to
     * any depth.
     */
    private static Element itemToElement(final Item item) {
        assert item != null;

        final Element itemElem = new Element("item");

        itemElem.setAttribute("id", item.getId());

        final Purpose purpose = item.getPurpose();

        if (purpose != null) {
            itemElem.setAttribute("purpose", purpose.getId());
            }

        final Integer duration = item.getDuration();

        if (duration != null) {
            itemElem.setAttribute("duration", duration.toString());
            }

        // scoring_mode and resourceref are mandatory. An item without a scoring mode or resource
        // reference throws a NullPointerException here.
        itemElem.setAttribute("scoring_mode", item.getScoringMode().getId());
        itemElem.addContent(OrganizationWriter.resourceRefToElement(item.getResourceRef()));

        final PreferenceValue[] values = item.getPreferenceValues();

        if (values != null) {
            itemElem.addContent(OrganizationWriter.preferenceValuesToElement(values));
            }

        if (item.getNumDependencies() > 0) {
            }

        // Preconditions and supplements follow the same pattern as segments: a wrapper only when
        // the count is positive, and groups before ungrouped supplements.
        if (item.getNumPreconditions() > 0) {
            final Element redsElem = new Element("preconditions");

            itemElem.addContent(redsElem);

            for (Iterator i = item.preconditions(); i.hasNext();) {
                redsElem.addContent(OrganizationWriter.preconditionToElement((Precondition) i.next()));
                }
            }

        if (item.getNumSupplements() > 0) {
            final Element suppsElem = new Element("supplements");

            itemElem.addContent(suppsElem);

            for (Iterator i = item.supplementGroups(); i.hasNext();) {
                suppsElem.addContent(OrganizationWriter.supplementGroupToElement((SupplementGroup) i.next()));
                }

            for (Iterator i = item.supplements(); i.hasNext();) {
                suppsElem.addContent(OrganizationWriter.supplementToElement((Supplement) i.next()));
                }
            }

        final Schedule schedule = item.getSchedule();

        if (schedule != null) {
            itemElem.addContent(OrganizationWriter.scheduleToElement(schedule));
            }

        final Items items = item.getItems();

        // Nested items are only written when the collection exists and is non-empty, so a null or
        // empty collection leaves out the items element.
        if ((items != null) && (items.getNumItems() > 0)) {
            itemElem.addContent(OrganizationWriter.itemsToElement(items));
            }

        return itemElem;
        }

    private static Element resourceRefToElement(final ResourceRef rRef) {
        assert rRef != null;

        final Element rRefElem = new Element("resourceref");
        // The package and version attributes are copied from the optional package reference onto
        // this element, and they are left out when it is null. idref is always written.
        final PackageRef pRef = rRef.getPackageRef();

        if (pRef != null) {
            rRefElem.setAttribute("package", pRef.getPackage());
            rRefElem.setAttribute("version", pRef.getVersion());
            }

        rRefElem.setAttribute("idref", rRef.getIdref());

        return rRefElem;
        }
    }
