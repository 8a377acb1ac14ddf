package edu.cmu.oli.log.tests;

import edu.cmu.oli.log.client.ActionLog;
import edu.cmu.oli.log.client.DiskLogger;
import edu.cmu.oli.log.client.SessionLog;

import java.io.ByteArrayInputStream;

/**
 * Sends one session holding two action entries through the disk logger and prints only the last
 * error.
 */
public class TestDiskDriver{
	public static void main(String args[])throws Exception{
		//Creating test stream
		ByteArrayInputStream s = new ByteArrayInputStream(new byte[]{'3','4','5','6','7','8','9',':',';','2','=','>'});
		//Creating Disk Logger
		DiskLogger l=new DiskLogger();
		//Create ActionLog statement and it's parameters
		ActionLog alog = new ActionLog();
		alog.setInfoType("infotype");
		alog.setActionId("actionid");
		alog.setSourceId("TEST_DISK_DRIVER");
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
		// The same ActionLog object is added twice, so both entries share one BLOB stream
		// instance.
		slog.addActionLog(alog);
		slog.setTreatmentId("treatmentid");
		slog.setAssignmentId("assignmentid");
		slog.setInfoType("infotype");
		slog.setAuthToken("authtoken");
		slog.setSessionId("sessionid");
		slog.setUserGuid("userguid");
		slog.setClassId("classid");
		//Log session
		l.logSessionLog(slog);
		// Any result of logSessionLog is discarded here, so this last-error line is the only
		// outcome shown.
		System.out.println("LAST EXCEPTION: "+l.getLastError());
	}
}
