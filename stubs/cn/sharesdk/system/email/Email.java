/*
 * Stand-in for ShareSDK's cn.sharesdk.system.email.Email (not served by any registry): the platform's name and share parameters.
 */
package cn.sharesdk.system.email;

import cn.sharesdk.framework.Platform;

public class Email {

	public static final String NAME = "Email";

	public static class ShareParams extends Platform.ShareParams {
	}
}
