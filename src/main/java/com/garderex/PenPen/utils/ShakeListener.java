/*
 * Detects shakes from the default accelerometer at game rate. Each sample is compared with the
 * previous one, and the listener fires when the change exceeds SHAKE_THRESHOLD and more than
 * QUIET_TIME has passed since the last shake. start resets the first-sample flag so a sample from
 * before a stop is never compared; stop unregisters. setOnShakeListener must be called before
 * start, since onShake is called without a null check.
 */
package com.garderex.PenPen.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * 摇一摇：相邻两次加速度采样的变化超过阈值即为一次摇动，两次摇动之间至少间隔 QUIET_TIME
 */
public class ShakeListener implements SensorEventListener {
	private static final String TAG = "ShakeListener";

	// 加速度变化阈值，m/s²
	private static final float SHAKE_THRESHOLD = 15f;
	// 两次摇动的最短间隔，毫秒
	private static final long QUIET_TIME = 1000;

	private SensorManager mSensorManager;
	private OnShakeListener mListener;

	private boolean mHasLast;
	private float mLastX, mLastY, mLastZ;
	private long mLastShakeTime;

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mListener = listener;
	}

	public void start() {
		mHasLast = false;
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float dx = x - mLastX;
		float dy = y - mLastY;
		float dz = z - mLastZ;
		mLastX = x;
		mLastY = y;
		mLastZ = z;
		// 第一次采样只记录
		if (!mHasLast) {
			mHasLast = true;
			return;
		}
		long now = System.currentTimeMillis();
		// Example: a change of (10, 10, 5) gives sqrt(225) = 15, not above 15, so no shake. A
		// change of (12, 10, 5) gives sqrt(269) ≈ 16.4, which fires if more than 1000 ms have
		// passed.
		if (Math.sqrt(dx * dx + dy * dy + dz * dz) > SHAKE_THRESHOLD && now - mLastShakeTime > QUIET_TIME) {
			Log.i(TAG, "onShake");
			mLastShakeTime = now;
			mListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
