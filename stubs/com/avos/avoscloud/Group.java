// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import java.util.List;

/**
 * A real-time group: the AVOSRealtimeGroups row with the same objectId. A message goes to the open
 * session of every member listed in its "m" array except the sender (broadcast action
 * com.avoscloud.group.action, handled by the app's AVGroupMessageReceiver).
 */
public class Group {
	private final Session session;
	private final String groupId;

	Group(Session session, String groupId) {
		this.session = session;
		this.groupId = groupId;
	}

	public void sendMessage(AVMessage msg) {
		msg.setFromPeerId(session.getSelfPeerId());
		msg.setGroupId(groupId);
		CloudServer.Row row = CloudServer.get("AVOSRealtimeGroups", groupId);
		Object members = row == null ? null : row.data.get("m");
		if (!(members instanceof List)) {
			AVOSCloud.log("no members in group " + groupId);
			return;
		}
		for (Object member : (List<?>) members) {
			if (member instanceof String && !member.equals(session.getSelfPeerId())) {
				Session peer = SessionManager.getInstance((String) member);
				if (peer.isOpen()) {
					peer.broadcast("com.avoscloud.group.action", "message", msg);
				}
			}
		}
	}

	public String getGroupId() {
		return groupId;
	}

	/** The peer whose session this group object belongs to. */
	public String getSelfPeerId() {
		return session.getSelfPeerId();
	}
}
