/*
 * Wraps a Visualizer on output session 0. The constructor fixes the capture type and size, start
 * and stop toggle capture, and getFormattedData pulls one capture and scales it into a reused int
 * array. release must be the last call.
 */
package com.garderex.PenPen.sound;

import android.media.audiofx.Visualizer;

/**
 * 采集正在播放的音频数据（系统 Visualizer）。type 0 为波形（PCM），其它为 FFT；size 为每次采集的字节数
 */
public class AudioCapture {

	private int mType;
	private byte[] mRawData;
	private int[] mFormattedData;
	private Visualizer mVisualizer;

	public AudioCapture(int type, int size) {
		mType = type;
		mRawData = new byte[size];
		mFormattedData = new int[size];
		// 会话 0：全局输出
		mVisualizer = new Visualizer(0);
		mVisualizer.setCaptureSize(size);
	}

	public void start() {
		mVisualizer.setEnabled(true);
	}

	public void stop() {
		mVisualizer.setEnabled(false);
	}

	public void release() {
		mVisualizer.release();
	}

	/**
	 * 有符号的采样值乘以 num/den；波形数据是 8 位无符号数，128 为零点
	 */
	public int[] getFormattedData(int num, int den) {
		if (mType == 0) {
			mVisualizer.getWaveForm(mRawData);
		} else {
			mVisualizer.getFft(mRawData);
		}
		for (int i = 0; i < mRawData.length; i++) {
			// Example: a waveform byte 0xC0 is 192 unsigned, so it becomes 64; with num 1 and den
			// 2 the result is 32. FFT bytes are used as signed values directly.
			int v = mType == 0 ? (mRawData[i] & 0xff) - 128 : mRawData[i];
			mFormattedData[i] = v * num / den;
		}
		// The same array is returned on every call, so callers that keep values must copy them.
		return mFormattedData;
	}
}
