/*
 * Plain data holder for one animated message: the drawable and its size, an optional background
 * layer with insets, a bird background, and the message it shows.
 */
package com.garderex.PenPen.anim;

import android.graphics.drawable.Drawable;

import com.garderex.PenPen.activity.Constant;
import com.garderex.PenPen.chat.PpMessage;

import java.io.Serializable;

public class AnimInfo  extends Constant implements Serializable
{
	public int baseDrawableId=0;//背景
	/**
	 * Insets of the message drawable inside the background layer, handed to setLayerInset by
	 * AnimView.
	 */
	public int left=0;
	public int top=0;
	public int right=0;
	public int bottom=0;	
	
	public int viewBackgroundId=0;//用于bird
	
	public Drawable drawable;
	public String id;
	public float h;
	public float w;
	public int y;
	public PpMessage ppMessage;
}
