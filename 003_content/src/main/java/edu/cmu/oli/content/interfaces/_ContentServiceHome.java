package edu.cmu.oli.content.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 *
 * This Remote Home Interface Declares the create() Method to instantiate
 * the Session Bean _ContentServiceBean. Clients outside the application server,
 * such as the content tools, look it up by its global name.
 *
 */
public interface _ContentServiceHome extends EJBHome {

    /**
     * Global name; must be changed together with the deployment settings (jndi.properties).
     */
    public static String JNDI_NAME="ejb/edu/cmu/oli/content/_ContentService";

    /**
     * Instantiate Remote EJB 's methods. Container will hand over
     * the ejb bean implementation as declared in the deployment settings
     *
     * @throws CreateException
     * @throws RemoteException
     */
    public _ContentService create() throws CreateException, RemoteException;
}
