/*
 * Stand-in for ShareSDK's OnekeyShare GUI module, cn.sharesdk.onekeyshare.OnekeyShare (not served by
 * any registry). With a platform set it shares straight to it; otherwise it opens the system share
 * chooser, leaving out the apps of the hidden platforms.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;

public class OnekeyShare {

	private String platform;
	private ArrayList<String> hiddenPlatforms = new ArrayList<String>();
	private String title;
	private String titleUrl;
	private String text;
	private String url;
	private String comment;

	/** 直接分享到这个平台，不弹出选择界面 */
	public void setPlatform(String platform) {
		this.platform = platform;
	}

	/** 选择界面里不显示这个平台 */
	public void addHiddenPlatform(String platform) {
		hiddenPlatforms.add(platform);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** 网络图片不随文本交给系统应用 */
	public void setImageUrl(String imageUrl) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/** 来源网站只在 QQ 空间的页面上显示，交给系统应用的文本里不带 */
	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void show(Context context) {
		String link = titleUrl != null ? titleUrl : url;
		if (platform != null) {
			Platform.ShareParams sp = new Platform.ShareParams();
			sp.setTitle(title);
			sp.setTitleUrl(link);
			sp.setText(text);
			sp.setComment(comment);
			ShareSDK.getPlatform(platform).share(sp);
			return;
		}
		// With no platform set, this opens Android's own share chooser with plain text, while
		// OnekeyShare shows its own grid of ShareSDK platforms.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, link != null ? text + "\n" + link : text);

		// 隐藏的平台：能打开它的编辑器（邮件 mailto:，短信 smsto:）的应用不出现在选择界面里
		ArrayList<ComponentName> excluded = new ArrayList<ComponentName>();
		PackageManager pm = context.getPackageManager();
		for (String hidden : hiddenPlatforms) {
			String scheme = Email.NAME.equals(hidden) ? "mailto:" : ShortMessage.NAME.equals(hidden) ? "smsto:" : null;
			if (scheme == null) {
				continue; // 其他平台没有系统编辑器可以认出它的应用
			}
			for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
				Intent composer = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme));
				composer.setPackage(info.activityInfo.packageName);
				if (composer.resolveActivity(pm) != null) {
					excluded.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
				}
			}
		}
		Intent chooser = Intent.createChooser(intent, title);
		chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excluded.toArray(new ComponentName[excluded.size()]));
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
