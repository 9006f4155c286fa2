/*
 * Shows the about screen: it sets up the title bar with a back icon on the left and both
 * right-side controls hidden, sets the title, and fills the version line from the current version
 * name.
 */
package com.garderex.PenPen.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garderex.PenPen.R;
import com.garderex.PenPen.utils.Tools;

/**
 * 关于：应用名称和版本
 */
public class About extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ImageView leftIcon = (ImageView) findViewById(R.id.left_icon);
        leftIcon.setImageResource(R.drawable.back);
        findViewById(R.id.right_title).setVisibility(View.GONE);
        findViewById(R.id.right_icon).setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.item_about));

        TextView version = (TextView) findViewById(R.id.about_version);
        // about_version is a format string with one argument, here the current version name.
        version.setText(getString(R.string.about_version, Tools.getCurrentVersionName()));
    }
}
