/*
 * Lists people found by a friend search or matched from the phone's address book. Each row is
 * either an app user who can be followed or an address-book entry with no account who can be
 * invited by SMS. getView decides the row kind from the item's mobile number and mIsSearch, shows
 * a section header at the start of each group, and fixes a pressState that the row's click handler
 * later switches on. In address-book mode, the ContactObject list is read at the same position as
 * the user list, so the two lists must line up. The add button follows the user in the background,
 * then fetches the resulting friend record, registers it with ContactManager, refreshes the list
 * and broadcasts the change.
 */
package com.garderex.PenPen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.text.ShortMessage;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.LogUtil;
import com.garderex.PenPen.R;
import com.garderex.PenPen.activity.AddFriendFragmentContact.ContactObject;
import com.garderex.PenPen.activity.ShowBigPicture;
import com.garderex.PenPen.contact.ContactConfig;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpFriend;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.utils.MyProgressDialog;
import com.garderex.PenPen.utils.MyToast;
import com.garderex.PenPen.viewflow.CircleImageView;
import com.wangjie.imageloadersample.imageloader.ImageLoader;
import com.wangjie.imageloadersample.imageloader.ImageLoader.OnImageLoaderListener;

import java.util.HashMap;
import java.util.List;

public class SearchFriendAdapter extends ArrayAdapter<PpContact> {
    private int resource;
    private final static String TAG = "SearchFriendAdapter";
    /**
     * Shown while a follow request runs. The follow and query callbacks dismiss it on both the
     * success and failure paths.
     */
    private MyProgressDialog mWaitingD;
    /**
     * Address-book entries that run parallel to the user list and are indexed by position. They
     * are only read when mIsSearch is false.
     */
    private final List<ContactObject> mContactpenpenList;
    /**
     * True for search results. In that mode rows carry no address-book data, every row is shown as
     * an app user, and no section headers appear.
     */
    private final boolean mIsSearch;

    /**
     * Row kind chosen in getView and captured by the row click handler. The three kinds open the
     * contact details, open the picture, or send an SMS invite.
     */
    enum pressState {
        PENPEN_FRIEND, // 已是蓬蓬好友
        PNEPNE_NOT_FRIEND, // 有蓬蓬账号，未添加的
        NOT_PENPEN
        // 无蓬蓬账号
    };

    public SearchFriendAdapter(Context context, int textViewResourceId, List<PpContact> users,
            List<ContactObject> contactPenpen, boolean isSearch) {
        super(context, textViewResourceId, users);
        Log.i(TAG, "SearchFriendAdapter count:" + users.size());
        resource = textViewResourceId;
        mIsSearch = isSearch;
        mContactpenpenList = contactPenpen;
    }

    /**
     * Cached child views of a row, stored in the view's tag so recycled rows skip the lookups.
     */
    private class ContactHolder {
        LinearLayout rootLayout;
        RelativeLayout unpenpenRoot;
        RelativeLayout penpenRoot;

        LinearLayout sortLayout;
        TextView sortTitle;
        RelativeLayout interval;
        ImageView intervalLeft;

        TextView userNameTextView;
        TextView contactNameTextView;
        TextView name;
        CircleImageView userImageView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ContactHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, null);
            holder = new ContactHolder();
            holder.rootLayout = (LinearLayout)convertView.findViewById(R.id.root_layout);
            holder.unpenpenRoot = (RelativeLayout) convertView.findViewById(R.id.unpenpen_layout);
            holder.penpenRoot = (RelativeLayout) convertView.findViewById(R.id.penpen_layout);
            holder.sortLayout = (LinearLayout) convertView.findViewById(R.id.sort_title_layout);
            holder.sortTitle = (TextView) convertView.findViewById(R.id.sort_title);
            holder.interval = (RelativeLayout) convertView.findViewById(R.id.interval);
            holder.intervalLeft = (ImageView) convertView.findViewById(R.id.left_interval);
            holder.userNameTextView = (TextView) convertView.findViewById(R.id.userNameTextView);
            holder.contactNameTextView = (TextView)convertView.findViewById(R.id.contactNameTextView);
            holder.userImageView = (CircleImageView) convertView.findViewById(R.id.userImageView);
            holder.name = (TextView) convertView.findViewById(R.id.unpenpen_text);
            convertView.setTag(holder);
        } else {
            holder = (ContactHolder) convertView.getTag();
        }

        // These two buttons are looked up on every call rather than cached. The follow callbacks
        // below keep references to this row's instances.
        final RelativeLayout addFriendButton = (RelativeLayout)convertView.findViewById(R.id.addFriendButton);
        final RelativeLayout addFriendButton_tick = (RelativeLayout)convertView.findViewById(R.id.addFriendButton_tick);
        final PpContact contact = PpFriend.avUser2PpContact(getItem(position));

        ContactObject contactObj = null;
        // Precondition: outside search mode, mContactpenpenList must have an entry at every
        // position of the user list.
        if (!mIsSearch) {
            contactObj = mContactpenpenList.get(position);
        }

        pressState state;

        String imageUrl = contact.getString("imageUrl");
        // A row can be a non-user only in address-book mode, where a null mobile number marks it.
        // Search results always take the user branch.
        if (contact.getMobilePhoneNumber() == null && !mIsSearch) {// 显示contact
            // The header goes on the first non-user row, which is either position 0 or the row
            // right after one that has a number. With users at 0 to 2 and non-users at 3 to 5, row
            // 3 gets the header and rows 4 and 5 get a divider instead. A single header per group
            // therefore holds only when users are listed first.
            if (position != 0
                    && PpFriend.avUser2PpContact(getItem(position - 1)).getMobilePhoneNumber() != null) {
                holder.sortLayout.setVisibility(View.VISIBLE);
                holder.sortTitle.setText(getContext().getString(
                        R.string.find_friend_contacts_not_penpen_title));
                holder.interval.setVisibility(View.GONE);
            } else if (position == 0) {
                holder.sortLayout.setVisibility(View.VISIBLE);
                holder.sortTitle.setText(getContext().getString(
                        R.string.find_friend_contacts_not_penpen_title));
                holder.interval.setVisibility(View.GONE);
            } else {
                holder.sortLayout.setVisibility(View.GONE);
                holder.interval.setVisibility(View.VISIBLE);
            }
            // Both layouts are set on each call, because a recycled row may have shown the other
            // kind.
            holder.penpenRoot.setVisibility(View.INVISIBLE);
            holder.unpenpenRoot.setVisibility(View.VISIBLE);
            holder.intervalLeft.setVisibility(View.VISIBLE);
            holder.name.setText(contact.getUsername());
            state = pressState.NOT_PENPEN;
        } else {// 显示蓬蓬user
            Log.i(TAG, "getView penpenName:" + contact.getString("nickname"));
            holder.userNameTextView.setText(contact.getName());
            
            // Image URLs of 5 characters or fewer are treated as missing.
            if (imageUrl == null || imageUrl.length() <= 5) {
                holder.userImageView.setImageResource(R.drawable.penpen_icon);
            } else {
                // If loading fails, the default icon is set, so a null bitmap does not leave an
                // old picture in a recycled row.
                ImageLoader.getInstances().displayImage(imageUrl, holder.userImageView,
                        new OnImageLoaderListener() {
                            @Override
                            public void onProgressImageLoader(ImageView imageView,
                                    int current, int total) {
                                Log.d(TAG, "image : " + imageUrl + " loading");
                            }

                            @Override
                            public void onFinishedImageLoader(ImageView imageView, Bitmap bitmap) {
                                Log.d(TAG, "image : " + imageUrl + " load finished");
                                if (bitmap != null) {
                                    imageView.setImageBitmap(bitmap);
                                } else {
                                    imageView.setImageResource(R.drawable.penpen_icon);
                                }
                            }
                        });
            }

            // The first row has no divider above it.
            if (position == 0) {
                holder.interval.setVisibility(View.GONE);
            } else {
                holder.interval.setVisibility(View.VISIBLE);
            }

            // The user section header appears only on row 0 and only in address-book mode.
            if (position == 0 && !mIsSearch) {
                holder.sortLayout.setVisibility(View.VISIBLE);
                holder.sortTitle.setText(getContext().getString(
                        R.string.find_friend_contacts_penpen_title));
            } else {
                holder.sortLayout.setVisibility(View.GONE);
            }
            // 是否是好友按钮显示
            if (ContactManager.getInstance().isMyfriend(contact.getObjectId())) { // 自己已是其好友
                addFriendButton.setClickable(false);
                convertView.setClickable(true);
                addFriendButton.setVisibility(View.INVISIBLE);
                addFriendButton_tick.setVisibility(View.VISIBLE);
                state = pressState.PENPEN_FRIEND;
            } else if (AVUser.getCurrentUser().getObjectId().equals(contact.getObjectId())) {// 自己
                addFriendButton.setVisibility(View.INVISIBLE);
                addFriendButton_tick.setVisibility(View.INVISIBLE);
                // The user's own row reuses PNEPNE_NOT_FRIEND, so tapping it opens the profile
                // picture.
                state = pressState.PNEPNE_NOT_FRIEND;
            } else {// 可以添加为好友
                addFriendButton.setClickable(true);
                convertView.setClickable(false);
                addFriendButton.setVisibility(View.VISIBLE);
                addFriendButton_tick.setVisibility(View.INVISIBLE);
                state = pressState.PNEPNE_NOT_FRIEND;
            }
            // 点击添加好友按钮回调
            addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is reattached on every bind, so it always acts on the contact
                    // this row currently shows.
                    Log.i(TAG, "add my friend list user:" + contact.getName());
                    // A new dialog is shown before the request and has to be dismissed on every
                    // callback path.
                    mWaitingD = new MyProgressDialog(getContext());
                    mWaitingD.show();
                    AVUser.getCurrentUser().followInBackground(contact.getObjectId(),
                            new FollowCallback() {
                                @Override
                                public void done(AVObject object, AVException e) {
                                    // An exception with code 137 follows the same path as no
                                    // exception.
                                    if (e == null || e.getCode() == 137) {
                                        Log.i(TAG, "follow succeed." + e);
                                        // 得到这个 friend 实例
                                        AVQuery<PpFriend> query = AVQuery.getQuery(PpFriend.class);
                                        query.include("followee");
                                        query.whereEqualTo("user", AVUser.getCurrentUser());
                                        query.whereEqualTo("followee", contact);
                                        query.findInBackground(new FindCallback<PpFriend> () {
                                            @Override
                                            public void done(List<PpFriend> avObjects,
                                                    AVException queryException) {
                                                if (queryException == null) {
                                                    // An empty result leaves the buttons unchanged and
                                                    // sends no broadcast. The dialog is still dismissed
                                                    // below.
                                                    if (avObjects.size() > 0) {
                                                        PpFriend friend = avObjects.get(0);
                                                        if (friend != null) {
                                                            ContactManager.getInstance().addFriend(
                                                                    friend);
                                                        }
                                                        // The captured buttons switch at once, and
                                                        // notifyDataSetChanged then rebinds every row so
                                                        // each row's state is recomputed.
                                                        addFriendButton
                                                                .setVisibility(View.INVISIBLE);
                                                        addFriendButton_tick.setVisibility(View.VISIBLE);

                                                        notifyDataSetChanged();

                                                        // Announces the new follow with this action and the
                                                        // cfrType and contactId extras, for any receiver
                                                        // registered for it.
                                                        Intent intent = new Intent();
                                                        intent.putExtra("cfrType", ContactConfig.TYPE_FOLLOW);
                                                        intent.putExtra("contactId", contact
                                                                        .getObjectId());
                                                        intent.setAction("com.garderex.PenPen.changeFriendRelationship");
                                                        getContext().sendBroadcast(intent);
                                                    }
                                                } else {
                                                    // A failed query shows a toast posted to the main
                                                    // thread.
                                                    MyToast.showInMainThread(
                                                            TAG,
                                                            getContext().getString(
                                                                    R.string.toast_topic_query_fail));
                                                }
                                                mWaitingD.dismiss();
                                            }
                                        });
                                    } else {
                                        // A failed follow only closes the dialog, and the add
                                        // button stays visible.
                                        mWaitingD.dismiss();
                                    }
                                }
                            });
                }
            });

            if (mIsSearch) {
                holder.contactNameTextView.setVisibility(View.GONE);
            } else {
                // The address-book name is appended to a prefix string. An empty name clears the
                // text so a recycled row shows no old name.
                String name = contactObj.getName();
                if (!TextUtils.isEmpty(name)) {
                    holder.contactNameTextView.setText(getContext().getString(
                            R.string.search_friend_adapter_item_contact_pre_text) + name);
                } else {
                    holder.contactNameTextView.setText("");
                }
            }

            // The user layout is shown over the non-user one, the reverse of the other branch.
            holder.intervalLeft.setVisibility(View.INVISIBLE);
            holder.penpenRoot.setVisibility(View.VISIBLE);
            holder.unpenpenRoot.setVisibility(View.INVISIBLE);
        }
        
        // Final copies let the click listener capture the state and address-book entry computed
        // for this bind.
        final pressState clickState = state;
        final ContactObject clickContactObject = contactObj;
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (clickState) {
                    case PENPEN_FRIEND:
                        if (contact != null) {
                            Intent mIntent;
                            // Uses an implicit action intent. FLAG_ACTIVITY_NEW_TASK is required
                            // because the activity starts from the application context rather than
                            // from an activity.
                            mIntent = new Intent("com.garderex.PenPen.ContactDetails");
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mIntent.putExtra("id", contact.getObjectId());
                            getContext().getApplicationContext().startActivity(mIntent);
                            Log.i(TAG, "setOnItemClickListener start contactdetalis finish");
                        } else {
                            Toast.makeText(getContext(), "获取联系人信息失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
        
                    case PNEPNE_NOT_FRIEND:
                        // Opens the contact's picture by URL, which may be null or short when no
                        // image was set.
                        Intent intent = new Intent(getContext(), ShowBigPicture.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("imageUrl", imageUrl);
                        getContext().startActivity(intent);
        
                        break;
        
                    case NOT_PENPEN:
                        Log.d(TAG, "not penpen user");
                        // The entry is null in search mode, and a blank phone number sends
                        // nothing.
                        if (clickContactObject != null) {
                            String phone = clickContactObject.getPhone();
                            if (!TextUtils.isEmpty(phone)) {
                                message(phone);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        return convertView;
    }

    /**
     * Sends an SMS invite to the given number through the ShareSDK short message platform. The
     * text is share_content followed by share_url_for_sms, and the listener only logs the outcome.
     */
    private void message(String phone) {
        ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
        sp.setAddress(phone);
        sp.setText(getContext().getString(R.string.share_content) + getContext().getString(R.string.share_url_for_sms));

        Platform shortMessage = ShareSDK.getPlatform(ShortMessage.NAME);
        shortMessage.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                LogUtil.log.d(TAG, "launch feedback sucess");
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                LogUtil.log.d(TAG, "launch feedback fail" + throwable.getMessage());
            }

            @Override
            public void onCancel(Platform platform, int i) {
                LogUtil.log.d(TAG, "cancel feedback");
            }
        });
        // 执行短信分享
        shortMessage.share(sp);

    }

    @Override
    public int getCount() {
        // Logs the size on each call and returns the underlying count unchanged.
        Log.i(TAG, "getCount:" + super.getCount());
        return super.getCount();
    }

    /**
     * Returns the index of the first contact whose username is null, or 0 when there is none. A
     * result of 0 therefore cannot tell a match at index 0 from no match, and an empty list also
     * gives 0.
     */
    private int getUnpenpenFirstPosition(List<PpContact> c) {
        for (int i = 0; i < c.size(); i++) {
            if (c.get(i).getUsername() == null) {
                return i;
            }
        }
        return 0;

    }
}
