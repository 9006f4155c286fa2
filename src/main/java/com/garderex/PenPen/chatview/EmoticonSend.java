/*
 * Builds a detached view for an emoticon message, sized from the message's power, for the caller
 * to draw.
 */
package com.garderex.PenPen.chatview;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garderex.PenPen.activity.Constant;
import com.garderex.PenPen.chat.PpMessage;
import com.garderex.PenPen.chat.PpMessageContent;
import com.garderex.PenPen.utils.UtilsDisplay;

/**
 * 发出的表情消息的 View，只用来画成 Drawable，不加到窗口上.
 */
public class EmoticonSend {
    private static final String TAG = "EmoticonSend";

    private Context context;

    public EmoticonSend(Context context) {
        this.context = context;
    }

    /**
     * 表情按 power 放大，与选择时按住的放大一致：1.4 倍到 3.5 倍，即 DEFAULT_EMOTICON_SIZE 的 1 到 2.5 倍。
     * 尺寸写在子 View 的 LayoutParams 里，无论怎样测量都不变.
     */
    public View getView(PpMessage ppMessage) {
        PpMessageContent content = ppMessage.getContent();
        int index = content.getIndex() - 1; // 第一个表情是 1
        // The factor rises linearly from 1 at power 0 to 2.5 at power 2000. For example, power
        // 1000 gives 1 + 1.5 * 1000 / 2000 = 1.75 times the scaled default size.
        int size = (int) (Constant.DEFAULT_EMOTICON_SIZE * UtilsDisplay.getScaledDensity()
                * (1 + 1.5f * content.getPower() / 2000));
        Log.i(TAG, "getView index:" + index + " size:" + size);
        ImageView imageView = new ImageView(context);
        // The table holds 10 emoticons per row, so index 23 (emoticon 24) reads row 2, column 3.
        imageView.setImageResource(Constant.EmoticonArray[index / 10][index % 10]);
        FrameLayout layout = new FrameLayout(context);
        layout.addView(imageView, new FrameLayout.LayoutParams(size, size));
        return layout;
    }
}
