/*
 * Drives PersonalSetting, opened by tapping the parent of Main's avatar, through the avatar, the
 * nickname, the phone number and the big pictures. Pictures are single-color bitmaps, so
 * waitForPicture can tell them apart by their middle pixel. cropAnswers plays the crop app by
 * answering the pending crop request with a 340 px square. Saved values are read back from the
 * _User row on the service, and each flow ends by checking the screen it returns to.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.garderex.PenPen.activity.ModifyName;
import com.garderex.PenPen.activity.ModifyNumber;
import com.garderex.PenPen.activity.PersonalSetting;
import com.garderex.PenPen.activity.ShowBigPicture;
import com.garderex.PenPen.activity.SmsCode;
import com.luosimao.gateway.SmsGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Personal settings from Main's left menu: the avatar (gallery, camera, crop, upload, shown
 * in Main), the nickname, the phone number through SmsCode, and the big pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalSettingJobs {

    /** A phone with an SD card, a media store and, if {@code cropApp}, a gallery app that crops pictures. */
    private static void phone(boolean cropApp) throws Exception {
        AppRun.device();
        AppRun.sdCard();
        // The crop app is installed only on request, so the path without cropping can be tested
        // too.
        if (cropApp) {
            AppRun.installApp("com.android.gallery3d.CropActivity", "com.android.camera.action.CROP", "image/*");
        }
    }

    /** Signs up {@code phone} before, launches the app and opens PersonalSetting from Main's left menu. */
    private static PersonalSetting openPersonal(String phone, Activity[] main) throws Exception {
        // Every account opened here is named 小明, which the nickname test reads back.
        AppRun.account(phone, "小明");
        // main is handed back through the one-element array, since the return value is the
        // settings screen.
        main[0] = AppRun.main(phone);
        ((View) main[0].findViewById(R.id.userImageView).getParent()).performClick();
        return AppRun.next(main[0]);
    }

    /** The button laid out right after {@code field}. */
    private static View buttonAfter(View field) {
        ViewGroup parent = (ViewGroup) field.getParent();
        // Relies on layout order: the button must be the very next child of the field's parent.
        return parent.getChildAt(parent.indexOfChild(field) + 1);
    }

    private static Bitmap picture(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Fills the whole bitmap with one color, so any pixel, including the middle, has that
        // color.
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Waits until {@code view} shows a picture whose middle is {@code color}. */
    private static void waitForPicture(final ImageView view, final int color) throws Exception {
        // The middle pixel must be within 15 of color in both red and blue; green is not compared.
        // Blue (0,0,255) against red (255,0,0) differs by 255 in red, so the two never match.
        AppRun.until(() -> {
            if (!(view.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
            int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            return Math.abs(Color.red(pixel) - Color.red(color)) < 16 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 16;
        });
    }

    /** The crop app answers {@code personal}'s crop request with a 340 px square of {@code color}. */
    private static void cropAnswers(PersonalSetting personal, Uri expected, int color) throws Exception {
        // Takes the request started for a result, checks it crops expected, and answers RESULT_OK
        // with the square under "data".
        Intent crop = shadowOf(personal).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(expected, crop.getData());
        shadowOf(personal).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture(color, 340)));
        AppRun.idle();
    }

    private static String imageUrlOnTheService(String userId) throws Exception {
        return AVQuery.getQuery("_User").get(userId).getString("imageUrl");
    }

    @Test
    public void avatarFromGalleryAndCameraIsCroppedUploadedAndShownInMain() throws Exception {
        phone(true);
        Activity[] main = new Activity[1];
        final PersonalSetting personal = openPersonal("13500000201", main);
        // me is read from the current user once login is done.
        final String me = AVUser.getCurrentUser().getObjectId();
        ImageView avatar = (ImageView) personal.findViewById(R.id.avatar);

        // 从相册选择
        personal.findViewById(R.id.personal_avatar).performClick();
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("拍照", items[0].toString());
        assertEquals("从相册选择", items[1].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(personal).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        shadowOf(personal).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        cropAnswers(personal, picked, Color.BLUE);
        // The upload shows on the service as imageUrl going from null to a value.
        AppRun.until(() -> imageUrlOnTheService(me) != null);
        final String first = imageUrlOnTheService(me);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        waitForPicture(avatar, Color.BLUE);

        // 拍照：相机把照片写进应用给的文件
        personal.findViewById(R.id.personal_avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(personal).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 600 px green picture is written to the file named by the camera request's
        // EXTRA_OUTPUT, and the result carries no data. Cropping must target that file's Uri. The
        // crop answers red, not green, so the avatar shows the cropped result.
        File photo = AppRun.picture(AppRun.MediaStore.file(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 600, 600, Color.GREEN);
        shadowOf(personal).receiveResult(camera, Activity.RESULT_OK, null);
        cropAnswers(personal, Uri.fromFile(photo), Color.RED);
        // An imageUrl different from the first marks the second upload.
        AppRun.until(() -> !first.equals(imageUrlOnTheService(me)));
        waitForPicture(avatar, Color.RED);

        AppRun.back(personal, main[0]);
        // Main's avatar shows the new red picture once the user is back on it.
        waitForPicture((ImageView) main[0].findViewById(R.id.userImageView), Color.RED);
    }

    @Test
    public void withoutACropAppAGalleryPictureIsOnlyShown() throws Exception {
        phone(false);
        PersonalSetting personal = openPersonal("13500000209", new Activity[1]);
        // With no crop app, the green picture picked from the gallery is shown as it is, and
        // nothing is uploaded: imageUrl stays null.
        Uri flower = AppRun.MediaStore.scan(AppRun.picture(new File(Environment.getExternalStorageDirectory(), "DCIM/flower.jpg"), 600, 600, Color.GREEN));
        personal.findViewById(R.id.personal_avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(personal).getNextStartedActivityForResult().intent;
        shadowOf(personal).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(flower));
        waitForPicture((ImageView) personal.findViewById(R.id.avatar), Color.GREEN);
        assertNull(imageUrlOnTheService(AVUser.getCurrentUser().getObjectId()));
    }

    @Test
    public void nicknameIsSavedAndAnUnchangedOneJustCloses() throws Exception {
        AppRun.device();
        PersonalSetting personal = openPersonal("13500000202", new Activity[1]);
        TextView shown = (TextView) personal.findViewById(R.id.personal_name).findViewById(R.id.right_text);
        assertEquals("小明", shown.getText().toString());
        String me = AVUser.getCurrentUser().getObjectId();
        // updatedAt is kept to show that confirming an unchanged name closes the screen but saves
        // nothing.
        long updatedAt = AVQuery.getQuery("_User").get(me).getUpdatedAt().getTime();

        personal.findViewById(R.id.personal_name).performClick();
        ModifyName modify = AppRun.next(personal);
        EditText name = (EditText) modify.findViewById(R.id.editText);
        assertEquals("小明", name.getText().toString());
        buttonAfter(name).performClick();
        AppRun.idle();
        assertTrue(modify.isFinishing());
        assertEquals(updatedAt, AVQuery.getQuery("_User").get(me).getUpdatedAt().getTime());

        personal.findViewById(R.id.personal_name).performClick();
        final ModifyName again = AppRun.next(personal);
        name = (EditText) again.findViewById(R.id.editText);
        // A changed name is saved: the screen is polled until it finishes, and then the name shows
        // on PersonalSetting.
        name.setText("大明");
        buttonAfter(name).performClick();
        AppRun.until(() -> again.isFinishing());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("大明", AVQuery.getQuery("_User").get(me).getString("nickname"));
        AppRun.back(again, personal);
        assertEquals("大明", shown.getText().toString());
    }

    /** Types {@code phone} into ModifyNumber and taps its next button. */
    private static void tryNumber(ModifyNumber modify, String phone) {
        EditText field = (EditText) modify.findViewById(R.id.phone);
        field.setText(phone);
        buttonAfter(field).performClick();
        AppRun.idle();
    }

    @Test
    public void phoneNumberChangesThroughTheSmsCode() throws Exception {
        AppRun.device();
        PersonalSetting personal = openPersonal("13500000203", new Activity[1]);
        String me = AVUser.getCurrentUser().getObjectId();
        personal.findViewById(R.id.personal_number).performClick();
        ModifyNumber modify = AppRun.next(personal);
        // A free 11-digit number closes ModifyNumber and opens SmsCode.
        tryNumber(modify, "13500000204");
        assertTrue(modify.isFinishing());
        final SmsCode smsCode = AppRun.next(modify);
        SignUpJob.toast("验证码已发送，请注意查收短信");
        String sms = SmsGateway.lastMessage("13500000204").message;
        EditText code = (EditText) smsCode.findViewById(R.id.editText);
        // The code is taken from between the first '(' and the first ')' of the last SMS sent to
        // the new number.
        code.setText(sms.substring(sms.indexOf('(') + 1, sms.indexOf(')')));
        buttonAfter(code).performClick();
        AppRun.until(() -> smsCode.isFinishing());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        AVObject onService = AVQuery.getQuery("_User").get(me);
        // Both mobilePhoneNumber and username become the new number.
        assertEquals("13500000204", onService.getString("mobilePhoneNumber"));
        assertEquals("13500000204", onService.getString("username"));
        AppRun.back(smsCode, personal);
        assertEquals("13500000204", ((TextView) personal.findViewById(R.id.personal_number)
                .findViewById(R.id.right_text)).getText().toString());
    }

    @Test
    public void phoneNumberMistakesGetTheirMessages() throws Exception {
        AppRun.device();
        // 13500000206 is registered beforehand, so it can be rejected as taken.
        AppRun.account("13500000206", "小红");
        PersonalSetting personal = openPersonal("13500000205", new Activity[1]);
        personal.findViewById(R.id.personal_number).performClick();
        ModifyNumber modify = AppRun.next(personal);
        // Checked in this order: blank, fewer than 11 digits (10 here), the user's own number, and
        // an already registered one. None of them finishes the screen or starts another.
        tryNumber(modify, " ");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        tryNumber(modify, "1350000020");
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());
        tryNumber(modify, "13500000205");
        assertEquals("与原手机号相同", ShadowToast.getTextOfLatestToast());
        tryNumber(modify, "13500000206");
        assertEquals("号码已经注册", ShadowToast.getTextOfLatestToast());
        assertFalse(modify.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void bigPicturesOfMyAvatarAndOfAStranger() throws Exception {
        AppRun.device();
        // My avatar is blue and the stranger's green, so each big picture is told apart by its
        // color.
        AppRun.avatar(AppRun.account("13500000208", "陌生人"), 600, Color.GREEN);
        AppRun.avatar(AppRun.account("13500000207", "小明"), 600, Color.BLUE);
        Activity[] main = new Activity[1];
        main[0] = AppRun.main("13500000207");
        ((View) main[0].findViewById(R.id.userImageView).getParent()).performClick();
        PersonalSetting personal = AppRun.next(main[0]);

        // 点头像看大图，再点一下收起
        personal.findViewById(R.id.avatar).performClick();
        // Tapping the avatar shows avatar_bg with my blue picture; tapping it again sets it GONE.
        ImageView big = (ImageView) personal.findViewById(R.id.avatar_bg);
        assertEquals(View.VISIBLE, big.getVisibility());
        waitForPicture(big, Color.BLUE);
        big.performClick();
        assertEquals(View.GONE, big.getVisibility());

        // 搜到的陌生人：点一下看他的头像大图
        AppRun.back(personal, main[0]);
        final ListView sideBar = (ListView) main[0].findViewById(R.id.side_bar_list);
        // Side bar item 3 opens the add-friend screen; its view is made through the adapter rather
        // than taken from laid-out children.
        sideBar.performItemClick(sideBar.getAdapter().getView(3, null, sideBar), 3, 3);
        Activity addFriend = AppRun.next(main[0]);
        EditText search = (EditText) addFriend.findViewById(R.id.contentEditText);
        search.setText("13500000208");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        final ListView found = (ListView) addFriend.findViewById(R.id.listView);
        AppRun.until(() -> found.getAdapter().getCount() == 1);
        // Tapping the found row's root opens ShowBigPicture with the stranger's green avatar, and
        // tapping the image finishes that screen.
        found.getAdapter().getView(0, null, found).findViewById(R.id.root_layout).performClick();
        final ShowBigPicture picture = AppRun.next(addFriend);
        ImageView image = (ImageView) picture.findViewById(R.id.image);
        waitForPicture(image, Color.GREEN);
        image.performClick();
        assertTrue(picture.isFinishing());
    }
}
