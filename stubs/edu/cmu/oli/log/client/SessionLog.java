/*
 * Stand-in for the log client's session record (outside code that no registry serves): a
 * session record followed by its action records, one line each.
 */
package edu.cmu.oli.log.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SessionLog {

	private final Element record = new Element("session_log");
	private final List actionLogs = new ArrayList();

	public void addActionLog(ActionLog actionLog) { actionLogs.add(actionLog); }
	public void setTreatmentId(String treatmentId) { record.setAttribute("treatment_id", treatmentId); }
	public void setAssignmentId(String assignmentId) { record.setAttribute("assignment_id", assignmentId); }
	public void setInfoType(String infoType) { record.setAttribute("info_type", infoType); }
	public void setAuthToken(String authToken) { record.setAttribute("auth_token", authToken); }
	public void setSessionId(String sessionId) { record.setAttribute("session_id", sessionId); }
	public void setUserGuid(String userGuid) { record.setAttribute("user_guid", userGuid); }
	public void setClassId(String classId) { record.setAttribute("class_id", classId); }

	/**
	 * Renders the session record and each action record as lines of text.
	 */
	String render() throws IOException {
		XMLOutputter out = new XMLOutputter(Format.getCompactFormat());
		StringBuilder text = new StringBuilder(out.outputString(record)).append('\n');
		for (int i = 0; i < actionLogs.size(); i++) {
			text.append(out.outputString(((ActionLog) actionLogs.get(i)).toElement())).append('\n');
		}
		return text.toString();
	}
}
