/*
 * Stand-in for the authorization service's client factory (outside code that no registry
 * serves): it hands out the home of the stand-in AuthorizationService.
 */
package edu.cmu.oli.authorization.service;

public class AuthorizationServiceFactory {

	private static final AuthorizationServiceFactory INSTANCE = new AuthorizationServiceFactory();

	private final AuthorizationServiceHome home = new AuthorizationServiceHome();

	public static AuthorizationServiceFactory getInstance() {
		return INSTANCE;
	}

	public AuthorizationServiceHome getAuthorizationServiceHome() {
		return home;
	}
}
