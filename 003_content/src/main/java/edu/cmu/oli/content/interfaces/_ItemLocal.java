package edu.cmu.oli.content.interfaces;

import javax.ejb.EJBLocalObject;

/**
 * A stored organization item; a segment's item holds the set of its member items.
 */
public interface _ItemLocal extends EJBLocalObject {

    String getId();

    /**
     * The set of member items, which is how a segment reaches its members.
     */
    _ItemSetLocal getItemSetLocal();

}
