package edu.cmu.oli.content.service;

/**
 * A manager of the resources of one kind, such as assessments, pools or
 * question banks, looked up through a {@link ResourceManagerFactory}.
 */
public interface ResourceManager {
	
}
