package edu.cmu.oli.content.model;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Depth-first pre-order iterator over item nodes. 'stack' keeps the suspended iterators of the
 * ancestor levels, and 'current' iterates the level being scanned.
 */
public class ItemNodeIterator implements Iterator
{
    private final ItemNodeFilter filter;
    private final boolean searchMode;
    private Iterator current = null;
    /**
     * Stays -1 until the first call to nextItemNode; the accessors that need a position reject
     * that state.
     */
    private int position = -1;
    private ItemNode nextNode = null;
    private ItemNode currentNode = null;
    private final LinkedList stack = new LinkedList();

    public ItemNodeIterator(Organization org) {
        super();
        if (org == null) {
            throw new NullPointerException("'org' cannot be null");
        }
        this.current = org.topLevelNodes();
        this.filter = null;
        this.searchMode = true;
    }

    public ItemNodeIterator(Organization org,
                            ItemNodeFilter filter,
                            boolean searchMode) {
        super();
        if (org == null) {
            throw new NullPointerException("'org' cannot be null");
        }
        this.current = org.topLevelNodes();
        this.filter = filter;
        this.searchMode = searchMode;
    }

    public ItemNodeIterator(ItemNode node) {
        super();
        if (node == null) {
            throw new NullPointerException("'itemNode' cannot be null");
        }
        this.current = node.memberNodes();
        this.filter = null;
        this.searchMode = true;
        // The start node is preset as the next element, so it is returned first without being
        // passed to the filter.
        nextNode = node;
    }
    
    public ItemNodeIterator(ItemNode node,
                            ItemNodeFilter filter,
                            boolean searchMode) {
        super();
        if (node == null) {
            throw new NullPointerException("'itemNode' cannot be null");
        }
        this.current = node.memberNodes();
        this.filter = filter;
        this.searchMode = searchMode;
        nextNode = node;
    }
    /**
     * Returns whether the iteration has more item nodes.
     *
     * @return <code>true</code> if there is a next <code>ItemNode</code>
     */
    public boolean hasNext()
    {
        if (nextNode == null)
        {
            return findNext();
        }
        else
        {
            return true;
        }
    }

    /**
     * Returns the next <code>ItemNode</code> in the iteration.
     *
     * @return the next <code>ItemNode</code> in the iteration
     */
    public Object next()
    {
        return this.nextItemNode();
    }
    /**
     * Not supported.
     *
     * @exception UnsupportedOperationException always
     */
    public void remove()
    {
        throw new UnsupportedOperationException("remove operation is not supported");
    }

    /**
     * Returns value of navigation constraint for the current
     * iterator instance. Might return null.
     *
     * @return navigational filter
     */
    public ItemNodeFilter getFilter()
    {
        return filter;
    }

    /**
     * Returns the next <code>ItemNode</code> in the iteration.
     *
     * @return the next <code>ItemNode</code> in the iteration
     */
    public ItemNode nextItemNode()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException("iteration has no more elements");
        }
        ItemNode node = nextNode;
        position++;
        nextNode = null;
        currentNode = node;
        return node;
    }

    /**
     * Returns depth of current <code>ItemNode</code> iteration.
     *
     * @return depth of current iteration context
     */
    public int getDepth()
    {
        if (position < 0) {
            throw new IllegalStateException("next method has not yet been called");
        }
        // Descending pushes the parent level, so a found node already has its own level on the
        // stack. For an organization, a top-level node gives 1 - 1 = 0 and its child gives 1.
        // hasNext can advance the stack, so read the depth before calling it.
        return stack.isEmpty() ? 0 : stack.size() - 1;
    }

    /**
     * Returns the zero-based overall iteration position.
     *
     * @return the zero-based overall iteration position
     */
    public int getOverallPosition()
    {
        if (position < 0) {
            throw new IllegalStateException("next method has not yet been called");
        }
        return position;
    }

    /**
     * Searches item hierarchy from the current position for the first <code>ItemNode</code>
     * that the specified <code>ItemNodeFilter</code> accepts.
     *
     * @param   criteria a reference to object implementing <code>ItemNodeFilter</code>
     *          interface used to select the requested <code>ItemNode</code> object.
     *          This <code>ItemNodeFilter</code> can be independent of iteration filter.
     *
     *
     * @return  reference to requested <code>ItemNode</code> object or null
     * if no matching <code>ItemNode</code> object was found
     */
    public ItemNode searchFromCurrentNode(ItemNodeFilter criteria) {
        if (position < 0) {
            throw new IllegalStateException("next method has not yet been called");
        }
        if (criteria == null) {
            throw new NullPointerException("'criteria' cannot be null");
        }
        ItemNodeIterator iter = new ItemNodeIterator(currentNode, filter, false);
        while (iter.hasNext()) {
            ItemNode node = iter.nextItemNode();
            if (criteria.accept(node)) {
                return node;
            }
        }
        return null;
    }

    private boolean findNext()
    {
        // A node is returned when there is no filter or the filter accepts it.
        // Traversal continues into the children of a node if the iterator is
        // in searchMode or if the filter accepts the node.

        while (current != null && nextNode == null) {
            if (current.hasNext()) {
                ItemNode node = (ItemNode)current.next();
                // With no filter every node is accepted.
                if (filter == null || filter.accept(node)) {
                    nextNode = node;
                }
                // Descends into accepted nodes always, and into rejected nodes only in search
                // mode. Otherwise a rejected subtree is skipped.
                if (nextNode != null || searchMode) {
                    stack.addFirst(current);
                    current = node.memberNodes();
                }
            }
            else if (!stack.isEmpty()) {
                // The current level is exhausted, so scanning resumes at the parent level after
                // the subtree.
                current = (Iterator)stack.removeFirst();
            }
            else {
                current = null;
            }
        }
        return (nextNode != null);
    }
}
