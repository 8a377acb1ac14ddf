package edu.cmu.oli.content.model;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Represents a point of context in an organization. A context is
 * an item in an organization.
 * <p>
 * An item node has a {@link #getItem() context} item and two groups
 * of {@link #getOrderedNode(int) ordered} and
 * {@link #getUnorderedNode(int) unordered} member nodes.
 * Each member node also keeps a set of
 * {@link #getMemberships() membership} nodes, which are the item
 * nodes it has been appended to.
 * <p>
 * An item node also has an {@link #getItemSetGuid() itemSetGuid}
 * property that identifies the item set from which the node
 * was accessed.
 */
public final class ItemNode
    implements Serializable
{
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 2L;

    private final Item item;
    /**
     * Both fields are transient. writeObject and readObject write the members explicitly and
     * rebuild these fields. The item set GUID lives inside 'nodeSet' and is not written, so it is
     * null after deserialization.
     */
    private transient ItemNodeSet nodeSet;
    /**
     * Holds the nodes this node has been appended to. It is filled only by a parent's append
     * methods. Because ItemNode equality is by item, two parents with equal items count once.
     */
    private transient Set<ItemNode> memberships;

    public ItemNode(Item item) {
        super();
        if (item == null) {
            throw new NullPointerException("'item' cannot be null");
        }
        this.item = item;
        // Each node starts with its own empty set whose GUID is null.
        nodeSet   = new ItemNodeSet();
        memberships = new HashSet<ItemNode>(8);
    }

    public String getItemGuid() {
        return item.getGuid();
    }

    public Item getItem() {
        return item;
    }

    public boolean isSegment() {
        return (item instanceof Segment);
    }

    public String getItemId() {
        return item.getId();
    }
    
    public Resource getResource() {
        return item.getResource();
    }

    /**
     * Returns the GUID of the item set from which the node was
     * accessed.
     *
     * @return  the item set GUID
     */
    public String getItemSetGuid() {
        return nodeSet.getGuid();
    }

    /**
     * Sets the GUID of the item set from which the node was accessed.
     *
     * @param guid  the item set GUID
     */
    public void setItemSetGuid(String guid) {
        nodeSet.setGuid(guid);
    }

    /**
     * Append a node to the ordered <code>ItemNode</code> objects
     * of this <code>ItemNode</code> object and records this node as
     * one of its memberships.
     *
     * @param node  the item node to append
     *
     * @exception NullPointerException if 'node' is <code>null</code>
     */
    public void appendOrderedNode(ItemNode node) {
        if (node == null) {
            throw new NullPointerException("'node' cannot be null");
        }
        // The membership is recorded here. Appending directly to 'nodeSet' would skip this step
        // and leave the member's memberships incomplete. Appending the same node twice adds it
        // twice to the list but only once to the memberships set.
        node.memberships.add(this);
        nodeSet.appendOrderedNode(node);
    }

    /**
     * Returns the number of ordered <code>ItemNode</code> objects
     * that are members of the item node.
     *
     * @return the number of ordered <code>ItemNode</code> objects
     * that are members of the item node
     */
    public int getNumOrderedNodes() {
        return nodeSet.getNumOrderedNodes();
    }

    /**
     * Returns the ordered <code>ItemNode</code> object at the
     * specified index of the item node. The number of ordered item
     * nodes can be obtained by calling the
     * <code>getNumOrderedNodes()</code> method.
     *
     * @return the ordered <code>ItemNode</code> object at the
     * specified index of the item node
     */
    public ItemNode getOrderedNode(int index) {
        return nodeSet.getOrderedNode(index);
    }

    /**
     * Returns a view of the ordered collection of item nodes of this item
     * nodes. If the ordered collection is empty then an empty
     * list is returned.
     *
     * @return the view of the member ordered item nodes.
     */
    public List getOrderedNodes() {
        return nodeSet.getOrderedNodes();
    }

    /**
     * Gets an iterator over the ordered <code>ItemNode</code> objects
     * comprising this item node.
     *
     * @return an <code>Iterator</code> over the ordered item nodes.
     */
    public Iterator orderedNodes() {
        return nodeSet.orderedNodes();
    }

    /**
     * Append a node to the unordered <code>ItemNode</code> objects
     * of this <code>ItemNode</code> object and records this node as
     * one of its memberships.
     *
     * @param node  the item node to append
     *
     * @exception NullPointerException if 'node' is <code>null</code>
     */
    public void appendUnorderedNode(ItemNode node) {
        if (node == null) {
            throw new NullPointerException("'node' cannot be null");
        }
        node.memberships.add(this);
        nodeSet.appendUnorderedNode(node);
    }

    /**
     * Returns the number of unordered <code>ItemNode</code> objects
     * that are members of the item node.
     *
     * @return the number of unordered <code>ItemNode</code> objects
     * that are members of the item node
     */
    public int getNumUnorderedNodes() {
        return nodeSet.getNumUnorderedNodes();
    }

    /**
     * Returns the unordered <code>ItemNode</code> object at the
     * specified index of the item node. The number of unordered item
     * nodes can be obtained by calling the
     * <code>getNumUnorderedNodes()</code> method.
     *
     * @return the unordered <code>ItemNode</code> object at the
     * specified index of the item node
     */
    public ItemNode getUnorderedNode(int index) {
        return nodeSet.getUnorderedNode(index);
    }

    /**
     * Returns a view of the unordered collection of item nodes of this item
     * nodes. If the unordered collection is empty then an empty
     * list is returned.
     *
     * @return the view of the member unordered item nodes.
     */
    public List getUnorderedNodes() {
        return nodeSet.getUnorderedNodes();
    }

    /**
     * Gets an iterator over the unordered <code>ItemNode</code> objects
     * comprising this item node.
     *
     * @return an <code>Iterator</code> over the unordered item nodes.
     */
    public Iterator unorderedNodes() {
        return nodeSet.unorderedNodes();
    }


    /**
     * Returns the number of member item nodes that compose the item
     * node.
     *
     * @return the number of member item nodes in the item node
     */
    public int getNumMemberNodes() {
        return nodeSet.getNumMemberNodes();
    }

    /**
     * Gets an iterator over all the member <code>ItemNode</code> objects
     * in the item node, the ordered ones first, then the unordered ones.
     *
     * @return an <code>Iterator</code> over the member item nodes.
     */
    public Iterator memberNodes() {
        return nodeSet.memberNodes();
    }

    /**
     * Only direct members are checked, not deeper descendants. A member with a null resource never
     * matches.
     */
    public boolean hasItemForResource(Resource rsrc) {
        if(rsrc == null) {
            throw new NullPointerException("'rsrc' cannot be null");
        }
        Iterator iter = this.memberNodes();
        while(iter.hasNext())
        {
            ItemNode iNode = (ItemNode)iter.next();
            Resource iRsrc = iNode.getResource();
            if(rsrc.equals(iRsrc)){
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether the item node has the specified
     * membership node.
     *
     * @param node  the item node to test
     *
     * @return <code>true</code> if the item node has a membership
     *         node that is equal to the specified node
     *
     * @exception NullPointerException if 'node' is <code>null</code>
     */
    public boolean hasMembership(ItemNode node) {
        if (node == null) {
            throw new NullPointerException("'node' cannot be null");
        }
        return memberships.contains(node);
    }

    /**
     * Returns the number of membership nodes of the item.
     *
     * @return the number of membership nodes of the item
     */
    public int getNumMemberships() {
        return memberships.size();
    }

    /**
     * Returns a read-only view of the membership nodes of the item.
     *
     * @return the read-only view of the membership node
     */
    public Set getMemberships() {
        return Collections.unmodifiableSet(memberships);
    }

    /**
     * Gets an iterator over the membership <code>ItemNode</code> objects
     * in the item node.  No defined order is imposed on returned
     * <code>ItemNode</code> objects.
     *
     * @return an <code>Iterator</code> over the membership item nodes.
     */
    public Iterator memberships() {
        return memberships.iterator();
    }

    /**
     * Checks the parents this node was appended to, not its members.
     */
    public boolean hasMembershipForResource(Resource rsrc) {
        if(rsrc == null) {
            throw new NullPointerException("'rsrc' cannot be null");
        }
        Iterator iter = this.memberships();
        while(iter.hasNext())
        {
            ItemNode iNode = (ItemNode)iter.next();
            Resource iRsrc = iNode.getResource();
            if(rsrc.equals(iRsrc)){
                return true;
            }
        }
        return false;
    }

    /**
     * Obtains an iterator for this item node. The new iterator first
     * returns this item node and then its member item nodes.
     * Multiple iterators may exist concurrently over the same states.
     *
     * @return  the created iterator
     */
    public ItemNodeIterator traverse()
    {
        // Uses search mode with no filter, so every descendant is visited depth first, ordered
        // members before unordered ones.
        return new ItemNodeIterator(this);
    }


    /**
     * Obtains an iterator for this item node. The new iterator first
     * returns this item node and then the member <code>ItemNode</code>
     * objects that the <code>ItemNodeFilter</code> accepts.
     *
     * @param   filter  a reference to object implementing <code>ItemNodeFilter</code>
     *          interface used to filter matched <code>ItemNode</code> objects
     * @return  the created iterator
     */
    public ItemNodeIterator traverse(ItemNodeFilter filter)
    {
        // Search mode is off, so a member the filter rejects is skipped together with its whole
        // subtree. This node is returned first without being tested.
        return new ItemNodeIterator(this, filter, false);
    }

    /**
     * Searches item hierarchy from this item node
     * for the first <code>ItemNode</code>
     * that the specified <code>ItemNodeFilter</code> accepts.
     *
     * @param   criteria a reference to object implementing <code>ItemNodeFilter</code>
     *          interface used to select the requested <code>ItemNode</code> object.
     *
     * @return  reference to requested <code>ItemNode</code> object or null
     * if no matching <code>ItemNode</code> object was found
     */
    public ItemNode search(ItemNodeFilter criteria) {
        if (criteria == null) {
            throw new NullPointerException("'criteria' cannot be null");
        }
        ItemNodeIterator iter = findAll(criteria);
        return (iter.hasNext() ? iter.nextItemNode() : null);
    }

    /**
     * Searches item hierarchy from this item node
     * for all <code>ItemNode</code>
     * objects that the specified <code>ItemNodeFilter</code> accepts.
     *
     * @param   criteria a reference to object implementing <code>ItemNodeFilter</code>
     *          interface used to select <code>ItemNode</code> objects.
     *
     * @return  iterator used to enumerate subset of matching <code>ItemNode</code> objects
     */
    public ItemNodeIterator findAll(ItemNodeFilter criteria) {
        if (criteria == null) {
            throw new NullPointerException("'criteria' cannot be null");
        }
        // Search mode is on, so the members of a rejected node are still examined.
        return new ItemNodeIterator(this, criteria, true);
    }

    /**
     * Returns a string representation of the item node.
     *
     * @return The item context associated with item node as string.
     */
    public String toString() {
        return item.toString();
    }

    /**
     * Indicates whether this <code>ItemNode</code> is equal to another.
     *
     * @param obj The <code>Object</code> to compare with this <code>ItemNode</code>.
     * @return <code>true</code> if the two objects are equal;
     *         <code>false</code> otherwise.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (!(obj instanceof ItemNode))
            return false;

        ItemNode itm = (ItemNode)obj;
        // Equality depends on the item alone, so members and memberships are ignored. This also
        // keeps hashing in the memberships set from walking the node graph.
        if (! itm.getItem().equals(this.item) )
            return false;

        return true;
    }

    public int hashCode() {
        final int PRIME = 31;
        int result =17;
        // Consistent with equals: for an item hash h the result is 31 * 17 + h = 527 + h.
        result = PRIME * result + item.hashCode();
        return result;
    }

    /**
     * Holds the members read from the stream and appends them once the whole graph has been read.
     */
    private class ItemNodeValidation
        implements ObjectInputValidation
    {
        private final ItemNode node;
        private final ItemNode[] ordered;
        private final ItemNode[] unordered;

        ItemNodeValidation(ItemNode node, ItemNode[] ordered,ItemNode[] unordered) {
            assert (node != null);
            assert (ordered != null);
            assert (unordered != null);
            this.node = node;
            this.ordered = ordered;
            this.unordered = unordered;
        }

        public void validateObject()
            throws InvalidObjectException
        {
            for (int i = 0; i < ordered.length; i++) {
                // Appending through the public methods also restores each member's transient
                // memberships set. This relies on the member's readObject having already created
                // that set.
                node.appendOrderedNode(ordered[i]);
            }
            for (int i = 0; i < unordered.length; i++){
                node.appendUnorderedNode(unordered[i]);
            }
        }
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        assert (out != null);

        // Write the non-transient and non-static fields.
        out.defaultWriteObject();

        // Write the ordered item nodes.
        out.writeInt(getNumOrderedNodes());
        // The stream layout is an int count followed by that many nodes, ordered first and then
        // unordered. readObject reads in exactly this order.
        for (Iterator iter = orderedNodes(); iter.hasNext(); ) {
            ItemNode nd = (ItemNode)iter.next();
            out.writeObject(nd);
        }
        // Write the unordered item nodes.
        out.writeInt(getNumUnorderedNodes());
        for (Iterator iter = unorderedNodes(); iter.hasNext(); ) {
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
        for (int i = 0; i < ordNum; i++) {
            ordered[i] = (ItemNode)in.readObject();
        }

        // number of unordered item nodes.
        int unrdNum = in.readInt();
        ItemNode[] unordered = new ItemNode[unrdNum];
        for (int i = 0; i < unrdNum; i++) {
            unordered[i] = (ItemNode)in.readObject();
        }

        // Recreate the 'nodeSet' field.
        nodeSet = new ItemNodeSet(ordNum, unrdNum);
        // Must exist before any validation callback runs, because a parent's callback adds itself
        // to this set.
        memberships =new HashSet<ItemNode>();
        if ((ordNum > 0) || (unrdNum > 0)) {
            // Member nodes are appended once the whole object graph has been read.
            in.registerValidation(new ItemNodeValidation(this, ordered, unordered), 1);
        }
    }
}
