package edu.cmu.oli.content.model;

import edu.cmu.oli.common.util.CompositeIterator;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>ItemNodeSet</code> class represents a group of
 * item nodes identified by a GUID.
 * <p>
 * An item node set contains zero or more of item nodes that are
 * either <em>ordered</em> or <em>unordered</em>.
 */
public final class ItemNodeSet
    implements Serializable
{
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 2L;

    /**
     * The only field written by defaultWriteObject. The member lists are written by hand in
     * writeObject.
     */
    private String guid;
    private transient List ordered;
    private transient List unordered;

    public ItemNodeSet() {
        super();
        ordered = new ArrayList();
        unordered = new ArrayList();
    }

    /**
     * The counts are only initial capacities, and both must be zero or greater.
     */
    public ItemNodeSet(int orderedNum,int unrderedNum) {
        super();
        if (orderedNum < 0) {
            throw new IllegalArgumentException("number of " +
                                               "ordered nodes must be >= zero");
        }
        if (unrderedNum < 0) {
            throw new IllegalArgumentException("number of " +
                                               "unordered nodes must be >= zero");
        }
        ordered =  new ArrayList(orderedNum);
        unordered = new ArrayList(unrderedNum);
    }

    /**
     * Returns the GUID of the item set.
     *
     * @return the item set GUID
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Sets the GUID of the item set.
     *
     * @param guid  the item set GUID
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Append a node to the ordered <code>ItemNode</code> objects
     * of this <code>ItemNodeSet</code> object.
     *
     * @param node  the item node to append
     *
     * @exception NullPointerException if 'node' is <code>null</code>
     */
    public void appendOrderedNode(ItemNode node) {
        if (node == null) {
            throw new NullPointerException("'node' cannot be null");
        }
        // Duplicates are not checked, so the same node can appear more than once.
        ordered.add(node);
    }

    /**
     * Returns the number of ordered <code>ItemNode</code> objects
     * that are members of the item set.
     *
     * @return the number of ordered <code>ItemNode</code> objects
     * that are members of the item set
     */
    public int getNumOrderedNodes() {
        return ordered.size();
    }

    /**
     * Returns the ordered <code>ItemNode</code> object at the
     * specified index of the item set. The number of ordered item
     * set can be obtained by calling the
     * <code>getNumOrderedNodes()</code> method.
     *
     * @return the ordered <code>ItemNode</code> object at the
     * specified index of the item set
     */
    public ItemNode getOrderedNode(int index) {
        // Throws ArrayIndexOutOfBoundsException instead of the list's own
        // IndexOutOfBoundsException.
        if ((index < 0) || (index >= ordered.size())) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return (ItemNode)ordered.get(index);
    }

    /**
     * Returns a view of the ordered collection of item set of this item
     * set. If the ordered collection is empty then an empty
     * list is returned.
     *
     * @return the view of the member ordered item nodes.
     */
    public List getOrderedNodes() {
        // Read-only but live: later appends show through. An iterator taken from it fails with
        // ConcurrentModificationException if a node is appended during iteration.
        return Collections.unmodifiableList(ordered);
    }

    /**
     * Gets an iterator over the ordered <code>ItemNode</code> objects
     * comprising this item set.
     *
     * @return an <code>Iterator</code> over the ordered item set.
     */
    public Iterator orderedNodes() {
        return getOrderedNodes().iterator();
    }

    /**
     * Append a node to the unordered <code>ItemNode</code> objects
     * of this <code>ItemNodeSet</code> object.
     *
     * @param node  the item node to append
     *
     * @exception NullPointerException if 'node' is <code>null</code>
     */
    public void appendUnorderedNode(ItemNode node) {
        if (node == null) {
            throw new NullPointerException("'node' cannot be null");
        }
        unordered.add(node);
    }

    /**
     * Returns the number of unordered <code>ItemNode</code> objects
     * that are members of the item set.
     *
     * @return the number of unordered <code>ItemNode</code> objects
     * that are members of the item set
     */
    public int getNumUnorderedNodes() {
        return unordered.size();
    }

    /**
     * Returns the unordered <code>ItemNode</code> object at the
     * specified index of the item set. The number of unordered item
     * set can be obtained by calling the
     * <code>getNumUnorderedNodes()</code> method.
     *
     * @return the unordered <code>ItemNode</code> object at the
     * specified index of the item set
     */
    public ItemNode getUnorderedNode(int index) {
        if ((index < 0) || (index >= unordered.size())) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return (ItemNode)unordered.get(index);
    }

    /**
     * Returns a view of the unordered collection of item set of this item
     * set. If the unordered collection is empty then an empty
     * list is returned.
     *
     * @return the view of the member unordered item nodes.
     */
    public List getUnorderedNodes() {
        return Collections.unmodifiableList(unordered);
    }

    /**
     * Gets an iterator over the unordered <code>ItemNode</code> objects
     * comprising this item set.
     *
     * @return an <code>Iterator</code> over the unordered item set.
     */
    public Iterator unorderedNodes() {
        return getUnorderedNodes().iterator();
    }


    /**
     * Returns the number of member item node that compose the item
     * set.
     *
     * @return the number of member item node in the item set
     */
    public int getNumMemberNodes() {
        return getNumOrderedNodes() + getNumUnorderedNodes();
    }

    /**
     * Gets an iterator over all the member <code>ItemNode</code> objects
     * in the item set, the ordered ones first, then the unordered ones.
     *
     * @return an <code>Iterator</code> over the member item nodes.
     */
    public Iterator memberNodes() {
        return new CompositeIterator(this.orderedNodes(), this.unorderedNodes());
    }

    /**
     * The GUID is ignored. Unordered members are still compared position by position, so the same
     * members in a different order are unequal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof ItemNodeSet)) {
            return false;
        }

        ItemNodeSet node = (ItemNodeSet)o;
        if (node.getNumOrderedNodes() != getNumOrderedNodes()
            || node.getNumUnorderedNodes() != getNumUnorderedNodes()) {
            return false;
        }
        
        for (int i = 0, n = getNumOrderedNodes(); i < n; i++) {
            if (!getOrderedNode(i).equals(node.getOrderedNode(i))) {
                return false;
            }
        }
        for (int i = 0, n = getNumUnorderedNodes(); i < n; i++) {
            if (!getUnorderedNode(i).equals(node.getUnorderedNode(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ignores the GUID, as equals does. An empty set hashes to 17, and one member with hash h
     * gives 31 * 17 + h = 527 + h.
     */
    public int hashCode() {
        int hash = 17;
        for (int i = 0, n = getNumOrderedNodes(); i < n; i++) {
            hash = 31 * hash + getOrderedNode(i).hashCode();
        }
        for (int i = 0, n = getNumUnorderedNodes(); i < n; i++) {
            hash = 31 * hash + getUnorderedNode(i).hashCode();
        }
        return hash;
    }

    /**
     * Holds the members read from the stream until the whole graph is read, then appends them in
     * stream order.
     */
    private class ItemNodeSetValidation
        implements ObjectInputValidation
    {
        private final ItemNodeSet nodeSet;
        private final ItemNode[] ordered;
        private final ItemNode[] unordered;

        ItemNodeSetValidation(ItemNodeSet nodeSet, ItemNode[] ordered,ItemNode[] unordered) {
            assert (nodeSet != null);
            assert (ordered != null);
            assert (unordered != null);
            this.nodeSet = nodeSet;
            this.ordered = ordered;
            this.unordered = unordered;
        }

        public void validateObject()
            throws InvalidObjectException
        {
            for (int i = 0; i < ordered.length; i++) {
                nodeSet.appendOrderedNode(ordered[i]);
            }
            for (int i = 0; i < unordered.length; i++){
                nodeSet.appendUnorderedNode(unordered[i]);
            }
        }
    }

    /**
     * The layout is an int count followed by that many nodes, ordered first and then unordered.
     * readObject must mirror it exactly.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        assert (out != null);

        // Write the non-transient and non-static fields.
        out.defaultWriteObject();

        // Write the ordered item nodes.
        out.writeInt(this.ordered.size());
        for (Iterator iter = this.ordered.iterator(); iter.hasNext(); ) {
            ItemNode nd = (ItemNode)iter.next();
            out.writeObject(nd);
        }
        // Write the unordered item nodes.
        out.writeInt(this.unordered.size());
        for (Iterator iter = this.unordered.iterator(); iter.hasNext(); ) {
            ItemNode nd = (ItemNode)iter.next();
            out.writeObject(nd);
        }
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        assert (in != null);

        // Read in the non-transient and non-static fields.
        in.defaultReadObject();

        // number of ordered item nodes.
        int ordNum = in.readInt();
        // The array is sized from the stream count, so a negative count throws
        // NegativeArraySizeException.
        ItemNode[] ordered = new ItemNode[ordNum];
        for (int i =0; i < ordNum; i++) {
            ordered[i] = (ItemNode)in.readObject();
        }

        // number of unordered item nodes.
        int unrdNum = in.readInt();
        ItemNode[] unordered = new ItemNode[unrdNum];
        for (int i =0; i < unrdNum; i++) {
            unordered[i] = (ItemNode)in.readObject();
        }

        // Recreate the 'ordered' and 'unordered' fields.
        this.ordered = new ArrayList(ordNum);
        this.unordered = new ArrayList(unrdNum);

        if ((ordNum > 0) || (unrdNum > 0)) {
            // Member nodes are appended once the whole object graph has been read.
            in.registerValidation(new ItemNodeSetValidation(this, ordered, unordered), 2);
        }
    }
}
