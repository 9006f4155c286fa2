// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;

/** Analytics: a plain stand-in, nothing is collected. */
public class AVAnalytics {
	public static void enableCrashReport(Context context, boolean enable) {
	}

	public static void trackAppOpened(Intent intent) {
	}
}
