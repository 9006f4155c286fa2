/*
 * Resolves image Uris to file paths. A file Uri returns its path; any other Uri queries the
 * content resolver for the DATA column of the first row.
 */
package com.garderex.PenPen.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class CameraUtils {

	/**
	 * 相册返回的 Uri 转为文件路径：file:// 直接取路径，content:// 查询 _data 列；取不到返回 null
	 */
	public static String getCameraPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// A null cursor or an empty result leaves path null. The cursor is closed once read.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
