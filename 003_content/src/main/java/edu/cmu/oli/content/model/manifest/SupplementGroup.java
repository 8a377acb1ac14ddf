/*
 * Groups supplements under an optional title and description. They are kept in a linked hash set,
 * so duplicates by idref are dropped and insertion order is kept. Equality compares the title and
 * then the supplements pair by pair in that order, and hashing folds in the same values in the
 * same order; the description takes part in neither.
 */
package edu.cmu.oli.content.model.manifest;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class SupplementGroup implements Serializable {

    private String title;
    private String description;
    private final Set<Supplement> supplements;

    public SupplementGroup() {
        this.supplements = new LinkedHashSet<Supplement>(8);
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean addSupplement(Supplement sup) {
        if (sup == null) {
            throw new NullPointerException("'sup' cannot be null");
        }
        // Returns false, leaving the order unchanged, when an equal supplement is already present.
        return this.supplements.add(sup);
    }

    public boolean hasSupplement(Supplement sup) {
        if (sup == null) {
            throw new NullPointerException("'sup' cannot be null");
        }
        return this.supplements.contains(sup);
    }

    public int getNumSupplements() {
        return this.supplements.size();
    }

    public Set<Supplement> getSupplements() {
        return Collections.unmodifiableSet(this.supplements);
    }

    public Iterator<Supplement> supplements() {
        return this.getSupplements().iterator();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (!(other instanceof SupplementGroup))
            return false;
        SupplementGroup otherGroup = (SupplementGroup) other;

        // Objects.equals lets two null titles match.
        if (!Objects.equals(otherGroup.getTitle(), title))
            return false;

        // With equal sizes, the paired walk below covers every element of both groups.
        if (otherGroup.getNumSupplements() != getNumSupplements())
            return false;

        Iterator it1 = this.supplements.iterator();
        Iterator it2 = otherGroup.supplements();
        while (it1.hasNext() && it2.hasNext()) {
            // Order matters: the same supplements added in a different order make two groups
            // unequal.
            if (!it1.next().equals(it2.next()))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // A null title contributes 0.
        result = 31 * result + ((title == null) ? 0 : title.hashCode());

        for (Iterator it = this.supplements.iterator(); it.hasNext();) {
            // Each supplement's idref-based hash is folded in insertion order, so the hash follows
            // the same ordering that equals checks.
            result = 31 * result + ((Supplement)it.next()).hashCode();
        }

        return result;
    }
}
