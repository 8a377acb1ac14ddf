/*
 * Embeds in the owning row the settings for drawing questions from a pool: how many to draw, the
 * SelectionStrategy, the ExhaustionPolicy and the SelectionScope, with defaults of 1, RANDOM, FAIL
 * and RESOURCE. Setters guard their values and the copy constructor goes through them, so a copy
 * passes the same checks. Selection embeds one instance and forwards its number, strategy and
 * exhaustion accessors to it. Equality and hashing span all four settings.
 */
package edu.cmu.oli.question;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.AccessType;

/**
 * The pool selection specification.
 */

@Embeddable
@AccessType("field")
public class SelectionSpec implements Serializable {
    //.....................................................
    // Properties
    //.....................................................

    @Column(name="`number`", nullable=true)
    private Integer number = 1;

    /**
     * Enums are stored by constant name in columns of up to 25 characters, so renaming a constant
     * breaks existing rows while reordering constants does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name="strategy", nullable=false, length=25)
    private SelectionStrategy strategy = SelectionStrategy.RANDOM;

    @Basic(optional=false)
    @Enumerated(EnumType.STRING)
    @Column(name="exhaustion", nullable=false, length=25)
    private ExhaustionPolicy exhaustion = ExhaustionPolicy.FAIL;

    @Basic(optional=false)
    @Enumerated(EnumType.STRING)
    @Column(name="scope", nullable=false, length=25)
    private SelectionScope scope = SelectionScope.RESOURCE;

    //.....................................................
    // Constructors
    //.....................................................
    public SelectionSpec() {
        // no action
    }

    /**
     * Creates a copy of {@code other} object.
     * @param other the source pool specification
     */
    public SelectionSpec(SelectionSpec other) {
        if (other == null)
            throw new NullPointerException("'other' cannot be null");

        // Copying goes through the setters and getSelectionScope, so a source whose scope is null
        // makes this constructor throw NullPointerException.
        setNumber(other.getNumber());
        setSelectionStrategy(other.getSelectionStrategy());
        setExhaustionPolicy(other.getExhaustionPolicy());
        setSelectionScope(other.getSelectionScope());
        
    }

    //.....................................................
    // Methods
    //.....................................................

    /**
     * Gets the number of selected questions.
     * @return the selected questions number
     */
    public Integer getNumber() {
        return number;
    }

    /**
     * Sets the number of questions to select.
     * @param number the number of questions to select
     */
    public void setNumber(Integer number) {
        // Null is accepted and stored; only negative values are rejected, so setNumber(0) succeeds
        // while setNumber(-1) throws IllegalArgumentException.
        if ((number != null) && (number.intValue() < 0))
            throw new IllegalArgumentException(
                "number must be greater than zero"
            );
        this.number = number;
    }

    public SelectionStrategy getSelectionStrategy() {
        return strategy;
    }

    public void setSelectionStrategy(SelectionStrategy strategy) {
        if (strategy == null)
            throw new NullPointerException("'strategy' cannot be null");

        this.strategy = strategy;
    }

    /**
     * Gets the exhaustion policy to be enforced with the pool runs out of 
     * questions.
     *
     * @return the exhaustion policy
     */
    public ExhaustionPolicy getExhaustionPolicy() {
        return exhaustion;
    }

    /**
     * Sets the exhaustion policy to be enforced with the pool runs out of 
     * questions.
     *
     * @param exhaustion the exhaustion policy
     */
    public void setExhaustionPolicy(ExhaustionPolicy exhaustion) {
        if (exhaustion == null)
            throw new NullPointerException("'policy' cannot be null");

        this.exhaustion = exhaustion;
    }

    public SelectionScope getSelectionScope() {
        // The setter below accepts null, so this check is where a missing scope surfaces, as a
        // NullPointerException when it is read.
        if (scope == null)
            throw new NullPointerException("'scope' cannot be null");

        return scope;
    }

    public void setSelectionScope(SelectionScope scope) {
        this.scope = scope;
    }

    //.....................................................
    // Object interface
    //.....................................................
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Produces [number, strategy, exhaustion, scope]; a null number appends as the text null.
        buffer.append('[').append(number).append(", ");
        buffer.append(strategy).append(", ");
        buffer.append(exhaustion).append(", ");
        buffer.append(scope).append(']');
        return buffer.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof SelectionSpec)) {
            return false;
        }

        final SelectionSpec other = (SelectionSpec) obj;
        // number is an Integer, so it needs a null-aware equals; the three enum fields compare by
        // reference, which is exact for enum constants.
        if ((this.number == null && other.number != null) ||
            (this.number != null && !this.number.equals(other.number))) {
            return false;
        }

        if (this.strategy != other.strategy) {
            return false;
        }

        if (this.exhaustion != other.exhaustion) {
            return false;
        }

        if (this.scope != other.scope) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Enum.hashCode is the identity hash, so these values differ between JVM runs and must not
        // be stored or compared across processes.
        int hash = 7;
        hash = 37 * hash + ((this.number != null) ? this.number.hashCode() : 0);
        hash = 37 * hash + ((this.strategy != null) ? this.strategy.hashCode() : 0);
        hash = 37 * hash + ((this.exhaustion != null) ? this.exhaustion.hashCode() : 0);
        hash = 37 * hash + ((this.scope != null) ? this.scope.hashCode() : 0);
        return hash;
    }
}
