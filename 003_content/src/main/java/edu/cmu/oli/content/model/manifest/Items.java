/*
 * Keeps items in the order they were added, alongside a package reference that is null until set.
 * Only addItem changes the list, rejecting null, since items() iterates an unmodifiable view.
 */
package edu.cmu.oli.content.model.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered collection of items, with the package reference that their resource references
 * default to.
 */
public final class Items implements Serializable {

    private PackageRef pkgRef;
    private final List<Item> items;

    public Items() {
        this.items = new ArrayList<Item>();
    }

    public boolean hasPackageRef() {
        return this.pkgRef != null;
    }

    public PackageRef getPackageRef() {
        return this.pkgRef;
    }

    public void setPackageRef(PackageRef pkgRef) {
        // Passing null clears the reference, so hasPackageRef returns false again.
        this.pkgRef = pkgRef;
    }

    public void addItem(Item item) {
        if (item == null) {
            throw new NullPointerException("'item' cannot be null");
        }
        // Repeats are kept, as the list does not check for equal items.
        this.items.add(item);
    }

    public int getNumItems() {
        return this.items.size();
    }

    public Iterator<Item> items() {
        return Collections.unmodifiableList(this.items).iterator();
    }
}
