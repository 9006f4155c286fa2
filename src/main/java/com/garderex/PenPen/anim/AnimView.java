/*
 * An ImageView that carries one chat message across the screen as a fading, sliding image. init
 * builds the image (optionally layered over a scaled background), picks the direction from whether
 * the message was sent, sets the duration by message type, and for "bird" messages prepares a
 * four-frame Handler loop. Making the view VISIBLE starts the prepared AnimationSet, so init must
 * come first. When the animation ends the view hides itself, drops its info and calls onGone, and
 * hiding also stops the bird frames.
 */
package com.garderex.PenPen.anim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.garderex.PenPen.activity.Constant;
import com.garderex.PenPen.manager.ShowImage;
import com.garderex.PenPen.utils.UtilsDisplay;

import java.util.ArrayList;
import java.util.List;

public class AnimView extends ImageView implements View.OnClickListener
{
	private static final String TAG="AnimView";
	private float alphaFrom = 1f;
	private float alphaTo = 0.5f;
	private Animation alphaAnimation = null;
	private Animation recoveryAlphaAnimation = null;
	private float translateFrom = 0f;
	private float translateTo = 0f;
	private Animation translateAnimation = null;
	private Animation recoveryTranslateAnimation = null;
	private AnimationSet set = new AnimationSet(true);
	private AnimationSet recoverySet = new AnimationSet(true);
	private int duration;
	private AnimInfo info;
	private long startTime;
	private List<Bitmap> birdBitmaps=null;
	private Handler handler=null;
	private OnVisibilityChanged onVisibilityChanged;
	public interface OnVisibilityChanged{
		public void onGone();
	}
	
	private Context context;
	private AnimView animView;
	/**
	 * Starts hidden; at this point set is an empty AnimationSet and no bird handler exists, so the
	 * overridden setVisibility only hides the view.
	 */
	public AnimView(Context context){
		super(context);
		this.context = context;
		animView = this;
		this.setVisibility(View.GONE);
	}

	
	@SuppressLint("NewApi") public void init(AnimInfo info)
	{
		this.init(info, this);
	}
	
	
	@SuppressLint("NewApi") public void init(AnimInfo info, View.OnClickListener onClickListener)
	{
		this.info = info;
		if(info.viewBackgroundId!=0)
		{
			setBackgroundResource(info.viewBackgroundId);//用于bird
		}
		if(info.baseDrawableId!=0)
		{
			// Two layers: layer 0 is the background resource scaled to info.w by info.h, and layer
			// 1 is info.drawable inset by info.left, top, right and bottom.
			Drawable[] drawables = new Drawable[2];
			drawables[0]=context.getResources().getDrawable(info.baseDrawableId);
			Log.i(TAG, "init zoom before drawable[0]:"+drawables[0].getIntrinsicWidth()+"x"+drawables[0].getIntrinsicHeight());
			drawables[0]=UtilsDisplay.zoomDrawable(drawables[0], (int)info.w, (int)info.h);
			drawables[1]=info.drawable;
			Log.i(TAG, "init zoom after drawable[0]:"+drawables[0].getIntrinsicWidth()+"x"+drawables[0].getIntrinsicHeight());
			Log.i(TAG, "init drawable[1]:"+drawables[1].getIntrinsicWidth()+"x"+drawables[1].getIntrinsicHeight());
			LayerDrawable ld= new LayerDrawable(drawables);
			ld.setLayerInset(0, 0, 0, 0, 0);    
			Log.i(TAG, "int offset l:"+info.left+" t:"+info.top+" r:"+info.right+" b:"+info.bottom);
			ld.setLayerInset(1, info.left, info.top, info.right, info.bottom);
			if(info.ppMessage.isSend())
			{
				this.setImageDrawable(UtilsDisplay.handleNetworkTip(ld));
			}
			else
			{
				this.setImageDrawable(ld);
			}
		}
		else
		{
			if(info.ppMessage.isSend())
			{this.setImageDrawable(UtilsDisplay.handleNetworkTip(info.drawable));}
			else
			{this.setImageDrawable(info.drawable);}
		}
		// Sent messages slide from offset 0 to info.w plus the screen width, off the right edge.
		// Received ones start 30 scaled-density units short of the right edge and end at -info.w,
		// just off the left. For example, width 1080 at density 3 starts them at 990.
		if(info.ppMessage.isSend())
		{
			translateFrom = 0f;
			translateTo = info.w+UtilsDisplay.getWidth();
		}
		else
		{
			translateFrom = UtilsDisplay.getWidth() - 30*UtilsDisplay.getScaledDensity();
			translateTo = 0f - info.w;
		}
		{
			this.setClickable(false);
			// Types not matched below, such as "image", keep the default duration.
			duration = Constant.CHAT_DEFAULT_DURATION;
			if("shake".equals(info.ppMessage.getType()))
			{
				duration =2000;
			}
			else if("hello".equals(info.ppMessage.getType()))
			{
				duration =2000;
			}
			else if("emoticon".equals(info.ppMessage.getType()))
			{
				duration =3000;
			}
			else if("text".equals(info.ppMessage.getType()))
			{
				// Text stays longer the longer it is: 10 characters give the default plus 5000 ms.
				duration =Constant.CHAT_DEFAULT_DURATION+500*info.ppMessage.getContent().getText().length();
			}
			else if("screenshot".equals(info.ppMessage.getType()))
			{
				duration =5000;
			}
			else if("event".equals(info.ppMessage.getType()))
			{
				duration =5000;
			}
			else if("bird".equals(info.ppMessage.getType()))
			{
				// Bird messages override the range so they start fully off-screen on the side they
				// enter from.
				if(info.ppMessage.isSend())
				{
					translateFrom = -info.w;
					translateTo = info.w+UtilsDisplay.getWidth();
				}
				else
				{
					translateFrom = UtilsDisplay.getWidth()+info.w;
					translateTo = 0f - info.w;
				}
				// Sent birds use frames 0–3 of Constant.wuyaIds and received ones use frames 4–7.
				int index=0;
				if(info.ppMessage.isSend())
				{
					index=0;
				}
				else
				{
					index=4;
				}
				duration =4000;
				birdBitmaps=new ArrayList<Bitmap>();
				for(int i=0;i<4;i++)
				{
					birdBitmaps.add(
							UtilsDisplay.getBirdBitmap(context, Constant.wuyaIds[i+index])
							);
				}					
				
				// cycles through the four bird frames every 200 ms
				handler=new Handler(){
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						Log.i(TAG,"handleMessage animView:"+animView+" birdBitmaps:"+birdBitmaps);
						// msg.what is the frame index, and the next message uses (what+1)%4, so
						// frame 3 wraps to 0. The loop runs until a non-VISIBLE setVisibility
						// removes messages 0–3 and nulls the handler.
						animView.setImageBitmap(birdBitmaps.get(msg.what));
						handler.sendEmptyMessageDelayed((msg.what+1)%4, 200);
					}
				};				
			}
		}
		
		// A new set, so a second init does not add to the animations of the first.
		set = new AnimationSet(true);
		// The view fades from full to half opacity over the same duration as the slide, and the
		// sets share one interpolator (AnimationSet(true)).
		alphaAnimation = new AlphaAnimation(alphaFrom, alphaTo);
		translateAnimation = new TranslateAnimation(
				translateFrom, translateTo,0f,0f);
		set.addAnimation(alphaAnimation);
		set.addAnimation(translateAnimation);
		set.setDuration(duration);
		set.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if(handler!=null)
				{
					// The first bird message is frame 1 after 200 ms, so until then the view shows
					// info.drawable.
					handler.sendEmptyMessageDelayed(1, 200);
				}
				// Together with getDuration, this start time lets callers work out how far the
				// flight has progressed.
				startTime = System.currentTimeMillis();
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				// The cleanup runs as a posted task rather than inside the end callback. Hiding
				// here also releases the bird frames, and nulling info makes getInfo return null
				// afterwards.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						animView.clearAnimation();
						animView.setVisibility(View.GONE);	
						animView.info = null;
						if(onVisibilityChanged!=null)
						{
							onVisibilityChanged.onGone();
						}
					}
				});
			}
		});
	}

	public void setOnVisibilityChanged(OnVisibilityChanged onVisibilityChanged) {
		this.onVisibilityChanged = onVisibilityChanged;
	}
	
	
	/**
	 * VISIBLE (re)starts the current set. Any other value frees the bird bitmaps and cancels
	 * pending frame messages 0–3, so the frame loop cannot keep touching the view.
	 */
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		if(visibility==View.VISIBLE)
		{
			startAnimation(set);
		}
		else
		{
			if(birdBitmaps!=null)
			{
				birdBitmaps.clear();			
				birdBitmaps=null;
			}
			if(handler!=null)
			{
				handler.removeMessages(0);
				handler.removeMessages(1);
				handler.removeMessages(2);
				handler.removeMessages(3);
				handler=null;
			}
		}
	}
	
	public AnimInfo getInfo(){
		return info;
	}
	
	public long getStartTime(){
		return startTime;
	}
	
	public int getDuration(){
		return duration;
	}

	@Override
	public void onClick(View v)
	{
		
		// Only "image" messages react to a click: the image is shown through ShowImage and the
		// flight animation is cancelled.
		if(info.ppMessage.getType().equals("image"))
		{
			Log.i(TAG, "onClick ShowImage ...");
			ShowImage.show(info.ppMessage);
			set.cancel();
		}
	}
}
