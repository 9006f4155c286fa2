/*
 * Feeds a sidebar list that mixes fixed rows with recent chats. Row 0 is a blank placeholder and
 * rows 1 to 3 are action buttons. The contacts and groups from the backing list follow, and once
 * that list holds 9 or more entries a final "more" row is appended. getCount and getItem convert
 * between list positions and backing-list indexes using an offset of headExViewCount, and getView
 * picks the row kind from the position with the same arithmetic. Unread badges come from the map
 * passed to setUnreadCount, keyed by contact object ID or group ID, and from setUnreadCountEx for
 * the "more" row; both setters only store the value, and rows pick it up on their next getView.
 */
package com.garderex.PenPen.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderex.PenPen.R;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpFriend;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.manager.RecentlyManager;
import com.garderex.PenPen.sidebar.SidebarIcon;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.utils.AsyncBitmapLoader.ImageCallBack;

import java.util.List;
import java.util.Map;

public class RecentlyAdapter extends ArrayAdapter<Object> {
    private final static String TAG = "RecentlyAdapter";
    private int resource;
    private Resources res;
    /**
     * Icons for the action rows. getView reads them with index position - 1, so positions 1 to 3
     * use the first three entries, while the "more" row sets its icon directly.
     */
    private final int[] ICON_ID = { 
            R.drawable.find_topic_pull, R.drawable.create_topic_pull, R.drawable.add_friend_pull,
            R.drawable.ic_sidebar_more};

    private final int[] TEXT_ARRAY = { 
            R.string.sidebar_search_cnvst, R.string.sidebar_new_cnvst, R.string.sidebar_add_friend,
            R.string.sidebar_more};

    /**
     * Unread counts keyed by chat ID. The map stays null until setUnreadCount is called, and while
     * it is null no chat row shows a badge.
     */
    Map<String, Integer> mUnreadCountMap;

    private int nameHeight = 0;
    private int unreadCountEx = 0;
    /**
     * Fixed at true, so the extra-row counts below resolve to 5, 4 and 1.
     */
    public static final boolean hasPlaceHolder = true;

    /**
     * Counts the placeholder, the three action rows and the "more" row. getCount adds the same 5,
     * or 4 when there is no "more" row.
     */
    public static final int allExViewCount = hasPlaceHolder ? 5 : 4;// 额外的view数

    /**
     * Number of rows before the first chat. getItem subtracts this from a position to index the
     * backing list.
     */
    public static final int headExViewCount = hasPlaceHolder ? 4 : 3;

    public static final int endExViewCount = hasPlaceHolder ? 1 : 0;

    /**
     * Set as a side effect of every getCount call. It is true when the backing list has 9 or more
     * entries, which is exactly when the "more" row exists.
     */
    private boolean mHasMoreBtn = false;

    private class ViewHolder {
        ImageView icon;
        SidebarIcon photo;
        TextView name;
        ImageView markTop;
        Button markUnread;
        TextView placeHolder;
        TextView title;
        RelativeLayout iconLayout;
    }

    /**
     * Badge value for the "more" row. A value of 0 hides the badge, and values above 99 show an
     * ellipsis.
     */
    public void setUnreadCountEx(int count) {
        unreadCountEx = count;
    }

    public RecentlyAdapter(Context context, int textViewResourceId, List<Object> chatList) {
        super(context, textViewResourceId, chatList);
        resource = textViewResourceId;
        res = getContext().getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows keep their ViewHolder in the view tag, so the view lookups run only once
        // per inflated row.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(resource, null);
            holder.placeHolder = (TextView) convertView.findViewById(R.id.placeHolder);
            holder.photo = (SidebarIcon) convertView.findViewById(R.id.photo);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.chatName);
            holder.markTop = (ImageView) convertView.findViewById(R.id.markTop);
            holder.markUnread = (Button) convertView.findViewById(R.id.markUnread);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.iconLayout = (RelativeLayout)convertView.findViewById(R.id.iconLayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every row is reset to a base state first, because a recycled view still carries the
        // visibility, text and badge of the row it last showed.
        holder.name.setVisibility(View.VISIBLE);
		holder.iconLayout.setVisibility(View.VISIBLE);
        holder.icon.setVisibility(View.GONE);
        holder.photo.setVisibility(View.GONE);
        holder.placeHolder.setVisibility(View.GONE);
        holder.markTop.setVisibility(View.GONE);
        holder.markUnread.setVisibility(View.GONE);
        holder.title.setVisibility(View.GONE);
        holder.title.setText("");
        // Position 0 shows only the placeholder text and hides the icon area and the name.
        if (hasPlaceHolder && (position) == 0) {
			holder.iconLayout.setVisibility(View.GONE);
			holder.name.setVisibility(View.GONE);
            holder.placeHolder.setVisibility(View.VISIBLE);
        } else if (position >= headExViewCount
                && (super.getCount() < 9 || position < getCount() - 1)) {
            // Chat rows are the positions from headExViewCount up, excluding the last position
            // when the "more" row exists. With 10 chats getCount is 15, so positions 4 to 13 land
            // here and 14 is the "more" row. With 3 chats, positions 4 to 6 all land here.
            Object object = getItem(position);
            String chatName = "";
            String chatImage = null;
            String chatId = null;
            boolean isTop = RecentlyManager.getInstance().isObjectTop(object);
            if (isTop) holder.markTop.setVisibility(View.VISIBLE);
            holder.photo.setVisibility(View.VISIBLE);
			// Unit 0 is a raw pixel size, which matches the pixel value that getDimension returns.
			holder.title.setTextSize(0, res.getDimension(R.dimen.sidebar_icon_topic_title_text_size));
			holder.title.setTextColor(Color.WHITE);
            if (object instanceof PpContact) {
                holder.photo.setIsTopicIcon(false);
                PpContact contact = (PpContact) object;
                chatImage = contact.getImageUrl();
				// The friend's remark takes precedence. The contact's own name is used when the
				// remark is null or empty.
				PpFriend friend = ContactManager.getInstance().getFriendByContact(contact);
				chatName = friend.getRemark();
				if (TextUtils.isEmpty(chatName)) {
					chatName = contact.getName();
				}
				
                chatId = contact.getObjectId();

            } else if (object instanceof PpGroup) {
                holder.photo.setIsTopicIcon(true);
                PpGroup group = (PpGroup) object;
                chatName = group.getGroupName();
                chatImage = group.getImageUrl();
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText("#");
                chatId = group.getGroupID();
            }
            holder.name.setText(chatName);
            // Image URLs of 5 characters or fewer count as absent and fall back to a built-in icon
            // chosen by chat type.
            if (chatImage == null || chatImage.length() <= 5) {
                if (object instanceof PpContact) {
                    holder.photo.setImageResource(R.drawable.penpen_icon);
                } else if (object instanceof PpGroup) {
                    holder.photo.setImageResource(R.drawable.topic_icon_default);
                }
            } else {
                // The image loads asynchronously. A null bitmap leaves whatever image the view
                // already held.
                AsyncBitmapLoader.getInstance().loadBitmapEx(holder.photo, chatImage,
                        new ImageCallBack() {
                    @Override
                    public void imageLoad(ImageView imageView, Bitmap bitmap) {
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
            // A missing or zero count hides the badge, and counts above 99 show an ellipsis. For
            // example, 120 shows "..." and 42 shows "42".
            Integer count = null;
            if (mUnreadCountMap != null) {
                count = mUnreadCountMap.get(chatId);
            }
            if (count != null && count != 0) {
                holder.markUnread.setVisibility(View.VISIBLE);
                if (count > 99) {
                    holder.markUnread.setText("...");
                } else {
                    holder.markUnread.setText("" + count);
                }
            }
        } else if (super.getCount() >= 9 && position == getCount() - 1) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(R.drawable.ic_sidebar_more);
            holder.name.setText("");
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(R.string.sidebar_more);
			holder.title.setTextSize(0, res.getDimension(R.dimen.sidebar_icon_more_title_text_size));
			holder.title.setTextColor(res.getColor(R.color.sidebar_icon_more_text_color));
			
            if (unreadCountEx != 0) {
                holder.markUnread.setVisibility(View.VISIBLE);
                if (unreadCountEx > 99) {
                    holder.markUnread.setText("...");
                } else {
                    holder.markUnread.setText("" + unreadCountEx);
                }
            }
        } else {
            // The remaining positions are 1 to 3, which map to indexes 0 to 2 of TEXT_ARRAY and
            // ICON_ID.
            int index = position - 1;

            holder.icon.setVisibility(View.VISIBLE);
            holder.name.setText(TEXT_ARRAY[index]);
            holder.icon.setImageResource(ICON_ID[index]);

        }

        return convertView;
    }

    /**
     * Reflects the most recent getCount call, so the value is only current after the list has been
     * counted.
     */
    public boolean hasMoreBtn() {
        return mHasMoreBtn;
    }

    @Override
    public int getCount() {
        final int superCount = super.getCount();
        // Adds the four head rows, plus the "more" row from 9 chats up. For example, 8 chats give
        // 12 rows and 9 chats give 14.
        final int count = superCount < 9 ? superCount + 5 - 1 : superCount + 5;
        mHasMoreBtn = superCount >= 9;
        return count;
    }

    @Override
    public Object getItem(final int index) {
        Object obj = null;
        // Head rows have no backing item and return null. Positions from 4 up map to backing index
        // position - 4.
        if (index >= headExViewCount) {
            obj = super.getItem(index - headExViewCount);
        }
        return obj;
    }

    /**
     * Stores the map as given. The list must be refreshed before new badges appear.
     */
    public void setUnreadCount(Map<String, Integer> unreadMap) {
        this.mUnreadCountMap = unreadMap;
    }

}
