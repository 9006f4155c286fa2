/*
 * Forwards system screen-on and screen-off broadcasts to one listener. requestScreenStateUpdate
 * stores the listener and registers the receiver on the given context, and stopScreenStateUpdate
 * unregisters it. stop must follow a matching request, because unregistering a receiver that isn't
 * registered throws IllegalArgumentException.
 */
package com.garderex.PenPen.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 监听屏幕点亮和关闭
 */
public class ScreenObserver {
	private static final String TAG = "ScreenObserver";

	private Context mContext;
	private ScreenStateListener mListener;

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();
	}

	private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive:" + intent.getAction());
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				mListener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				mListener.onScreenOff();
			}
		}
	};

	public ScreenObserver(Context context) {
		mContext = context;
	}

	public void requestScreenStateUpdate(ScreenStateListener listener) {
		// The listener is set before registering, so the first broadcast already has one to call.
		mListener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mContext.registerReceiver(mScreenReceiver, filter);
	}

	public void stopScreenStateUpdate() {
		mContext.unregisterReceiver(mScreenReceiver);
	}
}
