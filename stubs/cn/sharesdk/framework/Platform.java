/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.Platform (not served by any registry).
 * Hands the content to the platform by Intent: the mail composer for Email, the SMS composer for
 * ShortMessage, a share chooser for the others; then tells the listener.
 */
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;

public class Platform {
	private static final String TAG = "Platform";

	public static final int SHARE_TEXT = 1;

	/** 回调里的动作：分享 */
	private static final int ACTION_SHARE = 9;

	private Context context;
	private String name;
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(ShareParams params) {
		Intent intent;
		if (Email.NAME.equals(name)) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", params.address, null));
			intent.putExtra(Intent.EXTRA_SUBJECT, params.title);
			intent.putExtra(Intent.EXTRA_TEXT, params.text != null ? params.text : params.comment);
		} else if (ShortMessage.NAME.equals(name)) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", params.address, null));
			intent.putExtra("sms_body", params.text);
		} else {
			// Every platform other than Email and ShortMessage, SinaWeibo and Wechat included,
			// gets a plain-text system share chooser here, while ShareSDK itself shares to them
			// through each platform's own client or web API.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, params.title);
			intent.putExtra(Intent.EXTRA_TEXT, params.titleUrl != null ? params.text + "\n" + params.titleUrl : params.text);
		}
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			Log.e(TAG, "no activity for " + name);
			if (listener != null) {
				listener.onError(this, ACTION_SHARE, new ActivityNotFoundException("没有可以分享到" + name + "的应用"));
			}
			return;
		}
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			intent = Intent.createChooser(intent, params.title);
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		Log.i(TAG, "shared to " + name);
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	/** 分享的内容；各平台的 ShareParams 都继承它 */
	public static class ShareParams {
		private String title;
		private String text;
		private String titleUrl;
		private String address;
		private String comment;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		/** 收件人：邮件地址或手机号 */
		public void setAddress(String address) {
			this.address = address;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		/** 只做文本分享，分享类型不用记 */
		public void setShareType(int shareType) {
		}

		/** 来源网站只在 QQ 空间的页面上显示，交给系统应用的文本里不带 */
		public void setSite(String site) {
		}

		public void setSiteUrl(String siteUrl) {
		}
	}
}
