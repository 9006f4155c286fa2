/*
 * Message payload, written to and read from the nested content object of PpMessage's JSON. toJson
 * writes the eight fields. fromJson reads them back with defaults, so a missing number becomes 0
 * and a missing string becomes null.
 */
package com.garderex.PenPen.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 消息内容：文字、事件说明、语音时长（秒）、图片缩略图（Base64）及原图宽高、表情序号（从 1 开始）和力度（0~2000）。
 * 随 PpMessage 一起放进 Intent，所以可序列化。
 */
public class PpMessageContent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;
    private String note;
    private float duration;
    private String thumbnail;
    private int width;
    private int height;
    private int power;
    private int index;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getNote() {
        return note;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    // 网络传输格式，空的字段不写
    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // put with a null string removes the key, so a null text, note or thumbnail is left out.
        // Numeric fields are always written, zeros included.
        o.put("text", text);
        o.put("note", note);
        o.put("duration", duration);
        o.put("thumbnail", thumbnail);
        o.put("width", width);
        o.put("height", height);
        o.put("power", power);
        o.put("index", index);
        return o;
    }

    static PpMessageContent fromJson(JSONObject o) {
        PpMessageContent c = new PpMessageContent();
        c.text = o.optString("text", null);
        c.note = o.optString("note", null);
        // The fallback is 0 so a missing duration reads as 0 seconds instead of optDouble's
        // default of NaN.
        c.duration = (float) o.optDouble("duration", 0);
        c.thumbnail = o.optString("thumbnail", null);
        // optInt defaults to 0, so a missing width, height, power or index reads as 0.
        c.width = o.optInt("width");
        c.height = o.optInt("height");
        c.power = o.optInt("power");
        c.index = o.optInt("index");
        return c;
    }
}
