/*
 * Stand-in for the log client's disk logger (outside code that no registry serves): appends
 * each session's records to the file named by the system property oli.log.file, by default
 * oli-log.txt in the working directory.
 */
package edu.cmu.oli.log.client;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class DiskLogger {

	private Exception lastError;

	public Boolean logSessionLog(SessionLog log) {
		try {
			return append(log.render());
		} catch (Exception e) {
			return fail(e);
		}
	}

	Boolean append(String records) {
		try (OutputStream out = new FileOutputStream(System.getProperty("oli.log.file", "oli-log.txt"), true)) {
			out.write(records.getBytes(StandardCharsets.UTF_8));
			return Boolean.TRUE;
		} catch (Exception e) {
			return fail(e);
		}
	}

	Boolean fail(Exception e) {
		lastError = e;
		return Boolean.FALSE;
	}

	public Exception getLastError() {
		return lastError;
	}
}
