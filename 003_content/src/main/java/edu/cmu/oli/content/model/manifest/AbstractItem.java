/*
 * Holds the state an organization manifest entry carries: a fixed manifest and id, settable scalar
 * fields, and four collections that only grow through the add methods. Dependencies, preconditions
 * and loose supplements sit in insertion-ordered sets, so a duplicate add returns false and leaves
 * the set unchanged, while supplement groups are a list that keeps repeats. Readers get iterators
 * over unmodifiable views, so removal through them throws and the collections change only by
 * adding.
 */
package edu.cmu.oli.content.model.manifest;

import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.ScoringMode;
import edu.cmu.oli.preference.model.manifest.PreferenceValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The part that items and segments of an organization manifest share: an id unique within the
 * manifest, scoring, purpose, duration, preferences, schedule, dependencies, preconditions and
 * supplements. Identity for equals and hashCode is the id.
 */
public abstract class AbstractItem extends Sequenceable implements Serializable {

    private final OrganizationManifest manifest;
    private final String id;
    private ScoringMode scoringMode;
    private Purpose purpose;
    private Integer duration;
    private PreferenceValue[] prefValues;
    private Schedule schedule;

    private final Set<Dependency> dependencies;
    private final Set<Precondition> preconditions;
    private final List<SupplementGroup> supplementGroups;
    private final Set<Supplement> supplements;

    /**
     * The scoring mode starts as {@link ScoringMode#DEFAULT}.
     *
     * @param manifest the manifest this item belongs to.
     * @param id the id of this item.
     * @throws NullPointerException if {@code id} is {@code null}.
     */
    public AbstractItem(OrganizationManifest manifest, String id) {
        // The id is checked before any field is set because equals and hashCode dereference it;
        // the manifest is not checked and may be null.
        if (id == null) {
            throw new NullPointerException("'id' cannot be null");
        }

        this.manifest = manifest;
        this.id = id;
        this.scoringMode = ScoringMode.DEFAULT;
        // The numbers are initial capacities only; the collections grow past them as entries are
        // added.
        this.dependencies = new LinkedHashSet<Dependency>(4);
        this.preconditions = new LinkedHashSet<Precondition>(4);
        this.supplementGroups = new ArrayList<SupplementGroup>(2);
        this.supplements = new LinkedHashSet<Supplement>(4);
    }

    public String getId() {
        return this.id;
    }

    public OrganizationManifest getManifest() {
        return this.manifest;
    }

    public ScoringMode getScoringMode() {
        return this.scoringMode;
    }

    public void setScoringMode(ScoringMode scoringMode) {
        this.scoringMode = scoringMode;
    }

    public Purpose getPurpose() {
        return this.purpose;
    }

    public void setPurpose(Purpose purpose) {
        this.purpose = purpose;
    }

    public Integer getDuration() {
        return this.duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public PreferenceValue[] getPreferenceValues() {
        return this.prefValues;
    }

    /**
     * The array is stored and later returned as the same reference, so changes the caller makes to
     * it show through getPreferenceValues.
     */
    public void setPreferenceValues(PreferenceValue[] prefValues) {
        this.prefValues = prefValues;
    }

    public Schedule getSchedule() {
        return this.schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public boolean addDependency(Dependency dep) {
        if (dep == null) {
            throw new NullPointerException("'dep' cannot be null");
        }
        // Duplicates follow Dependency.equals, idref plus type: adding a dependency on "a" of one
        // type twice returns true then false, while the same idref with another type is kept.
        return this.dependencies.add(dep);
    }

    public int getNumDependencies() {
        return this.dependencies.size();
    }

    public Iterator<Dependency> dependencies() {
        // Calling remove on the returned iterator throws UnsupportedOperationException, and since
        // the view is over the live set, adding a dependency while iterating can make the next
        // step fail.
        return Collections.unmodifiableSet(this.dependencies).iterator();
    }

    public boolean addPrecondition(Precondition pre) {
        if (pre == null) {
            throw new NullPointerException("'pre' cannot be null");
        }
        return this.preconditions.add(pre);
    }

    public int getNumPreconditions() {
        return this.preconditions.size();
    }

    public Iterator<Precondition> preconditions() {
        return Collections.unmodifiableSet(this.preconditions).iterator();
    }

    public void addSupplementGroup(SupplementGroup group) {
        if (group == null) {
            throw new NullPointerException("'group' cannot be null");
        }
        // Unlike the sets, the list does not drop duplicates: adding the same group twice counts
        // its supplements twice in getNumSupplements.
        this.supplementGroups.add(group);
    }

    public boolean addSupplement(Supplement sup) {
        if (sup == null) {
            throw new NullPointerException("'sup' cannot be null");
        }
        return this.supplements.add(sup);
    }

    /**
     * Counts the supplements of the groups and those outside any group.
     */
    public int getNumSupplements() {
        // For two loose supplements and groups holding three and one, n starts at 2 and ends at 6.
        int n = this.supplements.size();
        for (SupplementGroup group : this.supplementGroups) {
            n += group.getNumSupplements();
        }
        return n;
    }

    public Iterator<SupplementGroup> supplementGroups() {
        return Collections.unmodifiableList(this.supplementGroups).iterator();
    }

    /**
     * Iterates over the supplements outside any group.
     */
    public Iterator<Supplement> supplements() {
        return Collections.unmodifiableSet(this.supplements).iterator();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        // An instanceof test rather than a class check lets different subclasses with the same id
        // compare equal here; Item narrows this by requiring the other side to be an Item.
        if (!(other instanceof AbstractItem))
            return false;

        return this.id.equals(((AbstractItem) other).getId());
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Built from the id alone, matching equals, so entries equal by id share a hash code.
        result = 31 * result + this.id.hashCode();
        return result;
    }
}
