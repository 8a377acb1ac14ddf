/*
 * Stand-in for the login service's client factory (outside code that no registry serves): it
 * hands out the stand-in LoginService.
 */
package com.beginmind.login.service;

public class LoginServiceFactory {

	private static final LoginServiceFactory INSTANCE = new LoginServiceFactory();

	private final LoginService loginService = new LoginService();

	public static LoginServiceFactory getInstance() {
		return INSTANCE;
	}

	public LoginService getLoginService() {
		return loginService;
	}
}
