package edu.cmu.oli.content.service;

import edu.cmu.oli.content.model.Organization;

import java.rmi.RemoteException;

/*
 * A callback interface that allows interested parties to respond to 
 * organization content lifecycle events. 
 */
public interface OrganizationListener {
	
	/**
	 * Called when an organization is created.
	 * 
	 * @param org the created organization
	 */
	public void onCreate(Organization org) throws ContentServiceException, RemoteException;
	
	/**
	 * Called when an organization is updated.
	 * 
	 * @param org the updated organization
	 */
	public void onUpdate(Organization org) throws ContentServiceException, RemoteException;
	
	/**
	 * Called when an organization is removed/deleted.
	 *  
	 * @param org the removed organization
	 */
	public void onRemove(Organization org) throws ContentServiceException, RemoteException;
	
}
