/*
 * Stand-in for the authorization service (outside code that no registry serves). It answers from
 * the grants of the accounts file that the login stand-in reads (the system property
 * oli.accounts.file, default accounts.properties in the working directory):
 * grant.<account>.<action> lists, separated by spaces, the guids of the content the account may
 * act on that way; * stands for any.
 */
package edu.cmu.oli.authorization.service;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class AuthorizationService {

	AuthorizationService() {
	}

	public boolean isAuthorized(String userId, String action, String guid) {
		Properties grants = new Properties();
		String file = System.getProperty("oli.accounts.file", "accounts.properties");
		try (InputStream in = new FileInputStream(file)) {
			grants.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the accounts file: " + file, e);
		}
		List<String> guids = Arrays.asList(grants.getProperty("grant." + userId + "." + action, "").trim().split("\\s+"));
		return guids.contains("*") || guids.contains(guid);
	}
}
