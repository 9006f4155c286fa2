/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechRecognizer (not served by any registry).
 * Speech recognition is a cloud service that can't be had: a plain stand-in that listens to
 * nothing and, once listening stops, reports the end of speech and then that no service answered.
 * Callbacks arrive on the main thread.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SpeechRecognizer {
	private static final String TAG = "SpeechRecognizer";

	/** 无法连接服务 */
	private static final int ERROR_NO_NETWORK = 20001;

	private Handler handler = new Handler(Looper.getMainLooper());
	private RecognizerListener listener;

	public static SpeechRecognizer createRecognizer(Context context, final InitListener initListener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (initListener != null) {
			recognizer.handler.post(new Runnable() {
				@Override
				public void run() {
					initListener.onInit(ErrorCode.SUCCESS);
				}
			});
		}
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		Log.d(TAG, "setParameter " + key + "=" + value);
		return true;
	}

	public int startListening(final RecognizerListener listener) {
		this.listener = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBeginOfSpeech();
			}
		});
		return ErrorCode.SUCCESS;
	}

	/** 停止录音，开始识别：没有服务回答 */
	public void stopListening() {
		final RecognizerListener l = listener;
		listener = null;
		if (l == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				l.onEndOfSpeech();
				Log.e(TAG, "no recognition service");
				l.onError(new SpeechError(ERROR_NO_NETWORK, "语音识别服务无法连接"));
			}
		});
	}

	/** 取消本次识别，不再回调 */
	public void cancel() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
