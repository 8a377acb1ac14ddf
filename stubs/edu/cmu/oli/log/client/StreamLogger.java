/*
 * Stand-in for the log client's stream logger (outside code that no registry serves): writes
 * each session's records to standard output.
 */
package edu.cmu.oli.log.client;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StreamLogger {

	private final OutputStream out = System.out;
	private Exception lastError;

	public Boolean logSessionLog(SessionLog log) {
		try {
			out.write(log.render().getBytes(StandardCharsets.UTF_8));
			out.flush();
			return Boolean.TRUE;
		} catch (Exception e) {
			lastError = e;
			return Boolean.FALSE;
		}
	}

	public Exception getLastError() {
		return lastError;
	}
}
