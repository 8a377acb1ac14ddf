package edu.cmu.oli.content.interfaces;

import edu.cmu.oli.content.model.ContentCategory;

import java.rmi.RemoteException;
import java.util.Date;

import javax.ejb.EJBObject;

/**
 *
 * This remote session interface declares the business methods of the content-category service,
 * which creates the content categories of organizations in the content repository.
 *
 */
public interface _ContentCategoryService extends EJBObject {

    /**
     * Creates a content category for an organization.
     *
     * @param orgTitle the organization title, or null
     * @param orgDescription the organization description, or null
     * @param orgRootId the organization root id, or null
     * @param orgVersionId the organization version id, or null
     * @param ordinal the position of the category
     * @param orgGuid the organization guid, or null
     * @param title the category title
     * @param lastModified the date of the last change
     * @throws RemoteException
     */
    ContentCategory create(String orgTitle, String orgDescription, String orgRootId, String orgVersionId, int ordinal, String orgGuid, String title, Date lastModified) throws RemoteException;

}
