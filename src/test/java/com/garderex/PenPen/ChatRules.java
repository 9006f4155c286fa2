/*
 * One test checks which incoming messages count as unread and where they are counted. A friend's
 * message to someone else and a stranger's message count nowhere. A message from the current
 * friend counts while the friends page is showing and clears on return to the chat. In the
 * background, a message from a topic member who is not a friend counts on the topic and raises one
 * notification naming the topic and the sender.
 */
package com.garderex.PenPen;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

import static com.garderex.PenPen.ChatRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the chat tests rest on. */
@RunWith(RobolectricTestRunner.class)
public class ChatRules {

    @Test
    public void aReceivedMessageGoesToItsChatOrIsDropped() throws Exception {
        phone();
        String friendId = AppRun.account("13900000412", "小明");
        String memberId = AppRun.account("13900000413", "小红");
        String strangerId = AppRun.account("13900000414", "路人");
        String myId = AppRun.account("13900000411", "我");
        AppRun.follow(myId, friendId);
        String topicId = topic("周末爬山", memberId, myId).getObjectId();
        // The stranger's session is opened so it can send, but no inbox is read.
        inbox(strangerId);
        MainActivity main = launch("13900000411");
        pick(main, "小明");
        TextView total = unread(main);

        // 别人会话里的消息、陌生人的消息：不算
        say(friendId, strangerId, text("不是给你的"));
        say(strangerId, myId, text("你好"));
        AppRun.idle();
        // Neither message is addressed to a chat of this user, so the unread total stays hidden.
        assertEquals(View.GONE, total.getVisibility());

        // 在好友页时，正在聊的好友的消息也算未读，回到聊天再显示
        main.findViewById(R.id.firends).performClick();
        say(friendId, myId, text("在吗"));
        AppRun.idle();
        // While the friends page shows, the current friend's message counts as 1 unread.
        assertEquals("1", total.getText().toString());
        main.findViewById(R.id.penpen).performClick();
        flying("text", false);
        AppRun.idle();
        assertEquals(View.GONE, total.getVisibility());

        // 后台时，不是好友的话题成员的消息：算在话题上，通知里有话题名和她的名字
        home(main);
        // After home(), the paused activity and the launcher on top of the task list make the app
        // count as in the background. The member's text goes to the topic.
        say(memberId, topicId, text("八点").payload(), true);
        final ShadowNotificationManager shade = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return shade.getAllNotifications().size() == 1;
            }
        });
        assertEquals("#周末爬山:[小红 " + main.getString(R.string.nf_text) + "]",
                shade.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The unread count also lands on the topic's own badge, not only in the notification.
        assertEquals("1", UnreadAndNotify.badge(main, "周末爬山").getText().toString());
    }
}
