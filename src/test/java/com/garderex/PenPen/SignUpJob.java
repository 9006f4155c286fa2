/*
 * Drives sign-up from the phone form to Main. phoneForm sets up the device, its two contacts and
 * the robot account on the service, then launches. The tests then step through the SMS code
 * screen, the profile form and the contacts screen. The SMS screen is checked with the gateway's
 * message records, the parsed code and a clock moved on by later and countdownStarts. Register,
 * pick and avatarWidth handle the profile form; the service's _User and _Followee records are
 * checked at the end. Static helpers with package access are reused by SignInJob.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.garderex.PenPen.activity.ContactInputActivity;
import com.garderex.PenPen.activity.Register;
import com.garderex.PenPen.activity.SmsCode;
import com.garderex.PenPen.chat.ChatSession;
import com.luosimao.gateway.SmsGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static com.garderex.PenPen.AppRun.find;
import static com.garderex.PenPen.AppRun.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up from the phone form: the SMS code (countdown, voice help, resend, wrong codes), the
 * nickname and avatar, the account on the service with its avatar and its follow of the robot,
 * the phone's contacts, and Main.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpJob {

    @Test
    public void newPhoneSignsUp() throws Exception {
        final String phone = "13800000001";
        Activity form = phoneForm();
        EditText phoneEdit = (EditText) form.findViewById(R.id.phone);
        // A ten-digit number is refused with a toast. The eleven-digit number set next is accepted
        // and opens the SMS screen.
        phoneEdit.setText("1380000000");
        withText(form, "下一步").performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        phoneEdit.setText(phone);
        withText(form, "下一步").performClick();
        final SmsCode sms = AppRun.next(form);
        waitMessages(phone, 1);
        toast("验证码已发送，请注意查收短信");
        String text = SmsGateway.lastMessage(phone).message;
        String code = code(phone);
        TextView countdown = (TextView) sms.findViewById(R.id.textView5);
        countdownStarts(countdown);
        // The clock is moved on from the countdown at 59: after 41 s the help entry is visible.
        // After 21 s more, 62 s in all and past the 60 s countdown, the phone number replaces the
        // count and the resend button shows.
        later(41);
        assertEquals(View.VISIBLE, sms.findViewById(R.id.help).getVisibility());
        later(21);
        assertEquals(phone, countdown.getText().toString());
        assertEquals(View.VISIBLE, sms.findViewById(R.id.resendButton).getVisibility());
        send(sms.findViewById(R.id.help), phone, 2);
        // The help entry sends a voice message as the second message. Its kind followed by its
        // text must equal KIND_VOICE followed by the code, so the voice message carries the code
        // alone.
        assertEquals(SmsGateway.KIND_VOICE + code, SmsGateway.lastMessage(phone).kind + SmsGateway.lastMessage(phone).message);
        countdownStarts(countdown);
        // While the new countdown runs, the resend button is hidden again.
        assertEquals(View.GONE, sms.findViewById(R.id.resendButton).getVisibility());
        later(62);
        send(sms.findViewById(R.id.resendButton), phone, 3);
        // The resent SMS is the third message, and its text equals the first one, so the code
        // stays the same.
        assertEquals(text, SmsGateway.lastMessage(phone).message);
        countdownStarts(countdown);

        EditText codeEdit = (EditText) sms.findViewById(R.id.editText);
        codeEdit.setText("123");
        withText(sms, "确定").performClick();
        // Three digits get the four-digit toast without checking against the code.
        toast("请输入四位数验证码");
        // The wrong code is chosen to differ from the real one: 2222 when the real code is 1111,
        // otherwise 1111.
        codeEdit.setText(code.equals("1111") ? "2222" : "1111");
        withText(sms, "确定").performClick();
        toast("验证码不对，请重新输入");
        // An SD card and a crop app are in place, so the gallery pick in this test goes through
        // cropping.
        AppRun.sdCard();
        AppRun.installApp("com.android.camera.CropImage", "com.android.camera.action.CROP", "image/*");
        final Register register = register(sms, code);

        withText(register, "完成").performClick();
        // Checks run in order: the name is asked for first, and the avatar only once a name is
        // set.
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        ((EditText) register.findViewById(R.id.nameEditText)).setText("小明");
        withText(register, "完成").performClick();
        assertEquals("请选择头像", ShadowToast.getTextOfLatestToast());
        Intent gallery = pick(register, 0);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picture = AppRun.picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "a.jpg"), 400, 300, Color.RED);
        // The gallery's result is the URI of a scanned 400×300 picture. The app answers by
        // starting the crop intent read next.
        shadowOf(register).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(AppRun.MediaStore.scan(picture)));
        Intent crop = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The test acts as the crop app: it decodes the file the crop intent points at, scales it
        // to 340×340 and returns it as the data extra.
        Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(AppRun.MediaStore.file(crop.getData()).getPath()), 340, 340, true);
        shadowOf(register).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        withText(register, "完成").performClick();
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return register.isFinishing();
            }
        });
        // After the save, the form, the SMS screen and the profile form have all finished.
        assertTrue(form.isFinishing());
        assertTrue(sms.isFinishing());

        final ContactInputActivity input = AppRun.next(register);
        // The contacts are listed after a lookup, so the test waits for the second contact's name.
        // The robot account's nickname must be listed too.
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return withText(input, "老同学") != null;
            }
        });
        assertNotNull(withText(input, "喷喷小助手"));
        withText(input, "完成").performClick();
        MainActivity main = AppRun.next(input);
        // Main's avatar is 340 wide, the size of the cropped bitmap, not the 400-wide original.
        assertEquals(340, AppRun.shown((ImageView) main.findViewById(R.id.userImageView)).getWidth());
        assertEquals("小明", ((TextView) main.findViewById(R.id.userTextView)).getText().toString());
        assertNotNull(ChatSession.getCurrentSession());

        AVObject user = find("_User", "mobilePhoneNumber", phone).get(0);
        assertEquals("小明", user.getString("nickname"));
        // The image at the record's imageUrl is downloaded and decoded; its width, 340, shows that
        // the cropped picture was uploaded.
        assertEquals(340, BitmapFactory.decodeStream(new URL(user.getString("imageUrl")).openStream()).getWidth());
        List<AVObject> follows = find("_Followee", "user", user);
        // Exactly one _Followee row exists for the new user, and its followee is the robot
        // account.
        assertEquals(1, follows.size());
        assertEquals(find("_User", "mobilePhoneNumber", "18888888888").get(0).getObjectId(),
                ((AVObject) follows.get(0).get("followee")).getObjectId());
    }

    /**
     * No crop app: the camera needs the SD card; the picture picked last is the one uploaded. With
     * no robot account on the service the sign-up still goes on to the contacts.
     */
    @Test
    public void avatarWithoutCropApp() throws Exception {
        final String phone = "13800000002";
        Activity form = phoneForm();
        ((EditText) form.findViewById(R.id.phone)).setText(phone);
        withText(form, "下一步").performClick();
        SmsCode sms = AppRun.next(form);
        waitMessages(phone, 1);
        // With storage removed, the camera result gets the SD card toast and sets no avatar.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Register register = register(sms, code(phone));
        ((EditText) register.findViewById(R.id.nameEditText)).setText("小红");
        Intent camera = pick(register, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(register).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("请插入SD卡", ShadowToast.getTextOfLatestToast());

        AppRun.sdCard();
        camera = pick(register, 1);
        // The test plays the camera: it writes a 400×300 picture to the EXTRA_OUTPUT location the
        // app asked for.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        AppRun.picture(AppRun.MediaStore.file(output), 400, 300, Color.GREEN);
        shadowOf(register).receiveResult(camera, Activity.RESULT_OK, null);
        // With no crop app, the avatar shows the picture at its own width. The gallery pick that
        // follows replaces it with a 200-wide one.
        avatarWidth(register, 400);
        Intent gallery = pick(register, 0);
        File picture = AppRun.picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "b.jpg"), 200, 150, Color.BLUE);
        shadowOf(register).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(AppRun.MediaStore.scan(picture)));
        avatarWidth(register, 200);
        AVObject robot = find("_User", "mobilePhoneNumber", "18888888888").get(0);
        // The robot's phone is changed, so a lookup by its number finds no user while this sign-up
        // runs.
        robot.put("mobilePhoneNumber", "18888888880");
        robot.saveInBackground(null);
        withText(register, "完成").performClick();
        // The test waits until the new user exists on the service and has an imageUrl; the
        // uploaded image must be 200 wide, the last pick.
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<AVObject> users = find("_User", "mobilePhoneNumber", phone);
                return users.size() > 0 && users.get(0).getString("imageUrl") != null;
            }
        });
        String url = find("_User", "mobilePhoneNumber", phone).get(0).getString("imageUrl");
        assertEquals(200, BitmapFactory.decodeStream(new URL(url).openStream()).getWidth());
        AppRun.until(register::isFinishing);
        // The robot's number is put back after the profile form finishes.
        robot.put("mobilePhoneNumber", "18888888888");
        robot.saveInBackground(null);
        assertTrue(AppRun.next(register) instanceof ContactInputActivity);
    }

    /** The phone form on a phone that has seen the welcome; the service has its robot account. */
    static Activity phoneForm() throws Exception {
        // The device is set up first, then two contacts whose first number is written with a
        // country code and separators. The robot account is checked last.
        AppRun.device();
        AppRun.contacts(new String[] {"+86 188-8888-8888", "小助手"}, new String[] {"138 0000 0099", "老同学"});
        // The robot is created only when no user has its number, so repeated calls don't add a
        // second one.
        if (find("_User", "mobilePhoneNumber", "18888888888").isEmpty()) {
            AppRun.account("18888888888", "喷喷小助手");
        }
        // Called before the launch, so the launched screen has the phone field that the tests fill
        // in.
        PpApplication.getInstance().isFirstEntering();
        return AppRun.launch();
    }

    /** The code in the last SMS the gateway took for {@code phone}, read as the phone shows it. */
    static String code(String phone) {
        String text = SmsGateway.lastMessage(phone).message;
        // The code is the text between the first '(' and the first ')'; for example, "code (1234)
        // ok" gives "1234". A text with no parentheses makes substring throw.
        return text.substring(text.indexOf('(') + 1, text.indexOf(')'));
    }

    /** Enters the right code for a new phone: the profile form opens. */
    static Register register(final SmsCode sms, String code) throws Exception {
        ((EditText) sms.findViewById(R.id.editText)).setText(code);
        withText(sms, "确定").performClick();
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                // The helper waits for the next started activity rather than for finishing,
                // because for a new phone the SMS screen opens the profile form.
                return shadowOf(sms).peekNextStartedActivity() != null;
            }
        });
        return AppRun.next(sms);
    }

    /** Taps the avatar and picks item {@code which} (0 gallery, 1 camera): the app it starts. */
    static Intent pick(Activity register, int which) {
        register.findViewById(R.id.updateloadButton).performClick();
        // The chooser is the latest alert dialog; item 0 is the gallery and item 1 the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        // getNextStartedActivityForResult takes the intent off the shadow's list, so each pick
        // reads the intent it caused.
        return shadowOf(register).getNextStartedActivityForResult().intent;
    }

    /** Waits until the avatar shows a picture {@code width} wide. */
    static void avatarWidth(Activity register, final int width) throws Exception {
        final ImageView avatar = (ImageView) register.findViewById(R.id.updateloadButton);
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                // The avatar counts as shown only once it holds a BitmapDrawable of exactly that
                // width; any other drawable keeps the wait going.
                return avatar.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == width;
            }
        });
    }

    /** Waits until the gateway has taken {@code count} messages for {@code phone}. */
    static void waitMessages(final String phone, final int count) throws Exception {
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                // All gateway messages are counted for this phone. The check needs exactly count,
                // so one extra message keeps it false.
                int n = 0;
                for (SmsGateway.Message m : SmsGateway.messages()) {
                    n += m.mobile.equals(phone) ? 1 : 0;
                }
                return n == count;
            }
        });
    }

    /** Taps {@code button}: the gateway takes the message and the app says it went out. */
    static void send(View button, String phone, int count) throws Exception {
        // The toast count is taken before the tap, so any new toast ends the wait whatever its
        // text.
        final int toasts = ShadowToast.shownToastCount();
        button.performClick();
        waitMessages(phone, count);
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > toasts;
            }
        });
    }

    /** Waits for the toast that says {@code text}. */
    static void toast(final String text) throws Exception {
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Lets the phone's clock run until the 60 s countdown has started (shows 59). */
    static void countdownStarts(final TextView countdown) throws Exception {
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll moves the main looper on by 100 ms so the countdown can tick. It shows
                // 59 about one second after starting from 60.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return "59".equals(countdown.getText().toString());
            }
        });
    }

    /** Lets {@code seconds} pass on the phone's clock. */
    static void later(int seconds) {
        // idleFor runs every main-looper task that falls due within this many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
