/*
 * Places topics on the service at set places and ages, sets the GPS fix, and walks through the
 * search screen. It checks the nearby tab, the lately tab with a pull-up for more, search by
 * visible id and by name, the picture view, and joining. shown() returns the list of whichever tab
 * is visible, so each step reads the tab it just switched to. The second test recreates the search
 * activity right after sending a name search, and checks that only one tab page is left
 * afterwards.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.garderex.PenPen.activity.TopicSearchActivity;
import com.garderex.PenPen.activity.TopicSettingActivity;
import com.garderex.PenPen.manager.GroupManager;
import com.garderex.PenPen.manager.RecentlyManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Find topics lately, nearby, by id or name; join one; see its picture. */
@RunWith(RobolectricTestRunner.class)
public class TopicSearchJob {

    /** The list of the tab shown. */
    static PullToRefreshListView shown(Activity search) {
        // Returns the pull list inside the first visible child of id_content, or null when no
        // child is visible.
        ViewGroup content = (ViewGroup) search.findViewById(R.id.id_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (PullToRefreshListView) content.getChildAt(i).findViewById(R.id.pull_refresh_list);
            }
        }
        return null;
    }

    @Test
    public void latelyNearbyByIdOrNameJoinAndPicture() throws Exception {
        String me = AppRun.account("13600000031", "我");
        String other = AppRun.account("13600000032", "他");
        AVObject near = TopicRun.topic("读书会", true, 31.21, 121.51, other);
        // A 64 by 48 black image is uploaded and its URL set as the near topic's picture, which
        // the full-photo view shows later.
        AVFile picture = AVFile.withAbsoluteLocalPath("p.jpg", AppRun.picture(new File("target/p.jpg"), 64, 48, Color.BLACK).getAbsolutePath());
        picture.saveInBackground(null, null);
        near.put("imageUrl", picture.getUrl());
        near.saveInBackground(null);
        TopicRun.age(near, 2);
        // An unpublished topic and one aged eight days sit close to the fix; neither appears in
        // any of the results checked below.
        TopicRun.topic("私密读书", false, 31.2, 121.5, other);
        TopicRun.age(TopicRun.topic("旧读书", true, 31.2, 121.5, other), 8 * 24);
        // TopicRun.topic sleeps 2 ms before each save, so these 25 distant topics are made in a
        // known order, 远方24 last.
        for (int i = 0; i < 25; i++) {
            TopicRun.topic("远方" + i, true, 45.7, 126.6, other);
        }
        TopicRun.gps(31.2, 121.5);
        MainActivity main = AppRun.main("13600000031");
        main.findViewById(R.id.topic).performClick();
        main.findViewById(R.id.btn_search).performClick();
        Activity search = AppRun.next(main);

        AppRun.frame();
        // The nearby tab opens first. Only the public, recent topic near the fix is listed, 1.4km
        // away.
        assertEquals("#读书会 1.4km;", TopicRun.rows(shown(search).getRefreshableView(), R.id.distance));

        search.findViewById(R.id.btn_lately).performClick();
        AppRun.frame();
        ListView lately = shown(search).getRefreshableView();
        assertTrue(TopicRun.rows(lately, R.id.distance).startsWith("#远方24 "));
        // The newest topic comes first, and the adapter counts two items more than the 25 topics
        // on the first page.
        assertEquals(25 + 2, lately.getAdapter().getCount());
        // The list is scrolled near its end so that the pull up starts from the bottom.
        lately.setSelection(lately.getCount() - 2);
        AppRun.frame();
        TopicRun.pull(shown(search), false);
        // The pull up loads one more topic, 读书会. Below it the lately list shows its age instead of
        // a distance.
        assertEquals(26 + 2, lately.getAdapter().getCount());
        lately.setSelection(lately.getCount() - 2);
        AppRun.frame();
        assertTrue(TopicRun.rows(lately, R.id.distance).matches(".*#远方0 [^;]*;#读书会 2小时前;"));

        search.findViewById(R.id.btn_search).performClick();
        AppRun.frame();
        // The search tab's text field sits in the parent of the shown list.
        EditText text = (EditText) ((View) shown(search).getParent()).findViewById(R.id.contentEditText);
        text.setText("" + near.getInt("visibleId"));
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.frame();
        ListView found = shown(search).getRefreshableView();
        // Searching by the topic's visibleId finds it alone, with an empty distance.
        assertEquals("#读书会 ;", TopicRun.rows(found, R.id.distance));
        text.setText("读书");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.frame();
        // A name search for part of the name finds the same single topic; the unpublished and aged
        // ones stay out.
        assertEquals("#读书会 ;", TopicRun.rows(found, R.id.distance));

        // Child 1 is the first topic row. Before joining, a tap opens the full-photo overlay with
        // the topic's name and picture.
        found.performItemClick(found.getChildAt(1), 1, 0);
        assertEquals(View.VISIBLE, search.findViewById(R.id.full_photo_layout).getVisibility());
        assertEquals("读书会", ((TextView) search.findViewById(R.id.full_photo_name)).getText().toString());
        AppRun.shown((ImageView) search.findViewById(R.id.full_photo));
        search.findViewById(R.id.full_photo_layout).performClick();

        // Joining appends the current user to the topic's "m" list and puts the group in
        // RecentlyManager's right list.
        found.getChildAt(1).findViewById(R.id.btn_layout).performClick();
        AppRun.frame();
        assertEquals("[" + other + ", " + me + "]", AVQuery.getQuery("AVOSRealtimeGroups").get(near.getObjectId()).getList("m").toString());
        assertTrue(RecentlyManager.getInstance().getRightRecently().contains(GroupManager.getInstance().getPpGroupById(near.getObjectId())));
        // Once joined, the same tap starts the topic settings screen instead of the photo.
        found.performItemClick(found.getChildAt(1), 1, 0);
        assertEquals(TopicSettingActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turnedWhileASearchIsOnItsWay() throws Exception {
        AppRun.account("13600000033", "我");
        MainActivity main = AppRun.main("13600000033");
        main.findViewById(R.id.topic).performClick();
        main.findViewById(R.id.btn_search).performClick();
        // The search activity is built with a controller from the intent Main started, so the test
        // can recreate it.
        ActivityController<TopicSearchActivity> search = Robolectric.buildActivity(TopicSearchActivity.class, AppRun.started(main)).setup();
        AppRun.frame();
        search.get().findViewById(R.id.btn_search).performClick();
        AppRun.frame();
        EditText text = (EditText) ((View) shown(search.get()).getParent()).findViewById(R.id.contentEditText);
        text.setText("读书");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The activity is recreated before any frame runs, while the name search is still under
        // way.
        search.recreate();
        AppRun.frame();
        // 转过来后只有新的附近一页
        assertEquals(1, ((ViewGroup) search.get().findViewById(R.id.id_content)).getChildCount());
    }
}
