/*
 * Stand-in for the authorization service's exception (outside code that no registry serves):
 * the assessment engine's EJB interfaces name it in their throws clauses.
 */
package edu.cmu.oli.authorization.service;

public class AuthorizationException extends Exception {

	private static final long serialVersionUID = 1L;
}
