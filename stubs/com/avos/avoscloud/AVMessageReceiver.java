// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the events of every session in the process (action com.avoscloud.session.action); the
 * app's subclass is declared in its manifest.
 */
public abstract class AVMessageReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Session session = SessionManager.getInstance(intent.getStringExtra("selfId"));
		String event = intent.getStringExtra("event");
		if ("open".equals(event)) {
			onSessionOpen(context, session);
		} else if ("paused".equals(event)) {
			onSessionPaused(context, session);
		} else {
			onMessage(context, session, (AVMessage) intent.getSerializableExtra("message"));
		}
	}

	public abstract void onSessionOpen(Context context, Session session);

	public abstract void onSessionPaused(Context context, Session session);

	public abstract void onMessage(Context context, Session session, AVMessage msg);
}
