/*
 * Shows the terms page: a title bar with a cancel icon and the terms title, and a WebView that
 * loads the address held in the default_contract_url string resource.
 */
package com.garderex.PenPen.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garderex.PenPen.R;

/**
 * 服务条款
 */
public class ContractActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contract_layout);
        ImageView leftIcon = (ImageView) this.findViewById(R.id.left_icon);
        leftIcon.setImageResource(R.drawable.cancel);
        findViewById(R.id.right_title).setVisibility(View.GONE);
        findViewById(R.id.right_icon).setVisibility(View.GONE);

        TextView title = (TextView) this.findViewById(R.id.title);
        title.setText(this.getString(R.string.item_user_treaty));

        WebView webView = (WebView)findViewById(R.id.web);
        // Loading runs asynchronously after onCreate returns; no WebViewClient is set, so link
        // taps get the WebView's default handling.
        webView.loadUrl(getString(R.string.default_contract_url));

    }

}
