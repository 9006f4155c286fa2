/*
 * Does the layout and hit testing, all in shared static state, for the pooled AnimView message
 * views that move across the screen. getY picks a start height for a new message. Text-like types
 * stack down a column that wraps back to the top, "bird" starts at 0, and other types get a random
 * height. getOneAnimView hands out the pooled views in turn, cleanAllViews stops and hides them
 * all, and onClick maps a touch on a visible image or sound message to opening it.
 */
package com.garderex.PenPen.manager;

import android.util.Log;
import android.view.View;

import com.garderex.PenPen.anim.AnimInfo;
import com.garderex.PenPen.anim.AnimView;
import com.garderex.PenPen.utils.UtilsDisplay;

import java.util.ArrayList;
import java.util.List;

public class ElementManager {
	private static final String TAG="ElementManager";
	
	/**
	 * The pool is filled from outside this class; getOneAnimView needs at least one view in it.
	 */
	public static List<AnimView> animViews =new ArrayList<AnimView>();
	public static int MIN_Y=0;
	/**
	 * MAX_Y and SOFTINPUT_OFFSET are scaled by UtilsDisplay.getScaledDensity() in getY, while view
	 * heights and EXTRA_PADDING are used without scaling.
	 */
	public static int MAX_Y=300;
	public static int SOFTINPUT_OFFSET=80;
	/**
	 * Height of the last stacked message; the next stacked y is pushed down by it so the two do
	 * not overlap.
	 */
	public static int lastLinearViewHeigh=0;
	public static int currentY=MIN_Y;
	public static int LINEAR_MIN_INTERVAL_Y=0;
	public static int LINEAR_MAX_INTERVAL_Y=20;
	public static int EXTRA_PADDING=130;
	
	public static int getY(final AnimInfo info, boolean softInputShow) {
		int y = 0;
		int max_y = MAX_Y;
		if(softInputShow){
			max_y = MAX_Y-SOFTINPUT_OFFSET;
		}
		if("bird".equals(info.ppMessage.getType())){
			// bird messages always start at the top
		}else if("text".equals(info.ppMessage.getType()) ||
        		"image".equals(info.ppMessage.getType()) || 
        				"sound".equals(info.ppMessage.getType()) ||
        				"screenshot".equals(info.ppMessage.getType()) ||
        						"event".equals(info.ppMessage.getType())
				){
			// A random gap from 0 up to, but not including, 20.
			int hPadding = (int)( Math.random()*(LINEAR_MAX_INTERVAL_Y-LINEAR_MIN_INTERVAL_Y) + LINEAR_MIN_INTERVAL_Y );
			// Example: currentY 100, gap 10 and previous height 40 give y = 150.
			y = currentY+hPadding+lastLinearViewHeigh;
			lastLinearViewHeigh = (int)info.h;
			Log.d(TAG, "currentY = "+currentY+" info.h = "+info.h+" maxY = "+max_y);
			// Wraps to the top when the bottom would pass the limit: with density 2 and the
			// keyboard shown the limit is (300-80)*2 = 440, so y 300 with h 40 gives 300+40+130 =
			// 470 and resets to 0.
			if(y + lastLinearViewHeigh+EXTRA_PADDING > max_y*UtilsDisplay.getScaledDensity()){
				y=0;
			}
			currentY = y;
		}else{
			// Random in [MIN_Y, max_y*density - h): with density 2, h 100 and no keyboard, y falls
			// between 0 and 499.
			y = (int) ( Math.random()* (((int)(max_y*UtilsDisplay.getScaledDensity() - info.h))-MIN_Y) + MIN_Y);
		}
		return y;
	}
	
	public static int lastAnimViewIndex=0;
	/**
	 * Taken off each view's duration in onClick, e.g. an 8000 ms animation is treated as 5000 ms
	 * of travel.
	 */
	private static final int SYSTEM_PADDING=3000;
	
	public static AnimView animView = null;
    /**
     * Hands out views in turn and wraps to 0, so a view may be handed out again while it is still
     * animating; the result is also kept in animView.
     */
    public static AnimView getOneAnimView(){
    	if(lastAnimViewIndex >= animViews.size()){
    		lastAnimViewIndex=0;
    	}
    	animView = animViews.get(lastAnimViewIndex);
    	lastAnimViewIndex ++;
    	Log.i(TAG, "getOneAnimView lastAnimViewIndex:"+lastAnimViewIndex);
    	return animView;
    }
    
    public static void cleanAllViews(){
    	for(int i=0;i<animViews.size();i++){
    		AnimView animV = animViews.get(i);
    		animV.clearAnimation();
    		animV.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Returns true when a visible image or sound message was hit and handled, and false otherwise.
     */
    public static boolean onClick(float x, float y) {
		for(int i=0;i<animViews.size();i++){
    		final AnimView animV = animViews.get(i);
    		if(animV.getVisibility()==View.VISIBLE){
    			AnimInfo animInfo = animV.getInfo();
    			if(animInfo!=null &&
    					(
    							"image".equals(animInfo.ppMessage.getType()) 
    							|| "sound".equals(animInfo.ppMessage.getType())
    					)
    				){
    				Log.i(TAG, "onClick y:"+y+" info.y:"+animInfo.y+" info.h:"+animInfo.h);
    				// Vertical hit: the touch must be strictly below the view's top and less than
    				// h below it.
    				if(y>animInfo.y && (y - animInfo.y)<animInfo.h){
    					long animStartTime = animV.getStartTime();
    					long intervalTime = System.currentTimeMillis() - animStartTime;
    					int screenW = UtilsDisplay.getWidth();
    					int animV_duration = animV.getDuration() - SYSTEM_PADDING;
    					int touchX = (int)x;
        				// Once the travel time is over, the message can no longer be hit.
        				if(intervalTime <= animV_duration){
        					// Estimates the message's horizontal position from elapsed time:
        					// screenW 1000, w 100, 2500 of 5000 ms gives 550.
        					int currentInfoX = (int) ( (screenW + animInfo.w) *(intervalTime) / animV_duration );
        					
        					if(!animInfo.ppMessage.isSend())
        	    			{//对方消息
        						// Received messages move the other way, so the touch is mirrored
        						// and progress is measured over the screen width only.
        						touchX = (int)( screenW-x );
        						currentInfoX = (int) ((screenW)*(intervalTime) / animV_duration);
        	    			}
        					Log.i(TAG, "onClick screenW:"+screenW+" interval:"+intervalTime+" duration:"+animV_duration);
        					Log.i(TAG, "onClick send:"+animInfo.ppMessage.isSend()+" x:"+x+" touchX:"+touchX+" infoX:"+currentInfoX+" info.w:"+animInfo.w);
        					// The hit window reaches 1.5 widths behind the leading edge: with
        					// position 550 and w 100, touchX must be from 400 to 550.
        					if( touchX >= (currentInfoX - animInfo.w*3f/2 ) &&
    								touchX <= currentInfoX
    								){
        						
        						//消息匹配成功
        						Log.i(TAG, "onClick show ....");
        						if("image".equals(animInfo.ppMessage.getType())){
        							//点中图片,显示大图
        							ShowImage.show(animInfo.ppMessage);
    							}else if("sound".equals(animInfo.ppMessage.getType())){
    								VoiceManager.getInstance().onSoundAnimClick(animInfo);
    							}
        						// The touched message is stopped and hidden so it reacts only
        						// once.
        						animV.clearAnimation();
    							animV.setVisibility(View.GONE);
    							return true;
        					}
        				}
    				}
    			}
    		}
    	}
		return false;
	}
}
