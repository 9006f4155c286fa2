/*
 * Robolectric tests that drive MainActivity through a chat with one friend. The first test sends
 * every kind of message and reads each one back from the friend's inbox. The second test feeds in
 * the friend's messages and checks the animation and sound for each kind. The third test checks
 * that a message still shows after the chat is opened from the friends page and resumed. Each test
 * starts with phone(), which clears the shared manager singletons and sets up the device, then
 * creates accounts and follows before launching. nth waits until the inbox holds that many
 * messages, so the order of actions in a test fixes every expected position.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garderex.PenPen.activity.CameraActivity;
import com.garderex.PenPen.activity.Constant;
import com.garderex.PenPen.chat.PpMessage;
import com.garderex.PenPen.chat.PpMessageContent;
import com.garderex.PenPen.utils.AsyncBitmapLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;


import static com.garderex.PenPen.AppRun.withText;
import static com.garderex.PenPen.ChatRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Chat with a friend, in native graphics as the start runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatFriend {

    @Test
    public void sendsEveryKindToAFriend() throws Exception {
        phone();
        String friendId = AppRun.account("13900000102", "小明");
        AppRun.follow(AppRun.account("13900000101", "我"), friendId);
        // The inbox is opened before launch, so its receiver is registered and the friend's
        // session is open before the first greeting is broadcast; a message broadcast earlier
        // would never be added to the list.
        List<PpMessage> got = inbox(friendId);
        MainActivity main = launch("13900000101");
        ShadowSoundPool sounds = shadowOf(PpApplication.getInstance().getSoundPool());
        View page = ((ViewGroup) main.findViewById(R.id.viewflow)).getChildAt(0);

        // 侧边栏点好友：打招呼
        pick(main, "小明");
        // Picking the friend sends a greeting, so it is message 1, and every later nth index
        // counts from it.
        assertEquals("hello", nth(got, 1).getType());
        assertTrue(sounds.wasResourcePlayed(R.raw.chat_hello));

        // 文字：计数、发送键、空白不发、满 16 字自动发送
        withText(page, "文字").performClick();
        EditText input = (EditText) main.findViewById(R.id.inputEditText);
        View send = main.findViewById(R.id.inputEditTextBtn);
        // A whitespace-only text is sent here. It must not produce a message, which is shown by
        // "你好" arriving as message 2 rather than 3.
        input.setText("  ");
        send.performClick();
        input.setText("你好");
        // The counter shows length over the limit: "你好" is two characters, giving "2/16".
        assertEquals("2/16", ((TextView) main.findViewById(R.id.inputCountText)).getText().toString());
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        assertEquals("你好", nth(got, 2).getContent().getText());
        // These sixteen characters fill the limit. They are sent without pressing send, arriving
        // as message 3, and the input is cleared.
        input.setText("一二三四五六七八九十一二三四五六");
        assertEquals("一二三四五六七八九十一二三四五六", nth(got, 3).getContent().getText());
        assertEquals("", input.getText().toString());
        assertTrue(sounds.wasResourcePlayed(R.raw.chat_text));

        // 每页的表情和它的声音
        for (int p = 0; p < 3; p++) {
            // Each of the three pages of the view flow has its own imageView11. A down and an up
            // touch at (5,5) send that page's emoticon as messages 4 to 6.
            View emoticon = ((ViewGroup) main.findViewById(R.id.viewflow)).getChildAt(p).findViewById(R.id.imageView11);
            touch(emoticon, MotionEvent.ACTION_DOWN, 5, 5);
            touch(emoticon, MotionEvent.ACTION_UP, 5, 5);
            int n = Constant.EmoticonViewArray[p][0];
            assertEquals(n, nth(got, 4 + p).getContent().getIndex());
            // The sound is looked up by the emoticon index in rows of ten: n = 23 gives row
            // (23-1)/10 = 2 and column (23-1)%10 = 2.
            assertTrue(sounds.wasResourcePlayed(Constant.EmoticonSoundArray[(n - 1) / 10][(n - 1) % 10]));
        }

        // 乌鸦，再重复一次
        View again = withText(main.findViewById(R.id.chat_layout), "重复");
        ((ViewGroup) again.getParent()).getChildAt(0).performClick();
        // The bird button is the first child of the parent that holds "重复". It sends message 7.
        assertEquals("bird", nth(got, 7).getType());
        assertTrue(sounds.wasResourcePlayed(R.raw.chat_bird));
        // "重复" repeats the last kind sent, so message 8 is another bird.
        again.performClick();
        assertEquals("bird", nth(got, 8).getType());

        // 摇手机
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The first reading is at rest, with only gravity on z. The second adds a large x and y
        // change, and the app turns the change between the two readings into a shake, message 9.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {20, 5, 9.8f}).build());
        assertEquals("shake", nth(got, 9).getType());
        // A vibration pattern being set shows the phone vibrated for the shake.
        assertNotNull(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        // 拍照发图（相机把照片写进给它的地方），点一下看大图
        withText(page, "图片").performClick();
        Activity camera = AppRun.next(main);
        withText(camera, camera.getString(R.string.camera_take_picture)).performClick();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        // As a real camera would, the test writes a 640x480 black picture to the file named by the
        // capture intent's EXTRA_OUTPUT. It then answers RESULT_OK with no data, because the photo
        // is already where it was asked to be.
        AppRun.picture(AppRun.MediaStore.file((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 640, 480, Color.BLACK);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        // The camera's result code and intent are handed to main by hand, as if main had started
        // CameraActivity for a result.
        shadowOf(main).receiveResult(new Intent(main, CameraActivity.class), shadowOf(camera).getResultCode(),
                shadowOf(camera).getResultIntent());
        // Tapping the sent image while it flies opens the large-picture layout.
        tap(main, flying("image", true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.showImageLayout).getVisibility());
        PpMessage image = nth(got, 10);
        assertNotNull(image.getContent().getThumbnail());
        // The image is message 10, carrying a thumbnail and an uploaded file URL.
        assertTrue(image.getFileUrl().startsWith("http"));

        // 按住录音（麦克风写进录音文件）：不到 2 秒不发；够了上传发出，点一下播放
        View record = page.findViewById(R.id.imageViewButton4);
        // Releasing right after the long press is under two seconds, so only a toast appears and
        // no message is sent.
        record.performLongClick();
        touch(record, MotionEvent.ACTION_UP, 5, 5);
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        record.performLongClick();
        // The test fills the recorder's output file with 4096 bytes and waits 2.1 seconds, past
        // the two-second minimum, so the voice message (11) is uploaded with a duration of at
        // least 2.
        FileOutputStream mic = new FileOutputStream(main.mRecorder.getFilePath());
        mic.write(new byte[4096]);
        mic.close();
        Thread.sleep(2100);
        touch(record, MotionEvent.ACTION_UP, 5, 5);
        tap(main, flying("sound", true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.voice_layout).getVisibility());
        PpMessage voice = nth(got, 11);
        assertTrue(voice.getContent().getDuration() >= 2);
        assertTrue(voice.getFileUrl().startsWith("http"));
        main.findViewById(R.id.voice_layout).performClick();
        // 太短松开后马上再按住，按到时间用完：只发一条
        record.performLongClick();
        touch(record, MotionEvent.ACTION_UP, 5, 5);
        record.performLongClick();
        mic = new FileOutputStream(main.mRecorder.getFilePath());
        mic.write(new byte[4096]);
        mic.close();
        Thread.sleep(6600);
        step(new Callable<Boolean>() {
            public Boolean call() {
                return got.size() >= 12;
            }
        });
        assertEquals("sound", got.get(11).getType());

        // 语音转文字：识别服务没有回答
        View speak = page.findViewById(R.id.imageViewButton3);
        // Speech is held for 1.1 seconds and released. With no answer from the recognition
        // service, only the "翻译失败" toast appears and no message is added.
        speak.performLongClick();
        Thread.sleep(1100);
        touch(speak, MotionEvent.ACTION_UP, 5, 5);
        AppRun.idle();
        assertEquals("翻译失败", ShadowToast.getTextOfLatestToast());

        // 截屏
        new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Screenshots/Screenshot_1.png")).close();
        assertEquals("screenshot", nth(got, 13).getType());
        // Exactly 13 messages confirms that the blank text, the short recordings and the failed
        // speech sent nothing.
        assertEquals(13, got.size());
    }

    @Test
    public void friendsMessagesOfEveryKindArrive() throws Exception {
        phone();
        String friendId = AppRun.account("13900000112", "小明");
        String myId = AppRun.account("13900000111", "我");
        AppRun.follow(myId, friendId);
        MainActivity main = launch("13900000111");
        assertEquals("小明", chatName(main));
        ShadowSoundPool sounds = shadowOf(PpApplication.getInstance().getSoundPool());
        // One content object with every field set is reused for each kind, so each kind finds the
        // field it reads.
        PpMessageContent c = new PpMessageContent();
        c.setText("在吗");
        c.setIndex(5);
        c.setDuration(3);
        c.setThumbnail(AsyncBitmapLoader.bitmaptoString(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        String[] kinds = {"text", "hello", "shake", "bird", "emoticon", "image", "sound", "screenshot"};
        // Each entry matches the kind at the same position. Shake and sound both play chat_unknow,
        // and emoticon plays emoticon_5 because the content's index is 5.
        int[] sound = {R.raw.chat_text, R.raw.chat_hello, R.raw.chat_unknow, R.raw.chat_bird, R.raw.emoticon_5,
                R.raw.chat_image, R.raw.chat_unknow, R.raw.chat_screenshot};
        for (int i = 0; i < kinds.length; i++) {
            PpMessage m = new PpMessage();
            m.setType(kinds[i]);
            m.setContent(c);
            say(friendId, myId, m);
            // flying waits for the received animation of this kind before the sound is checked. A
            // failure message names the kind.
            flying(kinds[i], false);
            assertTrue(kinds[i], sounds.wasResourcePlayed(sound[i]));
        }
        assertNotNull(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        final View time = main.findViewById(R.id.messageTimeLayout);
        // The elapsed-time bar stays hidden for messages that arrive as they are written.
        assertEquals(View.GONE, time.getVisibility());

        // 小明 6 分钟前（离线时）写的消息，显示过了多久
        JSONObject old = new JSONObject(text("昨天的事").payload());
        // The timestamp is set 6 × 60000 ms in the past, and the raw JSON is sent as a direct
        // message, so the bar must read "6分钟前".
        old.put("timestamp", System.currentTimeMillis() - 6 * 60000);
        say(friendId, myId, old.toString(), false);
        step(new Callable<Boolean>() {
            public Boolean call() {
                return time.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("6分钟前", ((TextView) main.findViewById(R.id.messageTimeText)).getText().toString());
    }

    /** A chat opened from the friends page shows the friend's message after it comes back to the front. */
    @Test
    public void aMessageShowsAfterTheChatComesBack() throws Exception {
        phone();
        String myId = AppRun.account("13900000121", "我");
        String friendId = AppRun.account("13900000132", "好友2");
        AppRun.follow(myId, friendId);
        MainActivity main = launch("13900000121");
        // This opens the chat through the friend's details page instead of the side bar. The test
        // passes only if the received text animation starts within step's ten-second limit.
        chatFromFriendsPage(main, "好友2");
        AppRun.resume(main);
        say(friendId, myId, text("来了"));
        flying("text", false);
    }
}
