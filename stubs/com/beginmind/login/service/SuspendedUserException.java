/*
 * Stand-in for the login service's exception when the account is suspended (outside code that no
 * registry serves).
 */
package com.beginmind.login.service;

public class SuspendedUserException extends Exception {

	private static final long serialVersionUID = 1L;

	public SuspendedUserException(String message) {
		super(message);
	}
}
