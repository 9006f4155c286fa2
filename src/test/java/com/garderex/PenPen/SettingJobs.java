/*
 * Walks the Setting screen under Robolectric, with each test signing up its own phone number. Each
 * test calls openSetting, which signs the phone up, starts Main, taps its setting entry and
 * returns the Setting activity. openSetting also puts Main into a one-slot array, so the caller
 * can go back to it, tap its entries or check that it finishes. Each test then taps rows, follows
 * the activity or dialog that comes next, and checks the toast, the service's records, the shared
 * preferences or the log.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.ServiceAge;
import com.garderex.PenPen.activity.About;
import com.garderex.PenPen.activity.CreateAcount;
import com.garderex.PenPen.activity.FeedBackActivity;
import com.garderex.PenPen.activity.Setting;
import com.garderex.PenPen.activity.TranslateSetting;
import com.garderex.PenPen.chat.ChatSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Settings: the translation language, feedback, the update check, About, sharing the app
 * and logging out, each walked from Main's left menu (the switches are in SettingSwitchesJob).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingJobs {

    /** Signs up {@code phone} before, launches the app and opens Setting from Main's left menu. */
    private static Setting openSetting(String phone, Activity[] main) throws Exception {
        // Order matters: the device and the account must exist before Main starts with that phone,
        // or Main has no user to show.
        AppRun.device();
        AppRun.account(phone, "小明");
        // The array carries a second result out of the method, because the return value is already
        // the Setting activity.
        main[0] = AppRun.main(phone);
        main[0].findViewById(R.id.setting).performClick();
        return AppRun.next(main[0]);
    }

    /**
     * The chosen language must show on the Setting row, and then reach the speech recognizer that
     * the chat screen starts.
     */
    @Test
    public void translationLanguageGoesToVoiceToText() throws Exception {
        Activity[] main = new Activity[1];
        Setting setting = openSetting("13500000103", main);
        View translate = setting.findViewById(R.id.translate);
        // Before any choice, the row's right-hand text shows Mandarin.
        assertEquals("普通话", ((TextView) translate.findViewById(R.id.right_text)).getText().toString());
        translate.performClick();
        TranslateSetting languages = AppRun.next(setting);
        View mandarin = languages.findViewById(R.id.mandarin);
        View cantonese = languages.findViewById(R.id.cantonese);
        // Only the chosen language shows its bulb icon: tapping Cantonese makes its icon visible
        // and hides Mandarin's.
        assertEquals(View.VISIBLE, mandarin.findViewById(R.id.bulb_icon).getVisibility());
        cantonese.performClick();
        assertEquals(View.VISIBLE, cantonese.findViewById(R.id.bulb_icon).getVisibility());
        assertEquals(View.INVISIBLE, mandarin.findViewById(R.id.bulb_icon).getVisibility());

        // The same translate view is read again after going back, so Setting must refresh the row
        // itself when it returns to the front.
        AppRun.back(languages, setting);
        assertEquals("广东话", ((TextView) translate.findViewById(R.id.right_text)).getText().toString());
        AppRun.back(setting, main[0]);
        // 长按语音转文字按钮：讯飞按所选方言听写
        main[0].findViewById(R.id.imageViewButton3).performLongClick();
        // The long press hands work to the main looper; idling lets that work run before the log
        // is read.
        AppRun.idle();
        boolean cantoneseAsked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechRecognizer")) {
            // The |= keeps the flag true once any line under this tag matches the accent
            // parameter, so other log lines before or after it don't matter.
            cantoneseAsked |= item.msg.equals("setParameter accent=cantonese");
        }
        assertTrue(cantoneseAsked);
    }

    @Test
    public void feedbackIsSentListedAndMailed() throws Exception {
        Activity[] main = new Activity[1];
        Setting setting = openSetting("13500000104", main);
        // A handler for ACTION_SENDTO with the mailto scheme is put in place, so the mail icon
        // tapped at the end has an app to start.
        AppRun.installApp("com.android.email.Compose", Intent.ACTION_SENDTO, "mailto");
        setting.findViewById(R.id.feedback).performClick();
        FeedBackActivity feedback = AppRun.next(setting);
        EditText input = (EditText) feedback.findViewById(R.id.penpenEditText);
        // The send button is found by position, as the fourth child of the input's parent; any
        // change to that layout moves this lookup.
        View feedbackButton = ((ViewGroup) input.getParent()).getChildAt(3);
        // The number of PPFeedback rows before sending lets the test tell whether a row was added,
        // and read the new row at index before.
        int before = AppRun.find(AVQuery.getQuery("PPFeedback")).size();

        // 空的反馈不提交
        feedbackButton.performClick();
        AppRun.idle();
        // Tapping the button shows the input. Sending it empty only shows a toast, and the row
        // count stays at before.
        assertEquals(View.VISIBLE, input.getVisibility());
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        AppRun.idle();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertEquals(before, AppRun.find(AVQuery.getQuery("PPFeedback")).size());

        feedbackButton.performClick();
        input.setText("消息飞得再慢一点");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        final ListView list = (ListView) feedback.findViewById(R.id.listView);
        // The list fills only after the save, so the test waits for one row and then expects the
        // input to hide again.
        AppRun.until(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.INVISIBLE, input.getVisibility());
        AVObject sent = AppRun.find(AVQuery.getQuery("PPFeedback")).get(before);
        assertEquals("消息飞得再慢一点", sent.getString("content"));
        assertEquals("comment", sent.getString("type"));
        // The row's owner must be a pointer to the signed-in user, compared by object id.
        assertEquals(AVUser.getCurrentUser().getObjectId(), ((AVObject) sent.get("owner")).getObjectId());
        final View row = list.getAdapter().getView(0, null, list);
        assertEquals("消息飞得再慢一点", ((TextView) row.findViewById(R.id.content)).getText().toString());
        // The user name in the row fills in after the content, so there is a second wait before it
        // is read.
        AppRun.until(() -> ((TextView) row.findViewById(R.id.userNameTextView)).getText().length() > 0);
        assertEquals("13500000104", ((TextView) row.findViewById(R.id.userNameTextView)).getText().toString());

        // 没有网络：保存失败，提示并放回输入
        ServiceAge.offline(true);
        feedbackButton.performClick();
        input.setText("再快一点");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        AppRun.idle();
        // Offline mode is switched off right after the failed send, so the later steps reach the
        // service again. The input must still show and still hold the unsent text.
        ServiceAge.offline(false);
        assertEquals("发送失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals("再快一点", input.getText().toString());

        // 右上角的信箱：写邮件给官方邮箱
        feedback.findViewById(R.id.right_icon_layout).performClick();
        // AppRun.started returns the intent that the feedback screen started. The recipient is
        // read from the scheme-specific part of the mailto URI.
        Intent mail = AppRun.started(feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("喷喷意见反馈", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void updateCheckShowsItsAnswer() throws Exception {
        Setting setting = openSetting("13500000105", new Activity[1]);
        View version = setting.findViewById(R.id.version);
        // The version row shows the app's version on the right.
        assertEquals("1.0", ((TextView) version.findViewById(R.id.right_text)).getText().toString());
        version.performClick();
        // The waiting dialog is showing before the looper runs. Once the check finishes, the
        // dialog closes and the up-to-date toast shows.
        AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(waiting.isShowing());
        AppRun.idle();
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
        assertFalse(waiting.isShowing());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Setting setting = openSetting("13500000106", new Activity[1]);
        setting.findViewById(R.id.about).performClick();
        // The About screen's title and version line are checked against the same version that
        // Setting shows.
        About about = AppRun.next(setting);
        assertEquals("关于喷喷", ((TextView) about.findViewById(R.id.title)).getText().toString());
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void sharingTheAppOpensTheShareChooser() throws Exception {
        Activity[] main = new Activity[1];
        // Setting is closed at once, because the share entry is on Main's left menu. Only main[0]
        // is used after that.
        openSetting("13500000107", main).finish();
        main[0].findViewById(R.id.share).performClick();
        Intent chooser = AppRun.started(main[0]);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, so the send action and text are
        // read from that inner intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("我在用喷喷聊天"));
    }

    @Test
    public void logoutClosesEveryScreenAndClearsTheData() throws Exception {
        Activity[] main = new Activity[1];
        Setting setting = openSetting("13500000108", main);
        // About is opened on top of Setting, so logging out must also close a screen above
        // Setting.
        setting.findViewById(R.id.about).performClick();
        About about = AppRun.next(setting);
        // The mute switch is flipped so that shared preferences hold a key that the logout must
        // clear.
        setting.findViewById(R.id.toggle_mute).performClick();
        ViewGroup rows = (ViewGroup) setting.findViewById(R.id.about).getParent();
        // The logout row is found as the last child of the rows' parent, the same parent that
        // holds the about row.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels: Setting stays open and the user is still signed in.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(setting.isFinishing());
        assertNotNull(AVUser.getCurrentUser());

        rows.getChildAt(rows.getChildCount() - 1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // A confirmed logout finishes all three screens and clears the user and the chat session.
        assertTrue(main[0].isFinishing() && setting.isFinishing() && about.isFinishing());
        assertNull(AVUser.getCurrentUser());
        assertNull(ChatSession.getCurrentSession());
        // Afterwards the preferences file must hold exactly one key, versionKey; any other key
        // left behind fails this check.
        assertEquals(Collections.singleton("versionKey"),
                main[0].getSharedPreferences("ppSharedPreferences", Context.MODE_PRIVATE).getAll().keySet());

        // 下次打开：存储已清空（欢迎页已看过），直接输入手机号
        Activity phoneForm = AppRun.launch();
        // The relaunch opens CreateAcount and keeps it open, with its phone field present.
        assertTrue(phoneForm instanceof CreateAcount && !phoneForm.isFinishing());
        assertNotNull(phoneForm.findViewById(R.id.phone));
    }
}
