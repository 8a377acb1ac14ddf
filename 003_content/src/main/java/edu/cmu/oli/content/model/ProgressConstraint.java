package edu.cmu.oli.content.model;

import java.io.Serializable;

/**
 * Describes a constraint on the student's progress in a module. A constraint
 * is a combination of a precondition type and the grain size of that
 * precondition type. Equivalence is decided on precondition type and grain
 * size, ignoring the id and the message.
 *
 */
public final class ProgressConstraint implements Serializable {

    /**
     * Changing this value makes previously serialized constraints unreadable, since Java
     * serialization checks it against the stream.
     */
    private static final long serialVersionUID = 4;

    private String guid;

    /** Optional identifier for this constraint. */
    private final String id;

    private final PreconditionType condition;
    private final GrainSize grainSize;
    private String message;

    /**
     * Builds an anonymous constraint: id stays null, so it equals only other constraints with a
     * null id and the same condition and grain size.
     */
    public ProgressConstraint(final PreconditionType condition,
                              final GrainSize grainSize) {
        if (condition == null) {
            throw new NullPointerException("'condition' cannot be null");
        }
        if (grainSize == null) {
            throw new NullPointerException("'grainSize' cannot be null");
        }
        this.id = null;
        this.condition = condition;
        this.grainSize = grainSize;
    }

    /**
     * Builds a named constraint; unlike the two-argument form, a null id is rejected here, so a
     * non-null id always means one was supplied.
     */
    public ProgressConstraint(final String id,
                              final PreconditionType condition,
                              final GrainSize grainSize) {
        if (id == null) {
            throw new NullPointerException("'id' cannot be null");
        }
        if (condition == null) {
            throw new NullPointerException("'condition' cannot be null");
        }
        if (grainSize == null) {
            throw new NullPointerException("'grainSize' cannot be null");
        }
        this.id = id;
        this.condition = condition;
        this.grainSize = grainSize;
    }

    /**
     * Copy constructor that also carries over the guid and message, which the other constructors
     * leave null.
     */
    public ProgressConstraint(final ProgressConstraint other) {
        if (other == null) {
            throw new NullPointerException("'other' cannot be null");
        }
        this.guid = other.getGuid();
        this.id = other.getId();
        this.condition = other.getCondition();
        this.grainSize = other.getGrainSize();
        this.message = other.getMessage();
    }

    public String getGuid() {
        return this.guid;
    }

    public void setGuid(final String guid) {
        this.guid = guid;
    }

    public String getId() {
        return this.id;
    }

    public PreconditionType getCondition() {
        return this.condition;
    }

    public GrainSize getGrainSize() {
        return this.grainSize;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Returns true if the given constraint has the same precondition type and
     * grain size as this constraint.
     */
    public boolean equivalentTo(final ProgressConstraint cnstrnt) {
        if (cnstrnt == null) {
            throw new NullPointerException("'cnstrnt' cannot be null");
        }
        // Ignores id and message, so two constraints with different ids can be equivalent while
        // still not equal.
        if (!cnstrnt.getCondition().equals(condition)) return false;
        if (!cnstrnt.getGrainSize().equals(grainSize)) return false;
        return true;
    }

    /**
     * Returns true if the given constraint's precondition is more restrictive
     * than this constraint's precondition, or if the given constraint's grain
     * size is smaller.
     */
    public boolean moreRestrictiveThan(final ProgressConstraint cnstrnt) {
        if (cnstrnt == null) {
            throw new NullPointerException("'cnstrnt' cannot be null");
        }
        // Either test alone is enough: a stricter condition at a coarser grain still counts as
        // more restrictive, so this is not a total order and may hold in both directions at once.
        if (cnstrnt.getCondition().moreRestrictiveThan(condition)) return true;
        if (cnstrnt.getGrainSize().smallerThan(grainSize)) return true;
        return false;
    }

    /**
     * Returns true if the given constraint's precondition is less restrictive
     * than this constraint's precondition, or if the given constraint's grain
     * size is larger.
     */
    public boolean lessRestrictiveThan(final ProgressConstraint cnstrnt) {
        if (cnstrnt == null) {
            throw new NullPointerException("'cnstrnt' cannot be null");
        }
        // Like moreRestrictiveThan, either part alone decides, so a constraint can be both more
        // and less restrictive than another.
        if (cnstrnt.getCondition().lessRestrictiveThan(condition)) return true;
        if (cnstrnt.getGrainSize().largerThan(grainSize)) return true;
        return false;
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        // Renders as condition@grainSize; the id and message are left out, so distinct constraints
        // can print the same.
        buf.append(condition).append("@").append(grainSize);
        return buf.toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (! (other instanceof ProgressConstraint)) return false;
        final ProgressConstraint cnstrnt = (ProgressConstraint)other;
        // Unlike equivalentTo, equality also requires matching ids (both null counts as a match);
        // the message and guid never take part.
        if (! cnstrnt.getCondition().equals(condition)) return false;
        if (! cnstrnt.getGrainSize().equals(grainSize)) return false;
        if (id == null) return cnstrnt.getId() == null;
        return id.equals(cnstrnt.getId());
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, keeping equal constraints in the same hash
        // bucket.
        int hash = 17;
        hash = hash * 31 + condition.hashCode();
        hash = hash * 31 + grainSize.hashCode();
        hash = hash * 31 + ((id == null) ? 0 : id.hashCode());
        return hash;
    }
}
