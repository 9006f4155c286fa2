/*
 * Lists published groups whose "location" lies within 1000 km of the current position and that
 * were updated in the past seven days, in pages of 25 shown in distance order. Pulling down
 * replaces the list and pulling up appends the next page, and the first search runs once per
 * fragment instance. search builds the geo query and runs it in the background; its callback hands
 * the rows to handler as a Message. handler keeps foundGroups, the list the adapter draws, and
 * closes the wait dialog and refresh animation on every reply. A tap opens the group's settings or
 * passes it to the photo listener.
 */
package com.garderex.PenPen.activity;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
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
import com.garderex.PenPen.manager.LctManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TopicSearchFragmentNearby extends Fragment {
    private PullToRefreshListView mPullRefreshListView;
    private ListView mActualListView;
    private TopicSearchListAdapter mAdapter;
    private List<Object> mListItems;
    /**
     * Groups currently listed. A fresh search empties it and a further page appends, and
     * getFoundCount uses its size as the next skip.
     */
    private List<PpGroup> foundGroups;
    private ShowFullPhotoListener showPhotoListener;
    private ProgressDialog mWaitDialog;

    /**
     * Keeps a rebuilt view from showing the dialog and searching again; only the first
     * onCreateView of this instance does.
     */
    private boolean isCreated = false;

    /**
     * Page size. With 25 groups held, a pull-up skips 25 and asks for up to 25 more.
     */
    private final int PAGE_COUNT = 25;
    private int foundCount = 0;

    /**
     * Used as the search type and as Message.what, so one handler serves fresh lists, extra pages
     * and failures.
     */
    private final int SEARCH_NEW = 0;
    private final int SEARCH_MORE = 1;
    private final int SEARCH_FAIL = 2;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.topic_search_fragment_nearby, container, false);

        mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
        // Both pull directions are on: down maps to SEARCH_NEW, up to SEARCH_MORE.
        mPullRefreshListView.setMode(Mode.BOTH);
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
        // A view made again for the same fragment gets the adapter built on the first one.
        if (mAdapter != null) {
            mActualListView.setAdapter(mAdapter);
        }
        mActualListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // foundGroups is indexed from 0 while the tapped position is one higher, so
                // position 3 reads element 2.
                String groupId = foundGroups.get(position - 1).getGroupID();
                // A group passing GroupManager's check opens TopicSettingActivity with the id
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

        if (!isCreated) {
            isCreated = true;

            // Dismissed by the handler on the next reply, whether it succeeds or fails.
            mWaitDialog = ProgressDialog.show(getActivity(), "正在查找", null);
            search(SEARCH_NEW);
        }

        return v;
    }

    private void search(final int type){
        // getMyLocation is called first, then the centre point is built from LctManager.Pos.lat
        // and lon.
        LctManager.getMyLocation();
        AVGeoPoint point = new AVGeoPoint(LctManager.Pos.lat, LctManager.Pos.lon);
        AVQuery<AVObject> query = AVQuery.getQuery("AVOSRealtimeGroups");
        // Only groups whose "location" is within 1000 km of that point are returned.
        query.whereWithinKilometers("location", point, 1000);

        int skip = 0;

        if (type == SEARCH_NEW) {
            skip = 0;
        } else if (type == SEARCH_MORE) {
            // SEARCH_MORE starts after the groups already held; SEARCH_NEW keeps skip at 0.
            skip = getFoundCount();
        }

        query.setLimit(PAGE_COUNT);
        query.setSkip(skip);
        query.whereEqualTo("publish", true);
        // Records whose "m" equals an empty array are left out.
        query.whereNotEqualTo("m", new String[0]);

        Date curDate = Calendar.getInstance().getTime();
        // Seven days back from now: 604,800,000 ms, small enough for int arithmetic.
        Date newDate = new Date(curDate.getTime()-7*24*60*60*1000);
        Log.d("test", newDate+"");
        query.whereGreaterThan("updatedAt", newDate);

        query.findInBackground(new FindCallback<AVObject>() {

            public void done(List<AVObject> parseObjects, AVException parseException) {
                // The fragment has left its activity (screen turned or closed): nothing to show.
                if (getActivity() == null) {
                    return;
                }
                if (parseException == null) {

                    Message message = new Message();
                    message.what = type;
                    message.obj = parseObjects;
                    // The search type travels in message.what so handler can choose between
                    // replacing and appending.
                    handler.sendMessage(message);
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
     * Created with the fragment on that thread's Looper; all list changes and view updates after a
     * reply happen here.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // A failure skips the list update but still reaches the dialog and refresh cleanup
            // below.
            if ((msg.what == SEARCH_NEW) || (msg.what == SEARCH_MORE)) {

                if (foundGroups == null) {
                    foundGroups = new ArrayList<PpGroup>();
                }

                // First successful reply builds the adapter over foundGroups in distance order and
                // attaches it; onCreateView reattaches it to later views.
                if (mAdapter == null) {
                    mAdapter = new TopicSearchListAdapter(getActivity(), R.layout.topic_search_list_item_layout, foundGroups);
                    mAdapter.setOrderType(TopicSearchListAdapter.TYPE_DISTANCE);
                    mActualListView.setAdapter(mAdapter);
                }

                if (msg.what == SEARCH_NEW) {
                    // Cleared before the add loop so a fresh search replaces the rows.
                    foundGroups.clear();
                }

                @SuppressWarnings("unchecked")
                List<AVObject> parseObjects = (List<AVObject>) msg.obj;

                for (int i = 0; i < parseObjects.size(); i++) {
                    foundGroups.add(new PpGroup(parseObjects.get(i)));
                }

                mAdapter.notifyDataSetChanged();
            }

            if (mWaitDialog != null) {
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }

            // Stops the refresh indicator for whichever pull started the search.
            mPullRefreshListView.onRefreshComplete();

        }

    };

    /**
     * Returns 0 while no reply has arrived.
     */
    private int getFoundCount() {
        return (foundGroups == null) ? 0 : foundGroups.size();
    }
}
