/*
 * One test creates a topic from the topics page. The save button first refuses an empty name with
 * a toast. A picture is then chosen from the gallery and replaced by a camera shot, and privacy is
 * set to private. Saving opens the add-members screen; the stored topic is checked for its trimmed
 * name, the private flag, the owner as only member, and the location from the faked GPS fix.
 * Adding the one friend syncs the member list. The topics page then lists the topic with two
 * members.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.garderex.PenPen.activity.CreateTopic;
import com.garderex.PenPen.activity.TopicAddMembersActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create a topic from the topics page, then add members. */
@RunWith(RobolectricTestRunner.class)
public class CreateTopicJob {

    @Test
    public void emptyNameRefusedThenSavedWithPicturePrivacyLocationAndMembers() throws Exception {
        final String me = AppRun.account("13600000021", "我");
        String li = AppRun.account("13600000022", "李四");
        AppRun.follow(me, li);
        // This fix is the location later read back from the saved topic as 31.2,121.5.
        TopicRun.gps(31.2, 121.5);
        AppRun.sdCard();
        MainActivity main = AppRun.main("13600000021");
        main.findViewById(R.id.topic).performClick();
        main.findViewById(R.id.btn_new).performClick();
        CreateTopic create = AppRun.next(main);

        // Saving with no name entered only shows a toast and stays on this screen.
        create.findViewById(R.id.right_title).performClick();
        assertEquals("话题名称不能为空", ShadowToast.getTextOfLatestToast());

        // the gallery answers with the picture picked, the camera writes where it was asked to
        AppRun.withText(create, "相册").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = AppRun.picture(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg"), 64, 48, Color.BLACK);
        // The gallery answers with the content URI from scanning the picked file, the way a picker
        // returns its choice.
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(AppRun.MediaStore.scan(picked)));
        AppRun.withText(create, "拍照").performClick();
        ShadowActivity.IntentForResult shot = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        AppRun.picture(AppRun.MediaStore.file(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 64, 48, Color.BLACK);
        // The camera writes to the URI it was given and returns no data, so the screen must load
        // the picture from that location.
        shadowOf(create).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertTrue(((ImageView) create.findViewById(R.id.topic_img)).getDrawable() instanceof BitmapDrawable);

        ((View) AppRun.withText(create.findViewById(R.id.Selector), "私密").getParent()).performClick();
        ((EditText) create.findViewById(R.id.topic_title)).setText(" 读书会 ");
        create.findViewById(R.id.right_title).performClick();
        AppRun.frame();
        TopicAddMembersActivity add = AppRun.next(create);
        final AVObject[] found = new AVObject[1];
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                found[0] = AppRun.find(AVQuery.getQuery("AVOSRealtimeGroups").whereEqualTo("ownerId", me)).get(0);
                // The topic is fetched by owner, and the test waits until imageUrl is set, meaning
                // the picture upload finished before the fields are read.
                return found[0].getString("imageUrl") != null;
            }
        });
        AVObject saved = found[0];
        AVGeoPoint at = (AVGeoPoint) saved.get("location");
        // All the fields go into one string, so a single failure shows them together: trimmed
        // name, publish false for private, the owner as only member, and the location.
        assertEquals("读书会 false [" + me + "] 31.2,121.5", saved.getString("groupName") + " " + saved.getBoolean("publish")
                + " " + saved.getList("m") + " " + at.getLatitude() + "," + at.getLongitude());

        ListView friends = (ListView) add.findViewById(R.id.member_list);
        // The friend list offers the one followed friend, and selecting that friend updates the
        // button count to "确定(1)".
        assertEquals("李四", ((TextView) friends.getChildAt(0).findViewById(R.id.name)).getText().toString());
        friends.performItemClick(friends.getChildAt(0), 0, 0);
        assertEquals("确定(1)", ((TextView) add.findViewById(R.id.btn_ok)).getText().toString());
        add.findViewById(R.id.btn_ok).performClick();
        AppRun.frame();
        assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
        // After syncing, the stored members are the owner followed by the added friend.
        assertEquals("[" + me + ", " + li + "]", AVQuery.getQuery("AVOSRealtimeGroups").get(saved.getObjectId()).getList("m").toString());
        assertTrue(add.isFinishing());

        // back on Main, the topics page holds the new topic
        AppRun.resume(main);
        AppRun.frame();
        // The topics page row joins the name, the member count and the remaining life, here two
        // members and seven days left.
        assertEquals("#读书会 2人 剩余7天;", TopicRun.rows(((PullToRefreshListView) main.findViewById(R.id.topic_list)).getRefreshableView(), R.id.member_count, R.id.life));
    }
}
