/*
 * Add-friend screen with three tabs, search, contacts and recommend, each shown by a fragment that
 * is created the first time its tab is picked. buttonHander attaches the click listeners once
 * during onCreate, and after that each click restyles all three tab buttons and switches the
 * content through onTabClick and switchContent. Fragments are hidden and shown rather than
 * recreated, so each tab keeps its state. The contact list is refreshed from the network whenever
 * the screen pauses.
 */
package com.garderex.PenPen.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.garderex.PenPen.R;
import com.garderex.PenPen.manager.ContactManager;

public class AddFriendActivity extends BaseActivity {

    private static final String TAG = "AddFriendActivity";

    /**
     * The four arrays are parallel: index i of each describes the same tab, in the same
     * left-to-right order.
     */
    final String[] buttonTitles = {
            "搜索好友",
            "通讯录",
            "推荐"};

    final int[] buttonIconIds = {
            R.drawable.search_unchecked,
            R.drawable.add_friend_contact_white,
            R.drawable.share_white};

    final int[] buttonIconOnFocusIds = {
        R.drawable.search_blue,
        R.drawable.add_friend_contact_blue,
        R.drawable.share_blue};
    /**
     * buttonHander loops over this array's length, so the other three arrays need at least as many
     * entries.
     */
    final int[] buttonLayoutId = {
            R.id.addFriendButton,
            R.id.contactButton,
            R.id.shareButton};

    /**
     * The fragment now on screen. It is null until the first switch, which is how switchContent
     * knows to use replace.
     */
    private Fragment mCurContent;

    /**
     * Each fragment is built on first selection and then reused, so switching back shows the same
     * instance.
     */
    private AddFriendFragmentContact mFragmentContact;
    private AddFriendFragmentSearch mFragmentSearch;
    private AddFriendFragmentShare mFragmentShare;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_friend);

        context = this;

        initActionBar();

        // The init pass attaches the listeners and selects the first tab, search.
        buttonHander(true, R.id.addFriendButton);
    }

    private void initActionBar() {
        // Only the back icon and the title stay visible; all right-side action-bar elements are
        // hidden.
        ImageView left = (ImageView) findViewById(R.id.left_icon);
        left.setImageResource(R.drawable.back);

        findViewById(R.id.right_icon).setVisibility(View.GONE);

        findViewById(R.id.right_title).setVisibility(View.GONE);

        findViewById(R.id.right_icon_layout).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.title)).setText("添加好友");

    }

    private void buttonHander(boolean isInit, int onClickId) {
        for (int i = 0; i < buttonLayoutId.length; i++) {
            LinearLayout linearLayout = (LinearLayout) findViewById(buttonLayoutId[i]);

            ImageView icon;

            TextView text;

            boolean isOnClick = false;

            icon = (ImageView) linearLayout.findViewById(R.id.icon);

            text = (TextView) linearLayout.findViewById(R.id.text);

            if (isInit) {
                // The tag holds the layout id, so one listener shape serves all tabs and reports
                // which one was tapped.
                linearLayout.setTag(buttonLayoutId[i]);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = (int) v.getTag();
                        // Runs the whole loop again with isInit false, which only restyles the
                        // tabs and switches content.
                        buttonHander(false, id);
                    }
                });
                text.setText(buttonTitles[i]);
            }

            // On init, index 0 is selected and onClickId is passed on to onTabClick, so the caller
            // must pass the first tab's id. On a click, only the matching index is selected;
            // tapping contactButton selects i = 1 and switches to the contact fragment.
            if ((isInit && i == 0) || (!isInit && onClickId == buttonLayoutId[i])) {
                isOnClick = true;

                onTabClick(onClickId);
            }

            if (isOnClick) {
                // The selected tab gets its blue icon and the button color; every other tab is
                // reset to its plain icon and white text.
                icon.setImageResource(buttonIconOnFocusIds[i]);
                text.setTextColor(getResources().getColor(R.color.button));
            } else {
                icon.setImageResource(buttonIconIds[i]);
                text.setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    protected void onPause() {
        // This is in onPause, so it runs each time the screen leaves the foreground, not only when
        // it finishes.
        super.onPause();
        //离开添加页面时，更新contact表
        ContactManager.getInstance().reFresh(AVUser.getCurrentUser(), AVQuery.CachePolicy.NETWORK_ONLY, null);
    }

    private void onTabClick(int id) {
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction();

        // An id other than the three tab layouts matches no case, and nothing is switched.
        switch (id) {

            case R.id.addFriendButton:

                if (mFragmentSearch == null) {
                    mFragmentSearch = new AddFriendFragmentSearch();
                }
                switchContent(mCurContent, mFragmentSearch);

                break;

            case R.id.contactButton:

                if (mFragmentContact == null) {
                    mFragmentContact = new AddFriendFragmentContact();
                }
                switchContent(mCurContent, mFragmentContact);

                break;

            case R.id.shareButton:

                if (mFragmentShare == null) {
                    mFragmentShare = new AddFriendFragmentShare();
                }
                switchContent(mCurContent, mFragmentShare);

                break;
            default:

                break;
        }
    }


    /**
     * Does nothing when `to` is already shown. The old fragment is hidden, not removed, so its
     * state survives. A fragment is added only the first time and shown on later switches; the
     * very first one replaces whatever the fragment manager restored when the screen was re-created.
     */
    public void switchContent(Fragment from, Fragment to) {
        // mCurContent is updated before the transaction is committed.
        if (mCurContent != to) {
            mCurContent = to;
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (from != null) {
                // The outgoing fragment is hidden in the same transaction that adds or shows the
                // new one, so both changes apply together.
                transaction.hide(from);
            }
            if (from == null) {    // 第一个：replace 同时移走界面重建时恢复的旧 fragment
                transaction.replace(R.id.id_content, to).commit();
            } else if (!to.isAdded()) {    // 先判断是否被add过
                transaction.add(R.id.id_content, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                transaction.show(to).commit(); // 隐藏当前的fragment，显示下一个
            }
        }
    }
}
