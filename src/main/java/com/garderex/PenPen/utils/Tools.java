/*
 * Static helpers for storage, images, the soft keyboard, phone numbers and package info. Image
 * paths come from getImageBasePath under external storage, which creates the directory on each
 * call. getPath resolves document Uris for three known providers and passes the media and
 * downloads cases to CameraUtils.getCameraPath. The version and foreground checks read the
 * PpApplication singleton, so the application must already exist.
 */
package com.garderex.PenPen.utils;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garderex.PenPen.PpApplication;
import com.garderex.PenPen.activity.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Tools {
	private static final String TAG = "Tools";

	/**
	 * 图片目录：SD 卡下的 PenPen，不存在时创建
	 */
	public static String getImageBasePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), Constant.STORAGE_DIR);
		// mkdirs returns false when the directory already exists; the result is ignored, so
		// repeated calls just return the same path.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 是否有能裁剪图片的应用
	 */
	public static boolean hasCropApp() {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		// True when at least one activity handles the crop action for images.
		return PpApplication.getInstance().getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}

	/**
	 * 4.4 以上文档类 Uri 转为文件路径
	 */
	@TargetApi(19)
	public static String getPath(Context context, Uri uri) {
		String docId = DocumentsContract.getDocumentId(uri);
		if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
			// 形如 "primary:DCIM/a.jpg"
			return Environment.getExternalStorageDirectory() + "/" + docId.split(":")[1];
		} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
			// The downloads id is parsed as a number; a non-numeric id throws
			// NumberFormatException.
			return CameraUtils.getCameraPath(context, ContentUris.withAppendedId(
					Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId)));
		} else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
			// 形如 "image:123"
			return CameraUtils.getCameraPath(context, ContentUris.withAppendedId(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.valueOf(docId.split(":")[1])));
		}
		// Any other authority yields null.
		return null;
	}

	/**
	 * 保存到图片目录下的 fileName，返回路径；图片为空或保存失败返回 null
	 */
	public static String saveBitmap(Bitmap bitmap, String fileName) {
		if (bitmap == null) {
			return null;
		}
		File file = new File(getImageBasePath(), fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Written as JPEG at quality 100 whatever the extension in fileName; an existing file
			// with that name is overwritten.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "saveBitmap error:" + e);
			return null;
		}
		return file.getAbsolutePath();
	}

	public static void showIMM(View v) {
		// Focus comes first so the input method has a focused view to attach to.
		v.requestFocus();
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideIMM(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * 只留数字，去掉国家码：如 "+86 138-0013-8000" 得到 "13800138000"
	 */
	public static String getClearPhoneNumber(String number) {
		// Trace: "+86 138-0013-8000" becomes "8613800138000" (13 digits starting with 86), which
		// becomes "13800138000". A "0086" prefix is dropped at any length, but a leading "86" only
		// when the length is exactly 13.
		String n = number.replaceAll("[^0-9]", "");
		if (n.startsWith("0086")) {
			n = n.substring(4);
		} else if (n.startsWith("86") && n.length() == 13) {
			n = n.substring(2);
		}
		return n;
	}

	/**
	 * 系统截屏目录
	 */
	public static String getScreenshotPath() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Screenshots";
	}

	private static PackageInfo getPackageInfo() {
		PpApplication app = PpApplication.getInstance();
		try {
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getPackageInfo error:" + e);
			// On lookup failure an empty PackageInfo is returned, so the version name is null and
			// the code is 0.
			return new PackageInfo();
		}
	}

	public static String getCurrentVersionName() {
		return getPackageInfo().versionName;
	}

	public static int getCurrentVersion() {
		return getPackageInfo().versionCode;
	}

	/**
	 * 应用是否在前台
	 */
	public static boolean isTopActivity() {
		return !PpApplication.getInstance().isApplicationBroughtToBackground();
	}
}
