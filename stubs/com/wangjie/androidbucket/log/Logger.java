/*
 * Stand-in for AndroidBucket's com.wangjie.androidbucket.log.Logger (not served by any registry).
 * The app only initialises it (with null, the default configuration); logs go to logcat.
 */
package com.wangjie.androidbucket.log;

import android.util.Log;

public class Logger {
	private static final String TAG = "Logger";

	public static void initLogger(Object config) {
		Log.i(TAG, "initLogger " + config);
	}
}
