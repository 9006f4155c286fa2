/*
 * Stand-in for ShareSDK's cn.sharesdk.wechat.friends.Wechat (not served by any registry): the platform's name and share parameters.
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat {

	public static final String NAME = "Wechat";

	public static class ShareParams extends Platform.ShareParams {
	}
}
