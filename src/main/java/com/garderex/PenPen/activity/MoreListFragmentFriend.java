/*
 * Builds the friend tab of the more list. Every contact from ContactManager is wrapped in a
 * NameMap, the list is sorted with PinyinComparator, and createGridView builds the grid. The topic
 * tab reuses the same NameMap type and grid builder, so the click handling and cell rendering here
 * serve both tabs. A click changes the chat target and finishes the hosting activity.
 */
package com.garderex.PenPen.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garderex.PenPen.R;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.manager.RecentlyManager;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.utils.PinyinComparator;
import com.garderex.PenPen.viewflow.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 更多列表的好友页：全部好友按拼音排序。点击后与其聊天并关闭界面。
 */
public class MoreListFragmentFriend extends Fragment {
    /**
     * 网格中的一项：显示的名字和对象（PpContact 或 PpGroup）
     */
    public static class NameMap {
        public String name;
        /**
         * Holds either a PpContact or a PpGroup. The click handler and the adapter cast anything
         * that is not a PpContact to PpGroup.
         */
        public Object obj;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<NameMap> list = new ArrayList<NameMap>();
        for (PpContact contact : ContactManager.getInstance().getContacts()) {
            NameMap nameMap = new NameMap();
            nameMap.name = contact.getName();
            nameMap.obj = contact;
            list.add(nameMap);
        }
        // Sorted before the adapter is built, so the grid shows the contacts in the comparator's
        // order.
        Collections.sort(list, new PinyinComparator());
        return createGridView(getActivity(), inflater, container, list);
    }

    /**
     * 好友页和话题页共用的网格。联系人通过 RecentlyManager 设为聊天对象，群组通过广播发出 groupId，然后关闭界面。
     */
    static View createGridView(final Activity activity, LayoutInflater inflater, ViewGroup container, List<NameMap> list) {
        View root = inflater.inflate(R.layout.more_list_fragment_grid, container, false);
        GridView gridView = (GridView) root.findViewById(R.id.more_list_grid);
        gridView.setAdapter(new GridViewAdapter(activity, list));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the NameMap the adapter holds for that cell.
                Object obj = ((NameMap) parent.getItemAtPosition(position)).obj;
                if (obj instanceof PpContact) {
                    RecentlyManager.getInstance().setCurrentObject(obj);
                } else {
                    Intent it = new Intent();
                    it.putExtra("groupId", ((PpGroup) obj).getGroupID());
                    it.setAction("com.garderex.PenPen.changeChatObject");
                    activity.sendBroadcast(it);
                }
                // Finished in both branches, after the new target has been set or broadcast.
                activity.finish();
            }
        });
        return root;
    }

    /**
     * Each getView call resets the icon type and the default image before it starts a load. A
     * recycled cell therefore shows the new item's default icon while that item's picture loads.
     */
    private static class GridViewAdapter extends ArrayAdapter<NameMap> {

        public GridViewAdapter(Context context, List<NameMap> objects) {
            super(context, R.layout.more_list_gridview_item_layout, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated with a null parent, so layout parameters on the item layout's root are
                // not applied.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.more_list_gridview_item_layout, null);
            }
            CircleImageView photo = (CircleImageView) convertView.findViewById(R.id.photo);
            TextView name = (TextView) convertView.findViewById(R.id.name);

            NameMap nameMap = getItem(position);
            String imageUrl;
            if (nameMap.obj instanceof PpContact) {
                imageUrl = ((PpContact) nameMap.obj).getImageUrl();
                // Friends use type 0 and topics use type 1, each with its own default icon.
                photo.setType(0);
                photo.setImageResource(R.drawable.penpen_icon);
            } else {
                imageUrl = ((PpGroup) nameMap.obj).getImageUrl();
                photo.setType(1);
                photo.setImageResource(R.drawable.topic_icon_default);
            }
            name.setText(nameMap.name);
            // 长度不超过5的地址视为没有图片，显示默认图标
            if (imageUrl != null && imageUrl.length() > 5) {
                // Loads the remote picture asynchronously. The callback replaces the default icon
                // only when a bitmap arrives, so a failed load leaves the default.
                AsyncBitmapLoader.getInstance().loadBitmapEx(photo, imageUrl,
                        new AsyncBitmapLoader.ImageCallBack() {
                            @Override
                            public void imageLoad(ImageView imageView, Bitmap bitmap) {
                                if (bitmap != null) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        });
            }
            return convertView;
        }
    }
}
