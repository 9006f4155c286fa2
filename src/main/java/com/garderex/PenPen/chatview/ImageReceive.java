/*
 * Inflates the received-image layout and fills it with the thumbnail decoded from the message's
 * Base64 text, sized by ImageSend.setImage.
 */
package com.garderex.PenPen.chatview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.garderex.PenPen.R;
import com.garderex.PenPen.chat.PpMessage;
import com.garderex.PenPen.utils.AsyncBitmapLoader;

/**
 * 收到的图片消息的 View：气泡里是消息带来的缩略图，下面是发送者的名字和头像
 * （groupLayout 里的 chatName、chatIcon，由 MainActivity.handlerReceiveTail 填写），
 * 只用来画成 Drawable，不加到窗口上.
 */
public class ImageReceive {
    private LayoutInflater flater;

    public ImageReceive(Context context) {
        flater = LayoutInflater.from(context);
    }

    public View getView(PpMessage ppMessage) {
        View view = flater.inflate(R.layout.chatview_image_receive, null);
        // setImage reads the bitmap's width and height, so the thumbnail must decode to a non-null
        // bitmap.
        ImageSend.setImage((ImageView) view.findViewById(R.id.imageMessage),
                AsyncBitmapLoader.StringToBitMap(ppMessage.getContent().getThumbnail()));
        return view;
    }
}
