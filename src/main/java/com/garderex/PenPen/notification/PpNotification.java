/*
 * Builds and posts system notifications for incoming chat messages. show picks a localized label
 * from the message type, or uses the event note instead. For a one-to-one chat it prefixes the
 * label with the sender's name; for a group it prefixes the group name and the sender. It then
 * passes the text and target chat id to showNotification. If a group sender is not a local
 * contact, it is first fetched in the background with an AVQuery. showNotification attaches
 * "enter" and "delete" broadcasts that NotificationBroadcast receives, and cycles notification ids
 * through a small set of slots that cancelNotification resets.
 */
package com.garderex.PenPen.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;
import com.garderex.PenPen.chat.PpMessage;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpFriend;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.utils.Tools;
import com.garderex.PenPen.utils.UtilsDisplay;

public class PpNotification {
    final static String TAG = "PpNotification";
    /**
     * Posted ids are this base plus Current_ID, so they range from 10010 to 10014.
     */
    private static int Notification_BASE_ID = 10010;
    /**
     * Last slot used, shared static state: showNotification advances it and cancelNotification
     * sets it back to 0.
     */
    private static int Current_ID = 0;
    private static int MAX_NOTIFICATIN= 5;

    public static void show(final Object object, final PpMessage ppMessage) {
        // Nothing is posted while the application is muted or while Tools.isTopActivity() returns
        // true.
        if(PpApplication.getInstance().getMute() || Tools.isTopActivity() ) return;

        Log.i(TAG, "show ppmessage:" + ppMessage);
        final Context context = PpApplication.getInstance()
                .getApplicationContext();
        // This label stays when the message is null or its type matches none of the branches
        // below, "event" included.
        int msg_resource_id = R.string.nf_newversion;
        if (ppMessage != null) {
            Log.i(TAG, "show ppmessage type:" + ppMessage.getType());
            if ("bird".equals(ppMessage.getType())) {
                msg_resource_id = R.string.nf_bird;
            } else if ("image".equals(ppMessage.getType())) {
                msg_resource_id = R.string.nf_image;
            } else if ("shake".equals(ppMessage.getType())) {
                msg_resource_id = R.string.nf_shake;
            } else if ("sound".equals(ppMessage.getType())) {
                msg_resource_id = R.string.nf_sound;
            } else if ("emoticon".equals(ppMessage.getType())) {
                msg_resource_id = R.string.nf_emoticon;
            } else if ("hello".equals(ppMessage.getType())) {
                msg_resource_id = R.string.nf_hello;
            } else if ("screenshot".equals(ppMessage.getType())) {
                msg_resource_id = R.string.nf_screenshot;
            } else if ("text".equals(ppMessage.getType())) {
                msg_resource_id = R.string.nf_text;
            }
        }
        String msg = context
                .getString(msg_resource_id);

        // For "event" messages the note from the content replaces the resource text completely.
        if ("event".equals(ppMessage.getType())) {
            msg = ppMessage.getContent().getNote();
        }
        // Example: contact Ann sending an image gives "Ann:[<nf_image text>]", and the tap target
        // is the sender's id.
        if (object instanceof PpContact) {
            msg = ((PpContact) object).getName() + ":[" + msg + "]";
            showNotification(msg, ppMessage.getFromId());
        } else if (object instanceof PpGroup) {
            // Group messages name their sender through the group user id, which is looked up among
            // local contacts first.
            final PpContact ct = ContactManager.getInstance().getContactById(
                    ppMessage.getGroupUserId());
            // Copied into a final local so the anonymous callback can read it.
            final String ms = msg;
            if (ct == null) {
                // sender is not a local contact, fetch it before showing
                AVQuery<PpContact> query = PpContact.getQuery(PpContact.class);
                query.getInBackground(ppMessage.getGroupUserId(),
                        new GetCallback<PpContact>() {
                            @Override
                            public void done(PpContact pp, AVException e) {
                                // On a query error or a null result no notification is posted for
                                // this message.
                                if(e!=null) return;
                                if (pp != null) {
                                    String msg = "#"
                                            + ((PpGroup) object).getGroupName()
                                            + ":["
                                            + pp.getName()
                                            + " "
                                            + ms
                                            + "]";
                                    showNotification(msg,
                                            ((PpGroup) object).getGroupID());
                                }
                            }
                        });
            } else {
                // A friend's non-null remark wins over the contact name; e.g. group Team, remark
                // Bob and label L give "#Team:[Bob L]".
                String name = ct.getName();
                PpFriend pp = ct.getPpFriend();
                if(pp != null){
                    if(pp.getRemark()!=null)
                        name =pp.getRemark();
                }
                msg = "#" + ((PpGroup) object).getGroupName() + ":[" + name + " " + msg + "]";
                // The group id, not the sender id, goes into the tap broadcast.
                showNotification(msg, ((PpGroup) object).getGroupID());
            }
        }
    }

    private static void showNotification(String msg, String id) {

        Context c = PpApplication.getInstance().getApplicationContext();
        NotificationManager manager;
        manager = (NotificationManager) c
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c);
        // DEFAULT_ALL asks for the default sound, vibration and lights.
        mBuilder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setContentText(msg);
        mBuilder.setTicker(msg);
        mBuilder.setSmallIcon(R.drawable.notif_icon_small);
        mBuilder.setContentTitle(c.getText(R.string.app_name));
        mBuilder.setLargeIcon(UtilsDisplay.drawableToBitmap(PpApplication
                .getInstance().getApplicationContext().getResources()
                .getDrawable(R.drawable.notif_icon)));

        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.garderex.PenPen.notification");
        notificationIntent.putExtra("extra", "enter");
        notificationIntent.putExtra("id", id);
        // Intents that differ only in extras count as equal for PendingIntent. The chat id's
        // hashCode is used as the request code so that each chat gets its own PendingIntent
        // carrying its own "id" extra.
        PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(c, id.hashCode(), notificationIntent, 0);

        Log.i(TAG, "id " +notificationIntent.getStringExtra("id"));

        Intent delIntent = new Intent();
        delIntent.setAction("com.garderex.PenPen.notification");
        delIntent.putExtra("extra", "delete");
        // Every notification shares this one delete PendingIntent, because its request code is
        // fixed at 0.
        PendingIntent delPendingIntent = PendingIntent.getBroadcast(c, 0, delIntent, 0);
        mBuilder.setContentIntent(pendingNotificationIntent);
        mBuilder.setDeleteIntent(delPendingIntent);
        // After a reset the slots go 1, 2, 3, 4, 0, then 1 again. At most five notifications are
        // shown, and the sixth reuses the first one's id, replacing it.
        Current_ID ++;
        if(Current_ID >= MAX_NOTIFICATIN){
            Current_ID = 0;
        }
        Notification notification = mBuilder.build();
        // This assignment overwrites whatever flags the builder set, leaving only
        // FLAG_AUTO_CANCEL.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        manager.notify(Notification_BASE_ID + Current_ID,
                notification);
    }

    /**
     * Called by NotificationBroadcast after it cancels everything, so the next notification uses
     * slot 1.
     */
    public static void cancelNotification() {
        Current_ID = 0;
    }
}
