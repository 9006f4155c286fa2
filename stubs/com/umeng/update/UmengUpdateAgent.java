/*
 * Stand-in for Umeng update's com.umeng.update.UmengUpdateAgent (not served by any registry).
 * There is no update server: every check answers the listener, on the main thread, that there is
 * no newer version.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";

	/** 没有更新 */
	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener listener;

	/** 没有更新服务器，是否只在 WiFi 下检查都是同一个答案 */
	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	/** 检查更新；答案在主线程交给回答时设置的监听器 */
	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "no newer version");
				if (listener != null) {
					listener.onUpdateReturned(STATUS_NO_UPDATE, null);
				}
			}
		});
	}

	/** 只在有新版本时调用，替身不会有新版本 */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
		Log.i(TAG, "showUpdateDialog");
	}
}
