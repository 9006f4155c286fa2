/*
 * Base for the app's screens. Each instance registers a receiver for the logout broadcast in
 * onCreate and removes it in onDestroy. Resume and pause are reported to the Umeng analytics
 * agent, and the title bar buttons get default handlers. Subclasses must call super.onCreate,
 * because onDestroy unregisters the receiver and unregistering a receiver that was never
 * registered throws.
 */
package com.garderex.PenPen.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

/**
 * 所有界面的基类：友盟统计，收到退出登录广播时关闭界面，标题栏左右按钮的默认处理。
 */
public abstract class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";

    /**
     * There is one receiver per screen instance, so a single logout broadcast finishes every
     * screen of this class that is still registered.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "logout, finish " + BaseActivity.this);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(logoutReceiver, new IntentFilter(Constant.LOGOUT_BROADCAST));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }

    /**
     * 标题栏右边按钮，由需要的界面覆盖
     */
    public void next(View v) {
    }

    /**
     * 标题栏左边按钮：返回
     */
    public void actionBarleftButton(View v) {
        finish();
    }
}
