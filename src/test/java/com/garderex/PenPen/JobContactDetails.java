package com.garderex.PenPen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.garderex.PenPen.activity.ModifyRemark;
import com.garderex.PenPen.contact.ContactDetails;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8, a friend's details: opened from the friends page, every change seen in the side bar and the list. */
@RunWith(RobolectricTestRunner.class)
public class JobContactDetails {

    /** {@code userId} has set a picture of itself as its avatar. */
    static void avatar(String userId) throws Exception {
        File png = File.createTempFile("avatar", ".png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        AVFile file = AVFile.withAbsoluteLocalPath("avatar.png", png.getPath());
        file.saveInBackground(null, null);
        AVUser user = new AVUser();
        user.setObjectId(userId);
        user.put("imageUrl", file.getUrl());
        user.saveInBackground(null);
        AppRun.idle();
    }

    @Test
    public void profileRemarkStickMuteReportChatAndDelete() throws Exception {
        String me = AppRun.account("13700000021", "我");
        String zhang = AppRun.account("13700000022", "张三");
        String li = AppRun.account("13700000023", "李四");
        avatar(zhang);
        FriendsRun.follow(me, li, zhang);
        AppRun.signedUpBefore("13700000021");
        Activity main = AppRun.next(AppRun.launch());
        main.findViewById(R.id.firends).performClick();
        AppRun.idle();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.contacts_list_view)).getRefreshableView();
        assertEquals(Arrays.asList("李四", "张三"), FriendsRun.texts(list, R.id.name));
        list.performItemClick(list.getChildAt(2), 2, 2);
        ContactDetails details = FriendsRun.next(main);

        assertEquals("张三", ((TextView) details.findViewById(R.id.usernameText)).getText().toString());
        AppRun.until(() -> ((ImageView) details.findViewById(R.id.userImage)).getDrawable() instanceof BitmapDrawable);
        details.findViewById(R.id.userImage).performClick();
        assertTrue(details.findViewById(R.id.big_avatar_layout).isShown());
        AppRun.until(() -> ((ImageView) details.findViewById(R.id.big_avatar)).getDrawable() instanceof BitmapDrawable);
        details.findViewById(R.id.big_avatar).performClick();
        assertFalse(details.findViewById(R.id.big_avatar_layout).isShown());

        ((ToggleButton) details.findViewById(R.id.stickOnTopBtn)).performClick();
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
        FriendsRun.labelled(remark, "确定").performClick();
        AppRun.idle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        FriendsRun.back(remark, details);
        TextView remarkText = (TextView) details.findViewById(R.id.friends_remark).findViewById(R.id.right_text);
        assertEquals("老张", remarkText.getText().toString());
        assertEquals("老张", FriendsRun.rows(me).get(1).getString("remark"));
        assertEquals("老张", FriendsRun.sideBar(main).get(0));

        details.findViewById(R.id.friends_prosecute).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        AppRun.idle();
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        final List<AVObject> reports = new java.util.ArrayList<AVObject>();
        AVQuery.getQuery("PPFeedback").findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> found, AVException e) {
                reports.addAll(found);
            }
        });
        AppRun.idle();
        assertEquals("欺诈", reports.get(0).getString("content"));
        assertEquals(me, ((AVObject) reports.get(0).get("owner")).getObjectId());

        // the friend's chat: Main (single task) comes back with the new intent
        FriendsRun.labelled(details, "发消息").performClick();
        Intent toMain = shadowOf(details).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(details.isFinishing());
        Instrumentation host = ReflectionHelpers.getField(main, "mInstrumentation");
        host.callActivityOnNewIntent(main, toMain);
        FriendsRun.back(details, main);
        assertFalse(main.findViewById(R.id.contactLayout).isShown());
        assertEquals("老张", ((TextView) main.findViewById(R.id.chatName)).getText().toString());
        assertEquals(Arrays.asList("李四", "老张"), FriendsRun.texts(list, R.id.name));

        main.findViewById(R.id.chatUserLayout).performClick();
        ContactDetails again = AppRun.next(main);
        again.findViewById(R.id.friends_remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("删除好友成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
        assertEquals(Arrays.asList(li), FriendsRun.followees(me));
        FriendsRun.back(again, main);
        assertEquals(Arrays.asList("李四"), FriendsRun.sideBar(main));
        main.findViewById(R.id.firends).performClick();
        AppRun.idle();
        assertEquals(Arrays.asList("李四"), FriendsRun.texts(list, R.id.name));
    }
}
