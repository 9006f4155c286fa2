/*
 * Chat message model passed between the send path, the receivers and the chat views. payload
 * serialises the wire fields to JSON, and fromPayload rebuilds a received message from that JSON.
 * fromId, groupUserId, localFilePath and the send flag stay local and are set by whoever creates
 * the object. The class is Serializable so MessageManager can pass it as an Intent extra.
 */
package com.garderex.PenPen.chat;

import android.util.Log;

import com.garderex.PenPen.sound.SoundManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 聊天消息。新建的消息是自己发出的（isSend 为 true），从网络收到的（fromPayload）不是。
 * fromId：发送时为当前聊天对象 id（联系人或群组）；收到时为发送者 id，群消息为群组 id，groupUserId 为发送者。
 * 这两个 id 不在网络数据里，由发送方/接收方按会话设置。
 */
public class PpMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "PpMessage";

    private String type;
    /**
     * Defaults to true, so a freshly built message counts as outgoing; fromPayload sets it to
     * false.
     */
    private boolean send = true;
    private PpMessageContent content;
    private String fromId;
    private String toId;
    private String groupUserId;
    private String localFilePath;
    private String fileUrl;
    // 毫秒，新建时为当前时间，收到时为发送方的时间
    private long timestamp = System.currentTimeMillis();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public PpMessageContent getContent() {
        return content;
    }

    public void setContent(PpMessageContent content) {
        this.content = content;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getGroupUserId() {
        return groupUserId;
    }

    public void setGroupUserId(String groupUserId) {
        this.groupUserId = groupUserId;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSoundId() {
        return SoundManager.getSoundId(this);
    }

    /**
     * 网络传输的内容（json）：{"type":..,"timestamp":..,"toId":..,"fileUrl":..,"content":{..}}，
     * 空的字段不写；打招呼、摇一摇、小鸟没有 content。
     */
    public String payload() {
        JSONObject o = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null type, toId or fileUrl is
            // left out. timestamp is always written.
            o.put("type", type);
            o.put("timestamp", timestamp);
            o.put("toId", toId);
            o.put("fileUrl", fileUrl);
            if (content != null) {
                o.put("content", content.toJson());
            }
        } catch (JSONException e) {
            Log.e(TAG, "payload error:" + e);
        }
        return o.toString();
    }

    /**
     * 解析收到的 payload，得到的消息 isSend 为 false；不是 json 时返回 null。
     */
    public static PpMessage fromPayload(String payload) {
        try {
            JSONObject o = new JSONObject(payload);
            PpMessage m = new PpMessage();
            m.send = false;
            // optString with a null fallback leaves missing keys null instead of an empty string.
            m.type = o.optString("type", null);
            // A missing timestamp becomes 0 rather than the receive time, because this overwrites
            // the field's default.
            m.timestamp = o.optLong("timestamp");
            m.toId = o.optString("toId", null);
            m.fileUrl = o.optString("fileUrl", null);
            // Without a content object, as for greetings, shakes and birds, content stays null, so
            // readers of getContent must allow for that.
            JSONObject c = o.optJSONObject("content");
            if (c != null) {
                m.content = PpMessageContent.fromJson(c);
            }
            return m;
        } catch (JSONException e) {
            Log.e(TAG, "fromPayload error:" + e + " payload:" + payload);
            return null;
        }
    }
}
