/*
 * Drives a topic's settings screen under Robolectric as one chain of steps on shared state. Two
 * accounts share a topic and a followee is marked sticky, then the settings screen opens from the
 * main activity. Each switch or item is clicked and AppRun.frame() is run before the toast, the
 * server's AVOSRealtimeGroups row or the local managers are checked. The order matters: the second
 * top click depends on the first, and the quit needs a fresh settings activity because entering
 * the chat finishes the first.
 */
package com.garderex.PenPen;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.garderex.PenPen.activity.TopicSettingActivity;
import com.garderex.PenPen.manager.GroupManager;
import com.garderex.PenPen.manager.RecentlyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A topic's settings, opened from the topics page. */
@RunWith(RobolectricTestRunner.class)
public class TopicSettingJob {

    /**
     * An id missing from the layout gives null here and so a NullPointerException; a view that
     * isn't a TextView throws ClassCastException.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void idLifeMembersTopSilentReportShareChatQuit() throws Exception {
        String me = AppRun.account("13600000011", "我");
        String other = AppRun.account("13600000012", "他");
        AVObject topic = TopicRun.topic("周末爬山", true, 30, 120, other, me);
        // The topic's age drives the life label checked below: aged 2 * 24 + 1, it must read 剩余5天.
        TopicRun.age(topic, 2 * 24 + 1);
        AppRun.follow(me, other); // a friend stuck on top
        // Saves stickyOnTop true on an object carrying the id of my first followee row, with no
        // callback. The side-bar check after the second top click expects that friend, 他, ahead of
        // the topic.
        AVObject friend = new AVObject("_Followee");
        friend.setObjectId(FriendsRun.rows(me).get(0).getObjectId());
        friend.put("stickyOnTop", true);
        friend.saveInBackground(null);
        final String id = topic.getObjectId();
        MainActivity main = AppRun.main("13600000011");
        TopicSettingActivity setting = TopicRun.settings(main);
        assertEquals("周末爬山", text(setting, R.id.topic_name));
        assertEquals("ID：" + topic.getInt("visibleId"), text(setting, R.id.public_id));
        assertEquals("剩余5天", text(setting, R.id.life));
        assertEquals("2", ((TextView) setting.findViewById(R.id.item_member).findViewById(R.id.count)).getText().toString());

        // Pinning must put me into the group's stickyOnTop list and store the topic id under key
        // "0" of the topList preferences.
        setting.findViewById(R.id.item_top).findViewById(R.id.btn_switch).performClick();
        AppRun.frame();
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("[" + me + "]", AVQuery.getQuery("AVOSRealtimeGroups").get(id).getList("stickyOnTop").toString());
        assertEquals(id, main.getSharedPreferences("topList", 0).getString("0", ""));
        // A second click on the same switch; after it, the sticky friend is listed before the
        // topic.
        setting.findViewById(R.id.item_top).findViewById(R.id.btn_switch).performClick();
        AppRun.frame();
        assertEquals(Arrays.asList("他", "周末爬山"), FriendsRun.sideBar(main));

        setting.findViewById(R.id.item_silent).findViewById(R.id.btn_switch).performClick();
        AppRun.frame();
        assertEquals("[" + me + "]", AVQuery.getQuery("AVOSRealtimeGroups").get(id).getList("muteNotify").toString());
        assertTrue(GroupManager.getInstance().getPpGroupById(id).isSilent());

        setting.findViewById(R.id.item_report).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppRun.frame();
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        List<AVObject> reports = AppRun.find(AVQuery.getQuery("PPFeedback").whereEqualTo("type", "report"));
        assertEquals("欺诈 " + me, reports.get(0).getString("content") + " " + ((AVObject) reports.get(0).get("owner")).getObjectId());

        setting.findViewById(R.id.item_invite).performClick();
        // The shared text sits in the chooser's wrapped EXTRA_INTENT and must hold the topic name
        // in 【】 and its visible id.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("【周末爬山】，话题ID " + topic.getInt("visibleId")));

        setting.findViewById(R.id.button).performClick();
        AppRun.frame();
        assertEquals(id, RecentlyManager.getInstance().getCurrentChatId());
        assertTrue(setting.isFinishing());

        // The first settings activity is finishing, so a new one is opened with the topic's id in
        // the "id" extra.
        setting = AppRun.open(new Intent(main, TopicSettingActivity.class).putExtra("id", id));
        setting.findViewById(R.id.item_quit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.frame();
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        assertEquals("[" + other + "]", AVQuery.getQuery("AVOSRealtimeGroups").get(id).getList("m").toString());
        assertEquals(null, GroupManager.getInstance().getPpGroupById(id));
        assertTrue(setting.isFinishing());
    }
}
