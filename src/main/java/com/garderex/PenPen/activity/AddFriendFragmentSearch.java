/*
 * Looks up registered PpContact users from a typed term when Enter is pressed, matching either an
 * exact mobilePhoneNumber or a substring of nickname. manualSearch sends one OR query in the
 * background. Its callback hands the result to the main thread through handler messages, which
 * swap the adapter contents, hide the loading view and dismiss the progress dialog. mPpContacts
 * keeps the last successful result so onResume can show it again.
 */
package com.garderex.PenPen.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;
import com.garderex.PenPen.adapter.SearchFriendAdapter;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.utils.MyProgressDialog;
import com.garderex.PenPen.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class AddFriendFragmentSearch extends Fragment {
    private static final String TAG = "AddFriendFragmentSearch";
    /**
     * Message codes for handler: both list-update cases end by sending PROGRESS_HIDE, so the
     * dialog shown before a search closes after either outcome.
     */
    private static final int MSG_UPDATE_MANUAL = 0;
    private static final int MSG_UPDATE_LOADIND = 1;
    private static final int MSG_UPDATE_MANUAL_FAIL = 2;
    private static final int PROGRESS_SHOW = 3;
    private static final int PROGRESS_HIDE = 4;
    /**
     * Created in onCreateView on the main thread; the query callback only sends messages to it, so
     * the list and loading-view changes happen in handleMessage.
     */
    private Handler handler;

    private ListView listView;
    private EditText searchText;
    private MyProgressDialog mWaitD;
    private RelativeLayout loadAnimView;

    private SearchFriendAdapter mAdapter;

    //手动列表上面的一个集合
    private List<PpContact> mListItems;
    //ListView List集合
    private List<PpContact> mPpContacts;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_friend_fragment_search, container, false);

        //tip文字
        TextView textView = (TextView) v.findViewById(R.id.tipsTextView);
        textView.setText(getActivity().getString(R.string.find_friend_search_title));

        //搜索过程中的加载动画（旋转花朵那种）下面数据为空的时候就显示这个
        loadAnimView = (RelativeLayout) v.findViewById(R.id.loading);

        searchText = (EditText) v.findViewById(R.id.contentEditText);
        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                // Only the release of Enter triggers a search, so one key press sends one query
                // rather than one for the press and one for the release.
                if (keyCode == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    String key = searchText.getText().toString().trim();
                    if (!TextUtils.isEmpty(key)) {
                        handler.sendEmptyMessage(PROGRESS_SHOW);
                        // manualSearch returns before the server answers, so the keyboard is
                        // hidden without waiting for results.
                        if (manualSearch() == true) {
                            Tools.hideIMM(v);
                        } else {
                            Toast.makeText(PpApplication.getInstance().getApplicationContext(),
                                    getString(R.string.find_friend_search_hint), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    } else {
                        // Enter on an empty field clears the list and drops the kept result, so
                        // onResume will not restore an old search.
                        mPpContacts = new ArrayList<PpContact>();
                        mAdapter.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Events other than Enter on a non-empty field are not consumed.
                return false;
            }
        });

        listView = (ListView) v.findViewById(R.id.listView);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_UPDATE_MANUAL:
                        loadAnimView.setVisibility(View.GONE);
                        mAdapter.clear();
                        // The adapter's contents are replaced with the list carried in msg.obj;
                        // the raw List cast is needed because Message.obj is an Object.
                        mAdapter.addAll((List)msg.obj);
                        mAdapter.notifyDataSetChanged();
                        handler.sendEmptyMessage(PROGRESS_HIDE);
                        break;
                    case MSG_UPDATE_LOADIND:
                        loadAnimView.setVisibility(View.VISIBLE);
                        break;
                    case MSG_UPDATE_MANUAL_FAIL:
                        loadAnimView.setVisibility(View.GONE);
                        mAdapter.clear();
                        mAdapter.notifyDataSetChanged();
                        handler.sendEmptyMessage(PROGRESS_HIDE);
                        break;
                    case PROGRESS_SHOW:
                        mWaitD.show();
                        break;
                    case PROGRESS_HIDE:
                        mWaitD.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };

        //默认为空，进入恢复上一个状态的时候才有値
        mPpContacts = new ArrayList<PpContact>();
        // mPpContacts starts empty, and this adapter is given no ContactObject list.
        mAdapter = new SearchFriendAdapter(getActivity(), R.layout.add_friend_manual_item, mPpContacts, null, true);
        listView.setAdapter(mAdapter);

        mWaitD = new MyProgressDialog(getActivity());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a successful search, mPpContacts holds the last server result, so the list is
        // rebuilt when the fragment returns. A failed search or a cleared field empties it.
        if (mPpContacts.size() > 0) {
            // The dialog shown here is closed by the PROGRESS_HIDE that the MSG_UPDATE_MANUAL case
            // sends.
            mWaitD.show();
            Message msg = Message.obtain();
            msg.obj = mPpContacts;
            msg.what = MSG_UPDATE_MANUAL;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the soft keyboard whenever the fragment is paused.
        Tools.hideIMM(searchText);
    }
    //手动搜索具体的实现
    private boolean manualSearch() {
        // Returns false only when the trimmed field is empty; otherwise it returns true as soon as
        // the query is sent, whatever the query later finds.
        boolean res = true;
        String key = searchText.getText().toString().trim();
        List<PpContact> tempList;
        Log.i(TAG, "manualSearch:"+key);
        if (key == null || key.isEmpty()) {
            res = false;
        } else {
            // The loading view is shown before the query and is hidden by either result message.
            handler.sendEmptyMessage(MSG_UPDATE_LOADIND);
            //按手机号精确查询
            AVQuery<PpContact> queryPhone = PpContact.getQuery(PpContact.class);
            queryPhone.whereEqualTo("mobilePhoneNumber", key);
            AVQuery<PpContact> queryNickname = PpContact.getQuery(PpContact.class);
            queryNickname.whereContains("nickname", key);
            List<AVQuery<PpContact>> querys = new ArrayList<AVQuery<PpContact>>();
            querys.add(queryPhone);
            querys.add(queryNickname);
            // AVQuery.or returns users meeting either condition: the key 138 finds a user whose
            // number is exactly 138 or whose nickname contains 138.
            AVQuery<PpContact> mainQuery = AVQuery.or(querys);
            tempList = new ArrayList<PpContact>();
            mainQuery.findInBackground(new FindCallback<PpContact>() {
                @Override
                public void done(List<PpContact> ppContacts, AVException e) {
                    if (e == null && ppContacts.size() > 0) {
                        Log.d(TAG, "查询到" + ppContacts.size() + " 条符合条件的数据");
                        // Only a non-empty result is kept for onResume, and the message carries
                        // the same list.
                        mPpContacts = ppContacts;
                        // 用下面的方法来更新UI
                        Message message = Message.obtain();
                        message.what = MSG_UPDATE_MANUAL;
                        message.obj = ppContacts;
                        handler.sendMessage(message);
                    } else {
                        Log.d(TAG, "查询错误: " + (e != null ? e.getMessage() : ""));
                        // A failure and an empty result are handled alike: the kept result is
                        // dropped, the user is told nothing was found and the list is cleared.
                        mPpContacts = new ArrayList<PpContact>();
                        Toast.makeText(PpApplication.getInstance().getApplicationContext(), "没有查询到数据", Toast.LENGTH_SHORT).show();
                        handler.sendEmptyMessage(MSG_UPDATE_MANUAL_FAIL);
                    }
                }
            });
        }

        return res;
    }
}
