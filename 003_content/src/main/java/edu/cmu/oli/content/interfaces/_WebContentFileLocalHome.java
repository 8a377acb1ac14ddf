/*
 * Local EJB home for web content file entities: creates one from a file and a creation date, and
 * finds them all, by volume, by file guid and href, or by String key.
 */
package edu.cmu.oli.content.interfaces;

import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface _WebContentFileLocalHome extends EJBLocalHome {

	/**
	 * Component-environment lookup name; JNDI_NAME below is the global binding.
	 */
	public static String COMP_NAME="java:comp/env/ejb/_WebContentFileLocal";
    public static String JNDI_NAME="ejb/edu/cmu/oli/content/local/_WebContentFile";

    _WebContentFileLocal create(_FileLocal file, Date dateCreated) throws CreateException;

    Collection findAll() throws FinderException;

    Collection findByFileVolume(_FileVolumeLocal fileVolume) throws FinderException;

    Collection findByFileVolume(String fileVolumeGuid) throws FinderException;

    _WebContentFileLocal findByFile(String fileGuid, String href) throws FinderException;

    _WebContentFileLocal findByPrimaryKey(String pk) throws FinderException;

}
