/*
 * Routes incoming messages either to the open chat or into per-target unread lists, and tells the
 * screens through broadcasts. ChatSession feeds receiveMsg, and showUnReadMsg replays what was
 * held for one id. Two maps stay in step: one holds the messages and the other holds each list's
 * size, both keyed by contact objectId or group id.
 */
package com.garderex.PenPen.manager;

import android.content.Intent;
import android.util.Log;

import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.activity.Constant;
import com.garderex.PenPen.chat.PpMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收到的消息：正在聊天的对象直接显示，其它对象的存为未读，打开该聊天时再显示。
 * 未读数的 map 始终是同一个对象（MainActivity 保存它），只在原地修改。
 */
public class MessageManager {
    private static final String TAG = "MessageManager";

    private static MessageManager instance = null;

    // 最后发送的消息
    private PpMessage lastMessage = null;

    // 未读消息数，key 为联系人 objectId 或群组 id
    private Map<String, Integer> unReadMsgCountMap = new HashMap<String, Integer>();

    // 未读消息
    private Map<String, List<PpMessage>> unReadMsgMap = new HashMap<String, List<PpMessage>>();

    private MessageManager() {
    }

    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    public void setLastMessage(PpMessage ppMessage) {
        lastMessage = ppMessage;
    }

    public PpMessage getLastMessage() {
        return lastMessage;
    }

    public Map<String, Integer> getUnReadMsgCountMap() {
        return unReadMsgCountMap;
    }

    /**
     * 收到消息：正在聊天的对象立即显示，否则计为未读
     */
    public void receiveMsg(String chatId, PpMessage ppMessage) {
        // Shown at once only when isChat is true and the id matches the current chat; otherwise
        // the message is held as unread.
        if (PpApplication.getInstance().isChat()
                && chatId.equals(RecentlyManager.getInstance().getCurrentChatId())) {
            sendShowMsgBc(ppMessage);
        } else {
            List<PpMessage> list = unReadMsgMap.get(chatId);
            if (list == null) {
                list = new ArrayList<PpMessage>();
                unReadMsgMap.put(chatId, list);
            }
            list.add(ppMessage);
            // The count is set to the list size rather than incremented, so after this call it
            // equals the list length. For example, a third held message for u1 sets the count to
            // 3.
            unReadMsgCountMap.put(chatId, list.size());
            Log.i(TAG, "unread " + chatId + ":" + list.size());
            sendUnReadCountBc();
        }
    }

    /**
     * 显示该聊天对象的未读消息并清除其未读数；chatId 为 null 时不显示，只计数
     */
    public void showUnReadMsg(String chatId) {
        if (chatId == null) {
            return;
        }
        // Removed before broadcasting, so the held messages are replayed only once, in arrival
        // order, after the count broadcast.
        List<PpMessage> list = unReadMsgMap.remove(chatId);
        if (list != null) {
            unReadMsgCountMap.remove(chatId);
            sendUnReadCountBc();
            for (PpMessage ppMessage : list) {
                sendShowMsgBc(ppMessage);
            }
        }
    }

    public void clearAllUnreadMessages() {
        unReadMsgMap.clear();
        unReadMsgCountMap.clear();
        sendUnReadCountBc();
    }

    private void sendShowMsgBc(PpMessage ppMessage) {
        Intent intent = new Intent(Constant.CHATMESSAGE_RECEIVER_BROADCAST);
        // PpMessage is Serializable, which lets it travel as an Intent extra.
        intent.putExtra("ppMessage", ppMessage);
        PpApplication.getInstance().getApplicationContext().sendBroadcast(intent);
    }

    private void sendUnReadCountBc() {
        Intent intent = new Intent(Constant.UPREADER_MESSAGE_RECEIVER_BROADCAST);
        PpApplication.getInstance().getApplicationContext().sendBroadcast(intent);
    }
}
