/*
 * Drives a speech recognizer for dictation. startSpeechRecognize clears the buffer, sets the
 * domain, Chinese language and the accent chosen by mLang, then starts listening with the shared
 * mRecognizerListener. Results arrive in pieces; each is parsed from JSON and appended, and only
 * the last piece passes the full text to the VoiceListener. stopSpeechRecognize ends recording but
 * still waits for results, while destroy cancels. Volume, end-of-speech and error callbacks pass
 * straight through behind null checks.
 */
package com.garderex.PenPen.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.garderex.PenPen.PpApplication;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音转文字（讯飞听写）
 */
public class VoiceUtil {
	private static final String TAG = "VoiceUtil";

	// 讯飞音量范围 0~30
	private static final int MAX_VOLUME = 30;

	// 下标为 PpApplication.MANDARIN、CONTONESE、SICHUAN
	private static final String[] ACCENTS = { "mandarin", "cantonese", "lmz" };

	public interface VoiceListener {
		void onVolumeChanged(int volume, int maxVolume);

		void onEndOfSpeech();

		void onResult(String text);

		void onError(String msg);
	}

	private SpeechRecognizer mIat;
	// 回调时才取，可以在开始识别之后再设置
	private VoiceListener mListener;
	private int mLang = PpApplication.MANDARIN;
	private StringBuilder mResult = new StringBuilder();

	public VoiceUtil(Context context) {
		mIat = SpeechRecognizer.createRecognizer(context, new InitListener() {
			@Override
			public void onInit(int code) {
				Log.i(TAG, "SpeechRecognizer init:" + code);
			}
		});
	}

	public void setLang(int lang) {
		mLang = lang;
	}

	public void setListener(VoiceListener listener) {
		mListener = listener;
	}

	public void startSpeechRecognize() {
		mResult.setLength(0);
		mIat.setParameter(SpeechConstant.DOMAIN, "iat");
		mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		// mLang indexes ACCENTS directly, so it must be 0 to 2.
		mIat.setParameter(SpeechConstant.ACCENT, ACCENTS[mLang]);
		int ret = mIat.startListening(mRecognizerListener);
		if (ret != ErrorCode.SUCCESS) {
			// A failure here is only logged; this method reports nothing to mListener.
			Log.e(TAG, "startListening error:" + ret);
		}
	}

	/**
	 * 停止录音，等待识别结果
	 */
	public void stopSpeechRecognize() {
		mIat.stopListening();
	}

	/**
	 * 取消本次识别（按住时间太短），不再回调；之后还可以再开始
	 */
	public void destroy() {
		mIat.cancel();
	}

	/**
	 * 听写结果是 json：ws 中每个词取第一个候选 cw[0].w
	 */
	private static String parseResult(String json) {
		StringBuilder sb = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				// Example: {"ws":[{"cw":[{"w":"你好"}]},{"cw":[{"w":"吗"}]}]} gives "你好吗". On a parse
				// error, the words read so far are kept.
				sb.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseResult error:" + e);
		}
		return sb.toString();
	}

	private RecognizerListener mRecognizerListener = new RecognizerListener() {

		@Override
		public void onVolumeChanged(int volume) {
			if (mListener != null) {
				// The raw volume is passed with its maximum so the UI can scale it, e.g. 15 of 30
				// is half.
				mListener.onVolumeChanged(volume, MAX_VOLUME);
			}
		}

		@Override
		public void onBeginOfSpeech() {
			Log.i(TAG, "onBeginOfSpeech");
		}

		@Override
		public void onEndOfSpeech() {
			if (mListener != null) {
				mListener.onEndOfSpeech();
			}
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// Partial results build up in mResult until isLast; the buffer is reset only when a
			// new recognition starts.
			mResult.append(parseResult(results.getResultString()));
			if (isLast && mListener != null) {
				mListener.onResult(mResult.toString());
			}
		}

		@Override
		public void onError(SpeechError error) {
			Log.e(TAG, "onError:" + error.getPlainDescription(true));
			if (mListener != null) {
				mListener.onError(error.getPlainDescription(true));
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};
}
