/*
 * Plays a voice message while showing a wave animation. onSoundAnimClick shows the voice layout
 * and wave view, sets up the WaveAnimControler with the message duration and a loading text, then
 * passes the recording to one RecordPlayer. breakPlay stops that player. The views, activity and
 * animator come in through the setters.
 */
package com.garderex.PenPen.manager;

import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.garderex.PenPen.MainActivity;
import com.garderex.PenPen.anim.AnimInfo;
import com.garderex.PenPen.anim.WaveAnimControler;
import com.garderex.PenPen.sound.RecordPlayer;
import com.garderex.PenPen.utils.VoiceUtil;

/**
 * Singleton. setVoiceLayout, setActivity, setWaveView and setWaveAnim must all be called before
 * onSoundAnimClick.
 */
public class VoiceManager {

	private static VoiceManager instance = null;
	private VoiceUtil mVoiceUtil;
	private MainActivity mActivity;
	private RelativeLayout mVoiceLayout;
	private SurfaceView mWaveView;
	private WaveAnimControler mWaveAnim;
	/**
	 * Created once with the singleton and reused for every message.
	 */
	private RecordPlayer mRecordPlayer = new RecordPlayer();

	public static synchronized VoiceManager getInstance() {
		if (null == instance) {
			instance = new VoiceManager();
		}

		return instance;
	}

	// 播放语音消息，并显示波形动画
	public void onSoundAnimClick(AnimInfo ai) {
		mVoiceLayout.setVisibility(View.VISIBLE);
		mWaveView.setVisibility(View.VISIBLE);
		mActivity.setVoiceLayoutBg();
		mWaveAnim.setAnimType(WaveAnimControler.ANIM_PLAY);
		mWaveAnim.setTimeCount(ai.ppMessage.getContent().getDuration());
		mWaveAnim.setStartDelayText("加载中...");
		mWaveAnim.start(true);
		String recordPath = ai.ppMessage.getLocalFilePath();
		// Prefers the local copy and falls back to the remote URL when no local path is recorded.
		if (recordPath == null) {
			recordPath = ai.ppMessage.getFileUrl();
		}
		mRecordPlayer.play(recordPath, mWaveAnim);

	}

	public void setVoiceLayout(RelativeLayout layout) {
		mVoiceLayout = layout;
	}

	public void setActivity(MainActivity mainActivity) {
		this.mActivity = mainActivity;

	}

	public void setWaveView(SurfaceView mWaveView) {
		this.mWaveView = mWaveView;
	}

	public void setWaveAnim(WaveAnimControler mWaveAnim) {
		this.mWaveAnim = mWaveAnim;
	}

	/**
	 * Any exception from stop is printed and swallowed, so callers never see it.
	 */
	public void breakPlay() {
		try {
			Log.e("test", "mRecordPlayer = " + mRecordPlayer);
			if (mRecordPlayer != null) {
				mRecordPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
