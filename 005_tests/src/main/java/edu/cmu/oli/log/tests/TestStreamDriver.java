/*
 * Builds one ActionLog with a small in-memory BLOB stream, adds it twice to a SessionLog, sends
 * the session through a StreamLogger, and prints the returned flag and the logger's last recorded
 * error.
 */
package edu.cmu.oli.log.tests;

import edu.cmu.oli.log.client.ActionLog;
import edu.cmu.oli.log.client.SessionLog;
import edu.cmu.oli.log.client.StreamLogger;

import java.io.ByteArrayInputStream;

public class TestStreamDriver{
	public static void main(String args[])throws Exception{
		//Creating test stream
		ByteArrayInputStream s = new ByteArrayInputStream(new byte[]{'3','4','5','6','7','8','9',':',';','2','=','>'});
		//Creating Stream Logger
		StreamLogger l=new StreamLogger();
		//Create ActionLog statement and it's parameters
		ActionLog alog = new ActionLog();
		alog.setInfoType("infotype");
		alog.setActionId("actionid");
		alog.setSourceId("TEST_STREAM_DRIVER");
		alog.setExternalObjectId("extobjid");
		alog.setAuthToken("authtoken");
		alog.setSessionId("sessionid");
		alog.setUserGuid("userguid");
		alog.setInfo("info");
		//Attach BLOB stream
		alog.addBLOBStream(s);
		//Create SessionLog statement and it's parameters
		SessionLog slog = new SessionLog();
		//Attach 2 ActionLog statements
		slog.addActionLog(alog);
		// Adds the same ActionLog object again, so both entries share one instance and its single
		// attached byte stream.
		slog.addActionLog(alog);
		slog.setTreatmentId("treatmentid");
		slog.setAssignmentId("assignmentid");
		slog.setInfoType("infotype");
		slog.setAuthToken("authtoken");
		slog.setSessionId("sessionid");
		slog.setUserGuid("userguid");
		slog.setClassId("classid");
		//Log session.
		Boolean val = l.logSessionLog(slog);
		System.out.println("RETURNED: "+val);
		// Read after the send, so any error the logger recorded during it is shown.
		System.out.println("LAST EXCEPTION: "+l.getLastError());
	}
}
