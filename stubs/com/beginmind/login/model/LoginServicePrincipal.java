/*
 * Stand-in for the login service's principal (outside code that no registry serves): the
 * assessment engine's EJB interfaces only name the type.
 */
package com.beginmind.login.model;

import java.io.Serializable;

public class LoginServicePrincipal implements Serializable {

	private static final long serialVersionUID = 1L;
}
