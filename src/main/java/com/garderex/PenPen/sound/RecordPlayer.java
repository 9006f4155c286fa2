/*
 * Plays a voice recording from an http URL or a local path while feeding live audio levels to a
 * wave animation. play sends http URLs through a background download, and playData writes the
 * bytes to a temp file. Both paths end in playFile, which prepares the shared MediaPlayer and
 * starts a 50 ms Handler loop that passes the peak level from AudioCapture to the animation. That
 * loop shares mRun and mAudioCapture with onClose, which clears both and so ends the loop.
 */
package com.garderex.PenPen.sound;

import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.GetDataCallback;
import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.anim.WaveAnimControler;

import java.io.File;
import java.io.FileOutputStream;

//录音播放
public class RecordPlayer {

	// 录音数据
	private AudioCapture mAudioCapture = null;
	/**
	 * Replaced on each tick of the polling loop by the array AudioCapture returns, so its 1024
	 * length holds only until the first tick.
	 */
	private int[] mVizData = new int[1024];

	private WaveAnimControler mWac;

	private MediaPlayer mPlayer;

	// 最近一次下载的录音临时文件
	private File mTempFile;

	// 运行标志
	private boolean mRun = false;

	public RecordPlayer() {
		mPlayer = new MediaPlayer();

		mAudioCapture = new AudioCapture(0, 1024);
	}

	/*
	 * 参数说明: url:录音的URL或本地文件路径 wac:动画类
	 */
	public void play(String url, WaveAnimControler wac) {
		assert (url != null && wac != null);

		mWac = wac;
		if (url.startsWith("http://")) {
			AVFile recordFile = new AVFile(null, url, null);
			recordFile.getDataInBackground(new GetDataCallback() {

				@Override
				public void done(byte[] data, AVException e) {
					if (e == null) {
						playData(data);
					} else {
						mWac.setTimeCount(0);
						mWac.start();// 清除动画
						Toast.makeText(
								PpApplication.getInstance()
										.getApplicationContext(), "文件下载失败",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			playFile(url);
		}
	}

	private void playData(byte[] data) {
		try {
			// The downloaded bytes are written to a temp file so the player can read them by path;
			// the app's process is killed rather than exited, so the previous one is deleted here.
			File rec = File.createTempFile("record", ".aac", null);
			rec.deleteOnExit();
			if (mTempFile != null) {
				mTempFile.delete();
			}
			mTempFile = rec;

			// close runs in finally so the stream is released even when write throws; that
			// exception then reaches the catch below and is reported as a download failure.
			FileOutputStream fos = new FileOutputStream(rec);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			playFile(rec.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			mWac.setTimeCount(0);
			mWac.start();// 清除动画
			Toast.makeText(PpApplication.getInstance().getApplicationContext(),
					"文件下载失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void playFile(String file) {
		assert (file != null);

		try {
			mRun = true;

			// reset returns the reused player to idle so a new data source can be set after an
			// earlier playback.
			mPlayer.reset();
			mPlayer.setDataSource(file);
			mPlayer.prepare();
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mPlayer.start();
					// 开始显示动画
					mWac.startCountdown();
				}
			});
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});
			// 分析音频数据
			if (mAudioCapture == null) {
				// onClose releases and nulls the capture, so a play after stop needs a new one.
				mAudioCapture = new AudioCapture(0, 1024);
			}
			mAudioCapture.start();

			final Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Each tick takes the largest absolute sample, e.g. values -90, 40 and 12 give
					// 90.
					if (mAudioCapture != null && mRun) {
						mVizData = mAudioCapture.getFormattedData(127, 100);

						int maxValue = 0;

						for (int i = 0; i < mVizData.length; i++) {
							int v = mVizData[i];
							if (v < 0) {
								v = -v;
							}

							if (v > maxValue) {
								maxValue = v;
							}

						}

						if (mWac != null) {
							mWac.setNewValue(maxValue);
						}
					}

					// Once onClose clears mRun, the next tick skips its work and does not
					// reschedule.
					if (mRun) {
						handler.postDelayed(this, 50);
					}
				}
			});

		} catch (Exception e) {
			// Any failure while setting up the player or capture gets the same animation reset as
			// a failed download, with a different toast.
			mWac.setTimeCount(0);
			mWac.start();// 清除动画
			Toast.makeText(PpApplication.getInstance().getApplicationContext(),
					"好友版本太低,听不了,让他升级!!!", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		onClose();
	}

	public void stop() {
		onClose();
	}

	public void onClose() {
		// 关闭音频采集
		if (mAudioCapture != null) {
			mAudioCapture.stop();
			mAudioCapture.release();
			mAudioCapture = null;
		}

		mRun = false;

		// Errors from querying or stopping the player are only logged, so closing still completes.
		try {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
