/*
 * Stacks the left menu under the sliding main content and turns touches on the message area into
 * swipes or taps. onFinishInflate finds both children and hides the menu. setActivity must run
 * before any touch, because onTouch reaches the activity for the side bar and for the menu
 * actions. The menu is made visible before the content slides away. It is hidden again either at
 * once or from onLeftMenuHideOver once the content is back, so it shows only while uncovered.
 */
package com.garderex.PenPen.viewflow;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.garderex.PenPen.MainActivity;
import com.garderex.PenPen.R;
import com.garderex.PenPen.manager.ElementManager;
import com.garderex.PenPen.sidebar.MainContentLayout;
import com.garderex.PenPen.sidebar.SideBar;

/**
 * 主界面的外层：下面是左侧菜单 left_menu，上面盖着内容 main_layout（MainContentLayout，
 * 由它向右滑动露出菜单）。菜单只在内容滑开时可见，否则点击会穿过内容落到菜单上。
 * 消息区右滑打开左侧菜单，左滑打开右侧边栏，轻点交给 ElementManager 判断是否点中了图片或语音.
 */
public class BidirSlidingLayout extends RelativeLayout implements View.OnTouchListener {

    private static final String TAG = "BidirSlidingLayout";
    private static final int SWIPE_DISTANCE = 60; // dp，滑过这个距离才算横向滑动

    private MainActivity activity;
    private View leftMenu;
    private MainContentLayout mainLayout;
    private float xDown;
    private float yDown;

    public BidirSlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        leftMenu = findViewById(R.id.left_menu);
        mainLayout = (MainContentLayout) findViewById(R.id.main_layout);
        leftMenu.setVisibility(View.INVISIBLE);
    }

    public void setActivity(Activity activity) {
        // Throws ClassCastException unless the activity is a MainActivity, which onTouch relies
        // on.
        this.activity = (MainActivity) activity;
    }

    /**
     * 在消息区上处理滑动和点击
     */
    public void setScrollEvent(View view) {
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Start point of the gesture; only the release is compared with it, so moves in
            // between are ignored.
            xDown = event.getX();
            yDown = event.getY();
            break;
        case MotionEvent.ACTION_UP:
            float dx = event.getX() - xDown;
            // The dp threshold is converted to pixels on each release, e.g. 120 px at density 2.
            float distance = SWIPE_DISTANCE * getResources().getDisplayMetrics().density;
            SideBar sideBar = (SideBar) activity.findViewById(R.id.side_bar);
            // A swipe must pass the threshold and be more horizontal than vertical: with 120 px,
            // dx 150 and dy 40 is a swipe, while dx 150 and dy 200 falls through to the tap check.
            if (Math.abs(dx) > distance && Math.abs(dx) > Math.abs(event.getY() - yDown)) {
                Log.i(TAG, "swipe dx:" + dx + " sideBar:" + sideBar.getState());
                if (dx > 0) {
                    // 右滑：侧边栏开着就收起，否则打开左侧菜单
                    if (sideBar.getState() == 1) {
                        activity.notifySideBarShow(false);
                    } else {
                        activity.showLeftMenu(v);
                    }
                } else {
                    activity.notifySideBarShow(true);
                }
                // Clearing the pressed state and returning true consumes the release, so the
                // view's own click handling does not also run.
                v.setPressed(false);
                return true;
            }
            // 点中飞行中的图片或语音消息时不再当作点击消息区
            if (ElementManager.onClick(event.getX(), event.getY())) {
                v.setPressed(false);
                return true;
            }
            break;
        }
        // 其余交给消息区自己的点击处理（收起输入框）
        return false;
    }

    /**
     * 内容滑开前显示菜单
     */
    public void showLeftMenu() {
        leftMenu.setVisibility(View.VISIBLE);
    }

    /**
     * 内容已在左侧时立即隐藏菜单，否则等内容滑回后在 onLeftMenuHideOver 隐藏
     */
    public void hideLeftMenu() {
        if (mainLayout.isLeft()) {
            leftMenu.setVisibility(View.INVISIBLE);
        }
    }

    public void onLeftMenuShowOver() {
        Log.i(TAG, "onLeftMenuShowOver");
    }

    public void onLeftMenuHideOver() {
        Log.i(TAG, "onLeftMenuHideOver");
        leftMenu.setVisibility(View.INVISIBLE);
    }
}
