/*
 * Runs the main chat screen. A sliding left menu switches among the chat page, the friends page
 * and the topic page, and a side bar lists recent chats with unread badges. An outgoing message
 * starts in showMsg, which renders it to a drawable and posts it to the UI handler for an
 * on-screen animation. showMsg then uploads the file first for images and sound, or queues the
 * message directly on sendMsgList, which a background thread drains into the current ChatSession.
 * Incoming messages, chat switches and contact or topic changes arrive as broadcasts, whose
 * receivers are registered in onCreate and unregistered in onDestroy. Background callbacks such as
 * login and the group queries reach the views through the Handler built in onCreate, so that
 * handler is created before login runs.
 */
package com.garderex.PenPen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.system.email.Email;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVMessage;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.Group;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.iflytek.cloud.SpeechUtility;
import com.garderex.PenPen.activity.AddFriendActivity;
import com.garderex.PenPen.activity.BaseActivity;
import com.garderex.PenPen.activity.CameraActivity;
import com.garderex.PenPen.activity.CreateTopic;
import com.garderex.PenPen.activity.MoreListActivity;
import com.garderex.PenPen.activity.PersonalSetting;
import com.garderex.PenPen.activity.Setting;
import com.garderex.PenPen.activity.TopicMembersActivity;
import com.garderex.PenPen.activity.TopicSearchActivity;
import com.garderex.PenPen.activity.TopicSettingActivity;
import com.garderex.PenPen.adapter.EmoticonAdapter;
import com.garderex.PenPen.adapter.RecentlyAdapter;
import com.garderex.PenPen.adapter.TopicShowListAdapter;
import com.garderex.PenPen.anim.AnimInfo;
import com.garderex.PenPen.anim.AnimView;
import com.garderex.PenPen.anim.WaveAnimControler;
import com.garderex.PenPen.chat.ChatSession;
import com.garderex.PenPen.chat.PpMessage;
import com.garderex.PenPen.chat.PpMessageContent;
import com.garderex.PenPen.chatview.EmoticonReceive;
import com.garderex.PenPen.chatview.EmoticonSend;
import com.garderex.PenPen.chatview.ImageReceive;
import com.garderex.PenPen.chatview.ImageSend;
import com.garderex.PenPen.contact.ContactConfig;
import com.garderex.PenPen.contact.ContactDetails;
import com.garderex.PenPen.contact.ContactLayoutManager;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.manager.ElementManager;
import com.garderex.PenPen.manager.GroupManager;
import com.garderex.PenPen.manager.GroupUser;
import com.garderex.PenPen.manager.LctManager;
import com.garderex.PenPen.manager.MessageManager;
import com.garderex.PenPen.manager.RecentlyManager;
import com.garderex.PenPen.manager.ShowImage;
import com.garderex.PenPen.manager.TopicConfig;
import com.garderex.PenPen.manager.VoiceManager;
import com.garderex.PenPen.notification.PpNotification;
import com.garderex.PenPen.sidebar.MainContentLayout;
import com.garderex.PenPen.sidebar.SideBar;
import com.garderex.PenPen.sound.RecordPlayer;
import com.garderex.PenPen.sound.SoundManager;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.utils.DateUtils;
import com.garderex.PenPen.utils.FastBlur;
import com.garderex.PenPen.utils.MyProgressDialog;
import com.garderex.PenPen.utils.RecordHelper;
import com.garderex.PenPen.utils.ScreenObserver;
import com.garderex.PenPen.utils.ScreenshotObserve;
import com.garderex.PenPen.utils.ShakeListener;
import com.garderex.PenPen.utils.Tools;
import com.garderex.PenPen.utils.UtilsDisplay;
import com.garderex.PenPen.utils.VoiceUtil;
import com.garderex.PenPen.viewflow.BidirSlidingLayout;
import com.garderex.PenPen.viewflow.CircleFlowIndicator;
import com.garderex.PenPen.viewflow.ViewFlow;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MainActivity extends BaseActivity {

    private static final String TAG = "pp";
    // 应用内广播的权限（签名级），别的应用发来的同名广播收不到
    private static final String BROADCAST_PERMISSION = "com.garderex.PenPen.permission.BROADCAST";

    /**
     * Input length cap. The counter shows "n/16", and reaching 16 characters sends the text
     * automatically through a synthetic Enter key (see the text watcher in onCreate).
     */
    private static final int MAX_INPUT_LENGTH = 16;

    // 消息显示相关
    private static final int INIT_ANIM_VIEW_COUNT = 100;
    /**
     * Adapter for the side bar's recent-chat list. updateSideBarList creates it lazily, and the
     * broadcast receivers and updateSideBarUnreadCount call it directly, so they rely on onCreate
     * having built it first.
     */
    private RecentlyAdapter recentlyAdapter;

    // message handle what
    private static final int MSG_SHOW_TOAST = 0;
    /**
     * Codes for the UI handler built in onCreate; each one selects a case in handleMessage, which
     * always runs on the UI thread.
     */
    private static final int MSG_SHOW_ANIMVIEW = 1;
    private static final int MSG_REFRESH = 2;
    private static final int MSG_SHOW_RECENTLY = 3;
    private static final int MSG_SHOW_CONTACT = 4;
    private static final int MSG_UPDATE_GROUP = 6;
    private static final int MSG_SHOW_TOPIC = 7;
    private static final int MSG_HIDE_CHAT_LAYOUT = 8;
    private static final int MSG_SEND_MSG = 9;
    /**
     * Has the same value, 9, as MSG_SEND_MSG. The delayed hide posted by showMessageTime is
     * therefore run by the MSG_SEND_MSG case, which executes the Runnable in msg.obj.
     * handler.removeMessages(MSG_HIDE_MESSAGE_TIME) would also drop any other pending MSG_SEND_MSG
     * message.
     */
    private static final int MSG_HIDE_MESSAGE_TIME = MSG_SEND_MSG;
    
    // 好友界面
    private RelativeLayout contactLayout;
    /**
     * Singleton that draws the friends page into contactLayout. MSG_SHOW_CONTACT redraws it, and
     * onResume does too while that page is visible.
     */
    private ContactLayoutManager mContactLayoutManager;

    // handle msg
    private Handler handler;

    /**
     * Chat header with the current peer's name and avatar. MSG_HIDE_CHAT_LAYOUT hides it when no
     * chat object is selected, and MSG_REFRESH shows it again.
     */
    private LinearLayout chatUserLayout;
    private RelativeLayout chatLayout;

    private LinearLayout topicLayout;

    /**
     * Full-screen image viewer. While it is visible, the Back key dismisses it instead of leaving
     * the screen.
     */
    private RelativeLayout showImageRelativeLayout;

    // chat layout
    private LinearLayout chatShowGroupLayout;
    /**
     * Shows the member count as "(N人)"; only group chats make it visible.
     */
    private TextView groupCountText;

    /**
     * Paged bottom panel whose pages come from EmoticonAdapter. That adapter also carries the
     * voice-recognition and recording buttons wired in onCreate; CircleFlowIndicator marks the
     * page.
     */
    private ViewFlow viewFlow;
    private CircleFlowIndicator indic;

    // 聊天界面背景view
    private ImageView chatBgImageView;
    /**
     * Off-screen view inflated once in initChatView. For a group with an image, the bitmap goes
     * into chatBgImageView and the whole view is rendered into a drawable that becomes
     * chatLayout's background.
     */
    private View chatBg;

    // inflater
    private LayoutInflater flater;

    // 自己发出的文字消息
    private View chatTextOutLayout;
    /**
     * The text and sound bubbles are inflated without a parent and reused as templates. showMsg
     * fills one in and immediately renders it to a drawable, so each message keeps the look it had
     * at that moment while the template is refilled for the next message.
     */
    private TextView chatTextOutText;
    // 接收的文字消息
    private View chatTextInLayout;
    private TextView chatTextInText;

    // 自己发出的声音消息
    private View chatSoundOutLayout;
    private TextView chatSoundOutText;
    // 接收的声音消息
    private View chatSoundInLayout;
    private TextView chatSoundInText;

    // 顶部隐藏显示
    private TextView chatUserName;
    private ImageView chatUserImage;

    /**
     * Absolute layout holding the animated message views. MSG_SHOW_ANIMVIEW adds each view at x 0
     * and at the y chosen by ElementManager; each view removes itself once it turns gone.
     */
    private AbsoluteLayout contentLayout;

    /**
     * Left-menu entries in display order. initLeftMenu pairs each index with an icon and a label,
     * and index 0 is the chat page that the update_chat_object broadcast switches back to.
     */
    private final int[] button_layout_id = { R.id.penpen, R.id.firends,
            R.id.topic };

    /**
     * Currently selected left-menu page. onResume re-enables chat status only while this is the
     * chat page.
     */
    private int currentbuttonId = R.id.penpen;

    // context
    private Context context;

    // resource
    private Resources res;

    /**
     * Header data handed from updateCurrentChat to MSG_REFRESH. A groupSize of 0 means a
     * one-to-one chat; above 0 it is a group whose member count is shown and whose icon becomes
     * the chat background.
     */
    private class ChatUser {
        public String name;
        public String icon;
        public int groupSize;
    }

    private void initEm() {
    }

    /**
     * Uploads the picture at the message's local path as an AVFile, stores the returned URL on the
     * message and only then queues it with sendMsg. If reading or uploading the file fails, the
     * error is logged and the message is not queued.
     */
    private void updateLoadImage(final PpMessage ppMessage,
            final Drawable drawable) {
        try {
            // The upload name is "Chat-File-" followed by the current chat id, read when the
            // upload starts; the file content comes from the message's local path.
            final AVFile file = AVFile.withAbsoluteLocalPath("Chat-File-"
                    + RecentlyManager.getInstance().getCurrentChatId(),
                    ppMessage.getLocalFilePath());
            // saveInBackground takes a completion callback and a progress callback. Only the
            // completion path continues the send; the progress path only logs the percentage.
            file.saveInBackground(new SaveCallback() {
                public void done(AVException e) {
                    if (e != null) {
                        Log.e(TAG, "update fail:" + e.getMessage());
                    } else {
                        // 上传成功
                        Log.i(TAG, "net file path:" + file.getUrl());
                        // The message carries the remote URL from here on, and it reaches the send
                        // queue only after this point.
                        ppMessage.setFileUrl(file.getUrl());
                        sendMsg(ppMessage);
                    }
                }

            }, new ProgressCallback() {
                public void done(Integer percentDone) {
                    Log.e(TAG, "uploading: " + percentDone);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "update fail IOException: " + e);
        }
    }

    /**
     * 放入发送队列，由 sendMsgThread 发送
     * @param ppMessage
     */
    private void sendMsg(final PpMessage ppMessage) {

        // 更新最近聊天框显示顺序
        Object chatObject = RecentlyManager.getInstance().getCurrentObject();
        // The current chat is moved up the recent list even when the message ends up not queued.
        // The adapter is refreshed only when updateRightRecentlyByCurObject reports that the order
        // changed.
        if (chatObject != null) {
            boolean positionChange = RecentlyManager.getInstance()
                    .updateRightRecentlyByCurObject(chatObject);
            if (positionChange) {
                recentlyAdapter.notifyDataSetChanged();
            }
        }

        // 发送消息
        if (ppMessage != null && chatObject != null
                && AVUser.getCurrentUser() != null
                && ChatSession.getCurrentSession().isOpen()) {

            // fromId here holds the destination chat id (a peer or a group). The send thread reads
            // it back as the target of the message.
            ppMessage.setFromId(RecentlyManager.getInstance().getCurrentChatId());

            // A non-null groupUserId marks the message as a group message for the send thread and
            // carries the sender's own user id; null means one-to-one.
            if (chatObject instanceof PpGroup) {
                ppMessage.setGroupUserId(AVUser.getCurrentUser().getObjectId());
            } else {
                ppMessage.setGroupUserId(null);
            }

            // The message is marked as outgoing just before it is queued. Without a chat object, a
            // logged-in user or an open session, nothing is queued and the message is not sent.
            ppMessage.setSend(true);
            sendMsgList.add(ppMessage);
        }
    }

    // 界面线程放入，发送线程按先后取出
    ConcurrentLinkedQueue<PpMessage> sendMsgList = new ConcurrentLinkedQueue<PpMessage>();
    /**
     * Single consumer of sendMsgList, started at the end of onCreate. Every 100 ms it looks at the
     * head of the queue, but only when a user is logged in and the session exists and is open.
     * After one send attempt it removes the head unless the session could not send yet. Holding
     * the head back this way keeps messages in the order they were queued.
     */
    Thread sendMsgThread = new Thread() {
        public void run() {
            super.run();
            // onDestroy 时中断，线程结束
            while(!isInterrupted()) {
                if(sendMsgList.size() > 0 && AVUser.getCurrentUser() != null
                        && ChatSession.getCurrentSession() != null
                        && ChatSession.getCurrentSession().isOpen()) { 
                    ChatSession session = ChatSession.getCurrentSession();
                    // The head is only peeked here and polled at the end, so a message that has to
                    // wait stays first in line.
                    PpMessage ppMessage = sendMsgList.peek();
                    // 会话这会儿发不了时留着稍后重发；发送出错的照旧丢掉，免得堵住后面的消息
                    boolean retry = false;

                    AVMessage msg = new AVMessage();

                    if(ppMessage.getGroupUserId() == null) {
                        /*
                         * 个人消息
                         */
                        
                        msg.setToPeerIds(Arrays.asList(ppMessage.getFromId()));
                                
                        // The peer is watched before the first send if it is not watched yet;
                        // updateCurrentChat does the same when a contact is opened.
                        if(!session.isWatching(ppMessage.getFromId())) {
                            session.watchPeers(Arrays.asList(ppMessage.getFromId()));
                        }

                        msg.setMessage(ppMessage.payload());

                        try {
                            // If canSend is false, retry stays true: the loop sleeps 100 ms and
                            // tries the same message again. An exception leaves retry false, so
                            // that message is removed (see the comment above).
                            if (session.canSend()) {
                                session.sendMessage(msg);
                            } else {
                                retry = true;
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "contact send msg error:" + e);
                        }

                    } else {
                        /*
                         * 群组消息
                         */
                        
                        try {
                            if (session.canSend()) {
                                // The group is looked up by the destination id that sendMsg stored
                                // in fromId.
                                Group group = session.getGroup(ppMessage.getFromId());

                                msg.setMessage(ppMessage.payload());

                                group.sendMessage(msg);
                            } else {
                                retry = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "topic send msg error:" + e);
                        }

                        // After a group message that was not held back, the PpGroup is saved to
                        // the server when its getPassTime().day is below 7. A group missing from
                        // GroupManager, or a held-back message, skips the save.
                        PpGroup ppGroup = GroupManager.getInstance().getPpGroupById(ppMessage.getFromId());

                        if(!retry && ppGroup != null && ppGroup.getPassTime().day < 7) {
                            ppGroup.saveToServer(null);
                        }
                     }

                    // continue skips the sleep, so a backlog of ready messages drains without a
                    // pause between them.
                    if (!retry) {
                        sendMsgList.poll();
                        continue;
                    }
                }
                try {
                    // 休眠100ms
                    Thread.sleep(100);

                } catch (InterruptedException e) {
                    // An interrupt() from onDestroy during the sleep raises InterruptedException,
                    // which clears the interrupted flag. Breaking out here is therefore what ends
                    // the loop in that case.
                    break;
                }
            }
        }
    };

    /**
     * Turns a message into an AnimInfo whose drawable is either rendered from a template view or
     * taken from resources. It posts that info for animation and plays the message's sound. For an
     * outgoing message it then hands the message to the upload path or the send path. Any type not
     * listed returns before anything is shown or sent.
     */
    @TargetApi(21)
    private void showMsg(PpMessage ppMessage) {
        float d = UtilsDisplay.getScaledDensity();
        Log.i(TAG, "showMsg,type:" + ppMessage.getType());
        AnimInfo animInfo = new AnimInfo();
        animInfo.ppMessage = ppMessage;
        // The default padding is 8 × scaledDensity, so 16 px at density 2. Every branch resets it
        // to zero except sound, hello and shake, which keep it.
        animInfo.top = (int)(8*d);
        animInfo.bottom = animInfo.top;

        // Emoticons use their own send and receive views. As in every branch, the drawable's
        // intrinsic size becomes the size of the animation view.
        if (ppMessage.getType() != null
                && "emoticon".equals(ppMessage.getType())) {
            if (ppMessage.isSend()) {
                animInfo.drawable = UtilsDisplay
                        .getDrawableFromView(emoticonSend.getView(ppMessage));
            } else {
                animInfo.drawable = UtilsDisplay
                        .getDrawableFromView(emoticonReceive.getView(ppMessage));
            }

            animInfo.h = animInfo.drawable.getIntrinsicHeight();
            animInfo.w = animInfo.drawable.getIntrinsicWidth();
            animInfo.top = 0;
            animInfo.bottom = 0;
        }

        else if (ppMessage.getType() != null
                && "text".equals(ppMessage.getType())) {
            // Outgoing text reuses the shared outgoing template. Incoming text first gets the
            // sender's name and icon from handlerReceiveTail.
            if (ppMessage.isSend()) {
                chatTextOutText.setText(ppMessage.getContent().getText());
                animInfo.drawable = UtilsDisplay
                        .getDrawableFromView(chatTextOutLayout);
            } else {
                handlerReceiveTail(chatTextInLayout, ppMessage);
                chatTextInText.setText(ppMessage.getContent().getText());
                animInfo.drawable = UtilsDisplay
                        .getDrawableFromView(chatTextInLayout);
            }

            animInfo.h = animInfo.drawable.getIntrinsicHeight();
            animInfo.w = animInfo.drawable.getIntrinsicWidth();
            animInfo.top = 0;
            animInfo.bottom = 0;
        } else if (ppMessage.getType() != null
                && "screenshot".equals(ppMessage.getType())) {
            // Screenshot notices carry no text; both directions show the fixed
            // screen_shoot_cut_msg string.
            if (ppMessage.isSend()) {
                chatTextOutText.setText(R.string.screen_shoot_cut_msg);
                animInfo.drawable = UtilsDisplay
                        .getDrawableFromView(chatTextOutLayout);
            } else {
                handlerReceiveTail(chatTextInLayout, ppMessage);
                chatTextInText.setText(R.string.screen_shoot_cut_msg);
                animInfo.drawable = UtilsDisplay
                        .getDrawableFromView(chatTextInLayout);
            }

            animInfo.h = animInfo.drawable.getIntrinsicHeight();
            animInfo.w = animInfo.drawable.getIntrinsicWidth();
            animInfo.top = 0;
            animInfo.bottom = 0;

        } else if (ppMessage.getType() != null
                && "event".equals(ppMessage.getType())) {
            // Event messages show the content's note rather than its text, using the same bubbles
            // as text.
            if (ppMessage.isSend()) {
                chatTextOutText.setText(ppMessage.getContent().getNote());
                animInfo.drawable = UtilsDisplay
                        .getDrawableFromView(chatTextOutLayout);
            } else {
                handlerReceiveTail(chatTextInLayout, ppMessage);
                chatTextInText.setText(ppMessage.getContent().getNote());
                animInfo.drawable = UtilsDisplay
                        .getDrawableFromView(chatTextInLayout);
            }

            animInfo.h = animInfo.drawable.getIntrinsicHeight();
            animInfo.w = animInfo.drawable.getIntrinsicWidth();
            animInfo.top = 0;
            animInfo.bottom = 0;
        } else if (ppMessage.getType() != null
                && "bird".equals(ppMessage.getType())) {
            // Bird messages are fixed images, with one picture for each direction.
            if (ppMessage.isSend()) {
                animInfo.drawable = context.getResources().getDrawable(
                        R.drawable.wuya_1);
            } else {
                animInfo.drawable = context.getResources().getDrawable(
                        R.drawable.wuya_5);
            }

            animInfo.h = animInfo.drawable.getIntrinsicHeight();
            animInfo.w = animInfo.drawable.getIntrinsicWidth();
            animInfo.top = 0;
            animInfo.bottom = 0;
        }

        else if (ppMessage.getType().equals("image")) {
            // For an outgoing image, the local file is decoded and scaled to the size from
            // getImageScaleSize. The scaled bitmap is encoded as a string thumbnail and stored in
            // the content, together with the original width and height, before the message is
            // rendered and uploaded.
            if (ppMessage.isSend()) {
                Log.i(TAG, "updateLoadImage file:"
                        + ppMessage.getLocalFilePath());
                Bitmap bitmap = AsyncBitmapLoader
                        .getLoacalBitmap(ppMessage.getLocalFilePath());
                // getImageScaleSize returns a width and height pair. zoomBitmap uses it for the
                // thumbnail only; the stored width and height stay those of the full bitmap.
                int[] size = UtilsDisplay.getImageScaleSize(bitmap.getWidth(),
                        bitmap.getHeight());
                Bitmap thumBitmap = UtilsDisplay.zoomBitmap(bitmap, size[0],
                        size[1]);
                String thumdnail = AsyncBitmapLoader
                        .bitmaptoString(thumBitmap);
                PpMessageContent content = ppMessage.getContent();
                content.setThumbnail(thumdnail);
                content.setWidth(bitmap.getWidth());
                content.setHeight(bitmap.getHeight());
                ppMessage.setContent(content);

                animInfo.drawable = UtilsDisplay
                        .getDrawableFromView(imageSend.getView(ppMessage));
            } else {
                // An incoming image is rendered by ImageReceive, and the sender tail is then
                // filled into that same view before it is captured.
                View v = imageReceive.getView(ppMessage);
                handlerReceiveTail(v, ppMessage);
                animInfo.drawable = UtilsDisplay.getDrawableFromView(v);
            }
            animInfo.h = animInfo.drawable.getIntrinsicHeight();
            animInfo.w = animInfo.drawable.getIntrinsicWidth();
            animInfo.top = 0;
            animInfo.bottom = 0;
        }

        else if ("sound".equals(ppMessage.getType())) {
            // The duration is rounded to a whole number and followed by " ''"; for example, 2.6
            // becomes "3 ''".
            if (ppMessage.isSend()) {
                chatSoundOutText.setText(Math.round(ppMessage.getContent()
                        .getDuration()) + " ''");
                animInfo.drawable = UtilsDisplay
                        .getDrawableFromView(chatSoundOutLayout);

            } else {

                handlerReceiveTail(chatSoundInLayout, ppMessage);
                chatSoundInText.setText(Math.round(ppMessage.getContent()
                        .getDuration()) + " ''");
                animInfo.drawable = UtilsDisplay
                        .getDrawableFromView(chatSoundInLayout);
            }

            animInfo.h = animInfo.drawable.getIntrinsicHeight();
            animInfo.w = animInfo.drawable.getIntrinsicWidth();
        }

        else if ("hello".equals(ppMessage.getType())) {
            // Hello and shake messages are fixed images per direction and keep the default
            // padding.
            if (ppMessage.isSend()) {

                animInfo.drawable = res
                        .getDrawable(R.drawable.chat_hello_out);
            } else {
                animInfo.drawable = res.getDrawable(R.drawable.chat_hello_in);
            }

            animInfo.h = animInfo.drawable.getIntrinsicHeight();
            animInfo.w = animInfo.drawable.getIntrinsicWidth();
        }

        else if ("shake".equals(ppMessage.getType())) {
            if (ppMessage.isSend()) {
                animInfo.drawable = res.getDrawable(R.drawable.chat_shake_out);
            } else {
                animInfo.drawable = res.getDrawable(R.drawable.chat_shake_in);
            }

            animInfo.h = animInfo.drawable.getIntrinsicHeight();
            animInfo.w = animInfo.drawable.getIntrinsicWidth();
        }
        
        else {
            // Any other type is neither animated, played nor sent.
            return;
        }

        // The view itself is added by the handler on the UI thread's next message pass, not inside
        // this call.
        Message m = new Message();
        m.what = MSG_SHOW_ANIMVIEW;
        m.obj = animInfo;
        handler.sendMessage(m);

        // getSoundId is passed through as it is; playSound ignores SoundManager.INVALID_ID.
        playSound(ppMessage.getSoundId());
        // A shake vibrates the phone in both directions, but only when the shake setting in
        // PpApplication allows it.
        if ("shake".equals(ppMessage.getType())
                && PpApplication.getInstance().getShakeable()) {
            startVibrato();
        }

        // Images and sound are uploaded first and queued from the upload callback; every other
        // type is queued at once. The message is then remembered as the last one, which
        // sendLastMsg can replay.
        if (ppMessage.isSend()) {
            if ("image".equals(ppMessage.getType())) {
                updateLoadImage(ppMessage, animInfo.drawable);
            }

            else if ("sound".equals(ppMessage.getType())) {
                upLoadVoice(ppMessage);
            }

            else {
                sendMsg(ppMessage);
            }

            MessageManager.getInstance().setLastMessage(ppMessage);
        }

        // show time
        if (!ppMessage.isSend()) {
            // Only incoming messages update the relative-time label.
            showMessageTime(ppMessage.getTimestamp());
        }
    }

    /**
     * set receive message head, including icon and nickname, for contact and
     * group messages
     */
    private void handlerReceiveTail(View v, final PpMessage ppMessage) {

        View groupLayout = v.findViewById(R.id.groupLayout);

        View contentLayout = v.findViewById(R.id.contentLayout);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout
                .getLayoutParams();

        TextView chatText = (TextView) groupLayout
                .findViewById(R.id.chatName);
        // The template is reset first (empty name, default icon) because the same view is reused
        // for every incoming message.
        chatText.setText("");
        chatText.setVisibility(View.VISIBLE);

        final ImageView chatIcon = (ImageView) groupLayout
                .findViewById(R.id.chatIcon);
        chatIcon.setImageResource(R.drawable.penpen_icon);

        if (ppMessage.getGroupUserId() != null) {

            // Group messages get a bottom margin of 10 × scaledDensity (20 px at density 2) to
            // make room for the sender row; contact messages set it back to 0.
            params.bottomMargin = (int) (10 * UtilsDisplay.getScaledDensity());

            // The sender's name and avatar come from GroupManager's group-user cache, looked up by
            // user id. A missing entry is only logged.
            GroupUser groupUser = GroupManager.getInstance().getGroupUser(
                    ppMessage.getGroupUserId());
            if (groupUser != null) {
                groupLayout.setVisibility(View.VISIBLE);
                chatText.setText(groupUser.name);
                // A cached user without a bitmap keeps the default icon.
                if (groupUser.bitmap != null) {
                    chatIcon.setImageBitmap(groupUser.bitmap);
                }

            } else {
                groupLayout.setVisibility(View.GONE);
                Log.e(TAG, "handlerReceiveTail showMsg Can't get GroupUser:"
                        + ppMessage.getGroupUserId());
            }
        } else {
            Log.i(TAG, "handlerReceiveTail chat with contact");
            params.bottomMargin = 0;

            // One-to-one messages show no name, only the contact's avatar.
            chatText.setVisibility(View.GONE);

            // The avatar URL is loaded asynchronously only when it is longer than 4 characters;
            // the callback puts the bitmap on the icon view whenever the load finishes.
            String url = ContactManager.getInstance()
                    .getContactById(ppMessage.getFromId()).getImageUrl();
            if (url != null && url.length() > 4) {
                AsyncBitmapLoader.getInstance().loadBitmapEx(chatIcon, url,
                        new AsyncBitmapLoader.ImageCallBack() {
                            public void imageLoad(ImageView imageView,
                                    Bitmap bitmap) {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
            }
        }

        // params is the view's own LayoutParams object changed in place; setLayoutParams applies
        // the new margin to the layout.
        contentLayout.setLayoutParams(params);
        groupLayout.setVisibility(View.VISIBLE);
        chatIcon.setVisibility(View.VISIBLE);
    }

    // side bar
    private SideBar sideBar = null;

    /**
     * Public entry for showing or hiding the side bar; the input bar is closed first in both
     * cases.
     */
    public void notifySideBarShow(boolean isShow) {
        hideInputEditText();
        if (isShow) {
            sideBar.show();
        } else {
            sideBar.hide();
        }
    }

    /**
     * On the first call, creates the recent-list adapter over RecentlyManager's right-recently
     * list and binds it to the side bar list. Every later call only tells the adapter to redraw.
     */
    private void updateSideBarList() {
        Log.i(TAG, "updateSideBarList recentlyAdapter:" + recentlyAdapter
                + " size:"
                + RecentlyManager.getInstance().getRightRecently().size());
        if (recentlyAdapter == null) {
            List<Object> list = RecentlyManager.getInstance()
                    .getRightRecently();
            recentlyAdapter = new RecentlyAdapter(context,
                    R.layout.recently_layout_item, list);
            recentlyListView.setAdapter(recentlyAdapter);
        }
        recentlyAdapter.notifyDataSetChanged();
    }

    /**
     * Unread counts keyed by contact object id or group id, as last passed to
     * updateSideBarUnreadCount. UnreadMsgCountReceiver recomputes the badges from this stored map.
     */
    Map<String, Integer> mUnreadCountMap;

    /**
     * Sums every unread count for the side bar badge, and separately sums the counts of the
     * objects present in the recent list; the difference goes to setUnreadCountEx. Example: counts
     * {a:3, b:2, c:4} with contact a and group c in the list give a total of 9, a recent sum of 7
     * and an extra of 2. Null counts are skipped in both sums.
     */
    private void updateSideBarUnreadCount(Map<String, Integer> m) {

        List<Object> list = RecentlyManager.getInstance().getRightRecently();
        int total = 0;
        int recentlyObjectUnreadCount = 0;
        String id;
        Integer cnt;

        mUnreadCountMap = m;

        //unread count of total
        for (Map.Entry<String, Integer> entry : mUnreadCountMap.entrySet()) {
            cnt = entry.getValue();

            if (cnt != null) {
                total += cnt;
            }
        }

        //unread count of recently contact and topic
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            id = null;
            // Contacts are matched by object id and groups by group id, the same keys the unread
            // map uses.
            if (obj instanceof PpContact) {
                PpContact contact = (PpContact) obj;
                id = contact.getObjectId();
            } else if (obj instanceof PpGroup) {
                PpGroup ppGroup = (PpGroup) obj;
                id = ppGroup.getGroupID();
            }

            cnt = m.get(id);
            if(cnt != null) {
                recentlyObjectUnreadCount += cnt; 
            }
        }

        // update total count
        sideBar.setUnreadCount(total);
        
        //update count of objects not in recently list
        recentlyAdapter.setUnreadCountEx(total-recentlyObjectUnreadCount);
        //update recently count
        recentlyAdapter.setUnreadCount(mUnreadCountMap);

        recentlyAdapter.notifyDataSetChanged();
    }

    /**
     * Back first closes the image viewer if it is open. With the main content in place and the
     * side bar in state 0, it starts the Home screen, which leaves this activity running rather
     * than finishing it. Otherwise it slides the main content back and hides the side bar. The
     * method returns false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown keycode:" + keyCode);
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            break;

        case KeyEvent.KEYCODE_BACK:

            if (showImageRelativeLayout.getVisibility() == View.VISIBLE) {
                ShowImage.dismissView();
            } else if (main_layout.isLeft() && sideBar.getState() == 0) {

                // 模拟一个Home键
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                // CATEGORY_HOME on an ACTION_MAIN intent brings up the launcher, as a Home key
                // press would.
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                context.startActivity(homeIntent);

            } else {
                // slideLeft(0) returns the main content to its resting position.
                main_layout.slideLeft(0);
                sideBar.hide();
            }

            break;
        default:
            break;
        }

        return false;
    }

    private ShakeListener mShakeListener = null;

    /**
     * With the pattern {100, 200}, the phone waits 100 ms and then vibrates once for 200 ms.
     */
    public void startVibrato() { // 定义震动
        mVibrator.vibrate(new long[] { 100, 200 }, -1); // 第一个｛｝里面是节奏数组，
                                                        // 第二个参数是重复次数，-1为不重复
    }

    /**
     * Topic list adapter over GroupManager's groups. updateTopicShowList replaces it, and the
     * long-press handler reads its items.
     */
    private TopicShowListAdapter topicListAdapter;
    private ListView topicList;

    /**
     * Pull-to-refresh wrapper around the topic list. topicList is its inner ListView, whose row
     * positions are offset by one, hence the position - 1 used by the click handlers.
     */
    private PullToRefreshListView mPullTopicList;

    private TopicShowListAdapter tipicListAdapter;

    /**
     * topicList onClick 打开话题设置界面
     */
    AdapterView.OnItemClickListener topicListClickLs = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {

            // position - 1 skips the list's leading row, so tapping position 1 opens the settings
            // of the first group.
            PpGroup ppg = GroupManager.getInstance().getPpGroups()
                    .get(position - 1);
            String groupId = ppg.getGroupID();

            Intent i = new Intent();
            i.setClass(MainActivity.this, TopicSettingActivity.class);
            i.putExtra("id", groupId);
            startActivity(i);
        }
    };

    /**
     * Drives the wave animation for all three voice modes. Its anim type tells onTimeIsUp and the
     * voice overlay's click handler which mode is active.
     */
    private WaveAnimControler waveAnim;
    private VoiceUtil voiceUtil;
    RecordHelper mRecorder;
    private RecordPlayer mRecordPlayer;
    private VoiceManager mVoiceManager;

    /**
     * Runs when the wave animation's timer runs out. Recognition is stopped and its text then
     * arrives through voiceListener.onResult. A recording is stopped and sent exactly as on finger
     * release, and playback is stopped with the overlay hidden.
     */
    WaveAnimControler.OnAnimEventListener voiceAnimEvListener = new WaveAnimControler.OnAnimEventListener() {
        @Override
        public void onTimeIsUp() {
            // 1: 语音转文字, 0: 录音, 2: 播放
            if (waveAnim.getAnimType() == WaveAnimControler.ANIM_RECOGNIZE) {
                waveAnim.stop();
                voiceUtil.stopSpeechRecognize();
            } else if (waveAnim.getAnimType() == WaveAnimControler.ANIM_RECORD) {
                voiceLayout.setVisibility(View.GONE);
                waveView.setVisibility(View.GONE);

                waveAnim.finish();
                mIsRecording = false;

                // The recorder is stopped before its file path and length are read for sending.
                mRecorder.stop();
                sendVoiceMsg(mRecorder.getFilePath(), mRecorder.sampleLength());

            } else if (waveAnim.getAnimType() == WaveAnimControler.ANIM_PLAY) {
                voiceLayout.setVisibility(View.GONE);
                waveView.setVisibility(View.GONE);
                waveAnim.stop();
                mRecordPlayer.stop();
            }
        }
    };

    /**
     * True from the start of a recording until release or timeout. The amplitude-polling loop in
     * BtnRecordOnLongClickListener stops rescheduling itself once this turns false.
     */
    private boolean mIsRecording = false;

    /**
     * 声音输入text回调
     */
    VoiceUtil.VoiceListener voiceListener = new VoiceUtil.VoiceListener() {

        @Override
        public void onVolumeChanged(int volume, int maxVolume) {
            // Scales the recognizer's volume into the wave's range, multiplying before dividing so
            // integer math keeps precision; a volume of 15 out of 30 gives MAX_VALUE / 2.
            waveAnim.setNewValue(volume * WaveAnimControler.MAX_VALUE / maxVolume);
        }

        @Override
        public void onEndOfSpeech() {
            waveAnim.stop();
        }

        @Override
        public void onResult(String string) {
            // A recognized phrase closes the overlay and is sent as an ordinary text message.
            voiceLayout.setVisibility(View.GONE);
            waveView.setVisibility(View.GONE);
            waveAnim.finish();
            sendVoiceTextMsg(string);
        }

        @Override
        public void onError(String string) {
            // On a recognition error, a toast is shown and the overlay closed; nothing is sent.
            Toast.makeText(MainActivity.this, "翻译失败", Toast.LENGTH_SHORT)
                    .show();
            voiceLayout.setVisibility(View.GONE);
            waveView.setVisibility(View.GONE);
            waveAnim.finish();
        }
    };

    /**
     * Sets the recognizer language; onResume calls it with the language stored in PpApplication.
     */
    public void setVoiceLang(int t) {
        voiceUtil.setLang(t);
    }

    private RelativeLayout voiceLayout;
    private SurfaceView waveView;

    private Vibrator mVibrator;

    /**
     * One receiver for all the actions registered in initBrocast. ppMessage is read for every
     * action, but only the two av_message actions use it.
     */
    private BroadcastReceiver MessageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "MessageBroadcastReceiver action:" + intent.getAction()
                    + " MessageBroadcastReceiver:"
                    + MessageBroadcastReceiver);
            // For actions other than the message ones, the extra is usually absent and ppMessage
            // is null, but it is not used on those paths.
            PpMessage ppMessage = (PpMessage) intent
                    .getSerializableExtra("ppMessage");

            if ("com.garderex.PenPen.MainClose".equals(intent.getAction())) {
                finish();
            }

            else if ("av_message_receiver".equals(intent.getAction())) {
                showMsg(ppMessage);
            }

            else if ("av_message_send".equals(intent.getAction())) {
                // A sent message first closes the input bar, then goes through the same display
                // and send path as any other message.
                hideInputEditText();
                showMsg(ppMessage);
            }

            else if ("update_chat_object".equals(intent.getAction())) {
                // Switching the chat object resets the screen to the chat page. It refreshes the
                // header, highlights the first menu entry, hides the friends and topic pages,
                // closes the left menu and turns chat status on.
                updateCurrentChat();
                setLeftMenuButtonBg(button_layout_id[0]);
                currentbuttonId = button_layout_id[0];
                contactLayout.setVisibility(View.GONE);
                topicLayout.setVisibility(View.GONE);
                bidirSldingLayout.hideLeftMenu();
                switchChatStatus(true);
            } 
            
            else if ("com.garderex.PenPen.ReceiceMessage".equals(intent
                    .getAction())) {
                // Refreshes the connection banner and, once the session is open, starts receiving
                // messages from every friend id.
                setNetStatus();
                if(ChatSession.getCurrentSession().isOpen()) {
                    ContactManager.getInstance()
                        .initReceiveContactMsg(ContactManager.getInstance().getFriendsId());
                }
            }
            
            else if("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                // Connectivity changes only refresh the banner.
                setNetStatus();
            }

            else if ("com.garderex.PenPen.showSiderBar".equals(intent.getAction())) {
                hideInputEditText();
            }
        }
    };
    private TextView userTextView;
    private ImageView userImageView;

    /**
     * Whether shake-to-send is on. setShakeDetect starts or stops the listener only when this
     * value flips, and onResume restarts the listener while it is true.
     */
    private boolean mIsShakeDetect = true;

    /**
     * Send button next to the input; it is visible only while the input holds text.
     */
    private TextView inputMsgEditTextBtn;
    // 字数计算
    private TextView inputCountText;
    // 输入框
    private EditText inputMsgEditText;
    private LinearLayout inputMsgEditTextLayout;

    // 收消息状态
    private TextView receiceMessageText;
    private ProgressBar receiceMessagePb;
    /**
     * Connection banner. It shows text only when offline, a spinner plus text while the session
     * cannot send yet, and is hidden otherwise (see setNetStatus).
     */
    private LinearLayout receiceMessageLayout;

    // message time
    private TextView messageTimeText;
    /**
     * Relative-time label for incoming messages; showMessageTime shows it for five seconds.
     */
    private LinearLayout messageTimeLayout;
    
    /**
     * Request code for CameraActivity; onActivityResult reads the picture path under it.
     */
    private static final int IMAGE_REQUEST_CODE = 0;

    /**
     * Reused by MSG_SHOW_TOAST, so a new message replaces the visible text instead of stacking
     * another toast.
     */
    private Toast toast;

    /**
     * Builders for the image and emoticon message views, created in onCreate with this activity as
     * context.
     */
    private ImageSend imageSend;

    private ImageReceive imageReceive;
    
    private EmoticonSend emoticonSend;
    
    private EmoticonReceive emoticonReceive;

    final String sendlock = "sendlock";
    /**
     * Bottom panel whose layout passes trigger the input-bar repositioning set up in onCreate.
     */
    private FrameLayout emoticonLayout;

    /**
     * Main content that slides right to reveal the left menu; isLeft() reports that it is back in
     * its resting position.
     */
    private MainContentLayout main_layout;
    /**
     * Tapping the slid-out content slides it back. When a slide completes, the sliding layout is
     * told that the left menu finished showing or hiding, and a slide back also closes the input
     * bar.
     */
    private MainContentLayout.EventListener mainContentEventListener = new MainContentLayout.EventListener() {

        @Override
        public void onClick() {
            main_layout.slideLeft(0);

        }

        @Override
        public void onSlideToRightFinish() {
            bidirSldingLayout.onLeftMenuShowOver();

        }

        @Override
        public void onSlideToLeftFinish() {
            hideInputEditText();
            bidirSldingLayout.onLeftMenuHideOver();
        }
    };

    private RelativeLayout leftLayout;
    private BidirSlidingLayout bidirSldingLayout;

    private ContactLayoutManager contactLayoutManager;

    /**
     * Side bar list. Fixed action rows come first, then recent contacts and groups, with a "more"
     * row at the end once nine or more objects are listed (see its click listener).
     */
    private ListView recentlyListView;

    // 语音录制
    private void sendVoiceTextMsg(String result) {
        // Recognized speech becomes a plain text message and follows the normal showMsg path.
        PpMessage ppMessage = new PpMessage();
        ppMessage.setType("text");
        PpMessageContent c = new PpMessageContent();
        c.setText(result);
        ppMessage.setContent(c);
        showMsg(ppMessage);
    }

    // 声音录制
    private void sendVoiceMsg(String path, float len) {

        // Recordings shorter than 2.0, as reported by sampleLength, are rejected with a toast and
        // never sent: 1.5 stops here, while 2.0 goes through.
        if (2.0F > len) {
            Toast.makeText(this, "录音时间太短", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.i(TAG, "sendPic path:" + path + "    len:" + len);
        PpMessage ppMessage = new PpMessage();
        ppMessage.setType("sound");
        PpMessageContent c = new PpMessageContent();
        c.setDuration(len);
        ppMessage.setContent(c);
        // The local file is uploaded later by upLoadVoice, once showMsg sees an outgoing sound
        // message.
        ppMessage.setLocalFilePath(path);
        showMsg(ppMessage);
    }

    /**
     * Sets up the topic page. Pulling down reloads the user's groups from the server, a tap opens
     * a group's settings and a long press offers to quit the group.
     */
    private void setTopicList() {
        mPullTopicList = (PullToRefreshListView) findViewById(R.id.topic_list);
        
        // Only pulling from the top is enabled, so onPullUpToRefresh below is never reached.
        mPullTopicList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullTopicList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
           
                // Queries the AVOSRealtimeGroups class for objects whose m field matches the
                // current user, newest first. The results go to MSG_UPDATE_GROUP on the UI
                // handler.
                AVQuery<AVObject> query = AVQuery.getQuery("AVOSRealtimeGroups");
                String userId = AVUser.getCurrentUser().getObjectId();

                query.whereEqualTo("m", userId);
                query.orderByDescending("updatedAt");

                Date curDate = Calendar.getInstance().getTime();
                // Limits the query to objects updated within the last
                // DateUtils.MILLISECOND_OF_WEEK, counted back from now.
                Date newDate = new Date(curDate.getTime() - DateUtils.MILLISECOND_OF_WEEK);
                
                Log.d("test", "" + newDate);
                query.whereGreaterThan("updatedAt", newDate);
                query.findInBackground(new FindCallback<AVObject>() {
                    public void done(List<AVObject> avObjects, AVException e) {                      
                        if (e == null) {
                            Message message = new Message();
                            message.what = MSG_UPDATE_GROUP;
                            message.obj = avObjects;
                            handler.sendMessage(message);
                        } else {
                            Log.d("pp", "查询话题错误: " + e.getMessage());
                        }
                        // Called on success and on failure alike, so the refresh spinner always
                        // stops.
                        mPullTopicList.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
            }

        });

        topicList = mPullTopicList.getRefreshableView();
        topicListAdapter = new TopicShowListAdapter(MainActivity.this,
                R.layout.topic_show_list_item_layout, GroupManager
                        .getInstance().getPpGroups());
        topicList.setAdapter(topicListAdapter);

        topicList.setOnItemClickListener(topicListClickLs);

        topicList
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        // position - 1 skips the leading row, as in the click handler. The group
                        // is captured before the dialog opens, so the choice applies to the row
                        // that was pressed.
                        final PpGroup group = topicListAdapter
                                .getItem(position - 1);
                        final MyProgressDialog waitDialog = new MyProgressDialog(
                                MainActivity.this);

                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(
                                        getString(R.string.topic_setting_item_quit_dialog_title))
                                .setPositiveButton(
                                        getString(R.string.add_member_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // group.quit() runs first and its AVObject is then
                                                // saved in the background. On success, a topicConfig
                                                // TYPE_QUIT broadcast makes TopicConfigReceiver
                                                // remove the group from the recent list and the
                                                // topic list.
                                                group.quit();
                                                waitDialog.show();
                                                AVObject ob = group
                                                        .getAVObject();
                                                ob.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(
                                                            AVException e) {
                                                        if (e == null) {
                                                            Toast.makeText(
                                                                    MainActivity.this,
                                                                    getString(R.string.topic_setting_item_quit_success),
                                                                    Toast.LENGTH_SHORT)
                                                                    .show();

                                                            // 更新界面
                                                            Intent intent = new Intent();
                                                            intent.putExtra(
                                                                    "groupId",
                                                                    group.getGroupID());
                                                            intent.putExtra(
                                                                    "cfgType",
                                                                    TopicConfig.TYPE_QUIT);
                                                            // The broadcast uses the same action and extras that
                                                            // TopicConfigReceiver reads ("groupId", "cfgType").
                                                            intent.setAction("com.garderex.PenPen.topicConfig");
                                                            sendBroadcast(intent);
                                                        } else {
                                                            Toast.makeText(
                                                                    MainActivity.this,
                                                                    getString(R.string.topic_setting_item_quit_fail),
                                                                    Toast.LENGTH_SHORT)
                                                                    .show();
                                                        }
                                                        // The wait dialog closes whether the save succeeded
                                                        // or failed.
                                                        waitDialog.dismiss();
                                                    }
                                                });
                                            }
                                        })
                                .setNegativeButton(
                                        getString(R.string.common_cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }
                                        }).show();
                        // Returning true consumes the long press, so the item click does not fire
                        // as well.
                        return true;
                    }
                });
    }

    /**
     * Replaces topicListAdapter with a new adapter over the current groups, so the long-press
     * handler reads the same data that is shown.
     */
    private void updateTopicShowList() {
        topicListAdapter = new TopicShowListAdapter(this,
                R.layout.topic_show_list_item_layout, GroupManager
                        .getInstance().getPpGroups());
        topicList.setAdapter(topicListAdapter);
    }

    /**
     * Rebinds the list to a new adapter over the current groups without replacing
     * topicListAdapter.
     */
    private void updateTopicList() {
        topicList.setAdapter(new TopicShowListAdapter(MainActivity.this,
                R.layout.topic_show_list_item_layout, GroupManager
                        .getInstance().getPpGroups()));
    }

    /**
     * Acts only on a change of state: turning detection on starts the listener, turning it off
     * stops it, and repeating the current value does nothing.
     */
    public void setShakeDetect(boolean isOn) {
        if (isOn && !mIsShakeDetect) {
            mShakeListener.start();
        } else if (!isOn && mIsShakeDetect) {
            mShakeListener.stop();
        }
        mIsShakeDetect = isOn;
    }

    /**
     * Opens the chat named by the "id" extra and removes the extra, so the call from onResume that
     * follows onCreate does not select it a second time. All notifications are cleared on every
     * call.
     */
    private void handleIntent(Intent intent) {
        String id = intent.getStringExtra("id");
        if (id != null) {
            RecentlyManager.getInstance().setCurrentObject(id);
            intent.removeExtra("id");
        }

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears both the system notifications and the app's own notification state.
        nm.cancelAll();
        PpNotification.cancelNotification();
    }

    private ScreenshotObserve mScreenshotObserver;
    private ScreenObserver mScreenObserver;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "oncreat");
        // context is used throughout for system services and the view builders; it is set before
        // anything else needs it.
        context = this;

        UtilsDisplay.init(this);

        setContentView(R.layout.activity_main);

        bidirSldingLayout = (BidirSlidingLayout) findViewById(R.id.bidir_sliding_layout);
        bidirSldingLayout.setActivity(this);

        main_layout = (MainContentLayout) findViewById(R.id.main_layout);
        main_layout.setEventListener(mainContentEventListener);

        contactLayout = (RelativeLayout) findViewById(R.id.contactLayout);
        topicLayout = (LinearLayout) findViewById(R.id.topicLayout);

        // The recent list's top info is loaded before the side bar list is built further down.
        RecentlyManager.getInstance().readTopInfo();
        LctManager.init(this);

        // Registers the receivers for settings, contact updates, relationship changes, chat
        // switches, unread counts, recent-list updates, pinning and topic changes. onDestroy
        // unregisters each of them.
        regSettingUpdateBc();
        regContaceUpdateBc();
        regContactConfigBc();
        regChangeChatObjectBc();

        regUnreadMsgCountBc();
        regUpdateRecentlyCountBc();
        regSetTopReceiverBc();
        regTopicConfigBc();

        // 初始化语音识别
        SpeechUtility.createUtility(this, "appid=YOUR_APP_ID");

        // 截图监听和处理
        mScreenshotObserver = new ScreenshotObserve(Tools.getScreenshotPath(),
                new ScreenshotObserve.OnScreenshotTakenListener() {
                    @Override
                    public void onScreenshotTaken(Uri uri) {
                        Log.d(TAG, "screenshot capture handle");
                        // A screenshot produces an empty screenshot-type message that is shown and
                        // sent like any other.
                        final PpMessage ppMessage = new PpMessage();
                        ppMessage.setType("screenshot");
                        PpMessageContent content = new PpMessageContent();
                        ppMessage.setContent(content);

                        // 在 FileObserver 的线程里收到，界面要回到主线程
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMsg(ppMessage);
                            }
                        });
                    }
                });

        // The watcher starts here; afterwards it runs only while the chat page is shown (see
        // onResume, onStop and the menu listener).
        mScreenshotObserver.start();

        mVibrator = (Vibrator) getApplication().getSystemService(
                Context.VIBRATOR_SERVICE);

        setTopicList();

        RelativeLayout btnSearch = (RelativeLayout) findViewById(R.id.btn_search);
        RelativeLayout btnAdd = (RelativeLayout) findViewById(R.id.btn_new);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent();
                i.setClass(MainActivity.this, TopicSearchActivity.class);
                startActivity(i);
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent();
                i.setClass(MainActivity.this, CreateTopic.class);
                startActivity(i);
            }
        });



        // The recent list and its adapter are set up before the side bar view is looked up.
        recentlyListView = (ListView) findViewById(R.id.side_bar_list);
        recentlyListView.setDivider(null);
        updateSideBarList();

        sideBar = (SideBar) findViewById(R.id.side_bar);

        mShakeListener = new ShakeListener(this);
        mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {

            @Override
            public void onShake() {

                // Shakes count only on the chat page with the main content in place; otherwise
                // they are ignored and the listener keeps running.
                if (!main_layout.isLeft() || contactLayout.getVisibility() == View.VISIBLE
                        || topicLayout.getVisibility() == View.VISIBLE) {
                    return;
                }

                // If detection was switched off, the listener stops here and stays off until
                // setShakeDetect turns it on.
                if (!mIsShakeDetect) {
                    mShakeListener.stop();
                }

                else {
                    Log.e(TAG, "shake!!!!!!!");
                    // The listener is paused while the shake message is sent. It is restarted 1000
                    // ms later, when any vibration is also cancelled, so a shake lasting under a
                    // second sends only once.
                    mShakeListener.stop();

                    sendShake();

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mVibrator.cancel(); // 取消震动
                            mShakeListener.start();
                        }

                    }, 1000);

                }
            }
        });

        // voice
        chatLayout = (RelativeLayout) findViewById(R.id.chat_layout);
        voiceLayout = (RelativeLayout) findViewById(R.id.voice_layout);
        waveView = (SurfaceView) voiceLayout.findViewById(R.id.wave);

        // Tapping the overlay during playback stops the animation and the player and tells
        // VoiceManager the playback was interrupted; in other modes a tap does nothing.
        findViewById(R.id.voice_layout).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 播放中点击则停止播放
                        if (waveAnim.getAnimType() == WaveAnimControler.ANIM_PLAY) {
                            voiceLayout.setVisibility(View.GONE);
                            waveView.setVisibility(View.GONE);
                            waveAnim.stop();
                            mRecordPlayer.stop();
                            mVoiceManager.breakPlay();
                        }
                    }
                });

        waveAnim = new WaveAnimControler(this,
                (SurfaceView) voiceLayout.findViewById(R.id.wave));
        waveAnim.setEventListener(voiceAnimEvListener);

        voiceUtil = new VoiceUtil(this);

        mRecorder = new RecordHelper();
        mRecordPlayer = new RecordPlayer();

        // VoiceManager gets the same overlay, wave view and animation, so playback started
        // elsewhere uses this screen's overlay.
        mVoiceManager = VoiceManager.getInstance();
        mVoiceManager.setVoiceLayout(voiceLayout);
        mVoiceManager.setWaveView(waveView);
        mVoiceManager.setWaveAnim(waveAnim);
        mVoiceManager.setActivity(this);

        // chat
        res = getResources();
        // res and flater must be set before the template views are inflated below and before
        // initLeftMenu reads colors through setLeftMenuButtonBg.
        flater = LayoutInflater.from(this);
        initChatSoundView();

        // chat view
        initChatTextView();
        initChatView();

        // func
        contentLayout = (AbsoluteLayout) findViewById(R.id.contentLayout);
        // The sliding layout watches contentLayout for scroll gestures.
        bidirSldingLayout.setScrollEvent(contentLayout);

        // chat layout
        chatUserLayout = (LinearLayout) findViewById(R.id.chatUserLayout);
        chatUserName = (TextView) findViewById(R.id.chatName);
        chatUserImage = (ImageView) findViewById(R.id.chatImage);

        // bottom flow

        viewFlow = (ViewFlow) findViewById(R.id.viewflow);
        EmoticonAdapter vfAdapter = new EmoticonAdapter(this);
        // The voice-recognition and recording buttons live inside the paged panel, so their
        // listeners are handed to the adapter.
        vfAdapter.setVoiceBtnListener(new BtnVoiceOnLongClickListener(),
                new BtnVoiceOnTouchListener());
        vfAdapter.setRecordBtnListener(new BtnRecordOnLongClickListener(),
                new BtnRecordOnTouchListener());
        viewFlow.setAdapter(vfAdapter, 0);
        indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
        viewFlow.setFlowIndicator(indic);

        userImageView = (ImageView) findViewById(R.id.userImageView);
        userTextView = (TextView) findViewById(R.id.userTextView);

        showImageRelativeLayout = (RelativeLayout) findViewById(R.id.showImageLayout);
        // init showImageLayout
        ShowImage.init(showImageRelativeLayout);

        initLeftMenu();

        emoticonSend = new EmoticonSend(context);
        emoticonReceive = new EmoticonReceive(context);
        imageSend = new ImageSend(context);
        imageReceive = new ImageReceive(context);

        chatShowGroupLayout = (LinearLayout) findViewById(R.id.show_group);
        groupCountText = (TextView) findViewById(R.id.groupCountText);

        chatLayout = (RelativeLayout) findViewById(R.id.chat_layout);

        // 好友页面操作相关
        mContactLayoutManager = ContactLayoutManager.getInstance();
        // Hands the friends page container to its manager.
        mContactLayoutManager.setLayouout(this, contactLayout);

        // 底部输入相关
        inputMsgEditTextBtn = (TextView) findViewById(R.id.inputEditTextBtn);
        inputMsgEditTextBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                sendTextMsg();
            }
        });

        inputCountText = (TextView) findViewById(R.id.inputCountText);
        // The counter starts at "0/16".
        inputCountText.setText("0/" + MAX_INPUT_LENGTH);

        inputMsgEditTextLayout = (LinearLayout) findViewById(R.id.inputEditTextLayout);
        inputMsgEditText = (EditText) findViewById(R.id.inputEditText);

        inputMsgEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "onFocusChange havFocus:" + hasFocus);
            }
        });

        // Both the down and the up event of Enter reach this listener and call sendTextMsg. The
        // first call sends and clears the field, so the second finds it empty and does nothing.
        // Returning true keeps the EditText from handling Enter itself.
        inputMsgEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handle = false;
                Log.i(TAG, "inputMsgEditText keycode:" + keyCode);
                switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    sendTextMsg();
                    // The send button is hidden after sending; the watcher also hides it once the
                    // cleared text reaches length 0.
                    inputMsgEditTextBtn.setVisibility(View.INVISIBLE);
                    handle = true;
                    break;
                }
                return handle;
            }
        });

        inputMsgEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (s != null) {
                    // The counter follows the current length, for example "5/16".
                    inputCountText.setText(s.length() + "/" + MAX_INPUT_LENGTH);
                    if (s.length() > 0) {
                        inputMsgEditTextBtn.setVisibility(View.VISIBLE);
                    } else {
                        inputMsgEditTextBtn.setVisibility(View.INVISIBLE);
                    }

                    // 达到最大长度时自动发送
                    if (s.length() >= MAX_INPUT_LENGTH) {
                        // At 16 characters, a synthetic Enter down and up pair is dispatched,
                        // which the key listener turns into one send; typing the sixteenth
                        // character sends all 16.
                        inputMsgEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_ENTER));
                        inputMsgEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                                KeyEvent.KEYCODE_ENTER));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable edit) {
            }
        });
        
        emoticonLayout = (FrameLayout) findViewById(R.id.emoticonLayout);
        emoticonLayout.getViewTreeObserver().addOnGlobalLayoutListener(new
                ViewTreeObserver.OnGlobalLayoutListener() {
              
              @Override
              public void onGlobalLayout() {
                  // On every layout pass, smallHeight is the content height minus the visible
                  // window height. emotionLayoutHeight is the content height minus the emoticon
                  // panel height. The larger of the two becomes the limit for the input bar's
                  // bottom edge. Example: content 1800, visible 1000 and panel 600 give 800 and
                  // 1200, so a bar reaching below 1200 is moved up to end at 1200. The bar is only
                  // ever moved up here.
                  Rect r = new Rect();
                    //r will be populated with the coordinates of your view that area still visible.
                  main_layout.getWindowVisibleDisplayFrame(r);

                  int smallHeight = contentLayout.getHeight() - ((r.bottom-r.top));
                  int emotionLayoutHeight = contentLayout.getHeight() - emoticonLayout.getHeight();
                  int tempHeigh;
                  if(smallHeight >= emotionLayoutHeight) {
                      tempHeigh = smallHeight;
                  } else {
                      tempHeigh = emotionLayoutHeight;
                  }
                  
                  Log.d ("Keyboard Size", "Size: " + smallHeight + 
                          " r.bottom :" + r.bottom + " r.top :" + r.top + "\ncontentLayout Height : " +
                          contentLayout.getHeight() + "\nemotionLayoutheight : " + emotionLayoutHeight +
                          "\ntempHeigh :" + tempHeigh);

                  // getY() plus height is the bar's bottom edge in the parent; the bar moves only
                  // when that edge lies below the limit.
                  if(inputMsgEditTextLayout.getY() + inputMsgEditTextLayout.getHeight() > 
                          tempHeigh) {
                      int y = tempHeigh - inputMsgEditTextLayout.getHeight();
                      inputMsgEditTextLayout.setY(y);
                  }
              }
        });
        
        contentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "contentLayout onclick");
                // Tapping the message area closes the input bar and keyboard.
                hideInputEditText();       
            }
        });

        initEm();

        initBrocast();

        AVAnalytics.trackAppOpened(getIntent());

        // Finds the banner and time views and opens the session if needed. It runs before the
        // handler exists, which works because it changes views directly instead of posting.
        netStatusCheckInit();

        // UI-thread handler through which background callbacks reach the views. It is created
        // before login below, because the login path (initGroups, showToast) posts to it.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.i(TAG, "handleMessage what:" + msg.what);
                switch (msg.what) {
                case MSG_SHOW_TOAST:
                    Log.i(TAG, "msg:" + msg.obj);
                    // The first toast is created once; later messages only swap its text and show
                    // it again.
                    if (toast == null) {
                        toast = Toast.makeText(MainActivity.this.context, (CharSequence) msg.obj, Toast.LENGTH_SHORT);
                    } else {
                        toast.setText((CharSequence) msg.obj);
                    }

                    toast.show();
                    break;

                case MSG_SHOW_ANIMVIEW:
                    long startTime = System.currentTimeMillis();
                    final AnimInfo animInfo = (AnimInfo) msg.obj;
                    final AnimView av = new AnimView(MainActivity.this.context);
                    // Each new AnimView is tracked in ElementManager.animViews while it is on
                    // screen, then placed into contentLayout.
                    ElementManager.animViews.add(av);

                    contentLayout.addView(av);

                    // The y position comes from ElementManager for this message and depends on
                    // whether the input bar is shown; it is also stored back into animInfo.
                    int y = ElementManager.getY(animInfo,
                            MainActivity.this.isSoftInputShow());
                    animInfo.y = y;
                    Log.i(TAG, "MSG_SHOW_ANIMVIEW Y:" + y);

                    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                            (int) animInfo.w, (int) animInfo.h, 0, y);
                    av.setLayoutParams(params);

                    av.setScaleType(ImageView.ScaleType.CENTER);
                    av.init(animInfo);
                    av.setVisibility(View.VISIBLE);
                    // When the view turns gone, it removes itself from both the layout and the
                    // tracking list, so finished animations do not pile up.
                    av.setOnVisibilityChanged(new AnimView.OnVisibilityChanged() {

                        @Override
                        public void onGone() {
                            Log.i(TAG, "removeView");
                            contentLayout.removeView(av);
                            ElementManager.animViews.remove(av);
                        }
                    });

                    Log.i("time",
                            "view add time:"
                                    + (System.currentTimeMillis() - startTime));
                    break;

                case MSG_REFRESH:
                    if (MainActivity.this.chatUserLayout.getVisibility() != View.VISIBLE) {
                        MainActivity.this.chatUserLayout
                                .setVisibility(View.VISIBLE);
                    }

                    // For a contact with an icon, the icon is loaded into the header image. For a
                    // group, the header shows the fixed group icon, and a group image, if present,
                    // becomes the chat background.
                    final ChatUser cu = (ChatUser) msg.obj;
                    if (cu.name != null) {
                        MainActivity.this.chatUserName.setText(cu.name);
                    }

                    if (cu.icon != null && cu.icon.length() > 0) {

                        AsyncBitmapLoader.getInstance().loadBitmapEx(
                                MainActivity.this.chatUserImage, cu.icon,
                                new AsyncBitmapLoader.ImageCallBack() {
                                    @SuppressLint("NewApi")
                                    @TargetApi(16)
                                    public void imageLoad(ImageView imageView,
                                            Bitmap bitmap) {

                                        if (bitmap != null) {

                                            // groupSize 0 means a contact, so the bitmap goes to
                                            // the header. For a group, it is put into chatBg and
                                            // rendered as the chat background.
                                            if (cu.groupSize == 0) {
                                                imageView
                                                        .setImageBitmap(bitmap);

                                            } else {

                                                // The maximum size caps the image at screen size
                                                // before chatBg is rendered.
                                                chatBgImageView.setMaxWidth(UtilsDisplay.getWidth()); 
                                                chatBgImageView.setMaxHeight(UtilsDisplay.getHeight());
                                                chatBgImageView.setImageBitmap(bitmap);
                                                chatLayout.setBackground(UtilsDisplay
                                                        .getDrawableFromView(chatBg));
                                            }

                                        }
                                    }
                                });
                    } else {
                        MainActivity.this.chatUserImage
                                .setImageResource(R.drawable.penpen_icon);
                    }

                    // 群聊
                    if (cu.groupSize > 0) {
                        // The group icon is set synchronously, after the asynchronous load has
                        // started, so the header never shows the group's background image.
                        MainActivity.this.chatUserImage
                                .setImageResource(R.drawable.group);
                        MainActivity.this.chatShowGroupLayout
                                .setVisibility(View.VISIBLE);
                        MainActivity.this.groupCountText.setText("("
                                + cu.groupSize + "人)");
                        // A group without an icon gets the default topic background, decoded and
                        // sampled down to about screen size to keep the bitmap small.
                        if (cu.icon == null) {
                            chatLayout
                                    .setBackground(new BitmapDrawable(
                                            MainActivity.this.res,
                                            AsyncBitmapLoader
                                                    .decodeSampledBitmapFromResource(
                                                            MainActivity.this.res,
                                                            R.drawable.topic_default_bg,
                                                            UtilsDisplay
                                                                    .getWidth(),
                                                            UtilsDisplay
                                                                    .getHeight())));
                        }
                    }
                    // 聊天，设置为默认底
                    else {
                        // One-to-one chats always get the default background, sampled to screen
                        // size, and the member count is hidden.
                        chatLayout
                                .setBackground(new BitmapDrawable(
                                        MainActivity.this.res,
                                        AsyncBitmapLoader
                                                .decodeSampledBitmapFromResource(
                                                        MainActivity.this.res,
                                                        R.drawable.bg,
                                                        UtilsDisplay
                                                                .getWidth(),
                                                        UtilsDisplay
                                                                .getHeight())));
                        MainActivity.this.chatShowGroupLayout
                                .setVisibility(View.GONE);
                    }

                    break;

                case MSG_SHOW_CONTACT:
                    mContactLayoutManager.showContact();
                    break;
              
                case MSG_UPDATE_GROUP:
                    // msg.obj is the List<AVObject> from a group query. The groups are merged into
                    // GroupManager, every known group is added to the recent list, and then the
                    // side bar and topic list are refreshed.
                    List<AVObject> list = (List<AVObject>) msg.obj;
                    GroupManager.getInstance().addPpGroups(list);

                    RecentlyManager.getInstance().addGroup(GroupManager.getInstance().getPpGroups());
                    MainActivity.this.updateSideBarList();
                    MainActivity.this.updateTopicList();
                    break;

                case MSG_SHOW_TOPIC:
                    MainActivity.this.updateTopicShowList();
                    break;
                    
                case MSG_HIDE_CHAT_LAYOUT:
                    MainActivity.this.chatUserLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_MSG:
                    Runnable r = (Runnable)msg.obj;
                    // Runs any Runnable posted with this code on the UI thread; showMessageTime's
                    // delayed hide arrives here too.
                    r.run();
                    break;
                default:
                    break;
                }
            }
        };

        // Logs in with the stored phone number unless a user is already logged in; either way
        // initContact follows.
        login(PpApplication.getInstance().getPhone());
        
        recentlyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // With nine or more recent objects, the last row is the "more" entry. Rows from
                // headExViewCount on are chat objects. Rows below it map position - 1 to actions:
                // 0 search, 1 create topic, 2 add friend. Tapping row 3 opens AddFriendActivity,
                // while row 0 maps to -1 and does nothing.
                if (RecentlyManager.getInstance().getRightRecently().size() >= 9
                        && recentlyAdapter.getCount() - 1 == position) {
                    Intent i = new Intent();
                    i.setClass(MainActivity.this, MoreListActivity.class);
                    startActivity(i);
                }
                else if (position >= RecentlyAdapter.headExViewCount) {
                    Object o = recentlyAdapter.getItem(position);

                    sideBar.hide();
                    // Choosing a contact also sends it a hello message right away; choosing a
                    // group only selects it.
                    if (o instanceof PpContact) {
                        RecentlyManager.getInstance().setCurrentObject(o, true);
                        sendHello();
                    } else {
                        RecentlyManager.getInstance().setCurrentObject(o);
                    }
                }
                else {
                    switch (position - 1) {
                    case 0:
                        Intent i = new Intent();
                        i.setClass(MainActivity.this, TopicSearchActivity.class);
                        startActivity(i);
                        break;
                    case 1:
                        Intent createTopicIntent = new Intent();
                        createTopicIntent.setClass(MainActivity.this, CreateTopic.class);
                        startActivity(createTopicIntent);
                        break;
                    case 2:
                        Intent addFriendIntent = new Intent();
                        addFriendIntent.setClass(MainActivity.this, AddFriendActivity.class);
                        startActivity(addFriendIntent);
                        break;
                    default:
                        break;
                    }
                }
            }
        });

        mScreenObserver = new ScreenObserver(this);
        // When the screen turns back on while the app is in chat mode, chat status is applied
        // again for the current chat.
        mScreenObserver.requestScreenStateUpdate(new ScreenObserver.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                if(PpApplication.getInstance().isChat()) {
                    switchChatStatus(true);
                }
                
            }
            @Override
            public void onScreenOff() {
            }
        });
             
        // The launching intent is handled here; onResume handles it again, and the extra removed
        // in handleIntent keeps the chat from being selected twice.
        handleIntent(getIntent());
        MobclickAgent.updateOnlineConfig(this);
        
        switchChatStatus(true);
        // The send thread starts last, once the handler, session and current chat are set up.
        sendMsgThread.start();
     }

    /**
     * First broadcasts MainClose, asking an earlier MainActivity still registered for it to
     * finish. It then unregisters this receiver in case it was already registered, and registers
     * it for each action. Every action except connectivity requires the sender to hold
     * BROADCAST_PERMISSION; the connectivity broadcast comes from the system.
     */
    private void initBrocast() {
        sendBroadcast(new Intent("com.garderex.PenPen.MainClose"));
        // If the receiver was never registered, unregisterReceiver throws
        // IllegalArgumentException, which is caught and logged.
        try {
            unregisterReceiver(MessageBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IntentFilter avMessageReceiverFilter = new IntentFilter("av_message_receiver");
        registerReceiver(MessageBroadcastReceiver, avMessageReceiverFilter, BROADCAST_PERMISSION, null);

        IntentFilter avMessageSendFilter = new IntentFilter("av_message_send");
        registerReceiver(MessageBroadcastReceiver, avMessageSendFilter, BROADCAST_PERMISSION, null);

        IntentFilter updateChatObjectFilter = new IntentFilter("update_chat_object");
        registerReceiver(MessageBroadcastReceiver, updateChatObjectFilter, BROADCAST_PERMISSION, null);

        IntentFilter receiveMessageFilter = new IntentFilter(
                "com.garderex.PenPen.ReceiceMessage");
        registerReceiver(MessageBroadcastReceiver, receiveMessageFilter, BROADCAST_PERMISSION, null);

        IntentFilter mainCloseFilter = new IntentFilter(
                "com.garderex.PenPen.MainClose");
        registerReceiver(MessageBroadcastReceiver, mainCloseFilter, BROADCAST_PERMISSION, null);

        IntentFilter connectivityChangeFilter = new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE");
        // Registered without a permission, because the platform sends this broadcast.
        registerReceiver(MessageBroadcastReceiver, connectivityChangeFilter);

        IntentFilter showSideBarFilter = new IntentFilter(
                "com.garderex.PenPen.showSiderBar");
        registerReceiver(MessageBroadcastReceiver, showSideBarFilter, BROADCAST_PERMISSION, null);
    }

    /**
     * Judges by this screen's own input bar, not by the keyboard's state.
     */
    private boolean isSoftInputShow() {
        return inputMsgEditTextLayout.getVisibility() == View.VISIBLE;
    }
    
    private void netStatusCheckInit() {
        receiceMessageLayout = (LinearLayout) findViewById(R.id.receiceMessageLayout);
        receiceMessagePb = (ProgressBar) findViewById(R.id.receiceMessagePb);
        receiceMessageText = (TextView) findViewById(R.id.receiceMessageText);

        //time
        messageTimeLayout = (LinearLayout) findViewById(R.id.messageTimeLayout);
        messageTimeText = (TextView) findViewById(R.id.messageTimeText);

        // With a logged-in user, opens a chat session if none exists and then sets the banner;
        // without a user, the banner stays as laid out.
        if (AVUser.getCurrentUser() != null) {
            ChatSession session = ChatSession.getCurrentSession();
            if (session == null) {
                ChatSession.open(AVUser.getCurrentUser().getObjectId());
            }
            setNetStatus();
        }
    }

    // chat sound view
    private void initChatSoundView() {
        chatSoundOutLayout = flater.inflate(R.layout.sound_message_out, null);
        chatSoundOutText = (TextView) chatSoundOutLayout
                .findViewById(R.id.textMessage);

        chatSoundInLayout = flater.inflate(R.layout.sound_message_in, null);
        chatSoundInText = (TextView) chatSoundInLayout
                .findViewById(R.id.textMessage);
    }

    // chat text view
    private void initChatTextView() {
        chatTextOutLayout = flater.inflate(R.layout.chat_text_send, null);
        chatTextOutText = (TextView) chatTextOutLayout
                .findViewById(R.id.textMessage);

        chatTextInLayout = flater.inflate(R.layout.chat_text_receive, null);
        chatTextInText = (TextView) chatTextInLayout
                .findViewById(R.id.textMessage);
    }

    /**
     * Template for the group chat background, inflated once without a parent; MSG_REFRESH fills
     * its image and renders it.
     */
    private void initChatView() {
        chatBg = flater.inflate(R.layout.chat_bg, null);
        chatBgImageView = (ImageView) chatBg.findViewById(R.id.imageView);
    }

    // ////// net status

    private void setNetStatus() {
        // Sets the banner to one of three states from the mobile and Wi-Fi connection state and
        // the session.
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobNetInfo = connectMgr
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectMgr
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // No connected mobile or Wi-Fi network, including a null NetworkInfo for either, shows the
        // disconnect text without a spinner.
        if ((mobNetInfo == null || !mobNetInfo.isConnected())
                && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
            receiceMessageLayout.setVisibility(View.VISIBLE);
            receiceMessagePb.setVisibility(View.GONE);
            receiceMessageText.setText(R.string.net_status_disconnect);

        } else if (ChatSession.getCurrentSession() == null ||
                   !ChatSession.getCurrentSession().canSend()) {
                   
            // 收消息
            receiceMessageLayout.setVisibility(View.VISIBLE);
            // Connected, but with no session or a session that cannot send yet: a spinner and the
            // receiving hint are shown.
            receiceMessagePb.setVisibility(View.VISIBLE);
            receiceMessageText.setText(R.string.receive_message_tips);
            
        } else {
            // Connected with a session that can send: the banner is hidden.
            receiceMessageLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // Shake detection and chat status are off while the screen is not in front; onResume
        // restores both.
        super.onPause();
        mShakeListener.stop();
        switchChatStatus(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG,"onNewIntent");
        // Stores the new intent, so onResume's handleIntent reads its extras instead of those of
        // the launching intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume " + context);
        
        // Handles an "id" extra from a new intent, then cancels notifications.
        handleIntent(getIntent());
        
        setVoiceLang(PpApplication.getInstance().getLan());

        if (recentlyListView.getVisibility() == View.VISIBLE) {
            recentlyAdapter.notifyDataSetChanged();
        }
        
        if (!main_layout.isLeft())
        {
            Log.d(TAG, "bidirSldingLayout hide left menu");
            // While the main content is slid out, the left menu is hidden and then shown again.
            bidirSldingLayout.hideLeftMenu();
            bidirSldingLayout.showLeftMenu();
        }

        if (mIsShakeDetect) {
            mShakeListener.start();
        }

        // The topic list is rebuilt only when it is visible and has an adapter.
        if (topicList.getVisibility() == View.VISIBLE
                && topicListAdapter != null) {
            updateTopicShowList();
        }

        if (contactLayout.getVisibility() == View.VISIBLE) {
            mContactLayoutManager.showContact();
        }

        AVUser user = AVUser.getCurrentUser();
        if (user != null) {
            String imageUrl = user.getString("imageUrl");
            // The avatar is reloaded only for URLs longer than 5 characters; a failed load falls
            // back to the default friend icon.
            if (imageUrl != null && imageUrl.length() > 5) {
                AsyncBitmapLoader.getInstance().loadBitmapEx(userImageView,
                        imageUrl, new AsyncBitmapLoader.ImageCallBack() {
                            public void imageLoad(ImageView imageView,
                                    Bitmap bitmap) {
                                if (bitmap != null) {
                                    imageView.setImageBitmap(bitmap);
                                } else {
                                    imageView
                                            .setImageResource(R.drawable.friend_icon_default);
                                }
                            }
                        });
            }
        }

        updateCurrentChat();

        // Chat status is turned back on only when the chat page is the selected page.
        if(currentbuttonId == R.id.penpen) {
            switchChatStatus(true);
        }
        
        // The screenshot watcher resumes only on the chat page, that is, with the friends and
        // topic pages hidden.
        if (mScreenshotObserver != null &&
            contactLayout.getVisibility() == View.GONE &&
            topicLayout.getVisibility() == View.GONE) {
            mScreenshotObserver.start();
        }

        if (sideBar.getState() == 1) {
            sideBar.hide();
        }
        
        // Recomputes the badges from MessageManager's current map, which also becomes the stored
        // map used by later unread-count broadcasts.
        updateSideBarUnreadCount(MessageManager.getInstance().getUnReadMsgCountMap());
    }

    /**
     * Builds the three menu buttons, wires settings and sharing, and highlights the chat page.
     */
    private void initLeftMenu() {
        leftLayout = (RelativeLayout) findViewById(R.id.left_menu);

        int[] button_icon_id = { R.drawable.penpen, R.drawable.friends,
                R.drawable.topic };

        String[] button_text_string = { "喷喷", "好友", "话题" };

        for (int i = 0; i < button_layout_id.length; i++) {
            View v = findViewById(button_layout_id[i]);
            // Each button's tag is its own layout id, which leftMenuButtonOnClickListener reads
            // back to tell which page was chosen; icons and labels pair by index with
            // button_layout_id.
            v.setTag(button_layout_id[i]);
            v.setOnClickListener(leftMenuButtonOnClickListener);
            ImageView imageView = (ImageView) v.findViewById(R.id.icon);
            imageView.setImageResource(button_icon_id[i]);
            TextView textView = (TextView) v.findViewById(R.id.text);
            textView.setText(button_text_string[i]);
        }

        findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Setting.class));
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the share dialog with email hidden and the title, text and link taken from
                // string resources.
                OnekeyShare oks = new OnekeyShare();
                // 隐藏邮件分享
                oks.addHiddenPlatform(Email.NAME);
                // title标题
                oks.setTitle(getString(R.string.share_title));
                // titleUrl是标题的网络链接
                oks.setTitleUrl(getString(R.string.share_url));
                // text是分享文本
                oks.setText(getString(R.string.share_content));
                // imageUrl是图片的网络路径
                oks.setImageUrl("http://static.example/share-icon.png");
                oks.setUrl(getString(R.string.share_url));
                oks.setComment(getString(R.string.share_content));
                // site是分享此内容的网站名称
                oks.setSite(getString(R.string.share_title));
                // siteUrl是分享此内容的网站地址
                oks.setSiteUrl(getString(R.string.share_url));

                // 启动分享GUI
                oks.show(MainActivity.this);
            }
        });

        setLeftMenuButtonBg(R.id.penpen);
    }

    /**
     * Highlights the button whose id matches and clears the background of the others; an id not in
     * button_layout_id clears all three.
     */
    private void setLeftMenuButtonBg(int buttonId) {
        for (int i = 0; i < button_layout_id.length; i++) {
            if (buttonId == button_layout_id[i]) {
                findViewById(button_layout_id[i]).setBackgroundColor(
                        res.getColor(R.color.button));
            } else {
                findViewById(button_layout_id[i]).setBackgroundColor(
                        Color.TRANSPARENT);
            }
        }
    }

    /**
     * Selects a page. The chat page turns chat status and the screenshot watcher on. The friends
     * and topic pages turn both off, show their own layout and ask the handler to redraw it. In
     * every case the left menu closes and the main content slides back.
     */
    final View.OnClickListener leftMenuButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag holds the Integer layout id set in initLeftMenu.
            int buttonId = (Integer) v.getTag();

            setLeftMenuButtonBg(buttonId);

            currentbuttonId = buttonId;
            
            // An open side bar (state 1) is closed before switching pages.
            if (sideBar.getState() == 1) {
                sideBar.hide();
            }

            switch (buttonId) {
            case R.id.penpen:
                switchChatStatus(true);
                contactLayout.setVisibility(View.GONE);
                topicLayout.setVisibility(View.GONE);
                
                // Screenshots are watched only while the chat page is shown.
                if (mScreenshotObserver != null) {
                    mScreenshotObserver.start();
                }
                break;
            case R.id.firends:
                switchChatStatus(false);
                topicLayout.setVisibility(View.GONE);
                contactLayout.setVisibility(View.VISIBLE);
                // The friends page is drawn through the handler, on the next message pass after
                // the layout becomes visible.
                handler.sendEmptyMessage(MSG_SHOW_CONTACT);
                if (mScreenshotObserver != null) {
                    mScreenshotObserver.stop();
                }
                break;

            case R.id.topic:
                switchChatStatus(false);
                topicLayout.setVisibility(View.VISIBLE);
                contactLayout.setVisibility(View.GONE);
                handler.sendEmptyMessage(MSG_SHOW_TOPIC);
                
                if(mScreenshotObserver != null) {
                    mScreenshotObserver.stop(); 
                }
                break;
            }

            // Closes the left menu before the main content slides back into place.
            bidirSldingLayout.hideLeftMenu();
            findViewById(R.id.left_menu).getLayoutParams();

            main_layout.slideLeft(0);

        }
    };

    /**
     * manager unread message
     */
    private void switchChatStatus(final boolean isChat) {
        // The flag in PpApplication is what the screen-on listener checks. MessageManager gets the
        // current chat id while chatting and null otherwise.
        PpApplication.getInstance().setChat(isChat);
        if (isChat) {
            // 聊天
            String chatObjectId = RecentlyManager.getInstance()
                    .getCurrentChatId();
            MessageManager.getInstance().showUnReadMsg(chatObjectId);
        }
        else {
            MessageManager.getInstance().showUnReadMsg(null);
        }
    }

    /**
     * Adds or clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS together.
     */
    private void setFulllScreen(boolean isFulllScreen) {
        if (isFulllScreen) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(params);

            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration changes to the ViewFlow.
        viewFlow.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The screenshot watcher stops whenever the screen is no longer visible; onResume or the
        // menu starts it again.
        if(mScreenshotObserver != null) {
            mScreenshotObserver.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy:" + this);
        // The interrupt ends the send loop at its next check or during its sleep.
        sendMsgThread.interrupt();

        // Each unregister sits in its own try block, so a receiver that fails to unregister does
        // not skip the rest.
        try {
            unregisterReceiver(MessageBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mShakeListener != null) {
            mShakeListener.stop();
        }
        try {
            if (changeChatObjectReceiver != null) {
                unregisterReceiver(changeChatObjectReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (unreadMsgCountReceiver != null) {
                unregisterReceiver(unreadMsgCountReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            if(updateRecentlyReceiver != null) {
                unregisterReceiver(updateRecentlyReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (setTopReceiver != null) {
                unregisterReceiver(setTopReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            if (topicConfigReceiver != null) {
                unregisterReceiver(topicConfigReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            if (contactConfigReceiver != null) {
                unregisterReceiver(contactConfigReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            if (settingUpdateReceiver != null) {
                unregisterReceiver(settingUpdateReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            if (contaceUpdateReceiver != null) {
                unregisterReceiver(contaceUpdateReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stops the screen on/off updates requested in onCreate.
        mScreenObserver.stopScreenStateUpdate();
    }

    /**
     * Posts through the handler, so it can be called from background callbacks such as the login
     * result.
     */
    private void showToast(String msg) {
        Log.i(TAG, "showToast:" + msg);
        Message message = new Message();
        message.what = MSG_SHOW_TOAST;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Signs in with the stored phone number and password only when no user is logged in; an
     * existing user goes straight to initContact.
     */
    private void login(String username) {
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser == null) {
            // The password comes from PpApplication alongside the phone number passed in.
            AVUser.logInInBackground(username, PpApplication.getInstance()
                    .getPassword(), new LogInCallback() {
                @Override
                public void done(AVUser user, AVException avException) {
                    if (null != user && null == avException) {
                        // initContact runs before the state check below, so groups and contacts
                        // load even for a user whose state is "dead".
                        initContact(user);
                        // A user whose state field is "dead" gets a dialog that cannot be
                        // cancelled; its only button logs out and broadcasts
                        // com.garderex.PenPen.logout.
                        if(!TextUtils.isEmpty(AVUser.getCurrentUser().getString("state")) && AVUser.getCurrentUser().getString("state").equals("dead")) {
                            Log.d(TAG, "the user is dead");
                            new AlertDialog.Builder(MainActivity.this)
                                            .setMessage(R.string.alert_dialog_content1)
                                            .setTitle(R.string.alert_dialog_title1)
                                            .setPositiveButton(
                                                R.string.add_member_ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog, int which) {
                                                        PpApplication.getInstance().logout();
                                                        Intent i = new Intent("com.garderex.PenPen.logout");
                                                        sendBroadcast(i);
                                                    }
                                                })
                                                .setCancelable(false)
                                            .show();
                        }

                        // Stores the user id on the current AVInstallation and saves it in the
                        // background; the result is only logged.
                        AVInstallation.getCurrentInstallation().put("userId",
                                        AVUser.getCurrentUser().getObjectId());
                                        AVInstallation.getCurrentInstallation().saveInBackground(
                                                        new SaveCallback() {
                                                            @Override
                                                            public void done(AVException e) {
                                                                if (e == null) {
                                                                    Log.d(TAG, "注册installation成功");
                                                                    AVInstallation.getCurrentInstallation()
                                                                            .getInstallationId();
                                                                } else {
                                                                    Log.d(TAG, "注册installation失败");
                                                                }
                                                            }
                                                        });

                    } else {
                        // A failed login is reported through the handler, because this callback
                        // may not run on the UI thread.
                        showToast("登录失败，请检查网络");

                    }
                }
            });
        } else {
            // Already logged in: no network login, only the contact setup.
            initContact(currentUser);
        }
    }

    /**
     * Opens a session if none exists, loads the user's groups, shows the nickname and avatar, and
     * refreshes contacts. When ContactManager reports an update, the side bar is rebuilt.
     */
    private void initContact(AVUser user) {
        if (user != null) {
            // A session is opened only once; later calls reuse the current one.
            if (ChatSession.getCurrentSession() == null) {
                Log.i(TAG, "iniContact open session");
                ChatSession.open(AVUser.getCurrentUser().getObjectId());
            }
            initGroups();
            userTextView.setText(user.getString("nickname"));
            String imageUrl = user.getString("imageUrl");
            // As in onResume, only URLs longer than 5 characters are loaded, and a failed load
            // shows the default friend icon.
            if (imageUrl != null && imageUrl.length() > 5) {
                AsyncBitmapLoader.getInstance().loadBitmapEx(userImageView,
                        imageUrl, new AsyncBitmapLoader.ImageCallBack() {
                            public void imageLoad(ImageView imageView,
                                    Bitmap bitmap) {
                                if (bitmap != null) {
                                    imageView.setImageBitmap(bitmap);
                                } else {
                                    imageView
                                            .setImageResource(R.drawable.friend_icon_default);
                                }
                            }
                        });
            }
            // CACHE_THEN_NETWORK is passed on to ContactManager; the side bar is refreshed each
            // time done reports true.
            ContactManager.getInstance().update(AVQuery.CachePolicy.CACHE_THEN_NETWORK,
                    new ContactManager.OnContactsUpdate() {

                        @Override
                        public void done(boolean sign) {
                            if (sign) {
                                updateSideBarList();
                            }
                        }
                    });
        }
    }

    /**
     * Runs the same query as the topic pull-to-refresh (member m, updated within the last week,
     * newest first) and posts the results as MSG_UPDATE_GROUP.
     */
    private void initGroups() {

        AVQuery<AVObject> query = AVQuery.getQuery("AVOSRealtimeGroups");
        String userId = AVUser.getCurrentUser().getObjectId();
        Log.d(TAG, "userId = " + userId);
        query.whereEqualTo("m", userId);
        // CACHE_ELSE_NETWORK uses a cached result when one exists and asks the network only
        // otherwise.
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        
        Date curDate = Calendar.getInstance().getTime();
        Date newDate = new Date(curDate.getTime() - DateUtils.MILLISECOND_OF_WEEK);
        
        Log.d("test", "" + newDate);
        query.whereGreaterThan("updatedAt", newDate);
        query.orderByDescending("updatedAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e == null) {
                    Log.d(TAG, "查询到" + avObjects.size() + " 条符合条件的数据");

                    Message message = new Message();
                    message.what = MSG_UPDATE_GROUP;
                    message.obj = avObjects;
                    handler.sendMessage(message);
                } else {
                    Log.d(TAG, "查询错误: " + e.getMessage());
                }
            }
        });
    }

    SettingUpdateReceiver settingUpdateReceiver;

    public class SettingUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int smType = intent.getIntExtra("smType", 0);
            boolean state = intent.getBooleanExtra("state", false);
        } 
    }
    
    private void regSettingUpdateBc() {
        settingUpdateReceiver = new SettingUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garderex.PenPen.modifySetting");
        registerReceiver(settingUpdateReceiver, filter, BROADCAST_PERMISSION, null);
    }
    
    ContaceUpdateReceiver contaceUpdateReceiver;
    
    /**
     * Handles com.garderex.PenPen.UpdateContact.
     */
    public class ContaceUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After the contact list changes, every contact is added to the recent list, then the
            // side bar and the chat header are refreshed.
            RecentlyManager.getInstance().addContact(
                    ContactManager.getInstance().getContacts());
            updateSideBarList();
            updateCurrentChat();
        }
    }
    
    private void regContaceUpdateBc() {
        contaceUpdateReceiver = new ContaceUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garderex.PenPen.UpdateContact");
        registerReceiver(contaceUpdateReceiver, filter, BROADCAST_PERMISSION, null);
    }
    
    ContactConfigReceiver contactConfigReceiver;

    /**
     * Applies the friend-relationship change named by the cfrType extra to the recent list and the
     * chat header.
     */
    public class ContactConfigReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing cfrType defaults to -1, which matches no case, so nothing changes.
            int cfrType = intent.getIntExtra("cfrType", -1);
            String contactId = intent.getStringExtra("contactId");
            switch (cfrType) {
            case ContactConfig.TYPE_FOLLOW:
                PpContact c = ContactManager.getInstance().getContactById(
                        contactId);
                // A newly followed contact is added and then placed in the visible recent list
                // through updateRightRecentlyByNewObject.
                RecentlyManager.getInstance().addContact(c);
                RecentlyManager.getInstance().updateRightRecentlyByNewObject(c);
                recentlyAdapter.notifyDataSetChanged();
                break;
            case ContactConfig.TYPE_UNFOLLOW:
                // Unfollowing removes the contact from the recent list and refreshes the header
                // for the current chat.
                RecentlyManager.getInstance().rmObject(contactId);
                recentlyAdapter.notifyDataSetChanged();
                
                updateCurrentChat();
                break;
            case ContactConfig.TYPE_STICKY_TO_TOP:
            	// The pin state for contacts comes from the "state" extra (topics use "isTop").
            	Boolean isTop = intent.getBooleanExtra("state", false);
            	RecentlyManager.getInstance().updateTopInfo(contactId, isTop);
                recentlyAdapter.notifyDataSetChanged();            	
                break;
            case ContactConfig.TYPE_REMARK:
                // A changed remark only needs the header redrawn.
                updateCurrentChat();
                break;
            }
        }
    }

    private void regContactConfigBc() {
        contactConfigReceiver = new ContactConfigReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garderex.PenPen.changeFriendRelationship");
        registerReceiver(contactConfigReceiver, filter, BROADCAST_PERMISSION, null);
    }
    
    TopicConfigReceiver topicConfigReceiver;

    /**
     * Applies topic changes broadcast under com.garderex.PenPen.topicConfig, including the one
     * sent by this screen's own quit dialog.
     */
    public class TopicConfigReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int cfgType = intent.getIntExtra("cfgType", -1);
            String groupId = intent.getStringExtra("groupId");
            switch (cfgType) {
            case TopicConfig.TYPE_QUIT:
                // Quitting removes the group from GroupManager and the recent list, then rebuilds
                // both lists.
                GroupManager.getInstance().rmPpGroupById(groupId);
                RecentlyManager.getInstance().rmObject(groupId);

                recentlyAdapter.notifyDataSetChanged();
                updateTopicShowList();
                
                break;
            case TopicConfig.TYPE_JOIN:
                // Joining places the group in the visible recent list by its id.
                RecentlyManager.getInstance().updateRightRecentlyByNewObject(groupId);
                recentlyAdapter.notifyDataSetChanged();
                
                break;
            case TopicConfig.TYPE_SET_TOP:
                // The pin state for topics comes from the "isTop" extra.
                Boolean isTop = intent.getBooleanExtra("isTop",false);
                RecentlyManager.getInstance().updateTopInfo(groupId, isTop);
                recentlyAdapter.notifyDataSetChanged();            	
                break;
            }
        }
    }

    private void regTopicConfigBc(){
        topicConfigReceiver = new TopicConfigReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garderex.PenPen.topicConfig");
        registerReceiver(topicConfigReceiver, filter, BROADCAST_PERMISSION, null);
    }
    
    ChangeChatObjectReceiver changeChatObjectReceiver;

    /**
     * receive change chat objects msg
     */
    public class ChangeChatObjectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Selects the group named by the groupId extra as the current chat, hides the friends
            // and topic pages and turns chat status on.
            String groupId = intent.getStringExtra("groupId");
            RecentlyManager.getInstance().setCurrentObject(
                    GroupManager.getInstance().getPpGroupById(groupId));

            contactLayout.setVisibility(View.GONE);
            topicLayout.setVisibility(View.GONE);

            switchChatStatus(true);
        }
    }

    private void regChangeChatObjectBc() {
        changeChatObjectReceiver = new ChangeChatObjectReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garderex.PenPen.changeChatObject");
        registerReceiver(changeChatObjectReceiver, filter, BROADCAST_PERMISSION, null);
    }

    UnreadMsgCountReceiver unreadMsgCountReceiver;

    /**
     * Recomputes the badges from the map stored by the last updateSideBarUnreadCount call rather
     * than from the intent.
     */
    public class UnreadMsgCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSideBarUnreadCount(mUnreadCountMap);
        }
    }

    private void regUnreadMsgCountBc() {
        unreadMsgCountReceiver = new UnreadMsgCountReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("unread_message_count");
        registerReceiver(unreadMsgCountReceiver, filter, BROADCAST_PERMISSION, null);
    }
    
    UpdateRecentlyReceiver updateRecentlyReceiver;
    
    /**
     * receive update recently list msg
     */
    public class UpdateRecentlyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            recentlyAdapter.notifyDataSetChanged();
        }
    }
    
    private void regUpdateRecentlyCountBc() {
        updateRecentlyReceiver = new UpdateRecentlyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garderex.PenPen.updateRecently");
        registerReceiver(updateRecentlyReceiver, filter, BROADCAST_PERMISSION, null);
    }
    
    SetTopReceiver setTopReceiver;
    
    /**
     * receive set object top msg
     */
    public class SetTopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    private void regSetTopReceiverBc() {
    	setTopReceiver = new SetTopReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garderex.PenPen.setObjectTop");
        registerReceiver(setTopReceiver, filter, BROADCAST_PERMISSION, null);
    }

    /**
     * Refreshes everything tied to the current chat object. With no object, the header is hidden.
     * Otherwise, when the chat id differs from the last one, every animated view is cleared and
     * the time label hidden. The header data is then built, the group's users prepared or the
     * contact's status watched, the header redrawn through MSG_REFRESH and the chat's unread
     * messages shown.
     */
    private void updateCurrentChat() {

        if(RecentlyManager.getInstance().getCurrentObject() == null) {
            handler.sendEmptyMessage(MSG_HIDE_CHAT_LAYOUT);
        }
        else { 
            // Views are cleared only when the chat really changed, so resuming on the same chat
            // keeps the messages on screen.
            if(!RecentlyManager.getInstance().getCurrentChatId().equals(RecentlyManager.getInstance()
                .getLastCurrentChatId())) {
                    ElementManager.cleanAllViews();
                    // A timestamp of 0 hides the time label (see showMessageTime).
                    showMessageTime(0);
            }

            ChatUser cu = new ChatUser();
            cu.icon = RecentlyManager.getInstance().getCurentImagePath();
            cu.name = RecentlyManager.getInstance().getCurentChatName();

            Log.i(TAG, "updateCurrentChat name:" + cu.name);

            Object object = RecentlyManager.getInstance().getCurrentObject();
            if (object instanceof PpGroup) {
                // The member count makes groupSize positive, which MSG_REFRESH uses to choose the
                // group layout.
                cu.groupSize = ((PpGroup) object).getUserCount();

                // Asks GroupManager to handle the group's users; handlerReceiveTail later looks
                // senders up in GroupManager's group-user cache.
                GroupManager.getInstance().handleGroupUser(
                        ((PpGroup) object).getGroupID());

                chatShowGroupLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is read when the count is tapped, not when the listener is set,
                        // so it follows later chat switches.
                        String id = RecentlyManager.getInstance()
                                .getCurrentChatId();

                        Intent i = new Intent();
                        i.putExtra("groupId", id);
                        Log.i(TAG, "");
                        i.setClass(MainActivity.this,
                                TopicMembersActivity.class);
                        startActivity(i);
                    }
                });

            } else {
                // Any object that is not a PpGroup is treated as a contact.
                PpContact c = (PpContact) object;
                
                //监听对应对象的状态改变
                List<String> friends = new ArrayList<String>();
                friends.add(c.getObjectId());
                ChatSession session = ChatSession.getCurrentSession();
                // The peer is watched only if the session is not watching it already.
                if(!session.isWatching(c.getObjectId())) {
                    session.watchPeers(friends);
                }
            }

            Message m = new Message();
            m.what = MSG_REFRESH;
            m.obj = cu;
            // The header is redrawn through the handler, so this method may also be called from
            // broadcast receivers.
            handler.sendMessage(m);

            // Shows the unread messages of the chat that is now current.
            MessageManager.getInstance().showUnReadMsg(
                    RecentlyManager.getInstance().getCurrentChatId());
        }
    }

    /**
     * A long press on the voice button starts speech-to-text. The overlay appears over a blurred
     * screenshot, the wave timer is set to MAX_RECORD_TIME, and the recognizer starts, reporting
     * volume and results to voiceListener.
     */
    public class BtnVoiceOnLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {

            voiceLayout.setVisibility(View.VISIBLE);
            waveView.setVisibility(View.VISIBLE);
            setVoiceLayoutBg();

            // The time limit is set before start(), and the anim type right after it; onTimeIsUp
            // and the touch listener read that type.
            waveAnim.setTimeCount(WaveAnimControler.MAX_RECORD_TIME);
            waveAnim.start();
            waveAnim.setAnimType(WaveAnimControler.ANIM_RECOGNIZE);
            voiceUtil.startSpeechRecognize();
            voiceUtil.setListener(voiceListener);

            return true;
        }
    }

    /**
     * Ends speech recognition on release or cancel.
     */
    public class BtnVoiceOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (waveAnim.isRunning()) {
                    // Once enough time has passed, recognition is stopped and its result arrives
                    // through voiceListener. A shorter press tears the overlay down, shuts the
                    // recognizer with destroy() and shows a "too short" toast.
                    if (waveAnim.isTimeEnough()) {
                        waveAnim.stop();
                        voiceUtil.stopSpeechRecognize();
                    } else {
                        voiceLayout.setVisibility(View.GONE);
                        waveView.setVisibility(View.GONE);
                        waveAnim.finish();
                        voiceUtil.destroy();
                        Toast.makeText(MainActivity.this, "录音时间太短",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Returning false lets the button keep handling the touch stream, which its long-press
            // detection relies on.
            return false;
        }
    }

    /**
     * 长按录音，并显示音量波形
     */
    public class BtnRecordOnLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {

            voiceLayout.setVisibility(View.VISIBLE);
            waveView.setVisibility(View.VISIBLE);
            setVoiceLayoutBg();

            // Recording mode uses the same overlay and timer as recognition; here the type is set
            // before start().
            waveAnim.setAnimType(WaveAnimControler.ANIM_RECORD);
            waveAnim.setTimeCount(WaveAnimControler.MAX_RECORD_TIME);
            waveAnim.start();

            // Records into an .aac file; the path and length are read back on release or timeout.
            mRecorder.startRecording(".aac", MainActivity.this);
            mIsRecording = true;

            // A local Handler on the UI thread, shadowing the field, polls the recorder every 50
            // ms for as long as mIsRecording stays true.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIsRecording) {
                        int value = mRecorder.getMaxAmplitude();
                        // The amplitude is scaled with 32767 as full scale, so 16384 gives about
                        // MAX_VALUE / 2.
                        value = value * WaveAnimControler.MAX_VALUE / 32767;
                        // A zero reading leaves the wave at its previous value instead of dropping
                        // it to zero.
                        if (value != 0) {
                            waveAnim.setNewValue(value);
                        }
                        handler.postDelayed(this, 50);
                    }
                }
            });
            return true;
        }
    }

    /**
     * Release or cancel while the animation runs stops the recorder and sends the file, which
     * sendVoiceMsg drops if it is under 2.0. If the timer already ended the recording, the
     * animation is no longer running and nothing happens here.
     */
    public class BtnRecordOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (waveAnim.isRunning()) {
                    voiceLayout.setVisibility(View.GONE);
                    waveView.setVisibility(View.GONE);
                    waveAnim.finish();
                    mIsRecording = false;

                    mRecorder.stop();
                    sendVoiceMsg(mRecorder.getFilePath(), mRecorder.sampleLength());
                }
            }
            return false;
        }
    }

    /**
     * 缩小后模糊背景图
     */
    private Bitmap blur(Bitmap bkg, View view) {

        // Fixed at a down-scale of 4 with radius 12, because blurring a full-size screenshot is
        // slow.
        float radius = 20;
        float scaleFactor = 1;
        // if image is too big, blur is too slow! must down scale image!

        boolean downScale = true;
        if (downScale) {
            scaleFactor = 4;
            radius = 12;
        }

        // The overlay is a quarter of the view's size in each direction: a 1080x1920 view gives
        // 270x480.
        Bitmap overlay = Bitmap.createBitmap((int) (view.getWidth() / scaleFactor),
                (int) (view.getHeight() / scaleFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);

        // Scaling the canvas by 1/4 draws the full-size screenshot into the small bitmap whole,
        // and FILTER_BITMAP_FLAG smooths the shrink.
        canvas.scale(1 / scaleFactor, 1 / scaleFactor);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bkg, 0, 0, paint);

        overlay = FastBlur.doBlur(overlay, (int) radius, true);
        return overlay;
    }

    /**
     * Captures the window's decor view through its drawing cache, blurs it and sets the result as
     * the voice overlay's background. If the cache comes back null, no background is set. The
     * cache is turned off again afterwards.
     */
    @SuppressLint("NewApi")
    public void setVoiceLayoutBg() {

        View v = getWindow().getDecorView();
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        Bitmap b = v.getDrawingCache();
        // buildDrawingCache can fail and leave the cache null, for example when the view has no
        // size; the background then stays unchanged.
        if(b != null) {
            Bitmap newBg = blur(b, v);
            voiceLayout.setBackground(new BitmapDrawable(getResources(), newBg));
            b.recycle();
        }
        
        //must rebuild drawing cache
        v.destroyDrawingCache(); 
        v.setDrawingCacheEnabled(false);
    }

    public void voice(View v) {

    }

    /*
     * 个人信息配置跳转
     */
    public void personalInfo(View view) {
        startActivity(new Intent(this, PersonalSetting.class).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Hello and shake are messages without content; showMsg draws them from fixed images and sends
     * them.
     */
    public void sendHello() {
        PpMessage ppMessage = new PpMessage();
        ppMessage.setType("hello");
        showMsg(ppMessage);
    }

    public void sendShake() {
        PpMessage ppMessage = new PpMessage();
        ppMessage.setType("shake");
        showMsg(ppMessage);
    }

    /**
     * Trims the input, so whitespace-only text sends nothing and the field stays as it is.
     */
    private void sendTextMsg() {
        String text = inputMsgEditText.getText().toString().trim();
        // getText().toString() always yields a string, so the emptiness check is what decides
        // whether a message is sent.
        if (text != null && !text.isEmpty()) {
            PpMessage ppMessage = new PpMessage();
            ppMessage.setType("text");
            PpMessageContent c = new PpMessageContent();
            c.setText(text);
            ppMessage.setContent(c);
            showMsg(ppMessage);
            // Clearing the field after sending also resets the counter through the text watcher
            // and hides the send button.
            inputMsgEditText.setText("");
        }
    }

    /**
     * Opens the details of the current chat, passing its id as "id".
     */
    public void chatAction(View v) {
        Intent intent = new Intent();
        intent.putExtra("id", RecentlyManager.getInstance().getCurrentChatId());
        // A one-to-one chat opens ContactDetails; any other chat opens the topic settings.
        if (RecentlyManager.getInstance().isChatWithContact()) {
            // 默认对方
            intent.setClass(this, ContactDetails.class);
            startActivity(intent);
        }
        // 默认群话题
        else {
            intent.setClass(this, TopicSettingActivity.class);
            startActivity(intent);
        }
    }

    public void inputButton(View v) {
        showInputEditText();
    }

    /**
     * Shows the input bar, brings up the keyboard and focuses the field.
     */
    private void showInputEditText() {
        inputMsgEditTextLayout.setVisibility(View.VISIBLE);
        Tools.showIMM(inputMsgEditText);
        inputMsgEditText.requestFocus();
        // The send button reappears only if text was left in the field.
        if (!inputMsgEditText.getText().toString().isEmpty()) {
            inputMsgEditTextBtn.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Hides the keyboard both through InputMethodManager and through Tools.hideIMM, then hides the
     * bar and the send button. Most navigation paths call this first.
     */
    private void hideInputEditText() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputMsgEditText.getWindowToken(), 0);
        
        inputMsgEditTextLayout.setVisibility(View.GONE);
        Tools.hideIMM(inputMsgEditText);
        inputMsgEditTextBtn.setVisibility(View.INVISIBLE);
    }


    /**
     * play message sound
     */
    private void playSound(int soundPoolId) {
        Log.i(TAG, "playSound soundPoolId:" + soundPoolId);
        // 268435455 表示无效的 soundPool id
        if(soundPoolId == SoundManager.INVALID_ID) {
            return;
        }
        
        // Plays only while the bulb-sound setting is on. The arguments follow SoundPool.play's
        // order: left volume 1, right volume 0.5, priority 1, no loop, normal rate.
        if (PpApplication.getInstance().getBulbSound()) {
            PpApplication.getInstance().getSoundPool()
                    .play(soundPoolId, 1, 0.5f, 1, 0, 1);
        }
    }

    /**
     * sliding show left menu
     */
    public void showLeftMenu(View v) {
        hideInputEditText();
        bidirSldingLayout.showLeftMenu();
        ViewGroup.LayoutParams lp = findViewById(R.id.left_menu).getLayoutParams();

        // The main content slides right by exactly the left menu's layout width, revealing the
        // whole menu.
        main_layout.slideRight(lp.width);

    }

    /*
     * send the last message
     */
    public void sendLastMsg(View v) {
        // Replays the remembered last outgoing message through showMsg, so it is drawn and sent
        // again; an image or sound message is uploaded again.
        PpMessage ppMessage = MessageManager.getInstance().getLastMessage();
        if (ppMessage != null) {
            showMsg(ppMessage);
        }
    }

    public void sendBird(View v) {
        PpMessage ppMessage = new PpMessage();
        ppMessage.setType("bird");
        showMsg(ppMessage);
    }

    public void sendPicButton(View v) {
        Intent intent = new Intent();
        intent.setClass(this, CameraActivity.class);
        // The result comes back to onActivityResult under IMAGE_REQUEST_CODE.
        startActivityForResult(intent, IMAGE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than cancel under IMAGE_REQUEST_CODE reads the "path" extra and sends
        // it as a picture.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
            case IMAGE_REQUEST_CODE:
                String path = data.getStringExtra("path");
                sendPic(path);
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds an outgoing image message from the camera path and shows it, which also starts the
     * upload.
     */
    private void sendPic(String path) {
        Log.i(TAG, "sendPic path:" + path);
        PpMessage ppMessage = new PpMessage();
        ppMessage.setType("image");
        ppMessage.setContent(new PpMessageContent());
        // The camera path goes through saveMaxImage; the path it returns is what showMsg decodes
        // for the thumbnail and what the upload reads.
        ppMessage.setLocalFilePath(AsyncBitmapLoader.saveMaxImage(path));

        showMsg(ppMessage);
    }

    
    /**
     * Same flow as updateLoadImage, applied to sound: upload the local recording as an AVFile,
     * store its URL on the message, then queue it. Failures are only logged, and the message is
     * then not queued.
     */
    private void upLoadVoice(final PpMessage ppMessage) {

        Log.i(TAG,"upLoadVoice : " + ppMessage.getLocalFilePath());

        try {
            // The upload name is "Chat-File-" followed by the current chat id.
            final AVFile file = AVFile.withAbsoluteLocalPath("Chat-File-"
                    + RecentlyManager.getInstance().getCurrentChatId(),
                    ppMessage.getLocalFilePath());
            file.saveInBackground(new SaveCallback() {
                public void done(AVException e) {
                    if (e != null) {
                        Log.e(TAG, "upload file fail : " + e.getMessage());
                    } else {
                        // 上传成功
                        Log.i(TAG, "net file path:" + file.getUrl());
                        ppMessage.setFileUrl(file.getUrl());
                        sendMsg(ppMessage);
                    }
                }
            }, new ProgressCallback() {
                public void done(Integer percentDone) {
                    Log.e(TAG, "upload file : " + percentDone);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "upload file fail IOException: " + e);
        }
    }
    
    /**
     * Shows how long ago an incoming message was sent, for five seconds. Timestamps of 0 or less
     * than five minutes old hide the label. Otherwise whole minutes, hours or days are shown,
     * rounded down: 90 minutes is 5,400,000 ms, which is at least oneHour and below oneDay, giving
     * 5,400,000 / 3,600,000 = 1, "1小时前".
     */
    private void showMessageTime(long timestamp) {
    	// Any pending hide is removed first, so each new message restarts the five seconds instead
    	// of being hidden early by an older timer.
    	handler.removeMessages(MSG_HIDE_MESSAGE_TIME);
        long curTime = System.currentTimeMillis();
        long m = curTime - timestamp;
        // A timestamp in the future makes m negative, which also counts as under five minutes and
        // hides the label.
        if(timestamp == 0 || m < 5*oneMinute) {
        	messageTimeLayout.setVisibility(View.GONE);
        }
        else {
        	messageTimeLayout.setVisibility(View.VISIBLE);
	        // Between 5 and 59 minutes the label shows minutes; 7 minutes gives "7分钟前".
	        if(m < oneHour) {
	            messageTimeText.setText(m/oneMinute+"分钟前");
	        }
	        else if(m < oneDay) {
	            messageTimeText.setText(m/oneHour+"小时前");
	        }
	        else {
	            messageTimeText.setText(m/oneDay+"天前");
	        }
	        
	        // The hide is sent as a Runnable under MSG_HIDE_MESSAGE_TIME and runs in the handler's
	        // MSG_SEND_MSG case, since both codes are 9.
	        Message msg = Message.obtain();
	        msg.what = MSG_HIDE_MESSAGE_TIME;
	        msg.obj = new Runnable() {
	            public void run() {
	                messageTimeLayout.setVisibility(View.GONE);
	            }
	        };
	        // After 5000 ms the label hides, unless a newer call removes this message first.
	        handler.sendMessageDelayed(msg, 5000);
        }
        
    }
    
    /**
     * Durations in milliseconds: 60,000 for a minute, 3,600,000 for an hour and 86,400,000 for a
     * day.
     */
    static final long oneMinute = 60*1000;
    static final long oneHour = 60*oneMinute;
    static final long oneDay = 24*oneHour;
}
