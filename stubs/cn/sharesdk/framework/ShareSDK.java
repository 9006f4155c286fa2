/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (not served by any registry).
 * Only the members the app calls.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	private static Context context;

	/** 记下应用的 Context，各平台用它把分享内容交给系统里的应用 */
	public static void initSDK(Context context) {
		ShareSDK.context = context.getApplicationContext();
	}

	public static Platform getPlatform(String name) {
		return new Platform(context, name);
	}
}
