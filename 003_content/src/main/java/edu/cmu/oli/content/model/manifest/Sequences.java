/*
 * Keeps the top-level sequences: an insertion-ordered set of progress constraints, and an ordered
 * list whose entries are either segments of SEQUENCE grain size or non-local item references.
 * Unlike Segment, positions here are 0-based list indices, and adding an entry does not assign a
 * parent. Removal and replacement clear the parent of a displaced segment and renumber or
 * reposition entries so each position matches its index.
 */
package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.GrainSize;
import edu.cmu.oli.content.model.ProgressConstraint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Sequences implements Serializable {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;

    private final Set<ProgressConstraint> prgCnstrnts;
    private final List<Sequenceable> ordered;

    public Sequences() {
    	// A linked set keeps constraints in insertion order and drops duplicates.
    	this.prgCnstrnts = new LinkedHashSet<ProgressConstraint>(8);
    	this.ordered = new ArrayList<Sequenceable>(5);
    }

    public boolean addProgressConstraint(ProgressConstraint prgCnstrnt) {
    	if (prgCnstrnt == null) {
    		throw new NullPointerException("'prgCnstrnt' cannot be null");
    	}
    	return this.prgCnstrnts.add(prgCnstrnt);
    }

    public boolean hasProgressConstraint(ProgressConstraint prgCnstrnt) {
    	if (prgCnstrnt == null) {
    		throw new NullPointerException("'prgCnstrnt' cannot be null");
    	}
    	return this.prgCnstrnts.contains(prgCnstrnt);
    }

    public int getNumProgressConstraints() {
    	return this.prgCnstrnts.size();
    }

    public Set<ProgressConstraint> getProgressConstraints() {
    	return Collections.unmodifiableSet(this.prgCnstrnts);
    }

    public Iterator<ProgressConstraint> progressConstraints() {
    	return this.getProgressConstraints().iterator();
    }

    public void addOrdered(ItemRef itemRef) {
        if (itemRef == null) {
            throw new NullPointerException("'child' cannot be null");
        }
        // Only non-local references may sit at this level; a local one is refused.
        if (itemRef.isLocal()) {
            throw new IllegalArgumentException("item reference is not an include");
        }
        this.ordered.add(itemRef);
        // Position is the entry's index found with indexOf; for a new entry that is the last
        // index, for example 0 after the first add.
        itemRef.setPosition( this.ordered.indexOf(itemRef) );
    }

    public void addOrdered(Segment sequence) {
        // A segment already attached elsewhere is refused, though this method itself does not set
        // the parent.
        if (sequence.parent != null) {
            throw new IllegalArgumentException("node already has parent");
        }
        // Only segments whose grain size equals SEQUENCE belong here.
        if (!sequence.getGrainSize().equals(GrainSize.SEQUENCE)) {
            throw new IllegalArgumentException("segment is not a sequence");
        }
        this.ordered.add(sequence);
        sequence.setPosition(this.ordered.indexOf(sequence));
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

        // The replacement's position field is updated to the index it now occupies.
        Sequenceable previous = this.ordered.set(index, itemRef);
        // Index 0 gives position 0 here, unlike Segment's index plus one, and the new reference's
        // parent is left as it was.
        itemRef.setPosition(index);

        // remove "previous" from this sequence
        if (previous != null) {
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
        return Collections.unmodifiableList(this.ordered);
    }

    public Iterator<Sequenceable> ordered() {
        return this.getOrdered().iterator();
    }
}
