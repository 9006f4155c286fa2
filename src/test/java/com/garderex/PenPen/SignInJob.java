/*
 * Covers two sign-in paths and one sign-out. In knownPhoneSignsIn an existing account enters its
 * phone and SMS code, and reaches Main with its stored avatar and name. In deadAccountIsLoggedOut
 * a phone stored on the device opens Main directly, and an account marked on the service is logged
 * out through a dialog. onService is the shared helper: it changes one field of a user record on
 * the service and waits until the save succeeds.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.activity.CreateAcount;
import com.garderex.PenPen.activity.SmsCode;
import com.garderex.PenPen.chat.ChatSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in: a known phone goes from the SMS code straight to Main, which logs in and shows the
 * user; a stored phone opens Main at the start; an account the service stopped is logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJob {

    @Test
    public void knownPhoneSignsIn() throws Exception {
        String phone = "13800000011";
        AppRun.device();
        // The account gets a 120-pixel-wide avatar, so Main showing a 120-wide image proves it
        // loaded the stored picture.
        AppRun.avatar(AppRun.account(phone, "老李"), 120, Color.YELLOW);

        // Called before the launch, as SignUpJob.phoneForm does, so the launched screen has the
        // phone field used next.
        PpApplication.getInstance().isFirstEntering();
        Activity form = AppRun.launch();
        ((EditText) form.findViewById(R.id.phone)).setText(phone);
        AppRun.withText(form, "下一步").performClick();
        final SmsCode sms = AppRun.next(form);
        // The test waits for the first SMS, because code reads the last message the gateway took
        // for this phone.
        SignUpJob.waitMessages(phone, 1);
        ((EditText) sms.findViewById(R.id.editText)).setText(SignUpJob.code(phone));
        AppRun.withText(sms, "确定").performClick();
        // For a known phone the SMS screen finishes itself, and the phone form has already
        // finished too.
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return sms.isFinishing();
            }
        });
        assertTrue(form.isFinishing());
        MainActivity main = AppRun.next(sms);
        assertEquals(120, AppRun.shown((ImageView) main.findViewById(R.id.userImageView)).getWidth());
        assertEquals("老李", ((TextView) main.findViewById(R.id.userTextView)).getText().toString());
        // The signed-in user's phone matches, and a chat session is open.
        assertEquals(phone, AVUser.getCurrentUser().getMobilePhoneNumber());
        assertNotNull(ChatSession.getCurrentSession());
    }

    @Test
    public void deadAccountIsLoggedOut() throws Exception {
        String phone = "13800000012";
        AppRun.device();
        AppRun.account(phone, "老赵");
        // The account's state is set on the service before launch, so Main finds it when it
        // starts.
        onService(phone, "state", "dead");
        AppRun.signedUpBefore(phone);
        Activity launcher = AppRun.launch();
        // With a stored phone the first screen finishes at once and hands over to Main.
        assertTrue(launcher.isFinishing());
        MainActivity main = AppRun.next(launcher);
        // The dialog appears only after Main has checked the account, so the test waits for it to
        // exist.
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的账号已被停用，请重新登录", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(main.isFinishing());
        assertNull(AVUser.getCurrentUser());
        assertNull(ChatSession.getCurrentSession());
        // The stored phone is cleared as well, so the next launch shows CreateAcount.
        assertNull(PpApplication.getInstance().getPhone());
        Activity phoneForm = AppRun.launch();
        assertTrue(phoneForm instanceof CreateAcount && !phoneForm.isFinishing());
    }

    /** The service changes {@code key} of the account of {@code phone}, as its owner or its staff did. */
    static void onService(String phone, String key, Object value) throws Exception {
        // get(0) takes the first match and throws if no user has this phone.
        AVObject user = AppRun.find("_User", "mobilePhoneNumber", phone).get(0);
        user.put(key, value);
        // The array lets the callback write the result. On an error it stays false, so until keeps
        // waiting.
        final boolean[] saved = new boolean[1];
        user.saveInBackground(new SaveCallback() {
            public void done(AVException e) {
                saved[0] = e == null;
            }
        });
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return saved[0];
            }
        });
    }
}
