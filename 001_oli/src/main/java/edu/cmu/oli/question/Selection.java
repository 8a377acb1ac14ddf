package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A pool selection specification. This class associates a pool with a
 * {@link SelectionSpec}, but does not have its own selection strategy.
 */
@Entity
@Table(name="selection")
public class Selection implements Sequenceable, Serializable {
    //.....................................................
    // Properties
    //.....................................................
    @Id
    @GeneratedValue
    private Long id; /* Hibernate entity ID */

    /**
     * Never null after construction through a public constructor; the setter rejects null.
     */
    @Column(name="idref", nullable=false)
    private String idref; /* XML ID of the parent pool */

    /**
     * Starts with a default spec so the one-argument constructor and the delegate methods never
     * see a null spec.
     */
    @Embedded 
    private SelectionSpec spec = new SelectionSpec();

    /**
     * Removing a Selection cascades the removal to every SelectionNode that points to it.
     */
    @OneToMany(cascade=CascadeType.REMOVE, mappedBy = "selection")
    private List<SelectionNode> references;

    //.....................................................
    // Constructors
    //.....................................................
    protected Selection() {}
    
    /**
     * Creates a new {@code Selection} with a reference to {@code idref}
     * pool and a default {@code SelectionSpec}.
     * 
     * @param idref the pool XML ID
     */
    public Selection(String idref) {
        setPoolIdref(idref);
    }

    /**
     * Creates a new {@code Selection} with {@code idref} pool reference
     * and {@code spec} selection specification. If any of the arguments
     * is {@code null}, a NullPointerException is thrown;
     * 
     * @param idref the pool XML ID
     * @param spec selection specification
     */
    public Selection(String idref, SelectionSpec spec) {
        setPoolIdref(idref);
        setSelectionSpec(spec);
    }

    /**
     * Creates a selection as a copy of {@code other} pool.
     * @param other the other selection
     */
    public Selection(Selection other) {
        // The spec object is shared with the source, not copied, so later changes through either
        // selection affect both.
        if (other == null)
            throw new NullPointerException("'other' cannot be null");

        setPoolIdref(other.getPoolIdref());
        setSelectionSpec(other.getSelectionSpec());
    }

    //.....................................................
    // Methods
    //.....................................................
    public Long getId() {
        return id;
    }

    /**
     * Gets this selection pool reference ID. The reference ID is the
     * same as the pool XML ID (@link Pool#getId}
     * @return the pool XML ID.
     */
    public String getPoolIdref() {
        return idref;
    }

    /**
     * Sets the pool XML ID (@link Pool#getId}
     *
     * @param idref the pool XML ID
     */
    public void setPoolIdref(String idref) {
        // Rejecting null here keeps hashCode, equals and toString free of null checks on idref.
        if (idref == null)
            throw new NullPointerException("'idref' cannot be null");
        this.idref = idref;
    }

    public SelectionSpec getSelectionSpec() {
        return spec;
    }

    public void setSelectionSpec(SelectionSpec spec) {
        if (spec == null)
            throw new NullPointerException("'spec' cannot be null");

        this.spec = spec;
    }

    //.....................................................
    // SelectionSpec delegate methods
    //.....................................................
    public int getNumber() {
        // Unboxes the spec's Integer, so this throws NullPointerException when the spec number is
        // null.
        return spec.getNumber();
    }

    /**
     * The int is boxed, so a negative value is still rejected by SelectionSpec.setNumber.
     */
    public void setNumber(int number) {
        spec.setNumber(number);
    }

    public SelectionStrategy getSelectionStrategy() {
        return spec.getSelectionStrategy();
    }

    public void setSelectionStrategy(SelectionStrategy strategy) {
        spec.setSelectionStrategy(strategy);
    }

    public ExhaustionPolicy getExhaustionPolicy() {
        return spec.getExhaustionPolicy();
    }

    public void setExhaustionPolicy(ExhaustionPolicy policy) {
        spec.setExhaustionPolicy(policy);
    }

    //.....................................................
    // Sequenceable interface
    //.....................................................
    @Override
    public void accept(SequenceableVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        // Returns only the pool reference; two selections with different specs print the same.
        return idref;
    }

    //.....................................................
    // Object interface
    //.....................................................

    @Override
    public int hashCode() {
        // Matches equals by hashing only idref and spec, never the entity id.
        int hash = 1;
        hash = hash * 7 + idref.hashCode();
        hash = hash * 7 + spec.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj == null)
            return false;
        
        if (!(obj instanceof Selection))
            return false;

        Selection other = (Selection) obj;
        // Relies on idref and spec being non-null, which the setters enforce for instances built
        // through public constructors.
        if (!idref.equals(other.getPoolIdref()))
            return false;

        if (!spec.equals(other.getSelectionSpec()))
            return false;

        return true;
    }
}
