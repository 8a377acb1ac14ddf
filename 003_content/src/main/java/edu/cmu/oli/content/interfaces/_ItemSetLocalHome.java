package edu.cmu.oli.content.interfaces;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Local home for the item sets of the items of stored organizations.
 */
public interface _ItemSetLocalHome extends EJBLocalHome {

    /**
     * Environment name; must match the local reference declared for this bean in the deployment
     * settings.
     */
    public static String COMP_NAME="java:comp/env/ejb/_ItemSetLocal";

    /**
     * @throws javax.ejb.ObjectNotFoundException if no item with the guid {@code pk} is stored.
     */
    _ItemSetLocal findByPrimaryKey(String pk) throws FinderException;

}
