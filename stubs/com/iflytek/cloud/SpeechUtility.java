/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechUtility (not served by any registry).
 * Speech recognition is a cloud service that can't be had; there is no engine to initialise.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

public class SpeechUtility {
	private static final String TAG = "SpeechUtility";

	public static SpeechUtility createUtility(Context context, String params) {
		Log.i(TAG, "createUtility " + params);
		return new SpeechUtility();
	}
}
