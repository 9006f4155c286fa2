package com.garderex.PenPen;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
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
import com.garderex.PenPen.activity.TopicSettingActivity;
import com.garderex.PenPen.manager.GroupManager;
import com.garderex.PenPen.manager.RecentlyManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: find topics lately, nearby, by id or name; join one; see its picture. */
@RunWith(RobolectricTestRunner.class)
public class TopicSearchJob {

    /** The list of the tab shown. */
    static PullToRefreshListView shown(Activity search) {
        ViewGroup content = (ViewGroup) search.findViewById(R.id.id_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (PullToRefreshListView) content.getChildAt(i).findViewById(R.id.pull_refresh_list);
            }
        }
        return null;
    }

    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                s.append(name.getText()).append(' ').append(((TextView) list.getChildAt(i).findViewById(R.id.distance)).getText()).append(';');
            }
        }
        return s.toString();
    }

    @Test
    public void latelyNearbyByIdOrNameJoinAndPicture() throws Exception {
        String me = AppRun.account("13600000031", "我");
        String other = AppRun.account("13600000032", "他");
        AVObject near = TopicRun.topic("读书会", true, 31.21, 121.51, other);
        AVFile picture = AVFile.withAbsoluteLocalPath("p.jpg", TopicRun.picture(new File("target/p.jpg")).getAbsolutePath());
        picture.saveInBackground(null, null);
        near.put("imageUrl", picture.getUrl());
        near.saveInBackground(null);
        TopicRun.age(near, 2);
        TopicRun.topic("私密读书", false, 31.2, 121.5, other);
        TopicRun.age(TopicRun.topic("旧读书", true, 31.2, 121.5, other), 8 * 24);
        for (int i = 0; i < 25; i++) {
            TopicRun.topic("远方" + i, true, 45.7, 126.6, other);
        }
        TopicRun.gps(31.2, 121.5);
        MainActivity main = TopicRun.main("13600000031");
        main.findViewById(R.id.topic).performClick();
        main.findViewById(R.id.btn_search).performClick();
        final Activity search = AppRun.next(main);

        TopicRun.frame();
        assertEquals("#读书会 1.4km;", rows(shown(search).getRefreshableView()));

        search.findViewById(R.id.btn_lately).performClick();
        TopicRun.frame();
        ListView lately = shown(search).getRefreshableView();
        assertTrue(rows(lately).startsWith("#远方24 "));
        assertEquals(25 + 2, lately.getAdapter().getCount());
        lately.setSelection(lately.getCount() - 2);
        TopicRun.frame();
        TopicRun.pull(shown(search), false);
        assertEquals(26 + 2, lately.getAdapter().getCount());
        lately.setSelection(lately.getCount() - 2);
        TopicRun.frame();
        assertTrue(rows(lately).matches(".*#远方0 [^;]*;#读书会 2小时前;"));

        search.findViewById(R.id.btn_search).performClick();
        TopicRun.frame();
        EditText text = (EditText) ((View) shown(search).getParent()).findViewById(R.id.contentEditText);
        text.setText("" + near.getInt("visibleId"));
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TopicRun.frame();
        ListView found = shown(search).getRefreshableView();
        assertEquals("#读书会 ;", rows(found));
        text.setText("读书");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TopicRun.frame();
        assertEquals("#读书会 ;", rows(found));

        found.performItemClick(found.getChildAt(1), 1, 0);
        assertEquals(View.VISIBLE, search.findViewById(R.id.full_photo_layout).getVisibility());
        assertEquals("读书会", ((TextView) search.findViewById(R.id.full_photo_name)).getText().toString());
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) search.findViewById(R.id.full_photo)).getDrawable() instanceof BitmapDrawable;
            }
        });
        search.findViewById(R.id.full_photo_layout).performClick();

        found.getChildAt(1).findViewById(R.id.btn_layout).performClick();
        TopicRun.frame();
        assertEquals("[" + other + ", " + me + "]", AVQuery.getQuery("AVOSRealtimeGroups").get(near.getObjectId()).getList("m").toString());
        assertTrue(RecentlyManager.getInstance().getRightRecently().contains(GroupManager.getInstance().getPpGroupById(near.getObjectId())));
        found.performItemClick(found.getChildAt(1), 1, 0);
        assertEquals(TopicSettingActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
