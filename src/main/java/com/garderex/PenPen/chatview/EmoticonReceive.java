/*
 * Subclass that keeps EmoticonSend's drawing unchanged, giving received emoticons their own type.
 */
package com.garderex.PenPen.chatview;

import android.content.Context;

/**
 * 收到的表情消息的 View：与发出的画法相同（表情消息不带发送者的名字和头像）.
 */
public class EmoticonReceive extends EmoticonSend {

    public EmoticonReceive(Context context) {
        super(context);
    }
}
