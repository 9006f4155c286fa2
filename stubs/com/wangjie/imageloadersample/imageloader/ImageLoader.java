/*
 * Stand-in for ImageLoaderSample's com.wangjie.imageloadersample.imageloader.ImageLoader (not served
 * by any registry). Loads a local file path or an http URL on the ThreadPool, scales it to the
 * configured size, keeps it in a memory LruCache, sets it on the view (the default image while it
 * loads or when it fails) and calls the listener on the main thread.
 */
package com.wangjie.imageloadersample.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.wangjie.androidbucket.thread.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {
	private static final String TAG = "ImageLoader";

	private static ImageLoader instance;

	private CacheConfig config;
	private LruCache<String, Bitmap> memoryCache;
	/** 每个 view 最近一次要显示的图片；列表里的 view 会被重用，旧的结果不再设上去（只在主线程读写） */
	private Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface OnImageLoaderListener {

		void onProgressImageLoader(ImageView imageView, int current, int total);

		void onFinishedImageLoader(ImageView imageView, Bitmap bitmap);
	}

	private ImageLoader(CacheConfig config) {
		this.config = config;
		memoryCache = new LruCache<String, Bitmap>((int) Math.min(config.memoryCachelimit, Integer.MAX_VALUE)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static void init(Context context, CacheConfig config) {
		instance = new ImageLoader(config);
	}

	public static ImageLoader getInstances() {
		return instance;
	}

	public void displayImage(final String path, final ImageView imageView, final OnImageLoaderListener listener) {
		Bitmap cached = memoryCache.get(path);
		if (cached != null) {
			requests.remove(imageView);
			imageView.setImageBitmap(cached);
			listener.onFinishedImageLoader(imageView, cached);
			return;
		}
		requests.put(imageView, path);
		imageView.setImageResource(config.defaultResId);
		ThreadPool.go(new Runnable() {
			@Override
			public void run() {
				Bitmap loaded = null;
				try {
					loaded = load(path, imageView, listener);
				} catch (IOException e) {
					Log.e(TAG, "load " + path + " error:" + e);
				}
				if (loaded != null) {
					memoryCache.put(path, loaded);
				}
				final Bitmap bitmap = loaded;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!path.equals(requests.get(imageView))) {
							return;
						}
						requests.remove(imageView);
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
						listener.onFinishedImageLoader(imageView, bitmap);
					}
				});
			}
		});
	}

	/** 在线程池里读出图片并解码缩放，读不出或解不了时返回 null */
	private Bitmap load(String path, ImageView imageView, OnImageLoaderListener listener) throws IOException {
		byte[] data;
		if (path.startsWith("http://") || path.startsWith("https://")) {
			HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
			try {
				data = read(connection.getInputStream(), connection.getContentLength(), imageView, listener);
			} finally {
				connection.disconnect();
			}
		} else {
			File file = new File(path);
			data = read(new FileInputStream(file), (int) file.length(), imageView, listener);
		}

		// 先只读尺寸，按 2 的幂缩小到短边不小于要求的尺寸，再缩放到正好
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int size = config.defRequiredSize;
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= size && options.outHeight / (sampleSize * 2) >= size) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = config.bitmapConfig;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			return null;
		}
		int shortSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
		if (shortSide > size) {
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * size / shortSide,
					bitmap.getHeight() * size / shortSide, true);
		}
		return bitmap;
	}

	/** 读完整个流，知道总长度时在主线程报告进度 */
	private byte[] read(InputStream in, final int total, final ImageView imageView,
			final OnImageLoaderListener listener) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8 * 1024];
		int count;
		try {
			while ((count = in.read(buf)) != -1) {
				out.write(buf, 0, count);
				final int current = out.size();
				if (total > 0) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onProgressImageLoader(imageView, current, total);
						}
					});
				}
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
