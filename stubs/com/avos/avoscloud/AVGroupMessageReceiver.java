// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the group messages of every session in the process (action com.avoscloud.group.action);
 * the app's subclass is declared in its manifest.
 */
public abstract class AVGroupMessageReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Session session = SessionManager.getInstance(intent.getStringExtra("selfId"));
		onMessage(context, session.getGroup(intent.getStringExtra("groupId")),
				(AVMessage) intent.getSerializableExtra("message"));
	}

	public abstract void onMessage(Context context, Group group, AVMessage msg);
}
