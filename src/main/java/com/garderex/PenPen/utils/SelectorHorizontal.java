/*
 * A horizontal row of tab-like buttons, built in code, where only one button is selected at a
 * time. The XML constructor reads the button count and text color attributes. The caller must then
 * set names, and optionally the default index, before calling initView. initView builds one
 * LinearLayout per button, each holding a TextView, with id baseId + position, highlights the
 * default button and attaches click handlers. A click turns the view id back into a position,
 * notifies the listener, clears every button and then highlights the clicked one.
 */
package com.garderex.PenPen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garderex.PenPen.R;

import java.util.List;

/**
 * 水平选框
 */
public class SelectorHorizontal extends LinearLayout {

	/**
	 * 按钮个数
	 */
	private int sum;
	
	/**
	 * 默认选择index
	 */
	private int defaultIndex = 0;
	
	/**
	 * 各ID偏移量
	 */
	private final int baseId = 10000;
	
	private Context context;
	
	/**
	 * 各按钮
	 */
	private LinearLayout[] mTabs;
	
	/**
	 * 各按钮名称
	 */
	private List<String> names;

	/**
	 * 默认文本颜色资源
	 */
	private int defaultColorResId;

	public SelectorHorizontal(Context context) {
		super(context);
	}

	public SelectorHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);
		addCustomAttr(context, attrs);
	}
	
	public int getDefaultIndex() {
		return defaultIndex;
	}

	public void setDefaultIndex(int defaultIndex) {
		this.defaultIndex = defaultIndex;
	}
	
	public int getSum() {
		return sum;
	}

	public void setSum(int sum) {
		this.sum = sum;
	}

	public List<String> getNames() {
		return names;
	}

	public void setNames(List<String> names) {
		this.names = names;
	}

	/**
	 * 设置属性
	 * @param context
	 * @param attrs
	 */
	private void addCustomAttr(Context context, AttributeSet attrs) {
		// Reads the count and text color attributes from XML; a view built with the one-argument
		// constructor keeps sum at 0 unless setSum is called.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SelectorHorizontal);
		int count = a.getIndexCount();
		for (int i = 0; i < count; i++) {
			int attr = a.getIndex(i);
			// 0: 按钮个数, 1: 默认文本颜色
			switch (attr) {
			// The cases rely on the attribute index values 0 and 1, which the inline comment
			// identifies as the count and the text color.
			case 0:
				sum = a.getInteger(attr, 0);
				break;
			case 1:
				defaultColorResId = a.getColor(attr, R.color.contacts_tab_text_color);
				break;

			default:
				break;
			}
		}
		a.recycle();
	}

	/**
	 * 初始化视图
	 */
	public void initView(Context context) {
		// names must hold at least sum entries and defaultIndex must be below sum, or the array
		// lookups below throw.
		this.context = context;
		mTabs = new LinearLayout[sum];
		iniRootView();
		addViews(sum, names);
		((TextView) mTabs[defaultIndex].getChildAt(0)).setTextColor(getResources().getColor(R.color.bg));
		mTabs[defaultIndex].setSelected(true);
		setListener();
	}

	/**
	 * 初始化自身样式
	 */
	@SuppressWarnings("deprecation")
	private void iniRootView() {
		Resources rs = getResources();
		DisplayMetrics dm = rs.getDisplayMetrics();
		// One pixel per density unit, truncated, which is roughly 1dp of padding around the row.
		int paddingValue = (int) dm.density;
		setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
		setBackgroundResource(R.drawable.button_radius_blue);
		
	}

	/**
	 * 设置点击事件
	 */
	private void setListener() {
		for (int j = 0; j < sum; j++) {
			mTabs[j].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Turns the view id back into a position: id 10002 gives index 2.
					int index = v.getId() - baseId;
					if (mOnSelectorHorizontalListener != null) {
						mOnSelectorHorizontalListener.onClick(index);
						Log.v("selectorError", "没有设置监听起");
					}
					// Every button is cleared and given the normal text color before the clicked
					// one is highlighted, so only one stays selected.
					for (int j = 0; j < sum; j++) {
						if (mTabs[j].isSelected()) {
							mTabs[j].setSelected(false);
						}
						((TextView) mTabs[j].getChildAt(0)).setTextColor(getResources().getColor(R.color.button));
					}
					((TextView) mTabs[index].getChildAt(0)).setTextColor(getResources().getColor(R.color.bg));
					mTabs[index].setSelected(true);
				}
			});
		}
	}

	/**
	 * 添加视图
	 * @param sum
	 * @param names
	 */
	@SuppressWarnings("deprecation")
	private void addViews(int sum, List names) {
		Resources rs = getResources();
		DisplayMetrics dm = rs.getDisplayMetrics();
		int paddingValue = (int) dm.density;
		for (int i = 0; i < sum; i++) {
			//内容
			TextView textView = new TextView(context);
			
			int bgValue = R.drawable.contacts_tab_item_bg;
			textView.setGravity(Gravity.CENTER);
			textView.setText(names.get(i) + "");
			textView.setTextColor(rs.getColor(R.color.contacts_tab_text_color));
			// getDimension returns pixels, so dividing by scaledDensity converts back to sp to
			// match the unit given to setTextSize.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, rs.getDimension(R.dimen.common_item_text_small)/dm.scaledDensity);
			textView.setVisibility(View.VISIBLE);
			// Weight 1 lets the text fill its button.
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1);
			LinearLayout root = new LinearLayout(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			// The first and last buttons get end-piece backgrounds; with a single button, the
			// first check wins and it gets the left piece.
			if (i == 0) {
				bgValue = R.drawable.contacts_tab_left_item_bg;
			} else if (i == sum - 1) {
				bgValue = R.drawable.contacts_tab_right_item_bg;
			}
			root.setBackgroundDrawable(rs.getDrawable(bgValue));
			root.setId(i + baseId);
			root.setPadding(20 * paddingValue, 5*paddingValue,20*paddingValue,5*paddingValue);
			//添加
			if (i != 0) {
				// A 1dp left margin separates each button from the one before it.
				params.setMargins(paddingValue, 0, 0, 0);
			}
			
			this.addView(root, params);
			root.addView(textView, textParams);
			// Child 0 of each stored button is its TextView, which initView and the click handler
			// recolor.
			mTabs[i] = root;
		}
	}

	/**
	 * 自定义监听器
	 */
	public interface OnSelectorHorizontalListener {
		public void onClick(int index);
	}

	public void setOnSelectorHorizontalListener (OnSelectorHorizontalListener mOnSelectorHorizontalListener){
		this.mOnSelectorHorizontalListener = mOnSelectorHorizontalListener;
	}

	/**
	 * Stays null until the setter is called; clicks still update the highlight without it.
	 */
	private OnSelectorHorizontalListener mOnSelectorHorizontalListener;
}
