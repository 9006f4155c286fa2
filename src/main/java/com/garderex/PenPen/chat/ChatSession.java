/*
 * Wraps the logged-in user's realtime Session and routes incoming traffic. open creates the
 * current wrapper for a peer id and opens it with no watched peers; close clears the wrapper and
 * closes the session. The two receiver classes get events for any session in the process. They use
 * isCurrent to check that the peer id matches the current wrapper, then pass messages to
 * receiveMsg. receiveMsg parses the payload, updates recent order and unread state, and shows a
 * notification unless the target is muted.
 */
package com.garderex.PenPen.chat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.avos.avoscloud.AVGroupMessageReceiver;
import com.avos.avoscloud.AVMessage;
import com.avos.avoscloud.AVMessageReceiver;
import com.avos.avoscloud.Group;
import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionManager;
import com.garderex.PenPen.activity.Constant;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.MessageManager;
import com.garderex.PenPen.manager.RecentlyManager;
import com.garderex.PenPen.notification.PpNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前用户的实时聊天会话。getCurrentSession() 在 open 之前和 close 之后为 null。
 * 收到的消息只处理当前会话的（同一进程里可能有其他用户的会话）。
 */
public class ChatSession {
    private static final String TAG = "ChatSession";

    /**
     * Replaced on each open. The receivers compare against it, so events for any other peer id are
     * ignored.
     */
    private static ChatSession currentSession = null;

    private Session session;

    private ChatSession(Session session) {
        this.session = session;
    }

    public static ChatSession getCurrentSession() {
        return currentSession;
    }

    public static void open(String selfId) {
        Log.i(TAG, "open session:" + selfId);
        currentSession = new ChatSession(SessionManager.getInstance(selfId));
        // The list is empty, so no peers are watched at open; watchPeers adds them.
        currentSession.session.open(new ArrayList<String>());
    }

    public void close() {
        Log.i(TAG, "close session:" + session.getSelfPeerId());
        // Cleared first, so from this point isCurrent is false for this peer id and the receivers
        // drop its events.
        currentSession = null;
        session.close();
    }

    public boolean isOpen() {
        return session.isOpen();
    }

    // 已连接才能发送
    public boolean canSend() {
        return session.isOpen();
    }

    public void watchPeers(List<String> peerIds) {
        session.watchPeers(peerIds);
    }

    public boolean isWatching(String peerId) {
        return session.isWatching(peerId);
    }

    public void sendMessage(AVMessage msg) {
        session.sendMessage(msg);
    }

    public Group getGroup(String groupId) {
        return session.getGroup(groupId);
    }

    private static boolean isCurrent(String selfId) {
        // False when no session is open; otherwise compares the peer id with the current session's
        // own id.
        return currentSession != null
                && currentSession.session.getSelfPeerId().equals(selfId);
    }

    // 会话状态改变，通知界面更新网络状态
    private static void sendSessionStatusBc(Context context) {
        context.sendBroadcast(new Intent(Constant.RECEIVE_MESSAGE_BROADCAST));
    }

    /**
     * 收到消息：chatId 为联系人 objectId（个人消息，即发送者）或群组 id（群组消息，groupUserId 为发送者）。
     * 更新最近聊天顺序，交给 MessageManager 显示或计为未读，并发通知（PpNotification 只在后台且没有全局静音时显示，
     * 这里再跳过设为免打扰的好友和话题）。不认识的对象和解析不了的消息丢弃。
     */
    private static void receiveMsg(String chatId, String groupUserId, AVMessage msg) {
        // For a personal message chatId is the sender; for a group message it is the group id. For
        // example, group g1 with sender u1 gives fromId g1 and groupUserId u1.
        PpMessage ppMessage = PpMessage.fromPayload(msg.getMessage());
        Object object = RecentlyManager.getInstance().getObjectById(chatId);
        if (ppMessage == null || object == null) {
            Log.e(TAG, "drop msg of chat:" + chatId + " object:" + object);
            return;
        }
        ppMessage.setFromId(chatId);
        ppMessage.setGroupUserId(groupUserId);

        // Recent order is updated for every accepted message, whether it is shown at once or kept
        // as unread.
        RecentlyManager.getInstance().updateByObjectWhoRecvMsg(chatId);
        MessageManager.getInstance().receiveMsg(chatId, ppMessage);

        // Anything that is not a PpContact is treated as a PpGroup. A contact's mute flag is read
        // from its PpFriend.
        boolean isMute = object instanceof PpContact
                ? ((PpContact) object).getPpFriend().isMuteNotify()
                : ((PpGroup) object).isSilent();
        if (!isMute) {
            PpNotification.show(object, ppMessage);
        }
    }

    public static class MsgReceiver extends AVMessageReceiver {
        @Override
        public void onSessionOpen(Context context, Session session) {
            Log.i(TAG, "onSessionOpen:" + session.getSelfPeerId());
            // Only the current user's session triggers the status broadcast.
            if (isCurrent(session.getSelfPeerId())) {
                sendSessionStatusBc(context);
            }
        }

        @Override
        public void onSessionPaused(Context context, Session session) {
            Log.i(TAG, "onSessionPaused:" + session.getSelfPeerId());
            if (isCurrent(session.getSelfPeerId())) {
                sendSessionStatusBc(context);
            }
        }

        @Override
        public void onMessage(Context context, Session session, AVMessage msg) {
            if (!isCurrent(session.getSelfPeerId())) {
                return;
            }
            Log.i(TAG, "onMessage from:" + msg.getFromPeerId());
            // A personal message passes a null groupUserId, which is what sets it apart from a
            // group message.
            receiveMsg(msg.getFromPeerId(), null, msg);
        }
    }

    public static class GroupMsgReceiver extends AVGroupMessageReceiver {
        @Override
        public void onMessage(Context context, Group group, AVMessage msg) {
            if (!isCurrent(group.getSelfPeerId())) {
                return;
            }
            Log.i(TAG, "onMessage group:" + group.getGroupId() + " from:" + msg.getFromPeerId());
            // The group id becomes the chat id, and the sender's peer id becomes groupUserId.
            receiveMsg(group.getGroupId(), msg.getFromPeerId(), msg);
        }
    }
}
