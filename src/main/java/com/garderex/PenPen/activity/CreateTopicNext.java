/*
 * Second step of topic creation that only sets up its header bar: the back and right icons are
 * hidden, the right title shows the confirm label, and the title shows the next-step label.
 */
package com.garderex.PenPen.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garderex.PenPen.R;

public class CreateTopicNext extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_topic_next);

        View leftView = findViewById(R.id.left_icon);
        leftView.setVisibility(View.GONE);

        TextView rightView = (TextView) findViewById(R.id.right_title);
        rightView.setText(getString(R.string.create_topic_next_confirm));

        View rightIcon = findViewById(R.id.right_icon);
        rightIcon.setVisibility(View.GONE);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.next_title));
    }
}
