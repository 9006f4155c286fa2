// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

/** The real-time sessions of the JVM, one per peer id. */
public class SessionManager {
	private static final Map<String, Session> sessions = new HashMap<String, Session>();

	public static synchronized Session getInstance(String selfId) {
		Session session = sessions.get(selfId);
		if (session == null) {
			session = new Session(selfId);
			sessions.put(selfId, session);
		}
		return session;
	}
}
