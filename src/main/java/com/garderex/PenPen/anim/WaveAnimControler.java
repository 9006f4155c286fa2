/*
 * Draws a pulsing-circle record/play indicator with a countdown on a transparent SurfaceView from
 * a background thread. start launches a DrawThread that redraws about every 30 ms, while
 * setNewValue maps an input level of 0–127 onto a target radius. Every INTERVAL frames the latest
 * radius seeds one of five ring slots, and each ring then grows and fades over ZOOM_STEPS frames.
 * startCountdown runs a main-thread Handler loop that updates the seconds shown in the centre and
 * calls onTimeIsUp. stop, finish and surfaceDestroyed end drawing through the thread's mRun flag,
 * except that stop in recognize mode keeps drawing with a "converting" label.
 */
package com.garderex.PenPen.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.garderex.PenPen.R;

public class WaveAnimControler implements SurfaceHolder.Callback
{
	/**
	 * Countdown length in seconds used whenever setTimeCount has left mTimeCount at 0.
	 */
	public static final float MAX_RECORD_TIME = 6.5f;
	
	/**
	 * Highest input level accepted by setNewValue; larger values are clamped to it.
	 */
	public static final int MAX_VALUE = 127;
	public static final int ANIM_RECORD = 0;
	public static final int ANIM_RECOGNIZE = 1;
	public static final int ANIM_PLAY = 2;
	
	private final boolean TEST = false;
	/**
	 * Each ring's alpha falls linearly from 128 when it is born to 0 at its full size.
	 */
	private final int START_ALPHA = 128;
	private final int END_ALPHA = 0;
	private final int START_RADIUS_DP = 44;
	private final int MAX_RADIUS_DP = 160;
	
	/**
	 * Pixel versions of the dp radii, computed once in init from the display density.
	 */
	private int START_RADIUS;
	private int MAX_RADIUS;
	
	private final int CIRCLE_COUNT = 5;
	private final int INTERVAL = 4;
	/**
	 * A ring lives 20 frames, and the five rings are born 4 frames apart, so one ring is always
	 * being reseeded.
	 */
	private final int ZOOM_STEPS = CIRCLE_COUNT * INTERVAL;
	/**
	 * Latest target radius from setNewValue. It is consumed and reset to 0 whenever a ring slot is
	 * seeded, so a slot with no new input shrinks from START_RADIUS to 0, hidden under the centre
	 * circle.
	 */
	private int mNewRadius = 0;
	
	private int mCurIdx = 0;
	private int[] mMaxRadusArray = new int[CIRCLE_COUNT];
	
	private SurfaceView mSv;
	private Context mContext;
	private DrawThread myThread;
	private SurfaceHolder mHolder;
	private boolean mStop;
	private int mAnimType = ANIM_RECORD;
	private boolean mIsStartDelay = false;
	private float mTimeCount = 0;
	private String mStartDelayText;
	
	public void setTimeCount(float c){
		mTimeCount = c;
	}
	
	public WaveAnimControler(Context context, SurfaceView sv)
	{
		mContext = context;
		mSv = sv;
		init();
		
		mSv.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int w = mSv.getWidth();
				int h = mSv.getHeight();
				float x = event.getX();
				float y = event.getY();
				// Only an ACTION_DOWN inside the square around the centre circle (side
				// 2×START_RADIUS) is consumed and forwarded to the centre-button listener.
				RectF rect = new RectF(w / 2 - START_RADIUS, h / 2 - START_RADIUS, w / 2 + START_RADIUS, h / 2 + START_RADIUS);
				if (event.getAction() == MotionEvent.ACTION_DOWN && rect.contains(x, y))
				{
					if (mCenterBtnListener != null)
						mCenterBtnListener.onclick();
					
					return true;
				}
				return false;
			}
		});
	}
	
	public interface OnCenterBtnClickListener
	{
		void onclick();
	}
	
	private OnAnimEventListener mAnimEventListener;

	public void setEventListener(OnAnimEventListener listener)
	{
		mAnimEventListener = listener;
	}
	
	public interface OnAnimEventListener
	{
		void onTimeIsUp();
	}
	
	private void init()
	{
		START_RADIUS = dp2px(START_RADIUS_DP);
		MAX_RADIUS = dp2px(MAX_RADIUS_DP);
	}
	
	private int dp2px(float dp)
	{
		float scale = mContext.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 44 dp at density 3 gives 132.5, which truncates to 132.
		return (int) (dp * scale + 0.5f);
	}
	
	public void setAnimType(int t){ mAnimType = t; }
	public int getAnimType(){ return mAnimType; }
	public boolean isSpeechRecognize(){ return mAnimType == ANIM_RECOGNIZE; }
	public void setStartDelayText(String t){ mStartDelayText = t; }
	
	public void start(){ start(false); }
	public void start(boolean startDelay)
	{
		mIsStartDelay = startDelay;
		
		mHolder = mSv.getHolder();
		mHolder.addCallback(this);

		mSv.setZOrderOnTop(true);
		// The canvas is cleared to transparent each frame, so a transparent format on top lets the
		// content below show between the rings.
		mSv.getHolder().setFormat(PixelFormat.TRANSPARENT);
		
		// The first ring slot is seeded with the full radius.
		mNewRadius = MAX_RADIUS;
		mCurIdx = 0;
		mMaxRadusArray = new int[CIRCLE_COUNT];
		
		// Any previous thread is told to stop, and its countdown runnable then quits because its
		// captured thread no longer equals myThread.
		if (myThread != null)
			myThread.mRun = false;
		
		myThread = new DrawThread(mHolder);
		myThread.mRun = true;
		myThread.start();
		
		// With a start delay, the centre shows mStartDelayText until startCountdown is called.
		if (startDelay == false)
		{
			startCountdown();
		}
	}
	
	public void startCountdown()
	{
		mIsStartDelay = false;
		mStartDelayText = null;
		
		mSecond = (mTimeCount == 0) ? MAX_RECORD_TIME : mTimeCount;
		mStartTimeMillis = 0;
		final Handler handler = new Handler();
		final DrawThread thread = myThread;
		if (mStartTimeMillis == 0)
			mStartTimeMillis = System.currentTimeMillis();
		// First check after 1 s, then every 100 ms until time runs out or the draw thread stops; a
		// later start ends this countdown.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (thread != myThread)
					return;
				long endTime = System.currentTimeMillis();
				float time = (endTime - mStartTimeMillis) / 1000f;
				// Remaining time is recomputed from the wall clock: with 6.5 s and 2.3 s elapsed
				// it is 4.2, drawn as 4.
				mSecond = ((mTimeCount == 0) ? MAX_RECORD_TIME : mTimeCount) - time;
				// onTimeIsUp fires once and the loop ends; the loop also ends once the draw thread
				// has stopped.
				if (mSecond <= 0)
				{
					if (mAnimEventListener != null)
						mAnimEventListener.onTimeIsUp();
				} else if (myThread.mRun)
				{
					handler.postDelayed(this, 100);
				}

			}
		}, 1000);
	}
	
	public boolean isTimeEnough()
	{
		return System.currentTimeMillis() - mStartTimeMillis > 1000;
	}
	
	public void stop()
	{
		if (myThread != null)
		{
			// In recognize mode the thread keeps running; mRecognizing freezes input and switches
			// the label to the converting string. finish ends the thread in every mode.
			if (isSpeechRecognize())
				myThread.mRecognizing = true;
			else
				myThread.mRun = false;
		}
		mIsStartDelay = false;
		mStartDelayText = null;
	}
	
	public void finish()
	{
		if (myThread != null)
			myThread.mRun = false;
		mIsStartDelay = false;
		mStartDelayText = null;
	}
	
	public boolean isRunning()
	{
		return myThread == null ? false : myThread.mRun;
	}

	public void setNewValue(int v)
	{
		// Levels arriving while recognition is in progress are ignored.
		if (isSpeechRecognize() && myThread.mRecognizing == true)
			return;
		
		v = v > MAX_VALUE ? MAX_VALUE : v;
		// Linear map from level to radius: 0 gives START_RADIUS and 127 gives MAX_RADIUS. With
		// radii 132 and 480, v=64 gives 348×64/127+132 = 175+132 = 307.
		mNewRadius = (MAX_RADIUS - START_RADIUS) * v / MAX_VALUE + START_RADIUS; 
		
	}
	
	class DrawThread extends Thread
	{
		public volatile boolean mRun = false;
		public volatile boolean mRecognizing = false;
		int testValue = 0;
		
		private SurfaceHolder holder;
		
		public DrawThread(SurfaceHolder holder)
		{
			this.holder = holder;
		}

		
		private void test()
		{
		}

		public void run()
		{
			// When the surface is not ready lockCanvas returns null and the loop retries after 5
			// ms. Exceptions are printed and the loop continues. The icon bitmaps are recycled on
			// this thread once it exits.
			while (mRun)
			{
				try
				{
					synchronized (holder)
					{
						Canvas c = holder.lockCanvas();
						if (c != null)
						{
							draw(c);
							holder.unlockCanvasAndPost(c);

							Thread.sleep(30);
						} else

							Thread.sleep(5);

					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (bitmapRec != null && !bitmapRec.isRecycled())
			{
				bitmapRec.recycle();
				bitmapRec = null;
			}
			if (bitmapPlay != null && !bitmapPlay.isRecycled())
			{
				bitmapPlay.recycle();
				bitmapPlay = null;
			}
				
		}
		
		private void draw(Canvas c)
		{
			int w = c.getWidth();
			int h = c.getHeight();
			
			int color = Color.argb(255, 248, 128, 128);
			
			Paint p = new Paint();
			p.setColor(Color.argb(255, 255, 255, 255));
			// CLEAR mode wipes the previous frame to full transparency before redrawing.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			c.drawPaint(p);
			
			Paint circlePaint = new Paint();
			// The ring slot due for reseeding takes the new radius before any ring is drawn.
			setNewMaxRadius();			
			for (int i = 0; i < CIRCLE_COUNT; ++i)
			{
				computeCurRadius(i);
				circlePaint.setColor(Color.argb(curAlpha, 248, 128, 128));
				c.drawCircle(w / 2, h / 2, curRadius, circlePaint);
			}
			
			circlePaint.setAntiAlias(true);
			circlePaint.setColor(Color.argb(255, 248, 128, 128));
			// The solid centre circle covers every ring at radius START_RADIUS or less.
			c.drawCircle(w / 2, h / 2, START_RADIUS, circlePaint);
			
			drawIcon(c);
			
			// Label priority: delay text, then the converting string, then the remaining whole
			// seconds.
			if (mIsStartDelay)
			{
				if (mStartDelayText != null)
					drawText(c, mStartDelayText);
			}
			else if (mRecognizing)
			{
				String s = mContext.getResources().getString(R.string.converting);
				drawText(c, s);
			}
			else
			{
				drawText(c, (int) mSecond + "");
			}
			
			// mCurIdx cycles through 0–19, one ring lifetime.
			mCurIdx++;
			if (mCurIdx >= ZOOM_STEPS)
				mCurIdx = 0;
		}

		int curRadius;
		int curAlpha;
		Bitmap bitmapRec;
		Bitmap bitmapPlay;
		
		private void drawIcon(Canvas c)
		{
			Bitmap b;
			if (mAnimType == ANIM_PLAY)
			{
				// Icons are decoded lazily and decoded again if they were recycled when an earlier
				// thread stopped.
				if (bitmapPlay == null || bitmapPlay.isRecycled())
					bitmapPlay = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.record_anim_icon_play);
				b = bitmapPlay;
			}
			else
			{
				if (bitmapRec == null || bitmapRec.isRecycled())
					bitmapRec = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.record_anim_icon_rec);
				b = bitmapRec;
			}
			drawIcon(c, b);
		}

		private void drawIcon(Canvas c, Bitmap b)
		{
			int w = c.getWidth();
			int h = c.getHeight();
			int bitmapWidth = b.getWidth();
			int bitmapHeight = b.getHeight();

			Paint paint = new Paint();
			int x = (w - bitmapWidth) / 2;
			int y = (h - bitmapHeight) / 2;
			c.drawBitmap(b, x, y, paint);
		}
		
		public void drawText(Canvas c, String s)
		{
			int w = c.getWidth();
			int h = c.getHeight();
			Rect targetRect = new Rect(0, 0, w, h);
			
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStrokeWidth(3f);
			paint.setTextSize(30f);
			paint.setColor(Color.WHITE);
			Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
			// Baseline that centres the text vertically in the canvas, then shifted down 20 dp.
			int baseline = targetRect.top + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
			baseline += dp2px(20f);
			paint.setTextAlign(Paint.Align.CENTER);
			c.drawText(s, targetRect.centerX(), baseline, paint);
		}

		private void setNewMaxRadius()
		{
			// Every 4 frames slot mCurIdx/4, from 0 to 4, is overwritten, so each ring restarts at
			// its birth.
			if (mCurIdx % INTERVAL == 0)
			{
				mMaxRadusArray[mCurIdx / INTERVAL] = mNewRadius;
				mNewRadius = 0;
				
				test();
			}
		}
		
		private void computeCurRadius(int i)
		{
			// step counts the frames since ring i was born, wrapping around. With mCurIdx=2 and
			// i=3: 2−12 = −10, plus 20 gives 10, so the ring is halfway to its max radius at alpha
			// 128−10×128/20 = 64.
			int step = mCurIdx - i * INTERVAL; 
			if (step < 0)
				step += ZOOM_STEPS;
			
			curRadius = START_RADIUS + (mMaxRadusArray[i] - START_RADIUS) * step / ZOOM_STEPS;
			curAlpha = START_ALPHA - step * (START_ALPHA - END_ALPHA) / ZOOM_STEPS;
		}
	}

	private float mSecond;
	private long mStartTimeMillis;
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (myThread != null)
			myThread.mRun = false;
	}
	
	
	private OnCenterBtnClickListener mCenterBtnListener;
	
}
