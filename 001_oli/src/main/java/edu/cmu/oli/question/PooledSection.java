package edu.cmu.oli.question;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

/**
 * {@code PooledSection} is a persistent entity that represents a
 * {@link Section} object when that object is in a pool.
 */
@Entity
@DiscriminatorValue("section")
public class PooledSection extends PoolEntry {

    /**
     * Unlike PooledQuestion, this is one-to-one with a full cascade: the Section is owned by this
     * entry and is saved and deleted with it.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "section_id")
    private Section section;

    /**
     * Initializes a newly created {@code PooledSection} object with no data.
     * <p>
     * <strong>Warning:</strong> This constructor should not be used to
     * explicitly create a {@code PooledSection} object. It exists for use by
     * the persistence provider. Instead, use the
     * {@link #PooledSection(Section)} constructor to create a valid, usable
     * {@code PooledSection} object.
     * </p>
     */
    protected PooledSection() {

        // for use by persistence provider only
    }

    /**
     * Initializes a newly created {@code PooledSection} object so that it
     * represents a specified {@link Section} object.
     * 
     * @param section the public {@code Section} object this pooled section
     *        represents
     * @throws NullPointerException if {@code section} is null
     */
    public PooledSection(Section section) {

        if (section == null) {
            throw new NullPointerException("'section' cannot be null");
        }

        // The entry id is taken from the section's sectionId. There is no setter, so the section
        // and the entry id stay in step.
        setEntryId(section.getSectionId());
        this.section = section;
    }

    /**
     * Returns the persistent {@link Section} object this {@code PooledSection}
     * object represents.
     * 
     * @return the {@code Section} object this {@code PooledSection} object
     *         represents
     */
    public Section getSection() {

        return section;
    }

    @Override
    public Poolable getPoolable() {

        return section;
    }

    @Override
    public void accept(PoolEntryVisitor v) {

        // A null visitor throws a NullPointerException here; PooledQuestion.accept skips null
        // instead.
        v.visit(this);
    }

    /**
     * Identity is delegated to the wrapped Section, so two entries wrapping equal sections are
     * equal.
     */
    @Override
    public int hashCode() {

        int hash = 1;

        hash *= 7;
        hash += section.hashCode();

        return hash;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof PooledSection)) {
            return false;
        }

        PooledSection that = (PooledSection) obj;

        if (!(section.equals(that.getSection()))) {
            return false;
        }

        return true;
    }
}
