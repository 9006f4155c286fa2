/*
 * Inflates the sent-image layout with the bitmap loaded from the message's local file. setImage,
 * shared with ImageReceive, scales any bitmap to fit the bubble.
 */
package com.garderex.PenPen.chatview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garderex.PenPen.R;
import com.garderex.PenPen.activity.Constant;
import com.garderex.PenPen.chat.PpMessage;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.utils.UtilsDisplay;

/**
 * 发出的图片消息的 View（气泡里是本地图片），只用来画成 Drawable，不加到窗口上.
 */
public class ImageSend {
    private static final String TAG = "ImageSend";

    private LayoutInflater flater;

    public ImageSend(Context context) {
        flater = LayoutInflater.from(context);
    }

    public View getView(PpMessage ppMessage) {
        Log.i(TAG, "getView file:" + ppMessage.getLocalFilePath());
        View view = flater.inflate(R.layout.chatview_image_send, null);
        setImage((ImageView) view.findViewById(R.id.imageMessage),
                AsyncBitmapLoader.getLoacalBitmap(ppMessage.getLocalFilePath()));
        return view;
    }

    /**
     * 图片按原比例缩放到长边为 DEFAULT_IMAGE_MAX_SIZE，四周留 DEFAULT_OFFSET 的边框；
     * 尺寸写在 LayoutParams 里，无论怎样测量都不变.
     */
    static void setImage(ImageView imageView, Bitmap bitmap) {
        float density = UtilsDisplay.getScaledDensity();
        // The scale fits the longer side to DEFAULT_IMAGE_MAX_SIZE times density, and the other
        // side keeps the ratio. For example, a 1000 by 500 bitmap ends up twice as wide as it is
        // high, with the width at the maximum.
        float scale = Constant.DEFAULT_IMAGE_MAX_SIZE * density
                / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int offset = (int) (Constant.DEFAULT_OFFSET * density);
        imageView.setPadding(offset, offset, offset, offset);
        // Changes the existing LayoutParams in place without calling setLayoutParams. The view
        // must therefore come from an inflated layout that gave it params, and the new size
        // applies at the next layout.
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = (int) (bitmap.getWidth() * scale) + 2 * offset;
        params.height = (int) (bitmap.getHeight() * scale) + 2 * offset;
        imageView.setImageBitmap(bitmap);
    }
}
