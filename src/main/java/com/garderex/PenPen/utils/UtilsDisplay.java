/*
 * Holds the screen width, height and scaled density captured by init, plus the application
 * context, in static fields the other methods read. getDrawableFromView bounds measurement by the
 * screen size, getImageScaleSize uses the density, and zoomDrawable and handleNetworkTip use the
 * context. Before init these are 0 or null, so init must run first. The other methods render views
 * and drawables into ARGB_8888 bitmaps or rescale bitmaps.
 */
package com.garderex.PenPen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;

import com.garderex.PenPen.activity.Constant;

/**
 * 屏幕尺寸和图片、视图的绘制工具；先在 MainActivity 中 init
 */
public class UtilsDisplay {

	private static Context mContext;
	private static int mWidth;
	private static int mHeight;
	private static float mScaledDensity;

	public static void init(Context context) {
		// The application context is stored so the static field does not hold an activity.
		mContext = context.getApplicationContext();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		mScaledDensity = dm.scaledDensity;
	}

	public static int getWidth() {
		return mWidth;
	}

	public static int getHeight() {
		return mHeight;
	}

	public static float getScaledDensity() {
		return mScaledDensity;
	}

	/**
	 * 把未显示的视图按内容大小（不超过屏幕）测量、布局，画成 Drawable
	 */
	public static Drawable getDrawableFromView(View v) {
		// AT_MOST lets the view take its wrap size up to the screen. The layout call gives it
		// bounds, which a view outside a window would not have.
		v.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		// Math.max keeps the bitmap at least 1x1, because createBitmap rejects zero sizes.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getMeasuredWidth()),
				Math.max(1, v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		return new BitmapDrawable(v.getResources(), bitmap);
	}

	/**
	 * 缩略图大小：保持比例，长边为 DEFAULT_IMAGE_MAX_SIZE 个 sp
	 */
	public static int[] getImageScaleSize(int w, int h) {
		// The long side becomes DEFAULT_IMAGE_MAX_SIZE × density px and the short side keeps the
		// ratio; e.g. 400x200 with that product at 200 gives 200x100.
		float scale = Constant.DEFAULT_IMAGE_MAX_SIZE * mScaledDensity / Math.max(w, h);
		return new int[] { Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)) };
	}

	public static Bitmap zoomBitmap(Bitmap bitmap, float w, float h) {
		return Bitmap.createScaledBitmap(bitmap, (int) w, (int) h, true);
	}

	/**
	 * 横排文字改为竖排：每个字一行
	 */
	public static String getTextHtoV(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			if (i > 0) {
				// Newlines go only between characters, so "ab" becomes "a\nb" and an empty string
				// stays empty.
				sb.append('\n');
			}
			sb.append(str.charAt(i));
		}
		return sb.toString();
	}

	public static Drawable zoomDrawable(Drawable drawable, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		return new BitmapDrawable(mContext.getResources(), bitmap);
	}

	/**
	 * 发出的消息：网络未连接时半透明显示，提示消息发不出去
	 */
	public static Drawable handleNetworkTip(Drawable drawable) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			// mutate keeps the alpha change from reaching other drawables that share the same
			// constant state. 100 of 255 makes it faint.
			drawable.mutate().setAlpha(100);
		}
		return drawable;
	}

	public static Bitmap getBirdBitmap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// The drawable must report a positive intrinsic size, because createBitmap throws on -1 or
		// 0.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}
}
