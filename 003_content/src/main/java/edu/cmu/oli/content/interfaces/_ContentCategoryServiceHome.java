package edu.cmu.oli.content.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 *
 * This Remote Home Interface Declares the create() Method to instantiate
 * the Session Bean _ContentCategoryServiceBean. Clients outside the application server,
 * such as the content tools, look it up by its global name.
 *
 */
public interface _ContentCategoryServiceHome extends EJBHome {

    /**
     * Global name; must be changed together with the deployment settings (jndi.properties).
     */
    public static String JNDI_NAME="ejb/edu/cmu/oli/content/_ContentCategoryService";

    /**
     * Instantiate Remote EJB 's methods. Container will hand over
     * the ejb bean implementation as declared in the deployment settings
     *
     * @throws CreateException
     * @throws RemoteException
     */
    public _ContentCategoryService create() throws CreateException, RemoteException;
}
