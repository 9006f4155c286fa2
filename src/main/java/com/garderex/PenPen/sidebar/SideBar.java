/*
 * A FrameLayout that shows or hides its inflated child list by sliding it sideways by its own
 * width over 300 ms. While the list is hidden, a red rounded badge in the top-right corner shows
 * the unread total. show and hide flip the shared state field and return early if it is already in
 * the requested state, so repeated calls do nothing; show also sends a broadcast. setUnreadCount
 * stores the total, and hide replays it so the badge comes back with the latest number. The child
 * lookups happen in onFinishInflate, so the other methods must not run before inflation ends.
 */
package com.garderex.PenPen.sidebar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garderex.PenPen.R;
import com.garderex.PenPen.activity.Constant;

/**
 * 右侧最近聊天侧边栏：显示时列表 side_bar_list 从右边滑入，隐藏时滑出，
 * 隐藏状态下右上角显示全部未读消息数.
 */
public class SideBar extends FrameLayout {
	private static final String TAG = "SideBar";

	private int state = 0; // 0 隐藏，1 显示
	private int unreadCount = 0;
	private View listView;
	private TextView unreadText;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout must contain a view with id side_bar_list. It starts GONE to match state 0.
		listView = findViewById(R.id.side_bar_list);
		listView.setVisibility(View.GONE);

		float density = getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(10 * density);
		// The badge is built in code and added as the last child, so it draws above the list.
		unreadText = new TextView(getContext());
		unreadText.setBackgroundDrawable(background);
		unreadText.setTextColor(Color.WHITE);
		unreadText.setTextSize(12);
		unreadText.setGravity(Gravity.CENTER);
		unreadText.setMinWidth((int) (20 * density));
		unreadText.setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		unreadText.setVisibility(View.GONE);
		// Height and minimum width are both 20 dp with a 10 dp corner radius, so a one-digit count
		// is a circle and longer text stretches into a pill.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (20 * density),
				Gravity.TOP | Gravity.RIGHT);
		params.setMargins(0, (int) (5 * density), (int) (5 * density), 0);
		addView(unreadText, params);
	}

	public void show() {
		if (state == 1) {
			return;
		}
		Log.i(TAG, "show");
		state = 1;
		// The badge stays hidden while the list is shown, whatever the count.
		unreadText.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		listView.startAnimation(slide(1f, 0f));
		getContext().sendBroadcast(new Intent(Constant.SHOW_RIGHTSIDEBAR_BROADCAST));
	}

	public void hide() {
		if (state == 0) {
			return;
		}
		Log.i(TAG, "hide");
		state = 0;
		// 动画中的 View 即使 GONE 也会画完动画
		listView.startAnimation(slide(0f, 1f));
		listView.setVisibility(View.GONE);
		setUnreadCount(unreadCount);
	}

	/**
	 * 0 隐藏，1 显示
	 */
	public int getState() {
		return state;
	}

	/**
	 * 全部聊天的未读总数，0 不显示；超过 99 显示 "..."，与列表项的未读数一致.
	 */
	public void setUnreadCount(int total) {
		unreadCount = total;
		unreadText.setText(total > 99 ? "..." : String.valueOf(total));
		// Example: total 5 with state 0 shows "5"; total 5 with state 1, or total 0, keeps the
		// badge gone.
		unreadText.setVisibility(total > 0 && state == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Fractions are of the view's own width: 1f to 0f slides in from just past the right edge, and
	 * 0f to 1f slides back out. Y stays 0.
	 */
	private Animation slide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
				Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(300);
		return animation;
	}
}
