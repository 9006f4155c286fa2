/*
 * Hosts two tabs, friends and topics, as fragments in id_content, plus a search box that filters a
 * combined list of contacts and groups into a grid. buttonHander wires and highlights the tab
 * buttons, and onTabClick creates each fragment on first use. switchContent then hides the current
 * fragment and adds or shows the target. Any non-empty search text swaps the tab area for the
 * result grid; clearing the text brings the tabs back. Tapping a result either makes a contact the
 * current object in RecentlyManager or broadcasts changeChatObject with a group id, and then the
 * activity closes.
 */
package com.garderex.PenPen.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garderex.PenPen.R;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.manager.GroupManager;
import com.garderex.PenPen.manager.RecentlyManager;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.viewflow.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MoreListActivity extends BaseActivity {

    /**
     * Fragment currently shown in id_content; null until the first tab is selected.
     */
    Fragment            mCurContent;
    private FrameLayout fragmentLayout;
    private ScrollView searchResultLayout;
    private EditText    et;
    private GridViewAdapter     resultAdapter;
    private GridView resultView;
    private MoreListFragmentFriend fragmentFriend;
    private MoreListFragmentTopic fragmentTopic;

    /**
     * These four arrays are parallel and indexed by tab position: index 0 is the friends tab and 1
     * the topics tab. They must keep the same length and order.
     */
    final int[] buttonTitles = { R.string.friends_topic, R.string.cross_topic };
    final int[] buttonIconIds = { R.drawable.friends, R.drawable.topic_w };
    final int[] buttonIconOnFocusIds = { R.drawable.friends_blue, R.drawable.topic_b };
    final int[] buttonLayoutId = { R.id.btn_friend, R.id.btn_topic, };
    private static Handler handler;
    /**
     * Snapshot of contacts followed by groups, taken once in onCreate; later changes in the
     * managers are not seen by the search.
     */
    private List<Object> allList;
    /**
     * Backing list of resultAdapter. updateSearchResult clears and refills this same instance, so
     * replacing the reference would detach it from the adapter.
     */
    private List<Object> searchList;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_list_activity);
        context = this;
        // Passing R.id.btn_friend matters: on init, tab 0 is highlighted, but onTabClick switches
        // by this id.
        buttonHander(true, R.id.btn_friend);
        fragmentLayout = (FrameLayout) findViewById(R.id.id_content);
        searchResultLayout = (ScrollView) findViewById(R.id.id_search_result_layout);
        resultView = (GridView) searchResultLayout.findViewById(R.id.id_search_result);

        // Must run before the adapter is built, because it creates searchList.
        loadAllItem();
        resultAdapter = new GridViewAdapter(this, R.layout.more_list_gridview_item_layout, searchList);
        resultView.setAdapter(resultAdapter);
        resultView.setOnItemClickListener(new GridViewItemClickListener());
        et = (EditText) findViewById(R.id.edit);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("TAG", "onTextChanged--------------->");
                // Every keystroke re-filters the whole list.
                updateSearchResult(et.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }
    /**
     * Matching is a case-sensitive substring test on a contact's name or a group's name, and
     * allList order is kept. For example, "an" matches "Daniel" but not "ANNA".
     */
    private void updateSearchResult(String s){
        if ( s.length() == 0 ){
            fragmentLayout.setVisibility(View.VISIBLE);
            searchResultLayout.setVisibility(View.GONE);
        } else {
            fragmentLayout.setVisibility(View.GONE);
            searchResultLayout.setVisibility(View.VISIBLE);
            searchList.clear();
            for (int i = 0; i < allList.size(); i++) {
                String name = null;
                Object obj = allList.get(i);
                if(obj instanceof PpContact){
                    PpContact contact = (PpContact)obj;
                    name = contact.getName();
                }else if(obj instanceof PpGroup){
                    PpGroup ppGroup = (PpGroup)obj;
                    name = ppGroup.getGroupName();
                }
                if(name.contains(s)){
                    searchList.add(allList.get(i));
                }
            }
            resultAdapter.notifyDataSetChanged();
            // With no matches the grid is hidden, leaving the search area empty while the tabs
            // stay hidden.
            View resultGrid = searchResultLayout.findViewById(R.id.id_search_result);
            if (searchList.size() == 0) {
                resultGrid.setVisibility(View.GONE);
            } else {
                resultGrid.setVisibility(View.VISIBLE);
            }
        }
    }
    private void loadAllItem(){
        searchList = new ArrayList<Object>();
        allList = new ArrayList<Object>();
        allList.addAll(ContactManager.getInstance().getContacts());
        allList.addAll(GroupManager.getInstance().getPpGroups());
    }

    public void btnCancel(View v) {
        this.finish();
    }

    /**
     * On init it tags each button layout with its own id, attaches a click listener that calls
     * back here with that id, and sets the titles. Each call then gives the selected tab the focus
     * icon and button colour, and the others the plain icon and white text.
     */
    private void buttonHander(boolean init, int clickId) {
        for (int i = 0; i < buttonLayoutId.length; i++) {
            LinearLayout buttonLayout = (LinearLayout) findViewById(buttonLayoutId[i]);
            boolean onTab = false;
            ImageView icon = (ImageView) buttonLayout.findViewById(R.id.icon);
            TextView text = (TextView) buttonLayout.findViewById(R.id.text);
            if (init) {
                buttonLayout.setTag(buttonLayoutId[i]);
                buttonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int viewId = (Integer) v.getTag();
                        // 更新UI显示
                        buttonHander(false, viewId);
                    }
                });
                text.setText(buttonTitles[i]);
            }

            // Parsed as (init && i == 0) || (!init && clickId == buttonLayoutId[i]), so exactly
            // one tab is selected per call.
            if (init && i == 0 || !init && clickId == buttonLayoutId[i]) {
                onTab = true;
                onTabClick(clickId);
            }
            if (onTab) {
                icon.setImageResource(buttonIconOnFocusIds[i]);
                text.setTextColor(getResources().getColor(R.color.button));
            } else {
                icon.setImageResource(buttonIconIds[i]);
                text.setTextColor(Color.WHITE);
            }
            if (!init && clickId == buttonLayoutId[i]) {
            }
        }
    }

    /**
     * Does nothing when the target is already current. Fragments are hidden rather than removed,
     * so each keeps its state between tab switches. The first call has no previous fragment to
     * hide.
     */
    public void switchContent(Fragment from, Fragment to) {
        if (mCurContent != to) {
            mCurContent = to;
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (from != null) {
                transaction.hide(from);
            }
            if (!to.isAdded()) { // 先判断是否被add过
                transaction.add(R.id.id_content, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                transaction.show(to).commit(); // 隐藏当前的fragment，显示下一个
            }
        }
    }

    /**
     * Each fragment is created once and reused on later clicks; ids other than the two tab buttons
     * change nothing.
     */
    private void onTabClick(int clickId) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        switch (clickId) {
        case R.id.btn_friend:
            if(fragmentFriend == null){
                fragmentFriend = new MoreListFragmentFriend();
            }
            switchContent(mCurContent, fragmentFriend);
            break;
        case R.id.btn_topic:
            if(fragmentTopic == null){
                fragmentTopic = new MoreListFragmentTopic();
            }
            switchContent(mCurContent, fragmentTopic);
            break;
        }

        transaction.commit();

    }

    /**
     * Stored as the grid cell's tag; besides the views it carries the item's id and object for the
     * click listener.
     */
    private class GridViewItemHolder{
        CircleImageView photo;
        TextView name;
        String id;
        Object obj;
    }
    private class GridViewAdapter extends ArrayAdapter<Object> {
        private int resource;
        private Resources res = null;

        public GridViewAdapter(Context context, int resource, List<Object> objects) {
            super(context, resource, objects);
            this.resource = resource;
            res = getContext().getResources();
        }

        /**
         * Reuses convertView and its holder when given one, inflating the cell layout only for new
         * cells.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridViewItemHolder holder;
            if (convertView == null) {
                holder = new GridViewItemHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(resource, null);
                holder.photo = (CircleImageView) convertView.findViewById(R.id.photo);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (GridViewItemHolder) convertView.getTag();
            }

            Object currObj = getItem(position);
            String imageUrl = null, name = null, id = null;

            if(currObj instanceof PpContact){
                PpContact contact = (PpContact)currObj;
                imageUrl= contact.getImageUrl();
                name = contact.getName();
                // Photo type 0 is set for contacts and 1 for groups.
                holder.photo.setType(0);
                id = contact.getObjectId();
            }else if(currObj instanceof PpGroup){
                PpGroup ppGroup = (PpGroup)currObj;
                name = ppGroup.getGroupName();
                imageUrl = ppGroup.getImageUrl();
                id = ppGroup.getGroupID();
                holder.photo.setType(1);
            }
            holder.name.setText(name);
            holder.id = id;
            holder.obj = currObj;
            // A URL longer than 5 characters is loaded asynchronously and applied only if a bitmap
            // arrives. Otherwise a default drawable is chosen by item type: the app icon for
            // contacts and the topic icon for groups.
            if(imageUrl != null && imageUrl.length() >5) {
                AsyncBitmapLoader.getInstance().loadBitmapEx(holder.photo, imageUrl,
                        new AsyncBitmapLoader.ImageCallBack() {
                            @Override
                            public void imageLoad(ImageView imageView, Bitmap bitmap) {
                                if (bitmap != null) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        });
            }else{
                if(currObj instanceof PpContact){
                    holder.photo.setImageResource(R.drawable.penpen_icon);
                } else{
                    holder.photo.setImageResource(R.drawable.topic_icon_default);
                }
            }

            return convertView;
        }
    }
    /**
     * Reads the tapped item from the cell's holder tag rather than from the position. Either item
     * type ends by closing the activity.
     */
    class GridViewItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            GridViewItemHolder tag = (GridViewItemHolder)view.getTag();
            if(tag.obj instanceof PpContact){
                PpContact contact = (PpContact)tag.obj;
                RecentlyManager.getInstance().setCurrentObject(contact);
            }else if(tag.obj instanceof PpGroup){
                PpGroup ppGroup = (PpGroup)tag.obj;
                Intent it = new Intent();
                it.putExtra("groupId", ppGroup.getGroupID());
                it.setAction("com.garderex.PenPen.changeChatObject");
                MoreListActivity.this.sendBroadcast(it);
            }
            MoreListActivity.this.finish();
        }
    }
}
