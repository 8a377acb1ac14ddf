/*
 * Stand-in for the login service's exception when no account has the user id (outside code that no
 * registry serves).
 */
package com.beginmind.login.service;

public class UserNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserNotFoundException(String message) {
		super(message);
	}
}
