/*
 * Represents an AssessmentNode that holds a ContentBlock. Its rows are told apart by the
 * discriminator "content" and share the node hierarchy's storage. The many-to-one link lets
 * several nodes point at the same block. getEntry returns that block, and accept dispatches to the
 * visitor's ContentBlockNode overload.
 */
package edu.cmu.oli.question;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
@DiscriminatorValue("content")
public class ContentBlockNode extends AssessmentNode {
    
    /**
     * The column is nullable in the mapping, but the public constructor refuses null.
     */
    @ManyToOne
    @JoinColumn(name = "content_block_id")
    private ContentBlock contentBlock;

    protected ContentBlockNode() {
    }
    
    public ContentBlockNode(ContentBlock contentBlock) {
        if (contentBlock == null) {
            throw new NullPointerException("'content' cannot be null");
        }
        this.contentBlock = contentBlock;
    }
    
    public ContentBlock getContentBlock() {
        return contentBlock;
    }
    
    @Override
    public Sequenceable getEntry() {
        return contentBlock;
    }

    @Override
    public void accept(AssessmentNodeVisitor visitor) {
        visitor.visit(this);
    }
    
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 7 + contentBlock.hashCode();
        return hash;
    }
    
    @Override
    public boolean equals(Object all) {
        if (all == this) {
            return true;
        }
        else if (all == null) {
            return false;
        }
        else if (!(all instanceof ContentBlockNode)) {
            return false;
        }
        ContentBlockNode other = (ContentBlockNode) all;
        if (!contentBlock.equals(other.getContentBlock())) {
            return false;
        }
        return true;
    }
}
