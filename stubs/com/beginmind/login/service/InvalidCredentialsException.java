/*
 * Stand-in for the login service's exception when the password is not the account's (outside code that no
 * registry serves).
 */
package com.beginmind.login.service;

public class InvalidCredentialsException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidCredentialsException(String message) {
		super(message);
	}
}
