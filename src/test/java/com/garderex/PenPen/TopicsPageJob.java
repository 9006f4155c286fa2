/*
 * Checks the topics tab of the main activity under Robolectric. It covers which of my topics are
 * listed, in what order and with what labels, refreshing by pulling, opening a row and quitting by
 * long press. Topics are made on the backend with TopicRun and aged, and each state of the list is
 * read back as one string through TopicRun.rows. The quit helper confirms the dialog, waits for
 * the toast and lays the page out again before the next check.
 */
package com.garderex.PenPen;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.garderex.PenPen.activity.TopicSettingActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The topics page of Main. */
@RunWith(RobolectricTestRunner.class)
public class TopicsPageJob {

    @Test
    public void myTopicsOfTheLastWeekRefreshOpenAndQuit() throws Exception {
        String me = AppRun.account("13600000001", "我");
        String other = AppRun.account("13600000002", "他");
        TopicRun.topic("新话题", true, 30, 120, other, me);
        AVObject old = TopicRun.topic("旧话题", false, 30, 120, me, other);
        TopicRun.age(old, 3 * 24 + 1);
        // Aged 8 * 24, this topic is absent from every expected list, while 旧话题, aged 3 * 24 + 1,
        // shows 剩余4天.
        TopicRun.age(TopicRun.topic("过期话题", true, 30, 120, me, other), 8 * 24);
        MainActivity main = AppRun.main("13600000001");
        main.findViewById(R.id.topic).performClick();
        AppRun.frame();
        PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.topic_list);
        ListView list = pull.getRefreshableView();
        assertEquals("#新话题 2人 剩余7天;#旧话题 2人 剩余4天;", TopicRun.rows(list, R.id.member_count, R.id.life));

        AVObject later = TopicRun.topic("后来的话题", true, 30, 120, other, me);
        // The topic made after the page loaded shows up, first in the list, only after a pull to
        // refresh.
        TopicRun.pull(pull, true);
        assertEquals("#后来的话题 2人 剩余7天;#新话题 2人 剩余7天;#旧话题 2人 剩余4天;", TopicRun.rows(list, R.id.member_count, R.id.life));

        // List position 1 opens the first topic, later, so child row n holds topic n - 1. That is
        // why quit(list, 1) removes later, and quit(list, 2) after the refresh removes 旧话题.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicSettingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(later.getObjectId(), opened.getStringExtra("id"));

        quit(list, 1);
        assertEquals("已退出话题", ShadowToast.getTextOfLatestToast());
        assertEquals("#新话题 2人 剩余7天;#旧话题 2人 剩余4天;", TopicRun.rows(list, R.id.member_count, R.id.life));
        assertEquals("[" + other + "]", AVQuery.getQuery("AVOSRealtimeGroups").get(later.getObjectId()).getList("m").toString());

        // 刷新后再退出一个：退出的是这一行的话题
        TopicRun.pull(pull, true);
        quit(list, 2);
        assertEquals("#新话题 2人 剩余7天;", TopicRun.rows(list, R.id.member_count, R.id.life));
        assertEquals("[" + other + "]", AVQuery.getQuery("AVOSRealtimeGroups").get(old.getObjectId()).getList("m").toString());
        assertEquals(2, AppRun.find(AVQuery.getQuery("AVOSRealtimeGroups").whereEqualTo("m", me)).size());
    }

    /** A long press on row {@code row} of the topics page, and 确定. As on a phone, the page is drawn before the quit's broadcast comes back. */
    static void quit(ListView list, int row) throws Exception {
        list.getChildAt(row).performLongClick();
        // Clears earlier toasts so that the wait below ends on this quit's toast and not on one
        // already shown.
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatRun.step(() -> ShadowToast.shownToastCount() > 0);
        View root = list.getRootView();
        // Measures and lays out the whole window at its current size, so the list rebuilds its
        // rows from the adapter before the next read.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        AppRun.frame();
    }

    @Test
    public void aTopicWithNoNameNorPicture() throws Exception {
        String me = AppRun.account("13600000003", "我");
        // A topic with an empty name and only me as a member must still render a title row.
        TopicRun.topic("", true, 30, 120, me);
        MainActivity main = AppRun.main("13600000003");
        main.findViewById(R.id.topic).performClick();
        AppRun.frame();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.topic_list)).getRefreshableView();
        assertEquals("# #;", TopicRun.rows(list, R.id.title));
    }
}
