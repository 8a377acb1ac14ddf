package edu.cmu.oli.content.service;

import edu.cmu.oli.content.interfaces._ItemLocal;
import edu.cmu.oli.content.interfaces._ItemLocalHome;
import edu.cmu.oli.content.interfaces._ItemSetLocal;
import edu.cmu.oli.content.interfaces._ItemSetLocalHome;
import edu.cmu.oli.content.interfaces._ItemSetMembershipLocal;
import edu.cmu.oli.content.interfaces._ItemSetMembershipLocalHome;
import edu.cmu.oli.content.model.ItemNode;
import edu.cmu.oli.content.model.Organization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The entity bean of the items of the stored organizations, deployed as the segment, item, item
 * set and item set membership beans ({@code _SegmentLocal}, {@code _ItemLocal},
 * {@code _ItemSetLocal}, {@code _ItemSetMembershipLocal}). The primary key of each is the guid of
 * an item: a segment's item is the item itself, an item's item set holds the item's member nodes
 * and a membership stands for its member item.
 */
public class _ItemBean {

    /**
     * Each call builds its own ContentStore; the bean holds no cached item data between calls.
     */
    private final ContentStore store = new ContentStore();

    private EntityContext ctx;

    /**
     * The context must be set before any getter runs, since getGuid reads the primary key from it.
     */
    public void setEntityContext(EntityContext ctx) {
        this.ctx = ctx;
    }

    /**
     * @return the guid of the segment {@code idref} of the stored organization {@code org} at
     *         {@code version}.
     * @throws ObjectNotFoundException if there is no such segment.
     */
    public String ejbFindByInclude(String org, String version, String idref) throws FinderException {
        // A missing organization and a node that is not a segment both end in the same
        // ObjectNotFoundException.
        Organization included = store.find(ContentStore.ORGANIZATIONS, org, version);
        ItemNode node = (included == null) ? null : included.getMemberNode(idref);
        if (node == null || !node.isSegment()) {
            throw new ObjectNotFoundException("Segment not found: organization=" + org + ", version=" + version
                    + ", idref=" + idref);
        }
        // The segment's primary key is its item's guid, so this value also finds the segment's
        // _ItemLocal.
        return node.getItemGuid();
    }

    /**
     * @throws ObjectNotFoundException if no item with the guid is stored.
     */
    public String ejbFindByPrimaryKey(String pk) throws FinderException {
        if (store.findItemNode(pk) == null) {
            throw new ObjectNotFoundException("Item not found: guid=" + pk);
        }
        // The key is returned as given once the store shows an item with that guid.
        return pk;
    }

    public String getId() {
        return store.findItemNode(getGuid()).getItemId();
    }

    public _ItemLocal getItemLocal() {
        try {
            // The item bean shares this bean's guid as its primary key.
            return ((_ItemLocalHome) lookup(_ItemLocalHome.COMP_NAME)).findByPrimaryKey(getGuid());
        } catch (FinderException e) {
            throw new EJBException(e);
        }
    }

    public _ItemSetLocal getItemSetLocal() {
        try {
            return ((_ItemSetLocalHome) lookup(_ItemSetLocalHome.COMP_NAME)).findByPrimaryKey(getGuid());
        } catch (FinderException e) {
            throw new EJBException(e);
        }
    }

    public Collection<_ItemSetMembershipLocal> getMembersLocal() {
        _ItemSetMembershipLocalHome home = (_ItemSetMembershipLocalHome) lookup(_ItemSetMembershipLocalHome.COMP_NAME);
        List<_ItemSetMembershipLocal> members = new ArrayList<_ItemSetMembershipLocal>();
        try {
            // Members keep the order of memberNodes; if any one member cannot be found, no
            // collection is returned.
            for (Iterator i = store.findItemNode(getGuid()).memberNodes(); i.hasNext();) {
                members.add(home.findByPrimaryKey(((ItemNode) i.next()).getItemGuid()));
            }
        } catch (FinderException e) {
            throw new EJBException(e);
        }
        return members;
    }

    private String getGuid() {
        return (String) ctx.getPrimaryKey();
    }

    /**
     * The naming context is closed after every lookup, and NamingException is rethrown as an
     * unchecked EJBException.
     */
    private static Object lookup(String name) {
        try {
            InitialContext ctx = new InitialContext();
            try {
                return ctx.lookup(name);
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw new EJBException(e);
        }
    }
}
