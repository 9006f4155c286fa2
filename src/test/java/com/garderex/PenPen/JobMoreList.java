/*
 * Reaches MoreListActivity through the side bar's last row and picks first a friend, then a topic,
 * from its two grids. Each pick finishes the screen, and Main's chat header then shows the pick.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garderex.PenPen.activity.MoreListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The More list: from the side bar's last row when it holds nine chats. */
@RunWith(RobolectricTestRunner.class)
public class JobMoreList {

    static MoreListActivity more(Activity main) throws Exception {
        ListView sideBar = (ListView) main.findViewById(R.id.side_bar_list);
        // texts is called only to measure and lay out the side bar, so that getChildAt(last)
        // returns a view to click.
        FriendsRun.texts(sideBar, R.id.chatName);
        int last = sideBar.getCount() - 1;
        sideBar.performItemClick(sideBar.getChildAt(last), last, last);
        return AppRun.next(main);
    }

    @Test
    public void friendsAndTopicsListedAndPicked() throws Exception {
        String me = AppRun.account("13700000031", "我");
        int phone = 32;
        for (String name : new String[] {"张三", "李四", "王五", "赵六", "Amy", "bob", "陈七", "周八"}) {
            // Eight friends on numbers 13700000032 to 13700000039, plus the two topics below, are
            // the chats the side bar holds.
            AppRun.follow(me, AppRun.account("137000000" + phone++, name));
        }
        ChatRun.topic("读书会", me);
        ChatRun.topic("Hiking", me);
        Activity main = AppRun.main("13700000031");

        MoreListActivity more = more(main);
        GridView friends = (GridView) more.findViewById(R.id.more_list_grid);
        // Latin names come first, then Chinese ones by letter: 陈 C, 李 L, 王 W, then 张, 赵 and 周
        // under Z. Child 2 is 陈七, so the grid has no leading child.
        assertEquals(Arrays.asList("Amy", "bob", "陈七", "李四", "王五", "张三", "赵六", "周八"),
                FriendsRun.texts(friends, R.id.name));
        friends.performItemClick(friends.getChildAt(2), 2, 2);
        assertTrue(more.isFinishing());
        AppRun.back(more, main);
        assertEquals("陈七", ((TextView) main.findViewById(R.id.chatName)).getText().toString());

        more = more(main);
        more.findViewById(R.id.btn_topic).performClick();
        AppRun.idle();
        // After the topic tab is tapped, its grid sits in id_content's second child. The position
        // of 读书会 is looked up by name.
        GridView topics = (GridView) ((ViewGroup) more.findViewById(R.id.id_content)).getChildAt(1)
                .findViewById(R.id.more_list_grid);
        int reading = FriendsRun.texts(topics, R.id.name).indexOf("读书会");
        assertEquals(2, topics.getCount());
        topics.performItemClick(topics.getChildAt(reading), reading, reading);
        assertTrue(more.isFinishing());
        AppRun.back(more, main);
        assertEquals("读书会", ((TextView) main.findViewById(R.id.chatName)).getText().toString());
        // The topic chat also shows show_group.
        assertTrue(main.findViewById(R.id.show_group).isShown());
    }
}
