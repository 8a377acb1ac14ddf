/*
 * Persists a pool reference together with an embedded selection spec, as one entry that an
 * assessment sequence can hold and visit. The number, selection strategy and exhaustion policy
 * accessors all pass straight through to the embedded spec, so the spec object is the one place
 * those settings live. Equality and hashing combine spec and pool, so two instances with equal
 * spec and pool compare equal whatever their ids.
 */
package edu.cmu.oli.question;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "inline_pool")
public class InlinePool implements Sequenceable, Serializable {
    
    @Id
    @GeneratedValue
    private Long id;

    @Embedded
    private SelectionSpec spec;
    
    /**
     * Persist, merge and remove all cascade to the pool, and the join column is not nullable, so a
     * row cannot be saved without a pool.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "pool_id", nullable = false)
    private Pool pool;
    
    /**
     * Used by the persistence provider; the spec starts as a fresh default so the pass-through
     * accessors have a spec to work on before loading fills it in.
     */
    protected InlinePool() {
        this.spec = new SelectionSpec();
    }
    
    public InlinePool(Pool pool) {
        this.spec = new SelectionSpec();
        this.setPool(pool);
    }
    
    /**
     * Sets the pool before the spec; a null for either argument throws NullPointerException from
     * its setter.
     */
    public InlinePool(Pool pool, SelectionSpec spec) {
        this.setPool(pool);
        this.setSelectionSpec(spec);
    }
    
    public Long getId() {
        return this.id;
    }
    
    public SelectionSpec getSelectionSpec() {
        return this.spec;
    }
    
    public void setSelectionSpec(SelectionSpec spec) {
        if (spec == null) throw new NullPointerException("'spec' cannot be null");
        
        this.spec = spec;
    }

    public int getNumber() {
        return this.spec.getNumber();
    }

    public void setNumber(int number) {
        this.spec.setNumber(number);
    }

    public SelectionStrategy getSelectionStrategy() {
        return this.spec.getSelectionStrategy();
    }
    
    public void setSelectionStrategy(SelectionStrategy strategy) {
        this.spec.setSelectionStrategy(strategy);
    }
    
    public ExhaustionPolicy getExhaustionPolicy() {
        return this.spec.getExhaustionPolicy();
    }
    
    public void setExhaustionPolicy(ExhaustionPolicy policy) {
        this.spec.setExhaustionPolicy(policy);
    }
    
    public Pool getPool() {
        return this.pool;
    }
    
    public void setPool(Pool pool) {
        if (pool == null) throw new NullPointerException("'pool' cannot be null");
        
        this.pool = pool;
    }    
        
    @Override
    public void accept(SequenceableVisitor visitor) {
        visitor.visit(this);
    }   
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append(this.pool).append(" ");
        sb.append(this.spec);
        
        return sb.toString();
    }   

    /**
     * Assumes spec and pool are both set, which the public constructors guarantee; with multiplier
     * 7 the result is (7 + spec hash) * 7 + pool hash.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 7 + this.spec.hashCode();
        hash = hash * 7 + this.pool.hashCode();
        return hash;
    }
 
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (!(obj instanceof InlinePool)) return false;
        
        InlinePool other = (InlinePool)obj;
        
        if (!this.spec.equals(other.getSelectionSpec())) return false;
        if (!this.pool.equals(other.getPool())) return false;
        
        return true;
    }

}
