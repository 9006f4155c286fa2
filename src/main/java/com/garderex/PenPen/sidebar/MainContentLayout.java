/*
 * Slides its own content sideways with a Scroller to uncover a sidebar on the left, and slides it
 * back. slideRight sets a negative scrollX target and slideLeft sets the target to 0. scroll
 * starts a 700 ms animation, and computeScroll advances it on each redraw, calling the matching
 * EventListener method once the target is reached. While the content is moved aside, this layout
 * keeps touches from its children. On release it reports onClick, except for touches left of the
 * slide distance, which go to normal RelativeLayout handling.
 */
package com.garderex.PenPen.sidebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 此Layout用于将主界面向右滑动，整个主界面将露出左侧sidebar.
 */
public class MainContentLayout extends RelativeLayout {

	private Scroller mScroller; // 用于处理滑动的scroller
	private int mFinalScrollX; // 用于保存ScrollX的目标位置

	private EventListener eventListener;

	public void setEventListener(EventListener listener) {
		eventListener = listener;
	}

	public interface EventListener {
		void onSlideToLeftFinish(); // 滑动到主界面后

		void onSlideToRightFinish(); // 滑动到侧边栏后

		void onClick();
	}

	public MainContentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MainContentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
	}

	public void slideRight(int scrollX) {
		// Example: slideRight(300) animates to scrollX -300, which shifts the content 300 px to
		// the right.
		mFinalScrollX = -scrollX; // 移动目前为负值
		scroll(mFinalScrollX);
	}

	public void slideLeft(int scrollX) {
		mFinalScrollX = 0;
		scroll(mFinalScrollX);
	}

	/**
	 * 返回当前内容是否显示在左侧（主界面）.
	 */
	public boolean isLeft() {
		// Only exactly 0 counts, so during an animation back to the main content this stays false.
		return (getScrollX() == 0);
	}

	private void scroll(final int scrollX) {
		if (getScrollX() != scrollX) {
			int dx = scrollX - getScrollX();
			mScroller.startScroll(getScrollX(), getScrollY(), dx, getScrollY(),
					700);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
			scrollTo(x, y); // 原点是负的cover大小，如果是scrollBy(x, y)的话，会将先恢复到原点
			postInvalidate();
			// 检查移动到最终位置后，停止动画
			if (mFinalScrollX == x) {
				if (eventListener != null) {
					if(mFinalScrollX==0){
						eventListener.onSlideToLeftFinish();
					}else{
						eventListener.onSlideToRightFinish();
					}
				}
				mScroller.abortAnimation();
			}
		}

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean isConsumed = true;
		// do nothing if left
		if (getScrollX() == 0) {
			isConsumed = super.onInterceptTouchEvent(ev);
		} else {

			int action = ev.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (getScrollX() != 0) {

				}
				break;

			case MotionEvent.ACTION_UP:
				if (getScrollX() != 0 && eventListener != null)
					eventListener.onClick();
				break;
			}
		}
		return isConsumed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isConsumed = true;
		if (getScrollX() == 0) {
			isConsumed = super.onTouchEvent(event);
		} else {
			int action = event.getAction();
			float x = event.getX();
			event.getY();

			// Example: after slideRight(300), a touch with x below 300 takes the default path,
			// while other touches only trigger onClick on ACTION_UP.
			if (-getScrollX() > x) {
				isConsumed = super.onTouchEvent(event);
			} else {
				switch (action) {
				case MotionEvent.ACTION_UP:
					if (getScrollX() != 0 && eventListener != null)
						eventListener.onClick();

					break;
				}
			}
		}
		return isConsumed;
	}

}
