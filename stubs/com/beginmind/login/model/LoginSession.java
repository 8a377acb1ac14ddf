/*
 * Stand-in for the login service's session (outside code that no registry serves): the signed-in
 * user, as LoginService.authenticate returns it.
 */
package com.beginmind.login.model;

public class LoginSession {

	private final SystemUser systemUser;

	public LoginSession(SystemUser systemUser) {
		this.systemUser = systemUser;
	}

	public SystemUser getSystemUser() {
		return systemUser;
	}
}
