// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A peer's real-time session (peer ids are _User objectIds). A message goes to the open session of
 * each to-peer; every event reaches the app as a broadcast (action com.avoscloud.session.action,
 * explicit to the initialized context's package) that its AVMessageReceiver handles on the main thread.
 */
public class Session {
	private final String selfId;
	private volatile boolean open;
	private final Set<String> watchedPeers = new HashSet<String>();
	private final Map<String, Group> groups = new HashMap<String, Group>();

	Session(String selfId) {
		this.selfId = selfId;
	}

	public void open(List<String> peerIds) {
		open = true;
		watchPeers(peerIds);
		broadcast("com.avoscloud.session.action", "open", null);
	}

	public void close() {
		open = false;
		broadcast("com.avoscloud.session.action", "paused", null);
	}

	public boolean isOpen() {
		return open;
	}

	public synchronized void watchPeers(List<String> peerIds) {
		if (peerIds != null) {
			watchedPeers.addAll(peerIds);
		}
	}

	public synchronized boolean isWatching(String peerId) {
		return watchedPeers.contains(peerId);
	}

	public void sendMessage(AVMessage msg) {
		msg.setFromPeerId(selfId);
		for (String peerId : msg.getToPeerIds()) {
			Session peer = SessionManager.getInstance(peerId);
			if (peer.isOpen()) {
				peer.broadcast("com.avoscloud.session.action", "message", msg);
			}
		}
	}

	public synchronized Group getGroup(String groupId) {
		Group group = groups.get(groupId);
		if (group == null) {
			group = new Group(this, groupId);
			groups.put(groupId, group);
		}
		return group;
	}

	public String getSelfPeerId() {
		return selfId;
	}

	/** Tells the app about an event of this session (a message to it, its opening or closing). */
	void broadcast(String action, String event, AVMessage msg) {
		final Context context = AVOSCloud.applicationContext;
		if (context == null) {
			return;
		}
		final Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra("event", event);
		intent.putExtra("selfId", selfId);
		if (msg != null) {
			intent.putExtra("message", msg);
			intent.putExtra("groupId", msg.getGroupId());
		}
		AVOSCloud.post(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}
}
