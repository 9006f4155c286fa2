// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import android.util.Log;

/** Logging to logcat. */
public class LogUtil {
	public static class log {
		public static void d(String tag, String msg) {
			Log.d(tag, msg);
		}

		public static void e(String msg) {
			Log.e("AVOSCloud", msg);
		}

		/** The exception may be null. */
		public static void e(String tag, Exception e) {
			Log.e(tag, String.valueOf(e), e);
		}
	}
}
