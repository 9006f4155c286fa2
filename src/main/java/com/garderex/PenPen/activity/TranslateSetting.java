/*
 * Shows a settings screen with three speech-language rows and marks the stored choice with its
 * bulb icon. A tap moves the mark to the tapped row and stores the matching constant through
 * PpApplication. The stored value is read back as a position in the row list, so the order in
 * which onCreate adds rows must match the values that setLan receives.
 */
package com.garderex.PenPen.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.R;

import java.util.ArrayList;

public class TranslateSetting extends BaseActivity implements View.OnClickListener {
    private ArrayList<RelativeLayout> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speech_translate);

        ((ImageView) findViewById(R.id.left_icon)).setImageResource(R.drawable.cancel);
        findViewById(R.id.right_title).setVisibility(View.GONE);
        findViewById(R.id.right_icon).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.setting_activity_title));

        items = new ArrayList<RelativeLayout>();
        items.add((RelativeLayout)findViewById(R.id.mandarin));  // 普通话
        items.add((RelativeLayout)findViewById(R.id.cantonese)); // 广东话
        items.add((RelativeLayout)findViewById(R.id.sichuan));   // 四川话

        // 设置监听事件
        for(RelativeLayout view : items){
            view.setOnClickListener(this);
        }
        // 初始化选择项
        int lan = PpApplication.getInstance().getLan();
        // getLan() must be 0, 1 or 2 here, or get() throws; for example 1 lights the cantonese
        // row, the second one added above.
        items.get(lan).findViewById(R.id.bulb_icon).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

        // Clears the mark from every visible row before showing it on the tapped one, so only one
        // row stays lit.
        for(RelativeLayout view : items){
            if(view.isShown()){
                view.findViewById(R.id.bulb_icon).setVisibility(View.INVISIBLE);
            }
        }
        v.findViewById(R.id.bulb_icon).setVisibility(View.VISIBLE);

        // Stays MANDARIN if the clicked view's id matches none of the three cases.
        int  type = PpApplication.MANDARIN;  // 语音的类型
        switch (v.getId()){
            case R.id.mandarin:
                type = PpApplication.MANDARIN;
                break;
            case R.id.cantonese:
                type = PpApplication.CANTONESE;
                break;
            case R.id.sichuan:
                type = PpApplication.SICHUAN;
                break;
        }

        PpApplication.getInstance().setLan(type);

    }
}
