/*
 * Exercises the friends page of Main as a user walks it: alphabetic grouping and its index strip,
 * the search field, pull-to-refresh, opening details, and unfollowing by long press. pullDown
 * feeds touches through FriendsRun.touch and steps frames until the refresh ends. Rows are read
 * through FriendsRun.texts and the service through FriendsRun.followees. A second test checks that
 * a search left on the page does not change the chat opened from the side bar.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.ServiceAge;
import com.garderex.PenPen.contact.ContactDetails;
import com.garderex.PenPen.contact.PpContact;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The friends page: from the left menu of Main, as a user walks it. */
@RunWith(RobolectricTestRunner.class)
public class JobFriendsPage {

    @Test
    public void friendsSortedIndexedSearchedRefreshedOpenedAndUnfollowed() throws Exception {
        String me = AppRun.account("13700000001", "我");
        String zhang = AppRun.account("13700000002", "张三");
        // Accounts are made out of phone order, and followed in yet another order; carol is
        // followed only later.
        String digits = AppRun.account("13700000004", "123");
        String more = AppRun.account("13700000003", "456");
        String ming = AppRun.account("13700000005", "阿明");
        String carol = AppRun.account("13700000006", "Carol");
        String bill = AppRun.account("13700000007", "bill");
        AppRun.follow(me, zhang, bill, digits, more, ming);
        Activity main = AppRun.main("13700000001");

        main.findViewById(R.id.firends).performClick();
        AppRun.idle();
        PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.contacts_list_view);
        ListView list = pull.getRefreshableView();
        // Rows are grouped by index letter (阿明 under A, 张三 under Z), with names starting with
        // digits last under '#'. Only the first row of each group shows its key, so 456 reads "-".
        assertEquals(Arrays.asList("阿明", "bill", "张三", "123", "456"), FriendsRun.texts(list, R.id.name));
        assertEquals(Arrays.asList("A", "B", "Z", "#", "-"), FriendsRun.texts(list, R.id.sort_key));
        assertEquals(Arrays.asList("阿明", "bill", "张三", "123", "456"), FriendsRun.sideBar(main));
        TextView index = (TextView) main.findViewById(R.id.alphabetButton);
        // The strip lists only the letters in use, one per line. With four lines, each letter owns
        // a quarter of its height.
        assertEquals("A\nB\nZ\n#", index.getText().toString());

        // the finger on the index's last quarter: '#' shows and the list goes to "123"
        FriendsRun.touch(index, MotionEvent.ACTION_DOWN, index.getHeight() * 7 / 8f);
        // 7/8 of the height falls in the fourth quarter ('#') and selects 123; 5/8 falls in the
        // third ('Z') and selects 张三. Lifting the finger hides the letter popup.
        assertTrue(main.findViewById(R.id.section_toast_layout).isShown());
        assertEquals("#", ((TextView) main.findViewById(R.id.section_toast_text)).getText().toString());
        assertEquals("123", ((PpContact) list.getItemAtPosition(list.getSelectedItemPosition())).getName());
        FriendsRun.touch(index, MotionEvent.ACTION_MOVE, index.getHeight() * 5 / 8f);
        assertEquals("张三", ((PpContact) list.getItemAtPosition(list.getSelectedItemPosition())).getName());
        FriendsRun.touch(index, MotionEvent.ACTION_UP, index.getHeight() * 5 / 8f);
        assertFalse(main.findViewById(R.id.section_toast_layout).isShown());

        EditText search = (EditText) main.findViewById(R.id.search);
        search.setText("三");
        // Filtering is applied later, so the adapter is polled. One match gives 3 and five friends
        // give 7, so the adapter always holds two items beyond the rows.
        AppRun.until(() -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("张三"), FriendsRun.texts(list, R.id.name));
        // The hint hides while the field holds text and shows again once it is emptied.
        assertFalse(main.findViewById(R.id.search_hint).isShown());
        search.setText("");
        AppRun.until(() -> list.getAdapter().getCount() == 7);
        assertTrue(main.findViewById(R.id.search_hint).isShown());

        // followed on another phone, then the list pulled down: with no network the spinner stops
        // and the list stays, with the network back the list reloads
        AppRun.follow(me, carol);
        ServiceAge.offline(true);
        pullDown(pull);
        ServiceAge.offline(false);
        // The offline pull ends with the list unchanged. The online pull brings Carol in between
        // bill and 张三.
        assertEquals(Arrays.asList("阿明", "bill", "张三", "123", "456"), FriendsRun.texts(list, R.id.name));
        pullDown(pull);
        assertEquals(Arrays.asList("阿明", "bill", "Carol", "张三", "123", "456"), FriendsRun.texts(list, R.id.name));

        // After Carol, 张三 is the fourth name, yet he is child 4, so child 0 is again a row without
        // a name.
        list.performItemClick(list.getChildAt(4), 4, 4);
        ContactDetails details = AppRun.next(main);
        assertEquals("张三", ((TextView) details.findViewById(R.id.usernameText)).getText().toString());
        AppRun.back(details, main);

        assertTrue(FriendsRun.sideBar(main).contains("bill"));
        // Long-pressing child 2 (bill) and confirming unfollows him. The list, the service and the
        // side bar each drop him, and followees keep the follow order.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("删除好友成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("阿明", "Carol", "张三", "123", "456"), FriendsRun.texts(list, R.id.name));
        assertEquals(Arrays.asList(zhang, digits, more, ming, carol), FriendsRun.followees(me));
        assertEquals(5, FriendsRun.sideBar(main).size());
        assertFalse(FriendsRun.sideBar(main).contains("bill"));
    }

    /** Pulls the list down and waits until its spinner stops. */
    private static void pullDown(PullToRefreshListView pull) throws Exception {
        // Down at 50, then moves in 40 px steps up to 600, and up there: a drag long enough that
        // the list is refreshing right after release, as asserted.
        FriendsRun.touch(pull, MotionEvent.ACTION_DOWN, 50);
        for (int y = 80; y <= 600; y += 40) {
            FriendsRun.touch(pull, MotionEvent.ACTION_MOVE, y);
        }
        FriendsRun.touch(pull, MotionEvent.ACTION_UP, 600);
        assertTrue(pull.isRefreshing());
        AppRun.until(() -> { // the header scrolls frame by frame until the reload ends
            AppRun.frame();
            return !pull.isRefreshing();
        });
    }

    /** A search left on the friends page hides rows only: the chat's friend still opens its details. */
    @Test
    public void searchLeftOnHidesRowsOnly() throws Exception {
        String me = AppRun.account("13700000008", "我");
        AppRun.follow(me, AppRun.account("13700000009", "张三"), AppRun.account("13700000010", "李四"));
        Activity main = AppRun.main("13700000008");
        ListView sideBar = (ListView) main.findViewById(R.id.side_bar_list);
        // The side bar's friend rows start 4 items in, the leading rows that sideBar skips, so 4
        // is added back to reach 张三's item.
        int zhang = FriendsRun.sideBar(main).indexOf("张三") + 4;
        sideBar.performItemClick(sideBar.getChildAt(zhang), zhang, zhang);
        main.findViewById(R.id.firends).performClick();
        AppRun.idle();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.contacts_list_view)).getRefreshableView();
        ((EditText) main.findViewById(R.id.search)).setText("四");
        AppRun.until(() -> list.getAdapter().getCount() == 3);
        main.findViewById(R.id.penpen).performClick();
        AppRun.idle();
        assertEquals("张三", ((TextView) main.findViewById(R.id.chatName)).getText().toString());
        main.findViewById(R.id.chatUserLayout).performClick();
        ContactDetails details = AppRun.next(main);
        assertEquals("张三", ((TextView) details.findViewById(R.id.usernameText)).getText().toString());
    }
}
