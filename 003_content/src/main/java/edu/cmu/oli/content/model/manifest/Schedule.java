/*
 * Holds the set of item references that this schedule places before. Set semantics drop
 * duplicates, callers read the references back through a read-only view or its iterator, and
 * equality compares membership only.
 */
package edu.cmu.oli.content.model.manifest;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class Schedule implements Serializable {

    /**
     * Hash set: add returns false for a reference already present by ItemRef.equals, and iteration
     * order is not insertion order.
     */
    private final Set<ItemRef> before;

    public Schedule() {
        this.before = new HashSet<ItemRef>(8);
    }

    public boolean addBefore(ItemRef itemRef) {
        if (itemRef == null) {
            throw new NullPointerException("'itemRef' cannot be null");
        }
        return this.before.add(itemRef);
    }

    public boolean isBefore(ItemRef itemRef) {
        if (itemRef == null) {
            throw new NullPointerException("'itemRef' cannot be null");
        }
        return this.before.contains(itemRef);
    }

    public int getNumBefore() {
        return this.before.size();
    }

    public Set<ItemRef> getBefore() {
        return Collections.unmodifiableSet(this.before);
    }

    public Iterator before() {
        return this.getBefore().iterator();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (!(other instanceof Schedule))
            return false;
        Schedule otherSchedule = (Schedule) other;

        // Equal sizes plus every element of this set being found in the other means both sets hold
        // the same references.
        if (otherSchedule.getNumBefore() != getNumBefore())
            return false;

        for (Iterator it = this.before(); it.hasNext();) {
            if (!otherSchedule.isBefore((ItemRef)it.next()))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 17;

        // Folds each reference's hash into 17 with the multiply-by-31 step, so an empty schedule
        // hashes to 17.
        for (Iterator it = this.before(); it.hasNext();) {
            result = 31 * result + ((ItemRef)it.next()).hashCode();
        }

        return result;
    }
}
