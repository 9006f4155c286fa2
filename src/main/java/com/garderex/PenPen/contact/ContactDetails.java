/*
 * Shows the settings screen for one contact: the name and avatar, the remark, sticky-to-top and
 * mute toggles, and rows to edit the remark, report the friend or remove the friend. onCreate
 * looks up the contact from the "id" extra through ContactManager and wires up the views, and
 * onResume fetches the contact again and binds the toggles to its friend record. A toggle change
 * records the new value in isStick or isMute, and saveState then saves it in the background behind
 * a non-cancelable progress dialog. On success it broadcasts the change with a ContactConfig type
 * code; on failure it posts to mHandler, which sets the toggle from the stored flag. Removing a
 * friend unfollows, refreshes the contact list from the network, broadcasts TYPE_UNFOLLOW and then
 * closes the screen.
 */
package com.garderex.PenPen.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.LogUtil;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.MainActivity;
import com.garderex.PenPen.R;
import com.garderex.PenPen.activity.BaseActivity;
import com.garderex.PenPen.activity.ModifyRemark;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.manager.RecentlyManager;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.utils.DateUtils;
import com.garderex.PenPen.utils.MyAlertDialog;
import com.garderex.PenPen.utils.MyProgressDialog;
import com.garderex.PenPen.utils.MyToast;

public class ContactDetails extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ContactDetails";

    /**
     * Index-aligned with textResource: the setup loop uses the same index i for both arrays.
     * remarkView also reads itemLayout[0], so the remark row must stay first.
     */
    private static final int[] itemLayout = new int[] {R.id.friends_remark,
            R.id.friends_prosecute, R.id.friends_remove};

    private static final int[] textResource = new int[] {R.string.friend_remark,
            R.string.friend_prosecure, R.string.friend_remove};

    /**
     * Report reasons shown in the report dialog. The items array in onClick is built from indices
     * 0 to 5 in this order, so the chosen index maps straight back here; adding a reason means
     * extending both places.
     */
    private static final int[] stringIds = new int[] {R.string.report_friend_title_sex,
            R.string.report_friend_title_cheat, R.string.report_friend_title_abuse,
            R.string.report_friend_title_annoy, R.string.report_friend_anti_government,
            R.string.report_friend_other};

    /**
     * Contact id taken from the "id" extra. It is used for the lookup, the remark screen, the
     * unfollow call and the "contactId" field of every broadcast.
     */
    private String mId;

    private MyAlertDialog mAlert;

    private PpContact contact;

    private PpFriend ppFriend;

    private TextView remarkView;

    private TextView usernameText;

    private ToggleButton stickToggle;

    private ToggleButton muteToggle;

    private RelativeLayout bigAvatarLayout;

    private ImageView bigAvatar;

    private MyProgressDialog mWaitingD;

    private Handler mHandler;

    /**
     * Most recent checked state of the sticky toggle, set by its listener before saveState reads
     * it and later read by mHandler.
     */
    private boolean isStick;

    /**
     * Most recent checked state of the mute toggle; it is used in the same way as isStick.
     */
    private boolean isMute;

    private boolean isToggleAnim = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.contact_detail);

        ((ImageView) findViewById(R.id.left_icon)).setImageResource(R.drawable.back);
        findViewById(R.id.right_title).setVisibility(View.GONE);
        findViewById(R.id.right_icon).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.title)).setText(getString(R.string.friend_setting_title));

        mId = getIntent().getStringExtra("id");
        Log.i(TAG, "get contact,mId:" + mId);
        contact = getContactById(mId);
        ppFriend = ContactManager.getInstance().getFriendByContact(contact);

        // Each row shares one item layout. The loop hides its left icon, sets its label, shows the
        // "next" arrow and makes the activity its click listener. The remark row also gets the
        // current remark on its right, and the remove row gets red text.
        for(int i=0; i<itemLayout.length; i++) {
            LinearLayout parent = (LinearLayout) findViewById(itemLayout[i]);
            parent.findViewById(R.id.icon).setVisibility(View.GONE);
            ((TextView)parent.findViewById(R.id.text)).setText(getString(textResource[i]));
            parent.findViewById(R.id.right_icon_layout).setVisibility(View.VISIBLE);
            ((ImageView)parent.findViewById(R.id.right_icon)).setImageResource(R.drawable.next);
            if(itemLayout[i] == R.id.friends_remark) {
                // The right text is left unchanged when the friend has no remark; onResume sets it
                // again in any case.
                if(!TextUtils.isEmpty(ppFriend.getRemark())){
                    ((TextView)parent.findViewById(R.id.right_text)).setText(ppFriend.getRemark());
                }
            } else if(itemLayout[i] == R.id.friends_remove) {
                ((TextView) parent.findViewById(R.id.text)).
                        setTextColor(getResources().getColor(R.color.red));
            }
            parent.setOnClickListener(this);
        }
        // The right-hand text of the remark row (itemLayout[0]). onResume refreshes it so that an
        // edit made on the remark screen shows up after returning.
        remarkView = ((TextView) findViewById(itemLayout[0]).findViewById
                (R.id.right_text));


        stickToggle = (ToggleButton) findViewById(R.id.stickOnTopBtn);
        muteToggle = (ToggleButton) findViewById(R.id.muteNotifyBtn);

        usernameText = (TextView) findViewById(R.id.usernameText);
        usernameText.setText(contact.getName());
        // The avatar is fetched only when the URL is longer than 5 characters. A null or shorter
        // URL leaves the layout's default image, and a null bitmap from the loader is ignored as
        // well.
        if (contact.getImageUrl() != null && contact.getImageUrl().length() > 5) {
            AsyncBitmapLoader.getInstance().loadBitmapEx(
                    (ImageView) findViewById(R.id.userImage),
                    contact.getImageUrl(), new AsyncBitmapLoader.ImageCallBack() {

                        @Override
                        public void imageLoad(ImageView imageView, Bitmap bitmap) {
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
        }
        bigAvatarLayout = (RelativeLayout) findViewById(R.id.big_avatar_layout);
        bigAvatar = (ImageView) findViewById(R.id.big_avatar);
        // Tapping the enlarged avatar hides its overlay again.
        bigAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bigAvatarLayout.setVisibility(View.GONE);
            }
        });
        // Tapping the small avatar shows the overlay and loads the same URL into the large image
        // view on each tap, under the same length check.
        findViewById(R.id.userImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bigAvatarLayout.setVisibility(View.VISIBLE);
                if (contact.getImageUrl() != null && contact.getImageUrl().length() > 5) {
                    AsyncBitmapLoader.getInstance().loadBitmapEx(
                            bigAvatar,
                            contact.getImageUrl(), new AsyncBitmapLoader.ImageCallBack() {

                                @Override
                                public void imageLoad(ImageView imageView, Bitmap bitmap) {
                                    if (bitmap != null) {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                }
                            });
                }
            }
        });
        // Created on the UI thread in onCreate, so the save callback can post here to update a
        // toggle. msg.obj is compared by identity with TYPE.STICKY, and any other value is treated
        // as the mute toggle.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.obj==TYPE.STICKY){
                    if(isStick){
                        stickToggle.setChecked(true);
                    }else{
                        stickToggle.setChecked(false);
                    }
                }else{
                    if(isMute){
                        muteToggle.setChecked(true);
                    }else{
                        muteToggle.setChecked(false);
                    }
                }
            }
        };
        // Not cancelable, so the user cannot back out while a save runs. It is dismissed in the
        // save and remove callbacks and in onDestroy.
        mWaitingD = new MyProgressDialog(this);
        mWaitingD.setCancelable(false);
        Log.i(TAG, "init finish");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 保存开关后好友列表会重新加载，这里取回新的对象，备注等才是最新的
        contact = getContactById(mId);
        // Skips all binding when the lookup finds no contact for mId.
        if(contact != null) {
            // The friend record is taken from the freshly fetched contact, so saveState and the
            // remark text both work on the current object.
            ppFriend = contact.getPpFriend();
            Log.i(TAG, "onResume remark:" + ppFriend.getRemark());
            remarkView.setText(ppFriend.getRemark());

            //初始化toggle
            initToggleButon(stickToggle,ppFriend.isStickOnTop());
            initToggleButon(muteToggle,ppFriend.isMuteNotify());
            stickToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    isStick=isChecked;
                    saveState(TYPE.STICKY);

                }
            });
            muteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    isMute=isChecked;
                    saveState(TYPE.MUTE);
                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog so it is not left showing after the activity is gone, for
        // example when a save callback has not yet run.
        mWaitingD.dismiss();
    }

    /**
     * Sets the toggle's checked state to defVal, either true or false.
     */
    private void initToggleButon(ToggleButton toggleButton,boolean defVal){
        if(defVal){
            toggleButton.setChecked(true);
        }else{
            toggleButton.setChecked(false);
        }
    }

    /**
     * Writes the new flag onto the in-memory friend record and then saves that record in the
     * background. Does nothing when the contact has no friend record. The broadcast intent is
     * built before the save, with "cfrType" set to TYPE_STICKY_TO_TOP or TYPE_MUTE and "state" set
     * to the new value; the callback adds the contact id and the action.
     */
    private void saveState(final TYPE type) {
        //设置标志
        if(contact.getPpFriend() != null) {
            final Intent intent = new Intent();
            if(type == TYPE.STICKY) {
                contact.getPpFriend().stickOnTop(isStick);
                intent.putExtra("cfrType", ContactConfig.TYPE_STICKY_TO_TOP);
                intent.putExtra("state", isStick);
            } else {
                contact.getPpFriend().muteNotify(isMute);
                intent.putExtra("cfrType", ContactConfig.TYPE_MUTE);
                intent.putExtra("state", isMute);
            }
            // Shown before the save starts and dismissed in the callback whether the save succeeds
            // or fails, so the user cannot trigger a second save meanwhile.
            mWaitingD.show();
            contact.getPpFriend().saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if(e==null){
                        LogUtil.log.e("保存成功");
                        Toast.makeText(ContactDetails.this, "保存成功", Toast.LENGTH_SHORT).show();
                        intent.putExtra("contactId",mId);
                        intent.setAction("com.garderex.PenPen.changeFriendRelationship");
                        // Listeners of this action receive cfrType, state and contactId, and they
                        // only hear of the change when the save succeeds.
                        sendBroadcast(intent);
                    }else{
                        LogUtil.log.e("保存失败" + e.getMessage());
                        Toast.makeText(ContactDetails.this,"保存失败",Toast.LENGTH_SHORT).show();
                        // The message carries the toggle type in obj, so the handler knows which
                        // toggle to set.
                        Message msg = Message.obtain();
                        msg.obj = type;
                        mHandler.sendMessage(msg);
                    }
                    mWaitingD.dismiss();
                    // Reloads contacts from the network after either outcome without waiting for
                    // the result. The next onResume fetches the contact again from the reloaded
                    // list.
                    ContactManager.getInstance().reFresh(AVUser.getCurrentUser(),
                            AVQuery.CachePolicy.NETWORK_ONLY, null);
                }
            });
        }
    }

    private PpContact getContactById(String id) {
        return ContactManager.getInstance().getContactById(id);
    }

    /**
     * Makes this contact the current chat target in RecentlyManager, opens MainActivity and
     * finishes this screen.
     */
    public void chat(View v) {
        RecentlyManager.getInstance().setCurrentObject(contact);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.friends_remark:
                LogUtil.log.d(TAG, "点击了好友备注");
                Intent intent = new Intent(this, ModifyRemark.class);
                // The remark screen reads the id under the key "contactID", which differs from the
                // "id" key this screen reads.
                intent.putExtra("contactID", mId);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.friends_prosecute:
                LogUtil.log.d(TAG, "点击了举报好友");
                final String[] items = new String[] {
                        getString(stringIds[0]),
                        getString(stringIds[1]),
                        getString(stringIds[2]),
                        getString(stringIds[3]),
                        getString(stringIds[4]),
                        getString(stringIds[5])
                };
                // The item list opens the report flow, and Cancel only dismisses the dialog.
                new AlertDialog.Builder(this)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores a report as a PPFeedback object: type "report", content
                                // set to the localized text of the chosen reason, owner set to the
                                // current user, and createdAt set to a date string from DateUtils.
                                // The result is shown only as a toast.
                                AVObject feedback = new AVObject("PPFeedback");
                                feedback.put("type", "report");
                                feedback.put("content", getString(stringIds[which]));
                                feedback.put("owner", AVUser.getCurrentUser());
                                feedback.put("createdAt", DateUtils.getNowDateToStr());
                                feedback.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if(e==null){
                                            Toast.makeText(ContactDetails.this, "举报成功", Toast
                                                    .LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(ContactDetails.this, "举报失败", Toast
                                                    .LENGTH_SHORT).show();
                                            LogUtil.log.d(TAG, e.getMessage());
                                        }
                                    }
                                });
                            }
                        }).setNegativeButton(getString(R.string.common_cancel), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.friends_remove:
                LogUtil.log.d(TAG, "点击了删除好友");
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.friend_remove_alert))
                        .setNegativeButton(getString(R.string.common_cancel), null)
                        .setPositiveButton(getString(R.string.add_member_ok),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog stays up through both the unfollow and the contact
                                // refresh that follows it. It is dismissed either when the refresh
                                // reports back or when the unfollow fails.
                                mWaitingD.show();
                                AVUser.getCurrentUser().unfollowInBackground(mId,
                                        new FollowCallback() {
                                        @Override
                                        public void done(AVObject object, AVException e) {
                                            if(e == null) {
                                                Log.i(TAG, "unfollow succeed.");
                                                MyToast.showInMainThread(TAG, "删除好友成功!");
                                                ContactManager.getInstance().reFresh(
                                                        AVUser.getCurrentUser(),
                                                        AVQuery.CachePolicy.NETWORK_ONLY,
                                                        new ContactManager.OnContactsUpdate() {
                                                        @Override
                                                        public void done(boolean success) {
                                                            mWaitingD.dismiss();
                                                            // The broadcast and finish() happen only when the
                                                            // refresh succeeds. After a failed refresh the
                                                            // screen stays open, even though the unfollow
                                                            // already went through.
                                                            if(success) {
                                                                Intent intent = new Intent();
                                                                intent.putExtra("cfrType",
                                                                        ContactConfig.TYPE_UNFOLLOW);
                                                                intent.putExtra("contactId", mId);
                                                                intent.setAction(
                                                                "com.garderex.PenPen.changeFriendRelationship");
                                                                sendBroadcast(intent);
                                                                finish();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    Log.w(TAG, "unfollow failed.");
                                                    mWaitingD.dismiss();
                                                }
                                            }
                                        });
                            }
                        }).show();
                break;
            default:
                break;
        }
    }

    /**
     * Identifies which toggle a save is about: saveState maps STICKY to
     * ContactConfig.TYPE_STICKY_TO_TOP and MUTE to TYPE_MUTE, and mHandler uses the value to pick
     * the toggle to update.
     */
    enum TYPE {
        STICKY,
        MUTE
    }


}
