/*
 * Backs a contact list in which each row shows a person's remark, or their name if there is no
 * remark, plus an avatar and a letter header at the start of each alphabet section. Section
 * boundaries come from an AlphabetIndexer. It must be supplied through setIndexer before any row
 * is drawn or filtered, since getView and publishResults both use it. Filtering keeps a copy of
 * the first full list and rebuilds the adapter's contents from that copy on each query. It then
 * tells the indexer to drop its cached positions.
 */
package com.garderex.PenPen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderex.PenPen.R;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpFriend;
import com.garderex.PenPen.viewflow.CircleImageView;
import com.wangjie.imageloadersample.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<PpContact> {
    private static final String TAG = "ContactAdapter";
    private int resource;
    private List<PpContact> mContacts;
    /**
     * Full, unfiltered contacts copied from mContacts on the first filter run; every later search
     * starts from this copy.
     */
    private List<PpContact> mOriList;
    private nameFilter filter;

    // 用于显示联系人分类的一个类,例如 "SectionIndexer" & "AlphabetIndexer"
    private AlphabetIndexer mIndexer;

    public ContactAdapter(Context context, int textViewResourceId, List<PpContact> objects){
        super(context, textViewResourceId, objects);
        mContacts = objects;
        resource = textViewResourceId;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        PpContact contact = getItem(position);

        PpFriend friend = contact.getPpFriend();

        Holder holder = new Holder();

        // A fresh row inflates its views once and stores them in its tag; a recycled row reads
        // that stored holder back.
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, null);
            holder.imageView = (CircleImageView) convertView.findViewById(R.id.imageView);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.sortKeyLayout = (LinearLayout) convertView.findViewById(R.id.sort_key_layout);
            holder.sortKey = (TextView) convertView.findViewById(R.id.sort_key);
            // 相邻 item 之间的间隔
            holder.interval = (RelativeLayout) convertView.findViewById(R.id.interval);
            convertView.setTag(holder);
        }else {
            holder = (Holder)convertView.getTag();
        }
        // 联系人昵称，如果备注不存在，则是用用户默认昵称
        String remark = friend.getRemark();
        String nickname = contact.getName();

        /* 优先显示备注 **/
        if (TextUtils.isEmpty(remark)){
            holder.name.setText(nickname);
        }else {
            holder.name.setText(remark);
        }

        // 查询上一个字母出现的位置
        int section = mIndexer.getSectionForPosition(position);
        // 如果position是该字母第一次出现的位置
        if(position == mIndexer.getPositionForSection(section)){
            // 设置分类的 sortKey
            holder.sortKey.setText(contact.getSortKey().toUpperCase());
            // Example: if positions 0 to 2 start with A and 3 starts with B, position 3 is where
            // the B section begins. It gets the B header and no spacer, while position 4 gets only
            // the spacer.
            holder.sortKeyLayout.setVisibility(View.VISIBLE);
            // 如果有 sortKey,则隐藏 interval,形成各个分组之间的间隔
            holder.interval.setVisibility(View.INVISIBLE);
        }else {
            // 不是分组的第一项，则设置两者之间的间隔
            holder.interval.setVisibility(View.VISIBLE);
            holder.sortKeyLayout.setVisibility(View.GONE);
        }

        String imageUrl = contact.getImageUrl();
        Log.i(TAG, "getView," + nickname + " imageUrl:" + imageUrl);
        // URLs of five characters or fewer count as absent and show the default icon.
        if (imageUrl != null && imageUrl.length() > 5){
            // 如果 imagUrl不为空的话，则加载图片
            ImageLoader.getInstances().displayImage(imageUrl, holder.imageView,
                    new ImageLoader.OnImageLoaderListener() {
                        @Override
                        public void onFinishedImageLoader(ImageView imageView, Bitmap bitmap) {
                            Log.d(TAG, "loading picture finish");
                        }

                        @Override
                        public void onProgressImageLoader(ImageView imageView, int current, int total) {
                            // Logs an integer percentage; for example, 30 of 120 gives 25%.
                            Log.d(TAG, "loading picture " + (current * 100) / total + "%");
                        }
                    });
        }else {
            // 如果头像不存在的话，则用默认图片代替
            holder.imageView.setImageResource(R.drawable.penpen_icon);
        }
        return convertView;
    }

    public void setIndexer(AlphabetIndexer indexer){
        mIndexer = indexer;
    }

    @Override
    public Filter getFilter(){
        // Creates the filter once and reuses it for every later query.
        if(filter == null)
            filter = new nameFilter();
        return filter;
    }

    private class nameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint){
            FilterResults results = new FilterResults();
            List<PpContact> list = new ArrayList<PpContact>();
            if(mOriList == null){
                // 如果结果为空，则新创建一个,给他
                mOriList = new ArrayList<PpContact>(mContacts);
            }
            // A null or empty query restores the whole saved list.
            if(constraint == null || constraint.length() == 0){
                results.count = mOriList.size();
                results.values = mOriList;
            }else {
                // Matches case-insensitive substrings of the contact name only, not the remark
                // shown in the row; for example, "li" matches "Lily" and "ALI".
                for(PpContact c : mOriList){
                    // 这里对输入的内容也转换为全小写,如果不转的话,貌似搜索不到
                    if(c.getName().toLowerCase().contains(constraint.toString().toLowerCase())){
                        list.add(c);
                    }
                }

                results.count = list.size();
                results.values = list;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results){
            // Replaces the adapter's contents with the filter result. The indexer reads the same
            // list, so the positions it cached for the old contents are dropped.
            clear();
            // results.values is either the saved copy or a new list, never the adapter's own list,
            // so clear() above does not empty it.
            addAll((ArrayList<PpContact>)results.values);
            mIndexer.onChanged();
        }
    }

    /**
     * Cached child views of one row, kept in the row's tag.
     */
    static class Holder{
        CircleImageView imageView;
        TextView name;
        TextView sortKey;
        LinearLayout sortKeyLayout;
        RelativeLayout interval;
    }
}
