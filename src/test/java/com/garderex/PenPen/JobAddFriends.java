/*
 * Drives AddFriendActivity end to end under Robolectric. Accounts are made on the service, Main is
 * launched as one of them, and addFriend walks from the friends page to the add screen. The search
 * tab, the contacts tab reached through book, and the share panel are then used in turn. Each
 * action is checked twice: on screen through FriendsRun.texts, and on the service through
 * FriendsRun.followees. Every helper acts on a view and then calls AppRun.idle, so queued work has
 * run before anything is read.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.garderex.PenPen.activity.AddFriendActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding friends: AddFriendActivity's three tabs, opened from the friends page. */
@RunWith(RobolectricTestRunner.class)
public class JobAddFriends {

    /**
     * Sends a full Enter press, down then up, after setting the text; searchAnsweredAfterLeaving
     * shows that the up event alone is enough to start a search.
     */
    static void enter(EditText edit, String text) {
        edit.setText(text);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Lets the search's answer reach the list and the toast before the caller reads either.
        AppRun.idle();
    }

    /** On Main, the friends page's add button: AddFriendActivity. */
    static AddFriendActivity addFriend(Activity main) throws Exception {
        // Opens the friends page and lets it settle before its add button is tapped.
        main.findViewById(R.id.firends).performClick();
        AppRun.idle();
        main.findViewById(R.id.addFriend).performClick();
        // The add button starts the next activity from main, and the caller gets it back as
        // AddFriendActivity.
        return AppRun.next(main);
    }

    /** The contacts tab of {@code add}, tapped: its list. */
    static ListView book(Activity add) {
        add.findViewById(R.id.contactButton).performClick();
        AppRun.idle();
        // After the tap, id_content holds the search tab at index 0 and the contacts tab at index
        // 1; the inner list is taken out of the pull-to-refresh wrapper so its rows can be read
        // directly.
        return ((PullToRefreshListView) ((ViewGroup) add.findViewById(R.id.id_content)).getChildAt(1)
                .findViewById(R.id.listView)).getRefreshableView();
    }

    @Test
    public void searchFollowContactsInviteAndShare() throws Exception {
        // Only me logs in. 王小明 is reached later by a name search, and 小赵 through the address book.
        String me = AppRun.account("13700000011", "我");
        String li = AppRun.account("13700000012", "李四");
        AppRun.account("13700000013", "王小明");
        String xavier = AppRun.account("13700000014", "Xavier");
        String zhao = AppRun.account("13700000015", "小赵");
        Activity main = AppRun.main("13700000011");
        AddFriendActivity add = addFriend(main);

        EditText search = (EditText) add.findViewById(R.id.contentEditText);
        ListView found = (ListView) add.findViewById(R.id.listView);
        // A query matching no one gives the toast and leaves the result list empty.
        enter(search, "无此人");
        assertEquals("没有查询到数据", ShadowToast.getTextOfLatestToast());
        assertEquals(0, found.getCount());

        // An exact phone number finds 李四. Tapping add swaps the button for the tick and adds
        // exactly one _Followee row on the service.
        enter(search, "13700000012");
        assertEquals(Arrays.asList("李四"), FriendsRun.texts(found, R.id.userNameTextView));
        found.getChildAt(0).findViewById(R.id.addFriendButton).performClick();
        AppRun.idle();
        assertTrue(found.getChildAt(0).findViewById(R.id.addFriendButton_tick).isShown());
        assertEquals(Arrays.asList(li), FriendsRun.followees(me));

        // Part of a nickname also matches. A single space leaves the list empty instead of listing
        // every user.
        enter(search, "小明");
        assertEquals(Arrays.asList("王小明"), FriendsRun.texts(found, R.id.userNameTextView));
        enter(search, " ");
        assertEquals(0, found.getCount());

        // followed already from another phone: the service answers 137, taken as followed
        AppRun.follow(me, xavier);
        // Adding a user who is already followed still ends with the tick, and the followees stay
        // li then xavier, with no second xavier row.
        enter(search, "Xav");
        found.getChildAt(0).findViewById(R.id.addFriendButton).performClick();
        AppRun.idle();
        assertTrue(found.getChildAt(0).findViewById(R.id.addFriendButton_tick).isShown());
        assertEquals(Arrays.asList(li, xavier), FriendsRun.followees(me));

        // 小赵's number is written with +86 and spaces, and the unregistered one with dashes; both
        // are matched once their formatting is stripped. The user's own number gets no row, since
        // only two rows carry these views below.
        AppRun.contacts(new String[][] {{"+86 137 0000 0015", "赵六"}, {"137-0000-0099", "王五"}, {"13700000011", "我自己"}});
        // Registers an app for ACTION_SENDTO on smsto, which the invite tap below targets.
        AppRun.installApp("com.android.mms.Compose", Intent.ACTION_SENDTO, "smsto");
        ListView book = book(add);
        // Polls because the contact lookup answers later; 4 is the count this book of one
        // registered and one unregistered contact settles at.
        AppRun.until(() -> book.getAdapter().getCount() == 4);
        // Each row shows either the user view (registered) or the unpenpen text (not registered),
        // and the other reads "-". Each section's first row carries its title.
        assertEquals(Arrays.asList("小赵", "-"), FriendsRun.texts(book, R.id.userNameTextView));
        assertEquals(Arrays.asList("通讯录：赵六", "-"), FriendsRun.texts(book, R.id.contactNameTextView));
        assertEquals(Arrays.asList("-", "王五"), FriendsRun.texts(book, R.id.unpenpen_text));
        assertEquals(Arrays.asList("已开通喷喷的联系人", "未开通喷喷的联系人"), FriendsRun.texts(book, R.id.sort_title));
        // The tap on child 1 follows 小赵, so child 1 is 小赵's row and child 0 holds none of these
        // views. Child 2 is then 王五.
        book.getChildAt(1).findViewById(R.id.addFriendButton).performClick();
        AppRun.idle();
        assertEquals(Arrays.asList(li, xavier, zhao), FriendsRun.followees(me));
        // The unregistered row starts an SMS invite to the number with its dashes removed. The
        // body is share_content followed by share_url_for_sms.
        book.getChildAt(2).findViewById(R.id.root_layout).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("smsto:13700000099"), sms.getData());
        assertEquals(add.getString(R.string.share_content) + add.getString(R.string.share_url_for_sms),
                sms.getStringExtra("sms_body"));

        // The share panel's weixin icon starts a chooser wrapping a plain-text send. Its text is
        // share_content, then a newline, then share_url.
        AppRun.installApp("com.tencent.mm.Compose", Intent.ACTION_SEND, "text/plain");
        add.findViewById(R.id.shareButton).performClick();
        AppRun.idle();
        add.findViewById(R.id.weixin_icon).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(add.getString(R.string.share_content) + "\n" + add.getString(R.string.share_url),
                shared.getStringExtra(Intent.EXTRA_TEXT));
        // Back on Main, the friends list shows the three users followed in this test, and the side
        // bar contains all three.
        AppRun.back(add, main);
        ListView friends = ((PullToRefreshListView) main.findViewById(R.id.contacts_list_view)).getRefreshableView();
        assertEquals(Arrays.asList("李四", "Xavier", "小赵"), FriendsRun.texts(friends, R.id.name));
        assertTrue(FriendsRun.sideBar(main).containsAll(Arrays.asList("李四", "Xavier", "小赵")));
    }

    /** An address book of 45 is asked for in batches of 40: users of both batches come first. */
    @Test
    public void addressBookAskedInBatches() throws Exception {
        String me = AppRun.account("13700000016", "我");
        AppRun.account("13700000102", "用户甲");
        AppRun.account("13700000142", "用户乙");
        // Contact i has number 13700000(100+i). The two users therefore sit at index 2, in the
        // first batch of 40, and at index 42, in the second batch of five.
        String[][] entries = new String[45][];
        for (int i = 0; i < 45; i++) {
            entries[i] = new String[] {"13700000" + (100 + i), "联系人" + i};
        }
        AppRun.contacts(entries);
        AddFriendActivity add = addFriend(AppRun.main("13700000016"));
        ListView book = book(add);
        // Waits until the answers for both batches are in the adapter.
        AppRun.until(() -> book.getAdapter().getCount() == 47);
        // Registered rows come first, in book order (联系人2, then 联系人42); the third row already
        // belongs to the unregistered section.
        assertEquals(Arrays.asList("通讯录：联系人2", "通讯录：联系人42", "-"),
                FriendsRun.texts(book, R.id.contactNameTextView).subList(0, 3));
        List<String> others = FriendsRun.texts(book, R.id.unpenpen_text);
        // Unregistered rows keep book order with 2 and 42 taken out. 联系人44 therefore lands at row
        // 44: two registered rows plus the 42 other contacts before it.
        assertEquals(Arrays.asList("-", "-", "联系人0", "联系人1", "联系人3"), others.subList(0, 5));
        assertEquals("联系人44", others.get(44));
        List<String> titles = FriendsRun.texts(book, R.id.sort_title);
        // Only the first row of each section shows a title: row 0 for registered contacts, row 2
        // for unregistered ones.
        assertEquals(Arrays.asList("已开通喷喷的联系人", "-", "未开通喷喷的联系人", "-"), titles.subList(0, 4));
    }

    /** A user's number more than once in the address book: the users after it are still found. */
    @Test
    public void numberTwiceInAddressBook() throws Exception {
        AppRun.account("13700000017", "我");
        AppRun.account("13700000018", "用户甲");
        AppRun.account("13700000019", "用户乙");
        // 甲's number appears three times, once spaced; 丙 is not a user, and 乙 comes after 甲's
        // duplicates.
        AppRun.contacts(new String[][] {{"13700000018", "甲"}, {"137 0000 0018", "甲的手机"}, {"13700000098", "丙"},
                {"13700000019", "乙"}, {"13700000018", "甲的座机"}});
        ListView book = book(addFriend(AppRun.main("13700000017")));
        AppRun.until(() -> book.getAdapter().getCount() == 7);
        // Each book entry matching a user gets its own registered row, in book order, so 乙 is
        // still found. 丙 follows as the one unregistered row, which reads "-".
        assertEquals(Arrays.asList("通讯录：甲", "通讯录：甲的手机", "通讯录：乙", "通讯录：甲的座机", "-"),
                FriendsRun.texts(book, R.id.contactNameTextView));
    }

    /** Turned on its side, the screen is made again: one search tab shows, not a new one over the old. */
    @Test
    public void turnedShowsOneTab() throws Exception {
        AppRun.account("13700000020", "我");
        Activity main = AppRun.main("13700000020");
        main.findViewById(R.id.firends).performClick();
        AppRun.idle();
        main.findViewById(R.id.addFriend).performClick();
        // The activity is built through an ActivityController from the intent main started, so it
        // can be recreated after the switch to landscape. id_content must then hold exactly one
        // tab view.
        ActivityController<AddFriendActivity> add = Robolectric.buildActivity(AddFriendActivity.class, AppRun.started(main)).setup();
        RuntimeEnvironment.setQualifiers("+land");
        add.recreate();
        assertEquals(1, ((ViewGroup) add.get().findViewById(R.id.id_content)).getChildCount());
    }

    /** A search still on its way when the user leaves: its answer comes after the screen is gone. */
    @Test
    public void searchAnsweredAfterLeaving() throws Exception {
        AppRun.account("13700000024", "我");
        AddFriendActivity add = addFriend(AppRun.main("13700000024"));
        EditText search = (EditText) add.findViewById(R.id.contentEditText);
        search.setText("无此人");
        // Only the up event is sent. The activity then goes through back, pause, stop and destroy
        // before idling lets the answer in, and its toast still appears.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        add.onBackPressed();
        AppRun.host().callActivityOnPause(add);
        AppRun.host().callActivityOnStop(add);
        AppRun.host().callActivityOnDestroy(add);
        AppRun.idle();
        assertEquals("没有查询到数据", ShadowToast.getTextOfLatestToast());
    }
}
