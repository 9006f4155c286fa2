// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Set-up of the SDK. It keeps the application context: it sends the real-time broadcasts and holds the
 * device's SDK preferences (current user, installation id).
 */
public class AVOSCloud {
	private static final String TAG = "AVOSCloud";

	static Context applicationContext;
	static boolean debugLog;

	public static void initialize(Context context, String applicationId, String clientKey) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (app != applicationContext) {
			// another device (or a restarted one): its query cache starts empty
			AVQuery.clearAllCachedResults();
		}
		applicationContext = app;
		log("initialize " + applicationId);
	}

	public static void setDebugLogEnabled(boolean enable) {
		debugLog = enable;
	}

	public static void showInternalDebugLog() {
		debugLog = true;
	}

	static SharedPreferences preferences() {
		return applicationContext == null ? null
				: applicationContext.getSharedPreferences("com.avos.avoscloud", Context.MODE_PRIVATE);
	}

	/** Callbacks always run on the main thread, whatever thread called the SDK. */
	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	static void log(String msg) {
		if (debugLog) {
			Log.d(TAG, msg);
		}
	}
}
