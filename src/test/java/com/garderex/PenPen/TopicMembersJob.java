/*
 * Sets up seven accounts and a topic with four members, then opens the member list from the
 * topic's settings. rows() turns the visible list into a string, so each step is checked by
 * comparing it with the one before. The test follows a stranger, then follows the owner while a
 * second AVUser with the same id unfollows before the next frame. It then adds two followees from
 * the picker, checks the service's "m" list, and pulls to refresh. The order matters: the follows
 * made at the start decide which rows show the friend picture and who the picker offers.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FollowCallback;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A topic's members, opened from its settings: follow one, add friends from the picker. */
@RunWith(RobolectricTestRunner.class)
public class TopicMembersJob {

    /** Each row: name, then "*" for the owner, and the add button's picture (-: none, +: follow, =: friend). */
    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Children without a name view are skipped, since the list's first child is not a
            // member row; that is why member rows start at child 1.
            if (row.findViewById(R.id.name) != null) {
                ImageButton add = (ImageButton) row.findViewById(R.id.add);
                // The button's picture is told apart by the resource it was created from. Only
                // join_friend writes "=", any other visible picture writes "+", and a hidden
                // button writes "-".
                int picture = shadowOf(add.getDrawable()).getCreatedFromResId();
                s.append(((TextView) row.findViewById(R.id.name)).getText())
                        .append(row.findViewById(R.id.ownerFlag).getVisibility() == View.VISIBLE ? "*" : "")
                        .append(add.getVisibility() != View.VISIBLE ? "-" : picture == R.drawable.join_friend ? "=" : "+").append(';');
            }
        }
        return s.toString();
    }

    @Test
    public void listFollowAndAddFromThePinyinPicker() throws Exception {
        String me = AppRun.account("13600000041", "我");
        String owner = AppRun.account("13600000042", "欧阳");
        String friend = AppRun.account("13600000043", "方方");
        String stranger = AppRun.account("13600000044", "小新");
        String zhang = AppRun.account("13600000045", "张三");
        String ming = AppRun.account("13600000046", "阿明");
        String li = AppRun.account("13600000047", "李四");
        // Only the followed accounts count as friends: 方方 shows "=", while the owner and 小新 start
        // as "+".
        AppRun.follow(me, friend, zhang, ming, li);
        // The owner is listed first and becomes ownerId. 张三, 阿明 and 李四 are followed but not
        // members, so they are the picker's candidates.
        AVObject topic = TopicRun.topic("摄影", true, 30, 120, owner, me, friend, stranger);
        MainActivity main = AppRun.main("13600000041");
        Activity setting = TopicRun.settings(main);
        setting.findViewById(R.id.item_member).performClick();
        Activity members = AppRun.next(setting);
        AppRun.frame();
        PullToRefreshListView pull = (PullToRefreshListView) members.findViewById(R.id.member_list);
        ListView list = pull.getRefreshableView();
        // Example: the owner's row has its flag visible and a follow picture, giving "欧阳*+;". The
        // current user's button is hidden, giving "我-;".
        assertEquals("欧阳*+;我-;方方=;小新+;", rows(list));

        // Child 4 is 小新, the fourth member row. After the frame, the toast, the row's picture and
        // the service's followee list must all agree.
        list.getChildAt(4).findViewById(R.id.add).performClick();
        AppRun.frame();
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertEquals("欧阳*+;我-;方方=;小新=;", rows(list));
        assertTrue(FriendsRun.followees(me).contains(stranger));

        // 关注的同时另一台手机取消了关注：查不到关注记录，等待框照样关上
        list.getChildAt(1).findViewById(R.id.add).performClick();
        // The unfollow is sent before AppRun.frame runs, so it lands after the follow tap and
        // before the screen handles the result.
        AVUser phone = new AVUser();
        phone.setObjectId(me);
        phone.unfollowInBackground(owner, new FollowCallback() {
            public void done(AVObject object, AVException e) {
            }
        });
        AppRun.frame();
        assertEquals("添加失败", ShadowToast.getTextOfLatestToast());
        // Even on failure the wait dialog must be closed and the owner's row must stay "+".
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("欧阳*+;我-;方方=;小新=;", rows(list));

        AppRun.withText(members, "添加成员").performClick();
        Activity add = AppRun.next(members);
        AppRun.frame();
        ListView picker = (ListView) add.findViewById(R.id.member_list);
        // Each row adds its catalog letter only when that view is visible, then its name. The
        // expected string shows one letter per row, in letter order, and no current member.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < picker.getChildCount(); i++) {
            TextView catalog = (TextView) picker.getChildAt(i).findViewById(R.id.catalog);
            shown.append(catalog.getVisibility() == View.VISIBLE ? catalog.getText() : "")
                    .append(((TextView) picker.getChildAt(i).findViewById(R.id.name)).getText()).append(';');
        }
        assertEquals("A阿明;L李四;Z张三;", shown.toString());
        // One row is picked by its add button and one by an item click; both count, so the button
        // reads 2.
        picker.getChildAt(0).findViewById(R.id.add).performClick();
        picker.performItemClick(picker.getChildAt(2), 2, 0);
        assertEquals("确定(2)", ((TextView) add.findViewById(R.id.btn_ok)).getText().toString());
        add.findViewById(R.id.btn_ok).performClick();
        AppRun.frame();
        assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
        // The two picked accounts are added to the service's "m" list after the four existing
        // members.
        assertEquals("[" + owner + ", " + me + ", " + friend + ", " + stranger + ", " + ming + ", " + zhang + "]",
                AVQuery.getQuery("AVOSRealtimeGroups").get(topic.getObjectId()).getList("m").toString());

        // Only after a pull-down refresh does the list show the new members, as friends since they
        // are followed.
        TopicRun.pull(pull, true);
        assertEquals("欧阳*+;我-;方方=;小新=;张三=;阿明=;", rows(list));
    }
}
