package edu.cmu.oli.content.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 *
 * This Local Home Interface Declares the create() Method to instantiate
 * the Session Bean _SyncPackageBean. The application does not have
 * access to the remote ejb objects using this Interface.
 * Application access the ejb object using _SyncPackageLocal or
 * _SyncPackageLocalHome as we are using local EJB's.
 *
 */

public interface _SyncPackageLocalHome extends EJBLocalHome {
	
	/**
	 * Name looked up in the component's own environment, resolved through the ejb-link mapping.
	 */
	public static String COMP_NAME="java:comp/env/ejb/_SyncPackageLocal";
    /**
     * Global name; both constants must be changed together with the deployment descriptor.
     */
    public static String JNDI_NAME="ejb/edu/cmu/oli/content/_SyncPackageLocal";

    /**
     * Instantiate Local EJB 's methods. Container will hand over
     * the ejb bean implementation as declared in ejb-jar.xml (ejb-link)
     *
     * @throws CreateException
     */
    public _SyncPackageLocal create() throws CreateException;
}
