/*
 * Handles taps on and removals of chat notifications posted by PpNotification. When the extra is
 * "enter" and the application has a phone set, it makes the given chat id the current one in
 * RecentlyManager and opens MainActivity with that id. For any extra it then cancels all of the
 * app's notifications and resets PpNotification's slot counter, so numbering starts over.
 */
package com.garderex.PenPen.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garderex.PenPen.MainActivity;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.manager.RecentlyManager;

public class NotificationBroadcast extends BroadcastReceiver {
    private static final String TAG = "NotificationBroadcast";

    @Override
    public void onReceive(Context c, Intent i) {
        String actionExtra = i.getStringExtra("extra");
        if ("enter".equals(actionExtra)) {
            // Without a phone on the application the tap is ignored entirely, and the
            // notifications are left as they are.
            if (PpApplication.getInstance().getPhone() == null)
                return;
            String id = i.getStringExtra("id");
            Log.i(TAG, "open new chat id:" + id);
            Log.i(TAG,"before  id:"+RecentlyManager.getInstance().getCurrentChatId()
                    + " name:" +RecentlyManager.getInstance().getCurentChatName());

            RecentlyManager.getInstance().setCurrentObject(id);

            Log.i(TAG,"after  id:"+RecentlyManager.getInstance().getCurrentChatId()
                    + " name:" +RecentlyManager.getInstance().getCurentChatName());
            Intent intent = new Intent();
            // A receiver's Context is not an Activity, so starting an activity from it needs a new
            // task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("id", id);
            intent.setClass(c, MainActivity.class);
            c.startActivity(intent);
        }
        NotificationManager manager = (NotificationManager) c
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        PpNotification.cancelNotification();
    }
}
