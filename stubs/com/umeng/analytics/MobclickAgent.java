/*
 * Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent (not served by any registry).
 * A plain stand-in: the analytics service can't be had, so nothing is recorded or sent.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void setDebugMode(boolean debugMode) {
	}

	public static void setSessionContinueMillis(long millis) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
