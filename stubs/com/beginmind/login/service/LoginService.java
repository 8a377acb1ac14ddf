/*
 * Stand-in for the login service (outside code that no registry serves). It signs users in
 * against the accounts file named by the system property oli.accounts.file (default
 * accounts.properties in the working directory), a properties file that the authorization
 * stand-in shares: password.<account> is the account's password, and suspended.<account>=true
 * suspends it. Sessions are not kept.
 */
package com.beginmind.login.service;

import com.beginmind.login.PasswordCredentials;
import com.beginmind.login.model.LoginSession;
import com.beginmind.login.model.SystemUser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LoginService {

	private static final Logger log = Logger.getLogger(LoginService.class);

	LoginService() {
	}

	public LoginSession authenticate(PasswordCredentials credentials, String appName)
			throws UserNotFoundException, InvalidCredentialsException, SuspendedUserException {
		Properties accounts = new Properties();
		String file = System.getProperty("oli.accounts.file", "accounts.properties");
		try (InputStream in = new FileInputStream(file)) {
			accounts.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the accounts file: " + file, e);
		}
		String password = accounts.getProperty("password." + credentials.getUser());
		if (password == null) {
			throw new UserNotFoundException("No such account: " + credentials.getUser());
		}
		if (!password.equals(credentials.getPassword())) {
			throw new InvalidCredentialsException("Wrong password: " + credentials.getUser());
		}
		if ("true".equals(accounts.getProperty("suspended." + credentials.getUser()))) {
			throw new SuspendedUserException("Suspended account: " + credentials.getUser());
		}
		log.info("Signed in to " + appName + ": " + credentials.getUser());
		return new LoginSession(new SystemUser(credentials.getUser()));
	}

	public void logout(LoginSession session) {
		log.info("Signed out: " + session.getSystemUser().getUserId());
	}
}
