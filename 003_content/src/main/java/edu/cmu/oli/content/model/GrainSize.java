package edu.cmu.oli.content.model;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Definition of grain sizes allowed in content structures.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GrainSize
        implements Comparable, Serializable {

    /**
     * The size values 1 to 5 must match the order of the values list, because the methods below
     * index it by size.
     */
    private static final long serialVersionUID = 4L;
    public static final GrainSize SEQUENCE = new GrainSize("sequence", 5);
    public static final GrainSize UNIT = new GrainSize("unit", 4);
    public static final GrainSize MODULE = new GrainSize("module", 3);
    public static final GrainSize SECTION = new GrainSize("section", 2);
    public static final GrainSize ITEM = new GrainSize("item", 1);
    private static final ArrayList values = new ArrayList(5);

    static {

        // ascending order: each grain size sits at index (size - 1)
        values.add(ITEM);
        values.add(SECTION);
        values.add(MODULE);
        values.add(UNIT);
        values.add(SEQUENCE);
    }
    
    /**
     * Only id is bound to XML; size comes back through readResolve.
     */
    @XmlElement(name = "id")
    private String id;

    /**
     * Int representing relative size. This member does not go to persistent
     * storage. It is only used for implementing defined behaviors. TODO: Is
     * there a better way of doing this?
     */
    private transient int size;

    private GrainSize(final String id, final int size) {
        this.id = id;
        this.size = size;
    }

    /**
     * JAXB constructor; instances built here have size 0 until they are resolved, so range queries
     * on them are wrong.
     */
    protected GrainSize() {
    }

    public String getId() {
        return id;
    }

    /**
     * Returns a collection of ids for this grain size and all
     * greater ones.
     *
     * @return A collection of ids for this grain size and all
     * greater ones.
     */
    public Collection getLargerOrEqualGrainSizeIds() {
        final int sz = values.size();
        // ITEM (size 1) starts at index 0 and yields all five ids; SEQUENCE starts at index 4 and
        // yields one.
        final int start = size - 1;
        final int stop = sz;

        final int capacity = stop - start;

        if (capacity > 0) {
            // The capacity is only a hint; the list still grows to hold stop - start elements.
            final ArrayList coll = new ArrayList(start);

            for (int i = start; i < stop; i++) {
                coll.add(((GrainSize) values.get(i)).getId());
            }

            return coll;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns a collection of instances of {@code GrainSize} for this grain
     * size and all greater ones.
     *
     * @return A collection of instances of {@code GrainSize} for this grain
     * size and all greater ones.
     */
    public Collection getLargerOrEqualGrainSizes() {
        final int sz = values.size();
        final int start = size - 1;
        final int stop = sz;

        final int capacity = stop - start;

        if (capacity > 0) {
            final ArrayList coll = new ArrayList(start);

            for (int i = start; i < stop; i++) {
                coll.add((GrainSize) values.get(i));
            }

            return coll;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns a collection of ids for all grain sizes greater
     * than the current one.
     *
     * @return A collection of ids for all grain sizes greater
     * than the current one.
     */
    public Collection getLargerGrainSizeIds() {
        final int sz = values.size();
        // Starting at index size skips this grain itself: MODULE (3) yields UNIT and SEQUENCE.
        final int start = size;
        final int stop = sz;

        final int capacity = stop - start;

        if (capacity > 0) {
            final ArrayList coll = new ArrayList(capacity);

            for (int i = start; i < stop; i++) {
                coll.add(((GrainSize) values.get(i)).getId());
            }

            return coll;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns a collection of instances of {@code GrainSize} that
     * are larger than the current one.
     *
     * @return A collection of instances of {@code GrainSize} that
     * are larger than the current one.
     */
    public Collection getLargerGrainSizes() {
        final int sz = values.size();
        final int start = size;
        final int stop = sz;

        final int capacity = stop - start;

        if (capacity > 0) {
            final ArrayList coll = new ArrayList(capacity);

            for (int i = start; i < stop; i++) {
                coll.add(values.get(i));
            }

            return coll;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns true if the current grain size is larger than another one.
     *
     * @param grainSize the grain size to evaluate against. Required.
     * @return true if larger, otherwise false
     */
    public boolean largerThan(final GrainSize grainSize) {
        if (grainSize == null) {
            throw new NullPointerException("'grainSize' cannot be null");
        }

        return this.size > grainSize.size;
    }

    /**
     * Returns a collection of ids for all grain sizes smaller
     * than the current one.
     *
     * @return A collection of ids for all grain sizes smaller
     * than the current one.
     */
    public Collection getSmallerGrainSizeIds() {
        // The output runs in descending order: MODULE yields SECTION, then ITEM. ITEM yields an
        // empty list.
        final int start = size - 1;
        final int stop = 0;

        final int capacity = start;

        if (capacity > 0) {
            final ArrayList coll = new ArrayList(capacity);

            for (int i = start - 1; i >= stop; i--) {
                coll.add(((GrainSize) values.get(i)).getId());
            }

            return coll;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns a collection of instances of {@code GrainSize} that
     * are smaller than the current one.
     *
     * @return A collection of instances of {@code GrainSize} that
     * are smaller than the current one.
     */
    public Collection getSmallerGrainSizes() {
        final int start = size - 1;
        final int stop = 0;

        final int capacity = start;

        if (capacity > 0) {
            final ArrayList coll = new ArrayList(capacity);

            for (int i = start - 1; i >= stop; i--) {
                coll.add(values.get(i));
            }

            return coll;
        } else {
            return Collections.emptyList();
        }
    }
    
    /**
     * Returns the grainsize immediate smaller than this grain size.
     *
     * @return The immediate smaller grain size; {@code null} if this grain size
     * is ITEM.
     */
    public GrainSize getNextSmallerGrainSize() {
        if (this == getSmallestGrainSize()) {
            return null;
        } else {
            // Index size - 2 is the grain one below: UNIT (4) gives index 2, which is MODULE.
            return (GrainSize) values.get(size - 2);
        }
    }

    /**
     * Returns a collection of ids for this grain size and all
     * smaller ones.
     *
     * @return A collection of ids for this grain size and all
     * smaller ones.
     */
    public Collection getSmallerOrEqualGrainSizeIds() {
        // Includes this grain and runs descending: SECTION yields SECTION, then ITEM.
        final int start = size - 1;
        final int stop = 0;

        final int capacity = start + 1;

        if (capacity > 0) {
            final ArrayList coll = new ArrayList(capacity);

            for (int i = start; i >= stop; i--) {
                coll.add(((GrainSize) values.get(i)).getId());
            }

            return coll;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns a collection of instances of {@code GrainSize} for this grain
     * size and all smaller ones.
     *
     * @return A collection of instances of {@code GrainSize} for this grain
     * size and all smaller ones.
     */
    public Collection getSmallerOrEqualGrainSizes() {
        final int start = size - 1;
        final int stop = 0;

        final int capacity = start + 1;

        if (capacity > 0) {
            final ArrayList coll = new ArrayList(capacity);

            for (int i = start; i >= stop; i--) {
                coll.add(values.get(i));
            }

            return coll;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns true if the current grain size is smaller than another one.
     *
     * @param grainSize the grain size to evaluate against. Required.
     * @return true if smaller, otherwise false
     */
    public boolean smallerThan(final GrainSize grainSize) {
        if (grainSize == null) {
            throw new NullPointerException("'grainSize' cannot be null");
        }

        return this.size < grainSize.size;
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public int compareTo(final Object o) {
        final GrainSize other = (GrainSize) o;
        // The subtraction cannot overflow, since sizes range from 1 to 5.
        return this.size - other.size;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof GrainSize)) {
            return false;
        }

        // Compares ids only, consistent with hashCode.
        return ((GrainSize) o).getId().equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Returns the largest grain size.
     *
     * @return the largest grain size.
     */
    public static GrainSize getLargestGrainSize() {
        return GrainSize.SEQUENCE;
    }

    /**
     * Returns the smallest grain size.
     *
     * @return the smallest grain size.
     */
    public static GrainSize getSmallestGrainSize() {
        return GrainSize.ITEM;
    }

    /**
     * Returns all grain sizes in unmodifiable ascending order.
     *
     * @return all grain sizes in unmodifiable ascending order.
     */
    public static Collection values() {
        return Collections.unmodifiableList(values);
    }

    public static GrainSize valueOf(final String id) {
        if (GrainSize.SEQUENCE.getId().equals(id)) {
            return GrainSize.SEQUENCE;
        } else if (GrainSize.UNIT.getId().equals(id)) {
            return GrainSize.UNIT;
        } else if (GrainSize.MODULE.getId().equals(id)) {
            return GrainSize.MODULE;
        } else if (GrainSize.SECTION.getId().equals(id)) {
            return GrainSize.SECTION;
        } else if (GrainSize.ITEM.getId().equals(id)) {
            return GrainSize.ITEM;
        }

        // Null also ends here.
        throw new IllegalArgumentException("unsupported grain size: " + id);
    }

    /**
     * Returns the shared constant so that the transient size, and identity checks such as
     * getNextSmallerGrainSize, still work.
     */
    private Object readResolve() throws ObjectStreamException {
        return GrainSize.valueOf(id);
    }
}
