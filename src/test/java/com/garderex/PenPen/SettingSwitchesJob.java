/*
 * Checks that the sound, shake and mute switches are stored and that the chat follows them. The
 * test signs up two accounts, makes the first follow the second, opens Main, and taps the fifth
 * side-bar row. The friend's own Session then sends shake messages to this user through shake.
 * inBackground sets which task the activity manager reports as being in front. One round of shakes
 * checks the defaults; then the switches are flipped, their stored values checked, a second round
 * sent, and a relaunch shows the same choices.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVMessage;
import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionManager;
import com.garderex.PenPen.activity.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings: the sound, shake and mute switches are kept, and the chat heeds them (no sound,
 * no vibration, no notification). A class of its own: the chat needs this user's session to be the
 * app's only one in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingSwitchesJob {

    /** The home screen (true) or this app (false) is in front, as the activity manager tells. */
    private static void inBackground(boolean background) {
        // A single task is reported, and its top activity is either a launcher component or this
        // app's MainActivity.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = background ? new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher")
                : new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // setTasks replaces the shadow's task list, so anything that reads the running tasks sees
        // only this one entry.
        shadowOf(am).setTasks(Collections.singletonList(top));
    }

    /**
     * Reads a switch's checked state by view id on the given activity.
     */
    private static boolean on(Activity setting, int toggle) {
        return ((ToggleButton) setting.findViewById(toggle)).isChecked();
    }

    /** The friend's phone sends a shake while this app is in front (or in the background). */
    private static void shake(Session friendPhone, String me, boolean background) {
        // The front-or-background state is set before sending, so the app sees it when the shake
        // arrives.
        inBackground(background);
        AVMessage shake = new AVMessage();
        // The body is JSON with type shake, and it is addressed to this user's peer id alone.
        shake.setMessage("{\"type\":\"shake\"}");
        shake.setToPeerIds(Collections.singletonList(me));
        friendPhone.sendMessage(shake);
        // Idling lets the app receive and handle the message before the caller's checks run.
        AppRun.idle();
    }

    @Test
    public void switchesAreKeptAndHeededByTheChat() throws Exception {
        AppRun.device();
        final String me = AppRun.account("13500000101", "小明");
        final String friend = AppRun.account("13500000102", "小红");
        AppRun.follow(me, friend);
        Activity main = AppRun.main("13500000101");
        final ListView sideBar = (ListView) main.findViewById(R.id.side_bar_list);
        // The adapter fills later, so the test waits for more than four rows; clicking index 4
        // before that would point past the end.
        AppRun.until(() -> sideBar.getAdapter().getCount() > 4);
        sideBar.performItemClick(sideBar.getAdapter().getView(4, null, sideBar), 4, 4);
        Session friendPhone = SessionManager.getInstance(friend);
        // The friend's session is opened with no peers to watch, so it can send.
        friendPhone.open(new ArrayList<String>());
        SoundPool sounds = PpApplication.getInstance().getSoundPool();
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // 默认：有音效、摇一摇震动、不静音
        shake(friendPhone, me, false);
        // With the defaults and the app in front, one shake plays the chat_unknow sound and sets a
        // vibration pattern.
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.chat_unknow));
        assertNotNull(shadowOf(vibrator).getPattern());
        shake(friendPhone, me, true);
        // With the app in the background, the same shake posts a notification, so the count
        // becomes 1.
        assertEquals(1, shadowOf(notifications).size());

        main.findViewById(R.id.setting).performClick();
        Setting setting = AppRun.next(main);
        assertTrue(on(setting, R.id.toggle_bulb) && on(setting, R.id.toggle_shake) && !on(setting, R.id.toggle_mute));
        setting.findViewById(R.id.toggle_bulb).performClick();
        setting.findViewById(R.id.toggle_shake).performClick();
        setting.findViewById(R.id.toggle_mute).performClick();
        SharedPreferences stored = main.getSharedPreferences("ppSharedPreferences", Context.MODE_PRIVATE);
        // Each default passed to getBoolean is the opposite of the expected value, so a key that
        // was never written fails the check. For example, isBulbSound must be stored as false, not
        // just absent.
        assertFalse(stored.getBoolean("isBulbSound", true) || stored.getBoolean("isShake", true));
        assertTrue(stored.getBoolean("isMute", false));
        // The left icon closes Setting, and Main stays underneath for the second round.
        setting.findViewById(R.id.left_icon_layout).performClick();
        assertTrue(setting.isFinishing());

        // The recorded sounds and the vibrator are cleared, so the second round checks only what
        // the new shakes do.
        shadowOf(sounds).clearPlayed();
        ShadowVibrator.reset();
        shake(friendPhone, me, false);
        // Once the switches are flipped, a shake in front plays no sound and leaves no vibration
        // pattern.
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.chat_unknow));
        assertNull(shadowOf(vibrator).getPattern());
        shake(friendPhone, me, true);
        // The count stays at 1, the notification from the first round, so the muted background
        // shake added none.
        assertEquals(1, shadowOf(notifications).size());

        // 下次打开设置仍是刚才的选择
        Activity again = AppRun.next(AppRun.launch());
        // The relaunched first screen hands over to the next activity, and Setting is opened from
        // there with fresh switches that are read from storage.
        again.findViewById(R.id.setting).performClick();
        Setting next = AppRun.next(again);
        assertTrue(!on(next, R.id.toggle_bulb) && !on(next, R.id.toggle_shake) && on(next, R.id.toggle_mute));
    }

}
