/*
 * Walks a friend's ContactDetails screen, opened from Main's friends list. Each change is checked
 * in three places: on the screen, in the _Followee row on the service via FriendsRun.rows, and in
 * Main's side bar or list. One test runs every step in order (avatar, stick on top, mute, remark,
 * report, chat and removal), so each step starts from the state the one before it left. Indexes
 * into rows(me) follow the follow order li, zhang, nine.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.ServiceAge;
import com.garderex.PenPen.activity.ModifyRemark;
import com.garderex.PenPen.contact.ContactDetails;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A friend's details: opened from the friends page, every change seen in the side bar and the list. */
@RunWith(RobolectricTestRunner.class)
public class JobContactDetails {

    @Test
    public void profileRemarkStickMuteReportChatAndDelete() throws Exception {
        String me = AppRun.account("13700000021", "我");
        String zhang = AppRun.account("13700000022", "张三");
        String li = AppRun.account("13700000023", "李四");
        String nine = AppRun.account("13700000025", "9号");
        AppRun.avatar(zhang, 64, Color.BLACK);
        // Because of the follow order, zhang's row is index 1 in rows(me) and nine's is index 2.
        AppRun.follow(me, li, zhang, nine);
        AVObject stuck = new AVObject("_Followee"); // 9号 stuck on top from another phone
        // Only the object id and the changed field are set on a fresh AVObject, so the save
        // touches just stickyOnTop on nine's existing row.
        stuck.setObjectId(FriendsRun.rows(me).get(2).getObjectId());
        stuck.put("stickyOnTop", true);
        stuck.saveInBackground(null);
        Activity main = AppRun.main("13700000021");
        main.findViewById(R.id.firends).performClick();
        AppRun.idle();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.contacts_list_view)).getRefreshableView();
        // Sticking 9号 on top does not lift it in the friends list. The side bar does put it first,
        // as the end of the test shows.
        assertEquals(Arrays.asList("李四", "张三", "9号"), FriendsRun.texts(list, R.id.name));
        // Child 2 is 张三, the list's second name, so child 0 holds no name.
        list.performItemClick(list.getChildAt(2), 2, 2);
        ContactDetails details = AppRun.next(main);

        assertEquals("张三", ((TextView) details.findViewById(R.id.usernameText)).getText().toString());
        // The small avatar shows 张三's 64 px black picture. A tap opens the big layout, and a tap
        // on the big picture closes it.
        AppRun.shown((ImageView) details.findViewById(R.id.userImage));
        details.findViewById(R.id.userImage).performClick();
        assertTrue(details.findViewById(R.id.big_avatar_layout).isShown());
        AppRun.shown((ImageView) details.findViewById(R.id.big_avatar));
        details.findViewById(R.id.big_avatar).performClick();
        assertFalse(details.findViewById(R.id.big_avatar_layout).isShown());

        ((ToggleButton) details.findViewById(R.id.stickOnTopBtn)).performClick();
        // After sticking, the toast confirms the save, row 1 on the service is flagged, and 张三
        // heads the side bar's friends.
        AppRun.idle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(FriendsRun.rows(me).get(1).getBoolean("stickyOnTop"));
        assertEquals("张三", FriendsRun.sideBar(main).get(0));
        ((ToggleButton) details.findViewById(R.id.muteNotifyBtn)).performClick();
        AppRun.idle();
        assertTrue(FriendsRun.rows(me).get(1).getBoolean("muteNotify"));

        details.findViewById(R.id.friends_remark).performClick();
        ModifyRemark remark = AppRun.next(details);
        ((EditText) remark.findViewById(R.id.editText)).setText("老张");
        // The remark is confirmed in ModifyRemark. Back on details it shows in the remark row, is
        // stored on the service, and replaces the name in the side bar.
        AppRun.withText(remark, "确定").performClick();
        AppRun.idle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        AppRun.back(remark, details);
        TextView remarkText = (TextView) details.findViewById(R.id.friends_remark).findViewById(R.id.right_text);
        assertEquals("老张", remarkText.getText().toString());
        assertEquals("老张", FriendsRun.rows(me).get(1).getString("remark"));
        assertEquals("老张", FriendsRun.sideBar(main).get(0));

        details.findViewById(R.id.friends_prosecute).performClick();
        // Item 1 of the report list is saved as a PPFeedback row whose content is that item's text
        // and whose owner is me.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        AppRun.idle();
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        List<AVObject> reports = AppRun.find(AVQuery.getQuery("PPFeedback"));
        assertEquals("欺诈", reports.get(0).getString("content"));
        assertEquals(me, ((AVObject) reports.get(0).get("owner")).getObjectId());

        // the friend's chat: Main (single task) comes back with the new intent
        AppRun.withText(details, "发消息").performClick();
        Intent toMain = shadowOf(details).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(details.isFinishing());
        // Robolectric only records the started intent, so it is handed by hand to the existing
        // main.
        AppRun.host().callActivityOnNewIntent(main, toMain);
        AppRun.back(details, main);
        // Main now shows the chat titled with the remark. The friends list also names 张三 by his
        // remark, in the same position as before.
        assertFalse(main.findViewById(R.id.contactLayout).isShown());
        assertEquals("老张", ((TextView) main.findViewById(R.id.chatName)).getText().toString());
        assertEquals(Arrays.asList("李四", "老张", "9号"), FriendsRun.texts(list, R.id.name));

        main.findViewById(R.id.chatUserLayout).performClick();
        ContactDetails again = AppRun.next(main);
        // The details are reopened from the chat header. The first removal runs offline and the
        // second online, where it succeeds.
        ServiceAge.offline(true); // with no network the waiting dialog closes and the friend stays
        again.findViewById(R.id.friends_remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        ServiceAge.offline(false);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(again.isFinishing());
        again.findViewById(R.id.friends_remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("删除好友成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
        // The service keeps li and nine. The side bar lists the sticky 9号 before 李四, and reopening
        // the friends page reloads the list without 张三.
        assertEquals(Arrays.asList(li, nine), FriendsRun.followees(me));
        AppRun.back(again, main);
        assertEquals(Arrays.asList("9号", "李四"), FriendsRun.sideBar(main));
        main.findViewById(R.id.firends).performClick();
        AppRun.idle();
        assertEquals(Arrays.asList("李四", "9号"), FriendsRun.texts(list, R.id.name));
    }
}
