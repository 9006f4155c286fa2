// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import java.io.Serializable;
import java.util.List;

/** A real-time message. Sender and group are set by the server when it is sent. */
public class AVMessage implements Serializable {
	private String message;
	private List<String> toPeerIds;
	private String fromPeerId;
	private String groupId;

	public AVMessage() {
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setToPeerIds(List<String> toPeerIds) {
		this.toPeerIds = toPeerIds;
	}

	public List<String> getToPeerIds() {
		return toPeerIds;
	}

	public String getFromPeerId() {
		return fromPeerId;
	}

	void setFromPeerId(String fromPeerId) {
		this.fromPeerId = fromPeerId;
	}

	/** Null for a direct message. */
	public String getGroupId() {
		return groupId;
	}

	void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
