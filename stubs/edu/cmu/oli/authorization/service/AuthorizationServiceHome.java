/*
 * Stand-in for the authorization service's home (outside code that no registry serves): it
 * creates the stand-in AuthorizationService.
 */
package edu.cmu.oli.authorization.service;

public class AuthorizationServiceHome {

	AuthorizationServiceHome() {
	}

	public AuthorizationService create() {
		return new AuthorizationService();
	}
}
