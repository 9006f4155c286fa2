/*
 * Lays the adapter's pages side by side, each as wide as this view, and moves between them by
 * scrolling its own content. Touches first pass through onInterceptTouchEvent, which takes over
 * once the finger moves sideways beyond the touch slop. onTouchEvent then drags the content and,
 * on release, starts a Scroller animation toward a target page. computeScroll advances that
 * animation each frame; when it ends, the target becomes the current page and the indicator is
 * told. mCurrentScreen is the settled page and mNextScreen the page being animated to.
 */
package com.garderex.PenPen.viewflow;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * 横向翻页的容器：适配器的每个 View 占一整页，手指拖动翻页，松手后停在最近的一页
 * （快速滑动时翻到相邻页）。滚动和翻页都告诉 FlowIndicator。
 */
public class ViewFlow extends AdapterView<Adapter> {

    private static final String TAG = "ViewFlow";
    private static final int SNAP_VELOCITY = 600; // 每秒像素，超过即翻到相邻页

    /**
     * 翻页结束时收到当前页的 View 和位置。
     */
    public interface ViewSwitchListener {
        void onSwitched(View view, int position);
    }

    private Adapter mAdapter;
    private FlowIndicator mIndicator;
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMaximumVelocity;
    private float mLastMotionX;
    private boolean mIsBeingDragged = false;
    private int mCurrentScreen = 0;
    private int mNextScreen = -1; // 正在滑向的页，-1 表示没有

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        setAdapter(adapter, 0);
    }

    /**
     * 适配器的页数很少，所有页一次建好。
     */
    public void setAdapter(Adapter adapter, int initialPosition) {
        mAdapter = adapter;
        // Old pages are dropped, so a new adapter replaces them; adding views in layout without a
        // request each leaves a single requestLayout at the end.
        removeAllViewsInLayout();
        for (int i = 0; i < adapter.getCount(); i++) {
            addViewInLayout(adapter.getView(i, null, this), -1,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), true);
        }
        mCurrentScreen = initialPosition;
        requestLayout();
    }

    public void setFlowIndicator(FlowIndicator flowIndicator) {
        mIndicator = flowIndicator;
        mIndicator.setViewFlow(this);
    }

    @Override
    public View getSelectedView() {
        return getChildAt(mCurrentScreen);
    }

    @Override
    public void setSelection(int position) {
        // Jumps without animation and without calling onSwitched; before the first layout the
        // width is 0, and onLayout then scrolls to mCurrentScreen.
        mScroller.forceFinished(true);
        mCurrentScreen = position;
        scrollTo(position * getWidth(), 0);
    }

    /**
     * 旋转后宽度改变，原来的滑动目标作废；onLayout 按新宽度回到当前页。
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mScroller.forceFinished(true);
        // A snap still running is cut short, so its target becomes the current page for the next
        // layout.
        if (mNextScreen != -1) {
            mCurrentScreen = mNextScreen;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every page gets exactly this view's width; the view's height is that of the tallest
            // page.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, i * width + width, child.getMeasuredHeight());
        }
        if (changed) {
            // Only on a size or position change, so an ordinary relayout does not jump away from a
            // page being dragged or animated.
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 横向移动超过 touchSlop 时拦截，子 View（表情按钮）收到 CANCEL
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = ev.getX();
            // A press while an animation is still running is intercepted at once, so the finger
            // catches the moving page instead of reaching a child.
            mIsBeingDragged = !mScroller.isFinished();
            trackMovement(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
                mIsBeingDragged = true;
                mLastMotionX = ev.getX();
            }
            trackMovement(ev);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            endDrag();
            break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackMovement(ev);
        float x = ev.getX();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // 接住正在进行的翻页，停在手指按下的位置
            mScroller.forceFinished(true);
            mNextScreen = -1;
            mLastMotionX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mIsBeingDragged && Math.abs(x - mLastMotionX) > mTouchSlop) {
                mIsBeingDragged = true;
                mLastMotionX = x;
            }
            if (mIsBeingDragged) {
                // The drag follows the finger, clamped to the first and last page: with 3 pages of
                // 480 px the offset stays between 0 and 960.
                int maxScrollX = (getChildCount() - 1) * getWidth();
                int scrollX = getScrollX() + (int) (mLastMotionX - x);
                mLastMotionX = x;
                scrollTo(Math.max(0, Math.min(scrollX, maxScrollX)), 0);
            }
            break;
        case MotionEvent.ACTION_UP:
            // Velocity in pixels per second, capped at the system fling maximum; a positive value
            // means the finger moved right, toward the previous page.
            mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
            int velocityX = (int) mVelocityTracker.getXVelocity();
            // A fling faster than 600 px/s moves one page from mCurrentScreen; otherwise the
            // nearest page wins, e.g. scrollX 250 on 480 px pages gives (250 + 240) / 480 = 1,
            // while scrollX 230 gives 0.
            if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                snapToScreen(mCurrentScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                snapToScreen(mCurrentScreen + 1);
            } else {
                snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
            }
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
            endDrag();
            break;
        }
        return true;
    }

    private void trackMovement(MotionEvent ev) {
        // Created lazily for each gesture, since endDrag recycles it.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endDrag() {
        mIsBeingDragged = false;
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    private void snapToScreen(int whichScreen) {
        Log.i(TAG, "snapToScreen " + whichScreen);
        mNextScreen = whichScreen;
        int delta = whichScreen * getWidth() - getScrollX();
        // Animates the remaining distance over 300 ms; computeScroll moves the content each frame.
        mScroller.startScroll(getScrollX(), 0, delta, 0, 300);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            // Asks for another frame, so computeScroll keeps running until the animation ends.
            postInvalidate();
        } else if (mNextScreen != -1) {
            mCurrentScreen = mNextScreen;
            mNextScreen = -1;
            if (mIndicator != null) {
                mIndicator.onSwitched(getChildAt(mCurrentScreen), mCurrentScreen);
            }
        }
    }

    @Override
    protected void onScrollChanged(int h, int v, int oldh, int oldv) {
        super.onScrollChanged(h, v, oldh, oldv);
        if (mIndicator != null) {
            // Forwarded for drags and animation frames alike, so the indicator follows the page
            // during a swipe.
            mIndicator.onScrolled(h, v, oldh, oldv);
        }
    }
}
