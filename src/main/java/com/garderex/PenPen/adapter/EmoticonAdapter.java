/*
 * Supplies three pages of an emoticon panel, each inflated from one layout with ten emoticon
 * images plus a voice button and a record button. The button listeners come from MainActivity
 * through the two setters. Each getView attaches whatever listeners are set at that moment. Which
 * emoticons appear on a page is looked up in Constant's tables by page position.
 */
package com.garderex.PenPen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garderex.PenPen.MainActivity;
import com.garderex.PenPen.R;
import com.garderex.PenPen.activity.Constant;
import com.garderex.PenPen.viewflow.EmoticonButtonImageView;

public class EmoticonAdapter extends BaseAdapter {
    private static final String TAG = "EmoticonAdapter";

    private Context context;
    private MainActivity.BtnVoiceOnLongClickListener voiceLongClickListener;
    private MainActivity.BtnVoiceOnTouchListener voiceTouchListener;
    private MainActivity.BtnRecordOnLongClickListener recordLongClickListener;
    private MainActivity.BtnRecordOnTouchListener recordTouchListener;
    private ScaleAnimation scaleAnimation = null;
    private LayoutInflater mInflater;
    private int[] imageViewIds = {R.id.imageView11, R.id.imageView12, R.id.imageView13, R.id.imageView14, R.id.imageView15,
            R.id.imageView21, R.id.imageView22, R.id.imageView23, R.id.imageView24, R.id.imageView25};
    /**
     * Shared across pages and overwritten on each getView, so it holds the ten views of the page
     * built last.
     */
    private EmoticonButtonImageView[] imageViews;

    public EmoticonAdapter(Context context) {
        this.context = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageViews = new EmoticonButtonImageView[10];
    }

    public void setVoiceBtnListener(MainActivity.BtnVoiceOnLongClickListener l, MainActivity.BtnVoiceOnTouchListener touch) {
        voiceLongClickListener = l;
        voiceTouchListener = touch;
    }

    public void setRecordBtnListener(MainActivity.BtnRecordOnLongClickListener l, MainActivity.BtnRecordOnTouchListener touch) {
        recordLongClickListener = l;
        recordTouchListener = touch;
    }

    @Override
    public int getCount() {
        // Always three pages; getItem returns null because pages carry no data item.
        return 3;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * item 的View
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.emoticon_layout, null);
        }

        ImageView voiceButton = (ImageView) convertView.findViewById(R.id.imageViewButton3);
        // Listeners are reattached on every call, so a recycled page picks up the ones currently
        // set.
        voiceButton.setOnLongClickListener(voiceLongClickListener);
        voiceButton.setOnTouchListener(voiceTouchListener);

        ImageView recordButton = (ImageView) convertView.findViewById(R.id.imageViewButton4);
        recordButton.setOnLongClickListener(recordLongClickListener);
        recordButton.setOnTouchListener(recordTouchListener);

        // imageViewIds holds the two rows of five slots, and i walks all ten in that order.
        for (int i = 0; i < imageViewIds.length; i++) {
            // findViewById必须在InflaterView之后调用
            imageViews[i] = (EmoticonButtonImageView) convertView.findViewById(imageViewIds[i]);
            // EmoticonViewArray holds 1-based numbers. For example, 23 becomes index 22, which
            // picks EmoticonArray[2][2], and 22 is stored as the view's tag.
            int index = Constant.EmoticonViewArray[position][i] - 1;
            imageViews[i].setImageResource(Constant.EmoticonArray[index / 10][index % 10]);
            imageViews[i].setTag(index);
        }
        return convertView;
    }
}
