/*
 * Places an inline pool into an assessment's node structure as one more node kind, stored under
 * the discriminator value inline_pool. getEntry hands back that same pool as the node's
 * sequenceable entry, and equality and hashing rest only on the pool.
 */
package edu.cmu.oli.question;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
@DiscriminatorValue("inline_pool")
public class InlinePoolNode extends AssessmentNode {
    
    /**
     * Many-to-one, so several nodes may share one pool row.
     */
    @ManyToOne
    @JoinColumn(name = "inline_pool_id")
    private InlinePool inlinePool;
    
    /**
     * For the persistence provider only; the pool stays null until loading sets it.
     */
    protected InlinePoolNode() {}
    
    public InlinePoolNode(InlinePool inlinePool) {
        if (inlinePool == null) throw new NullPointerException("'inlinePool' cannot be null");
        
        this.inlinePool = inlinePool;
    }
    
    public InlinePool getInlinePool() {
        return this.inlinePool;
    }
        
    @Override
    public Sequenceable getEntry() {
        return this.inlinePool;
    }
    
    @Override
    public void accept(AssessmentNodeVisitor visitor) {
        visitor.visit(this);
    }
    
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 7 + this.inlinePool.hashCode();
        return hash;
    }
 
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (!(obj instanceof InlinePoolNode)) return false;
        
        InlinePoolNode other = (InlinePoolNode)obj;
        
        if (!this.inlinePool.equals(other.getInlinePool())) return false;
        
        return true;
    }
}
