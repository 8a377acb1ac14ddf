package edu.cmu.oli.content.interfaces;

import javax.ejb.EJBLocalObject;

/**
 * The membership of one item in an item set.
 */
public interface _ItemSetMembershipLocal extends EJBLocalObject {

    /**
     * The one item that this membership places in its item set.
     */
    _ItemLocal getItemLocal();

}
