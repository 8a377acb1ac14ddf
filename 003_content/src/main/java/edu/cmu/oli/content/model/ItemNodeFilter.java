package edu.cmu.oli.content.model;

/**
 * Interface to be implemented by objects that implement logic
 * to filter enumerated <code>ItemNode</code> objects.
 * This interface allows navigation conditions to be be specified
 * by traversal routines.
 *
 * @see     ItemNodeIterator
 * @see     ItemNode#traverse(ItemNodeFilter)
 * @see     ItemNode#search(ItemNodeFilter)
 * @see     ItemNode#findAll(ItemNodeFilter)
 */
public interface ItemNodeFilter
{
    /**
     * Should be implemented to indicate whether an <code>ItemNode</code>
     * should be included in the context of a navigational condition. The
     * method returns <code>true</code> to indicate the specified item node
     * should be included or <code>false</code> to indicate that it should
     * be ignored.
     *
     * @param node  the item node to test
     *
     * @return <code>true</code> to indicate the node should be included
     *         and <code>false</code> to indicate it should be ignored
     */
    public boolean accept(ItemNode node);
}
