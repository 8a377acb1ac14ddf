package edu.cmu.oli.content.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home of the session bean that synchronizes organizations, looked up by
 * {@code _SyncOrganizationUtil}.
 */
public interface _SyncOrganizationLocalHome extends EJBLocalHome {

	/**
	 * Name looked up in the component's own environment, resolved through the ejb-link mapping.
	 */
	public static String COMP_NAME="java:comp/env/ejb/_SyncOrganizationLocal";

    /**
     * Instantiate Local EJB 's methods. Container will hand over
     * the ejb bean implementation as declared in ejb-jar.xml (ejb-link)
     *
     * @throws CreateException
     */
    _SyncOrganizationLocal create() throws CreateException;
}
