package edu.cmu.oli.content.interfaces;

import javax.ejb.EJBLocalObject;

/**
 * A stored segment; its members are reached through the item it stands for.
 */
public interface _SegmentLocal extends EJBLocalObject {

    /**
     * The item whose item set holds this segment's members.
     */
    _ItemLocal getItemLocal();

}
