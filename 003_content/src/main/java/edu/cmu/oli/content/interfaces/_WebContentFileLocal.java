/*
 * Local EJB view of a web content file record: its guids, creation date and linked file.
 */
package edu.cmu.oli.content.interfaces;

import java.util.Date;

import javax.ejb.EJBLocalObject;

public interface _WebContentFileLocal extends EJBLocalObject {

    String getGuid();

    String getFileGuid();

    Date getDateCreated();

    _FileLocal getFileLocal();

}
