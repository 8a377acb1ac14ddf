/*
 * Stand-in for the login service's user (outside code that no registry serves): its account id.
 */
package com.beginmind.login.model;

public class SystemUser {

	private final String userId;

	public SystemUser(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
