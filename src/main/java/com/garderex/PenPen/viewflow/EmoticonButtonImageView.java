/*
 * Turns an image view into an emoticon button whose hold time becomes a "power" value. On press, a
 * scale animation starts and the handler begins a loop that raises power by 100 every 100 ms while
 * isZoom stays true. On release, the button broadcasts an emoticon message carrying the view's tag
 * index and the capped power. The touch listener and the handler share power and isZoom, and the
 * handler decides when the animation stops.
 */
package com.garderex.PenPen.viewflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.chat.PpMessage;
import com.garderex.PenPen.chat.PpMessageContent;
import com.garderex.PenPen.manager.RecentlyManager;

public class EmoticonButtonImageView extends ImageView implements View.OnTouchListener {

    private static final String TAG = "EmoticonButtonImageView";
    private ScaleAnimation scaleAnimation = null;
    private int power = 0;
    private boolean isZoom = true;

    /**
     * Each tick stores the value it was given and schedules the next one 100 ms later with 100
     * more, so after n ticks power is 100n. Once isZoom is false, the next tick ends the loop and
     * the animation.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "handlerMessage isZoom:" + isZoom);
            if (isZoom) {
                power = (Integer) msg.obj;
                Message message = new Message();
                message.what = 0;
                message.obj = power + 100;
                handler.sendMessageDelayed(message, 100);
            } else {
                stopAnimation();
            }
        }
    };

    public EmoticonButtonImageView(Context context) {
        super(context);

        init(context);
    }

    public EmoticonButtonImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public EmoticonButtonImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        init(context);
    }

    /**
     * Removing pending what=0 messages breaks the power loop before the animation is cleared.
     */
    private void stopAnimation() {
        handler.removeMessages(0);
        clearAnimation();
        scaleAnimation.cancel();
    }

    private void init(Context context) {
        setOnTouchListener(this);

        // Grows the view from 1.4x to 3.5x about its centre over two seconds, and the fill flags
        // keep the scale applied until clearAnimation.
        scaleAnimation = new ScaleAnimation(1.4f, 3.5f, 1.4f, 3.5f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(2000); // 2 秒
        scaleAnimation.setFillBefore(true);
        scaleAnimation.setFillAfter(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.i(TAG, "onTouch " + event.getAction());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            power = 0;
            isZoom = true;
            v.startAnimation(scaleAnimation);
            Message message = new Message();
            message.what = 0;
            message.obj = 100;
            // The first tick comes 100 ms after the press, so power stays 0 until then.
            handler.sendMessageDelayed(message, 100);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A release before the first tick leaves the animation running until that tick sees
            // isZoom false. Later releases stop it at once.
            if (power < 100) {
                isZoom = false;
            } else {
                stopAnimation();
            }
            // The view's tag must hold an Integer position, since it is unboxed here.
            send(v, (Integer) getTag());
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            power = 0;
            isZoom = false;
            stopAnimation();
        }

        // Returning true consumes ACTION_DOWN, so the later UP and CANCEL events reach this
        // listener.
        return true;
    }

    private void send(View v, int position) {
        PpMessage ppMessage = new PpMessage();
        String toId = RecentlyManager.getInstance().getCurrentChatId();
        if (toId != null) {
            ppMessage.setToId(toId);
        }
        ppMessage.setType("emoticon");
        PpMessageContent content = new PpMessageContent();
        // The cap at 2000 equals 20 ticks, about two seconds of holding, the length of the
        // animation.
        if (power > 2000) {
            power = 2000;
        }
        content.setPower(power);
        ppMessage.setSend(true);
        content.setIndex(position + 1); // 第一个表情是 1
        ppMessage.setContent(content);
        Log.i(TAG, "send position:" + position + " tag:" + v.getTag() +
                " toId:" + toId);
        // Receivers must listen for this action and read the message from the "ppMessage" extra.
        Intent intent = new Intent("av_message_send");
        Bundle bundle = new Bundle();
        bundle.putSerializable("ppMessage", ppMessage);
        intent.putExtras(bundle);
        PpApplication.getInstance().getApplicationContext().sendBroadcast(intent);
    }
}
