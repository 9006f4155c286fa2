/*
 * Reuses one shared Toast, created with the application context, so a new message replaces the
 * text on screen instead of queuing; each message is also logged at info level.
 */
package com.garderex.PenPen.utils;

import android.util.Log;
import android.widget.Toast;

import com.garderex.PenPen.PpApplication;

public class MyToast {
	private static Toast toast;

	public static void showInMainThread(String TAG, String msg) {
		Log.i(TAG, msg);
		if(toast==null){
			toast = Toast.makeText(PpApplication.getInstance().getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
		}else{
			toast.setText(msg);
		}
		toast.show();
	}
}
