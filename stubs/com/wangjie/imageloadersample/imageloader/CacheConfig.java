/*
 * Stand-in for ImageLoaderSample's com.wangjie.imageloadersample.imageloader.CacheConfig (not
 * served by any registry): the settings of the ImageLoader stand-in.
 */
package com.wangjie.imageloadersample.imageloader;

import android.graphics.Bitmap;

public class CacheConfig {

	int defRequiredSize;
	int defaultResId;
	Bitmap.Config bitmapConfig;
	long memoryCachelimit;

	/** 图片解码后短边缩到这个像素数 */
	public CacheConfig setDefRequiredSize(int defRequiredSize) {
		this.defRequiredSize = defRequiredSize;
		return this;
	}

	/** 加载中和加载失败时显示的图片 */
	public CacheConfig setDefaultResId(int defaultResId) {
		this.defaultResId = defaultResId;
		return this;
	}

	public CacheConfig setBitmapConfig(Bitmap.Config bitmapConfig) {
		this.bitmapConfig = bitmapConfig;
		return this;
	}

	/** 内存缓存的上限，字节 */
	public CacheConfig setMemoryCachelimit(long memoryCachelimit) {
		this.memoryCachelimit = memoryCachelimit;
		return this;
	}
}
