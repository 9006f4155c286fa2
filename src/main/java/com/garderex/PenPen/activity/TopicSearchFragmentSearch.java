/*
 * Finds published groups updated within the past seven days whose visibleId equals the typed text
 * read as a number, or whose groupName contains that text, and lists up to 50. The keyboard's
 * search action stores the text in editContent and calls search, while an empty text clears the
 * list instead. search ORs an id query with a name query and runs the result in the background.
 * Its callback sets the empty-view message and passes the rows to handler, which replaces the list
 * and closes the wait dialog. A tap opens the group's settings or hands it to the photo listener.
 */
package com.garderex.PenPen.activity;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garderex.PenPen.R;
import com.garderex.PenPen.activity.TopicSearchActivity.ShowFullPhotoListener;
import com.garderex.PenPen.adapter.TopicSearchListAdapter;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.GroupManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TopicSearchFragmentSearch extends Fragment {

    private PullToRefreshListView mPullRefreshListView;
    private ListView mActualListView;
    private TopicSearchListAdapter mAdapter;
    private List<Object> mListItems;
    /**
     * Groups from the last reply, in list order; created by handler on the first successful reply.
     */
    private List<PpGroup> foundGroups;
    private ShowFullPhotoListener showPhotoListener;
    private ProgressDialog mWaitDialog;

    /**
     * Declared here but never read in this class; searches start only from the keyboard action.
     */
    private boolean isCreated = false;

    private final int PAGE_COUNT = 25;

    /**
     * Message.what codes; handler treats SEARCH_NEW as replace, SEARCH_MORE as append and
     * SEARCH_FAIL as cleanup only.
     */
    private final int SEARCH_NEW = 0;
    private final int SEARCH_MORE = 1;
    private final int SEARCH_FAIL = 2;

    /**
     * Shown by the list when it has no rows. Its text starts blank and is set by each search
     * reply.
     */
    private TextView emptyText;

    /**
     * Text of the last search action. search reads it rather than taking a parameter, so it must
     * be set before search runs.
     */
    private String editContent;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.topic_search_fragment_search, container, false);

        mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
        // Pull gestures are turned off, so searches start from the keyboard action below rather
        // than from the refresh listeners.
        mPullRefreshListView.setMode(Mode.DISABLED);

        final EditText editText = (EditText) v.findViewById(R.id.contentEditText);

        editText.setOnEditorActionListener(new OnEditorActionListener() {
            // Only IME_ACTION_SEARCH is handled; other editor actions fall through to return
            // false.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 搜索按钮
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // 获取EditText的文本
                    editContent = editText.getText().toString();

                    // 如果文本不为空
                    if (editContent != null && editContent.length() != 0) {
                        // 弹出进度条
                        mWaitDialog = ProgressDialog.show(getActivity(), "正在查找", null);
                        // Each search is a fresh one, so results replace what is listed.
                        search(SEARCH_NEW);

                    } else {
                        // With empty text the list is cleared, but only after a reply has created
                        // foundGroups and the adapter. The clear is posted to handler, so it runs
                        // in the same queue as search results.
                        if (foundGroups != null) {
                            if (mAdapter != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        foundGroups.clear();
                                        mAdapter.notifyDataSetChanged();
                                    }

                                });
                            }
                        }
                    }
                }

                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });

        mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                search(SEARCH_NEW);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                search(SEARCH_MORE);
            }
        });

        mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {

            }
        });

        mActualListView = mPullRefreshListView.getRefreshableView();

        // 如果查询到的话题组列表为空，则显示emptyText
        // 设置空view
        emptyText = new TextView(getActivity());
        emptyText.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding and text size come from dimension resources already in pixels; COMPLEX_UNIT_PX
        // stops setTextSize from scaling the size again.
        emptyText.setPadding(0, (int) getActivity().getResources().getDimension(R.dimen.topic_search_text_empty_margin_top), 0, 0);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getActivity().getResources().getDimension(
                R.dimen.topic_search_text_empty_size));
        emptyText.setTextColor(getActivity().getResources().getColor(R.color.topic_search_text_empty_color));
        mPullRefreshListView.setEmptyView(emptyText);

        mActualListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is one above the foundGroups index: position 1 reads element
                // 0.
                String groupId = foundGroups.get(position - 1).getGroupID();
                // A group passing GroupManager's check opens TopicSettingActivity with its id
                // under "id"; any other goes to showPhotoListener when it is set.
                if (GroupManager.getInstance().check(groupId)) {
                    Intent i = new Intent();
                    i.putExtra("id", groupId);
                    i.setClass(getActivity(), TopicSettingActivity.class);
                    startActivity(i);
                } else {
                    if (showPhotoListener != null) {
                        showPhotoListener.OnShowFullPhoto(foundGroups.get(position - 1));
                    }
                }
            }
        });

        return v;
    }

    private void search(final int type) {
        // Text that parses as an int is matched against visibleId, and other text gives -1. "1024"
        // looks for visibleId 1024 or a name containing "1024", while "cats" looks for visibleId
        // -1 or a name containing "cats".
        int visibleId = 0;
        try {
            visibleId = Integer.parseInt(editContent);
        } catch (NumberFormatException e) {
            visibleId = -1;
        }

        AVQuery<AVObject> queryId = AVQuery.getQuery("AVOSRealtimeGroups");
        queryId.whereEqualTo("visibleId", visibleId);

        AVQuery<AVObject> queryName = AVQuery.getQuery("AVOSRealtimeGroups");
        queryName.whereContains("groupName", editContent);

        List<AVQuery<AVObject>> queries = new ArrayList<AVQuery<AVObject>>();

        queries.add(queryId);
        queries.add(queryName);

        // AVQuery.or returns groups that match either query. The limit and filters below apply to
        // the combined query.
        final AVQuery<AVObject> query = AVQuery.or(queries);

        // Up to 50 rows with no skip, so a search gives a single list and PAGE_COUNT is not used.
        query.setLimit(50);
        query.whereEqualTo("publish", true);
        // Records whose "m" equals an empty array are left out.
        query.whereNotEqualTo("m", new String[0]);
        
        Date curDate = Calendar.getInstance().getTime();
        // Cut-off seven days before now: 604,800,000 ms, which fits in an int.
        Date newDate = new Date(curDate.getTime()-7*24*60*60*1000);
        Log.d("test", newDate+"");
        query.whereGreaterThan("updatedAt", newDate);

        query.findInBackground(new FindCallback<AVObject>() {

            public void done(List<AVObject> parseObjects, AVException parseException) {
            	// The fragment has left its activity (screen turned or closed): nothing to show.
            	if (getActivity() == null) {
            		return;
            	}
            	// Otherwise every reply, including a failure, sets the no-results message first. It is
            	// blanked again when the reply holds at least one match.
            	emptyText.setText(getActivity().getResources().getString(R.string.topic_search_none));
            	
                if (parseException == null) {     	 
                    Message message = new Message();
                    // The search type rides in message.what, so handler knows whether to replace
                    // or append.
                    message.what = type;
                    message.obj = parseObjects;
                    handler.sendMessage(message);
                    
                    Log.d("test", "TopicSearchFragmentSearch: "+parseObjects.size());
                             
                    if(parseObjects.size()!=0)
                    	emptyText.setText(new String());
                } else {
                    handler.sendEmptyMessage(SEARCH_FAIL);
                }
            }

        });

    }

    /**
     * Sets the callback for taps on groups that fail the GroupManager check.
     */
    public void setshowPhotoListener(ShowFullPhotoListener listener) {
        this.showPhotoListener = listener;
    }

    /**
     * Created with the fragment on that thread's Looper, so result handling and the posted clear
     * from the editor run one at a time in order.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // SEARCH_FAIL skips the list update but still reaches the dialog and refresh cleanup
            // below.
            if ((msg.what == SEARCH_NEW) || (msg.what == SEARCH_MORE)) {
                if (foundGroups == null) {
                    foundGroups = new ArrayList<PpGroup>();
                }

                // Built on the first successful reply over foundGroups; this adapter gets no order
                // type, so the reply order is used as given.
                if (mAdapter == null) {
                    mAdapter = new TopicSearchListAdapter(getActivity(), R.layout.topic_search_list_item_layout, foundGroups);
                    mActualListView.setAdapter(mAdapter);
                }

                if (msg.what == SEARCH_NEW) {
                    // Cleared before the add loop, so a new search replaces the previous matches.
                    foundGroups.clear();
                }

                @SuppressWarnings("unchecked")
                List<AVObject> parseObjects = (List<AVObject>) msg.obj;

                for (int i = 0; i < parseObjects.size(); i++) {
                    foundGroups.add(new PpGroup(parseObjects.get(i)));
                }

                mAdapter.notifyDataSetChanged();
            }

            // Dismissed after failures too, so a failed search does not leave the dialog up.
            if (mWaitDialog != null) {
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }

            // Ends the refresh indicator for the list.
            mPullRefreshListView.onRefreshComplete();
        }

    };

}
