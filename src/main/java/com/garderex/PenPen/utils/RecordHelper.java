/*
 * Records microphone audio as AAC in an ADTS stream into a new timestamped file in the app cache
 * directory. Call startRecording before stop. stop measures the wall-clock length from the moment
 * recording started, then releases the recorder; after that, getFilePath and sampleLength give the
 * file and the seconds. A null recorder means nothing is recording, so getMaxAmplitude returns 0
 * and stop does nothing.
 */
package com.garderex.PenPen.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 录音（AAC），文件放在应用缓存目录
 */
public class RecordHelper {
	private static final String TAG = "RecordHelper";

	private MediaRecorder mRecorder;
	private String mFilePath;
	private long mStartTime;
	// 录音时长，秒
	private float mSampleLength;

	public void startRecording(String ext, Context context) {
		mSampleLength = 0;
		// ext is appended as given, so the caller supplies the dot, e.g. ".aac".
		mFilePath = new File(context.getCacheDir(), "record_" + System.currentTimeMillis() + ext).getAbsolutePath();
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setOutputFile(mFilePath);
		try {
			mRecorder.prepare();
			mRecorder.start();
			mStartTime = System.currentTimeMillis();
		} catch (IOException e) {
			Log.e(TAG, "startRecording error:" + e);
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * 上次取值以来的最大振幅，0~32767
	 */
	public int getMaxAmplitude() {
		if (mRecorder == null) {
			return 0;
		}
		return mRecorder.getMaxAmplitude();
	}

	public void stop() {
		if (mRecorder == null) {
			return;
		}
		// Example: 2500 ms gives 2.5 s. If start failed, the early return leaves the length at 0.
		mSampleLength = (System.currentTimeMillis() - mStartTime) / 1000f;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// 刚开始就停止时没有数据
			Log.e(TAG, "stop error:" + e);
		}
		mRecorder.release();
		mRecorder = null;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public float sampleLength() {
		return mSampleLength;
	}
}
