package edu.cmu.oli.content.service;

import java.rmi.RemoteException;

/**
 * A factory of the {@link ResourceManager} of one kind of resource.
 */
public interface ResourceManagerFactory {
	
	/**
	 * Returns the resource manager.
	 * 
	 * @return the resource manager
	 */
	public ResourceManager getResourceManager() throws ContentServiceException, RemoteException;
	
}
