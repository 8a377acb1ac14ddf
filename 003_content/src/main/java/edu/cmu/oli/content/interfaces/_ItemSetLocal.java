package edu.cmu.oli.content.interfaces;

import java.util.Collection;

import javax.ejb.EJBLocalObject;

/**
 * The set of member items of a stored item, each held by a membership.
 */
public interface _ItemSetLocal extends EJBLocalObject {

    /**
     * Each membership gives one member item through getItemLocal.
     */
    Collection<_ItemSetMembershipLocal> getMembersLocal();

}
