package edu.cmu.oli.content.interfaces;

import javax.ejb.EJBLocalObject;

/**
 * The local session interface that synchronizes organizations.
 */
public interface _SyncOrganizationLocal extends EJBLocalObject {

}
