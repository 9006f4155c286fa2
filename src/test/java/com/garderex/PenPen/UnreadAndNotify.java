/*
 * Checks unread counts and notifications on a simulated phone, in one sequence where each step
 * builds on the previous one. Messages are sent with ChatRun.say and the looper is run with
 * AppRun.idle. The checks read the total counter, each side-bar badge, the open chat's name and
 * the notification manager's shadow. The last part fires notifications' delete and content intents
 * by hand and replays the activity lifecycle, so the main activity receives the opening intent.
 */
package com.garderex.PenPen;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garderex.PenPen.chat.PpMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static com.garderex.PenPen.AppRun.withText;
import static com.garderex.PenPen.ChatRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Unread counts and notifications. */
@RunWith(RobolectricTestRunner.class)
public class UnreadAndNotify {

    static TextView badge(MainActivity main, String name) {
        ListView side = (ListView) main.findViewById(R.id.side_bar_list);
        // Starts at adapter index 4 and builds each row fresh with getView rather than reading
        // visible children, so rows off screen are searched too. Returns the markUnread view of
        // the first row that holds name, or null when no row does.
        for (int i = 4; i < side.getAdapter().getCount(); i++) {
            View row = side.getAdapter().getView(i, null, side);
            if (withText(row, name) != null) {
                return (TextView) row.findViewById(R.id.markUnread);
            }
        }
        return null;
    }

    @Test
    public void countsUnreadAndNotifiesInTheBackground() throws Exception {
        phone();
        String amyId = AppRun.account("13900000302", "小明");
        String bobId = AppRun.account("13900000303", "小刚");
        String myId = AppRun.account("13900000301", "我");
        AppRun.follow(myId, amyId, bobId);
        List<PpMessage> amyGot = inbox(amyId);
        MainActivity main = launch("13900000301");
        pick(main, "小明");
        AppRun.idle();
        assertEquals("小明", chatName(main));
        // The same counter view is read again after every later step.
        TextView total = unread(main);

        // 小刚的消息：侧边栏和它的条目计数
        say(bobId, myId, text("在吗"));
        say(bobId, myId, text("出来玩"));
        AppRun.idle();
        assertEquals(View.VISIBLE, total.getVisibility());
        assertEquals("2", total.getText().toString());
        assertEquals("2", badge(main, "小刚").getText().toString());
        // 小明's chat is open, so it shows no badge; only 小刚's two messages count.
        assertEquals(View.GONE, badge(main, "小明").getVisibility());
        // 小刚排到前面后截屏：通知仍发给小明
        new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Screenshots/Screenshot_2.png")).close();
        assertEquals("screenshot", nth(amyGot, 2).getType());
        // 打开小刚的聊天：消息显示，计数清掉
        pick(main, "小刚");
        flying("text", false);
        assertEquals("小刚", chatName(main));
        AppRun.idle();
        assertEquals(View.GONE, total.getVisibility());
        assertEquals(View.GONE, badge(main, "小刚").getVisibility());

        // 回到桌面：消息发通知，划掉只是清除
        home(main);
        say(amyId, myId, text("明天见"));
        AppRun.idle();
        ShadowNotificationManager shade = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // Firing the delete intent must remove the notification without starting any activity.
        shade.getAllNotifications().get(0).deleteIntent.send();
        AppRun.idle();
        assertEquals(0, shade.getAllNotifications().size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // 每条消息一个通知，点小刚的打开小刚的聊天
        say(amyId, myId, text("明天见"));
        say(bobId, myId, text("我也去"));
        AppRun.idle();
        assertEquals(2, shade.getAllNotifications().size());
        for (Notification n : shade.getAllNotifications()) {
            // Sends the content intent of the notification whose text begins with 小刚's name; the
            // started intent must carry bobId as "id".
            if (n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("小刚:")) {
                n.contentIntent.send();
            }
        }
        flying("text", false);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(bobId, open.getStringExtra("id"));
        // Hands the started intent to the existing main activity and replays restart, start and
        // resume, after which 小刚's chat must be open.
        AppRun.host().callActivityOnNewIntent(main, open);
        AppRun.host().callActivityOnRestart(main);
        AppRun.host().callActivityOnStart(main);
        AppRun.host().callActivityOnResume(main);
        assertEquals("小刚", chatName(main));
        assertEquals(0, shade.getAllNotifications().size());
        // The total is 2, matching 小明's two 明天见 messages, which were never opened.
        assertEquals("2", total.getText().toString());
    }
}
