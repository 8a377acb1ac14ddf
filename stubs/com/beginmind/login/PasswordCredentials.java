/*
 * Stand-in for the login service's password credentials (outside code that no registry serves),
 * which UpdatePackageTool signs in with. The domain is not kept: the stand-in's accounts file
 * holds the accounts of one domain.
 */
package com.beginmind.login;

public class PasswordCredentials {

	private final String user;

	private final String password;

	public PasswordCredentials(String domain, String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
