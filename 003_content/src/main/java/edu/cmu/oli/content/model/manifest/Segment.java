/*
 * Models one node of an organization tree: a titled segment of a fixed grain size with two child
 * lists, ordered and unordered, holding item references and nested segments. Adding a child sets
 * the child's parent link. Ordered children carry a 1-based position that add, remove and replace
 * keep in step with the list index, while unordered children get position -1. Removing or
 * displacing a nested segment clears its parent so it can be attached again. referencesResource
 * walks the tree recursively, resolving local item references through the owning manifest, and
 * equality and hashing rest entirely on the inherited item identity.
 */
package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.Audience;
import edu.cmu.oli.content.model.GrainSize;
import edu.cmu.oli.content.model.Metadata;
import edu.cmu.oli.content.model.SegmentCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class Segment extends AbstractItem implements Serializable {

    private String title;
    private String description;
    private Metadata metadata;
    private SegmentCategory category;
    private Audience audience;
    private Overview overview;
    /**
     * Idref of a progress constraint, stored as a plain string and null until set.
     */
    private String prgCnstrntIdref;

    /**
     * Children in sequence order; each one's position is its list index plus one.
     */
    final private List<Sequenceable> ordered;
    /**
     * Children with no place in the sequence; each one's position is -1.
     */
    final private List<Sequenceable> unordered;

    /**
     * Fixed at construction; nested segments may not have a larger grain size than this.
     */
    final private GrainSize grainSize;

    /**
     * Grain size and title are required, while the other descriptive fields start null and are
     * filled in by setters.
     */
    public Segment(OrganizationManifest manifest, String id, GrainSize grainSize, String title) {
        super(manifest, id);

        if (grainSize == null) {
            throw new NullPointerException("'grainSize' cannot be null");
        }
        if (title == null) {
            throw new NullPointerException("'title' cannot be null");
        }

        this.grainSize = grainSize;
        this.title = title;
        this.ordered = new ArrayList<Sequenceable>();
        this.unordered = new ArrayList<Sequenceable>();
    }

    public GrainSize getGrainSize() {
        return this.grainSize;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        if (title == null) {
            throw new NullPointerException("'title' cannot be null");
        }
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Metadata getMetadata() {
        return this.metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public SegmentCategory getCategory() {
        return this.category;
    }

    public void setCategory(SegmentCategory category) {
        this.category = category;
    }

    public Audience getAudience() {
        return this.audience;
    }

    public void setAudience(Audience audience) {
        this.audience = audience;
    }

    public Overview getOverview() {
        return this.overview;
    }

    public void setOverview(Overview overview) {
        this.overview = overview;
    }

    public String getProgressConstraintIdref() {
        return this.prgCnstrntIdref;
    }

    public void setProgressConstraintIdref(String idref) {
        this.prgCnstrntIdref = idref;
    }

    public void addOrdered(ItemRef itemRef) {
        if (itemRef == null) {
            throw new NullPointerException("'child' cannot be null");
        }
        // Unlike the Segment overload, an existing parent is not checked here; the reference's
        // parent is overwritten with this segment.
        itemRef.parent = this;
        this.ordered.add(itemRef);
        // Position is the new list size, so the first child added gets 1 and the third gets 3.
        itemRef.setPosition(this.ordered.size());
    }

    public void addOrdered(Segment segment) {
        // A segment can hang under only one parent, so it must be detached, for example with
        // removeChild, before it is added here. A null segment fails at this field access with
        // NullPointerException.
        if (segment.parent != null) {
            throw new IllegalArgumentException("node already has parent");
        }
        // An equal grain size passes; only a child that largerThan reports as bigger than this
        // segment is refused.
        if (segment.getGrainSize().largerThan(this.grainSize)) {
            throw new IllegalArgumentException("child segment must have smaller grain size");
        }
        segment.parent = this;
        this.ordered.add(segment);
        segment.setPosition(this.ordered.size());
    }

    public boolean hasOrdered(Sequenceable child) {
        if (child == null) {
            throw new NullPointerException("'child' cannot be null");
        }
        return this.ordered.contains(child);
    }

    public boolean removeOrdered(Sequenceable child) {
        if (child == null) {
            throw new NullPointerException("'child' cannot be null");
        }
        // The index is captured before removal so the renumbering loop knows where the later
        // siblings begin.
        int index = this.ordered.indexOf(child);
        if (index < 0) {
            return false;
        }
        // List.remove(Object) takes out the first element equal to child, which is the one at
        // index.
        boolean success = this.ordered.remove(child);
        if (success) {
            // remove "child" from sequence
            if (child instanceof Segment) {
                Segment childSegment = (Segment)child;
                childSegment.parent = null;
            }

            // reset the position of every ordered siblings
            for (int i = index; i < this.ordered.size(); i++) {
                Sequenceable sibling = this.ordered.get(i);
                sibling.setPosition(sibling.getPosition() - 1);
            }
        }
        return success;
    }

    public Sequenceable replaceOrdered(int index, ItemRef itemRef) {
        // Only an existing slot can be replaced; an index equal to the size is out of bounds, so
        // this cannot append.
        if (index < 0 || index > this.ordered.size() - 1) {
            throw new IndexOutOfBoundsException("index out of bounds: " + index);
        }
        if (itemRef == null) {
            throw new NullPointerException("'child' cannot be null");
        }

        // The new item reference takes the old child's position slot, and its parent and
        // position fields are set to match that slot.
        itemRef.parent = this;
        // Slot index 1 gives position 2, matching the numbering used by addOrdered.
        itemRef.setPosition(index + 1);
        Sequenceable previous = this.ordered.set(index, itemRef);

        // remove "previous" from this sequence
        if (previous != null) {
            // The displaced segment is detached so it can be re-added elsewhere; a displaced item
            // reference keeps its parent and position.
            if (previous instanceof Segment) {
                Segment segment = (Segment)previous;
                segment.parent = null;
            }
        }

        return previous;
    }

    public int getNumOrdered() {
        return this.ordered.size();
    }

    public Sequenceable getOrdered(int index) {
        if (index < 0 || index >= this.ordered.size()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return this.ordered.get(index);
    }

    public List<Sequenceable> getOrdered() {
        // Read-only view backed by the live list, so later adds and removes show through it.
        return Collections.unmodifiableList(this.ordered);
    }

    public Iterator<Sequenceable> ordered() {
        return this.getOrdered().iterator();
    }

    public void addUnordered(ItemRef itemRef) {
        if (itemRef == null) {
            throw new NullPointerException("'child' cannot be null");
        }
        itemRef.parent = this;
        this.unordered.add(itemRef);
        // -1 marks a child that has no place in the sequence.
        itemRef.setPosition(-1);
    }

    public void addUnordered(Segment segment) {
        if (segment.parent != null) {
            throw new IllegalArgumentException("node already has parent");
        }
        if (segment.getGrainSize().largerThan(this.grainSize)) {
            throw new IllegalArgumentException("child segment must have smaller grain size");
        }
        segment.parent = this;
        this.unordered.add(segment);
        segment.setPosition(-1);
    }

    public boolean hasUnordered(Sequenceable child) {
        if (child == null) {
            throw new NullPointerException("'child' cannot be null");
        }
        return this.unordered.contains(child);
    }

    public boolean removeUnordered(Sequenceable child) {
        if (child == null) {
            throw new NullPointerException("'child' cannot be null");
        }
        // Unordered children carry no positions, so nothing needs renumbering after a removal.
        boolean success = this.unordered.remove(child);
        if (success) {
            if (child instanceof Segment) {
                Segment segment = (Segment)child;
                segment.parent = null;
            }
        }
        return success;
    }

    public int getNumUnordered() {
        return this.unordered.size();
    }

    public Sequenceable getUnordered(int index) {
        if (index < 0 || index >= this.unordered.size()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return this.unordered.get(index);
    }

    public List<Sequenceable> getUnordered() {
        return Collections.unmodifiableList(this.unordered);
    }

    public Iterator<Sequenceable> unordered() {
        return this.getUnordered().iterator();
    }

    public boolean hasChild(Sequenceable child) {
        if (child == null) {
            throw new NullPointerException("'child' cannot be null");
        }
        // Searches the ordered list first, then the unordered one.
        return this.hasOrdered(child) || this.hasUnordered(child);
    }

    public boolean removeChild(Sequenceable child) {
        if (child == null) {
            throw new NullPointerException("'child' cannot be null");
        }
        // Stops at the first list that held the child, so a child present in both lists loses only
        // its ordered entry.
        return this.removeOrdered(child) || this.removeUnordered(child);
    }

    /**
     * Returns true as soon as any local item reference in this subtree resolves to an item whose
     * resource reference equals resRef. Unordered children are searched before ordered ones, and
     * nested segments are searched recursively.
     */
    public boolean referencesResource(ResourceRef resRef) {

        for (Sequenceable sequenceable : this.unordered) {

            // Include is tested before ItemRef, so an include is skipped even if it is also an
            // item reference.
            if (sequenceable instanceof Segment) {
                Segment segment = (Segment)sequenceable;
                if (segment.referencesResource(resRef)) {
                    return true;
                }
            } else if (sequenceable instanceof Include) {
                // includes are not checked
            } else if (sequenceable instanceof ItemRef) {
                ItemRef itemRef = (ItemRef)sequenceable;
                // Only local references are looked up in the manifest; all other references are
                // passed over.
                if (itemRef.isLocal()) {
                    Item item = (Item) getManifest().getItem(itemRef);
                    if (item.getResourceRef().equals(resRef)) {
                        return true;
                    }
                }
            }
        }

        // Same checks as the loop above, applied to the ordered children.
        for (Sequenceable sequenceable : this.ordered) {

            if (sequenceable instanceof Segment) {
                Segment segment = (Segment)sequenceable;
                if (segment.referencesResource(resRef)) {
                    return true;
                }
            } else if (sequenceable instanceof Include) {
                // includes are not checked
            } else if (sequenceable instanceof ItemRef) {
                ItemRef itemRef = (ItemRef)sequenceable;
                if (itemRef.isLocal()) {
                    Item item = (Item) getManifest().getItem(itemRef);
                    if (item.getResourceRef().equals(resRef)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // Renders as the id alone.
        return this.getId();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (!(other instanceof Segment))
            return false;
        Segment otherSegment = (Segment) other;

        // Only the inherited identity is compared; title, grain size and children play no part.
        if (!super.equals(otherSegment))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Hash wraps the inherited hash, consistent with equals above.
        result = 31 * result + super.hashCode();
        return result;
    }
}
