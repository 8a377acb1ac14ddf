/*
 * Stand-in for the log client's buffered logger (outside code that no registry serves): keeps
 * each session's records until flushLogs(), then appends them to the disk logger's file.
 */
package edu.cmu.oli.log.client;

public class BufferedLogger extends DiskLogger {

	private final StringBuilder buffer = new StringBuilder();

	public Boolean logSessionLog(SessionLog log) {
		try {
			buffer.append(log.render());
			return Boolean.TRUE;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public Boolean flushLogs() {
		Boolean written = append(buffer.toString());
		if (written.booleanValue()) {
			buffer.setLength(0);
		}
		return written;
	}
}
