/*
 * Stand-in for the log client's action record (outside code that no registry serves): holds
 * what the log drivers set and renders it as one record line.
 */
package edu.cmu.oli.log.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.jdom.Element;

public class ActionLog {

	private final Element record = new Element("action_log");
	private InputStream blobStream;
	private byte[] blob;

	public void setInfoType(String infoType) { record.setAttribute("info_type", infoType); }
	public void setActionId(String actionId) { record.setAttribute("action_id", actionId); }
	public void setSourceId(String sourceId) { record.setAttribute("source_id", sourceId); }
	public void setExternalObjectId(String id) { record.setAttribute("external_object_id", id); }
	public void setAuthToken(String authToken) { record.setAttribute("auth_token", authToken); }
	public void setSessionId(String sessionId) { record.setAttribute("session_id", sessionId); }
	public void setUserGuid(String userGuid) { record.setAttribute("user_guid", userGuid); }
	public void setInfo(String info) { record.setAttribute("info", info); }

	/**
	 * Attaches binary data; the stream is read once, when the record is first rendered.
	 */
	public void addBLOBStream(InputStream stream) {
		this.blobStream = stream;
		this.blob = null;
	}

	Element toElement() throws IOException {
		if (blob == null && blobStream != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			blobStream.transferTo(bytes);
			blob = bytes.toByteArray();
		}
		Element copy = (Element) record.clone();
		if (blob != null) {
			copy.setText(Base64.getEncoder().encodeToString(blob));
		}
		return copy;
	}
}
