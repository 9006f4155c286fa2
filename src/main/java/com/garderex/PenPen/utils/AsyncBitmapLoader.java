/*
 * Loads bitmaps from http URLs or local paths on a three-thread pool, caches successes in an LRU
 * keyed by the url string, and delivers each result through a callback posted to the main looper.
 * The single instance comes from getInstance. Static helpers decode with power-of-two sampling,
 * rescale, convert JPEG thumbnails to and from Base64, and write a downsized JPEG copy under
 * Tools.getImageBasePath.
 */
package com.garderex.PenPen.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片（本地文件或 http 地址），内存缓存；结果在主线程回调，失败时 bitmap 为 null
 */
public class AsyncBitmapLoader {
	private static final String TAG = "AsyncBitmapLoader";

	/**
	 * saveMaxImage 保存的图片长边不超过这个值
	 */
	private static final int MAX_IMAGE_SIZE = 1280;

	private static AsyncBitmapLoader instance;

	// 缓存占最大内存的 1/8，按 KB 计
	private LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	private ExecutorService executor = Executors.newFixedThreadPool(3);

	// 回调总是发到主线程（调用线程可能没有 Looper 或不 loop）
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallBack {
		void imageLoad(ImageView imageView, Bitmap bitmap);
	}

	public interface ObjectCallBack {
		void objectLoad(Object obj, Bitmap bitmap);
	}

	public static synchronized AsyncBitmapLoader getInstance() {
		if (instance == null) {
			instance = new AsyncBitmapLoader();
		}
		return instance;
	}

	public void loadBitmapEx(final ImageView imageView, String url, final ImageCallBack imageCallBack) {
		// The ImageView overload adapts to the generic callback, passing the view as the object so
		// both share one cache and pool.
		loadBitmapEx((Object) imageView, url, new ObjectCallBack() {
			@Override
			public void objectLoad(Object obj, Bitmap bitmap) {
				imageCallBack.imageLoad(imageView, bitmap);
			}
		});
	}

	/**
	 * 缓存中有则直接回调，否则在后台加载后回调
	 */
	public void loadBitmapEx(final Object obj, final String url, final ObjectCallBack objectCallBack) {
		// A cache hit calls back synchronously on the caller's thread, not through the handler, so
		// callers must handle both timings.
		Bitmap bitmap = imageCache.get(url);
		if (bitmap != null) {
			objectCallBack.objectLoad(obj, bitmap);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Any url starting with "http", https included, goes over the network; everything
				// else is treated as a file path.
				final Bitmap result = url.startsWith("http") ? loadUrlBitmap(url) : getLoacalBitmap(url);
				// Failures are not cached, so a later call retries. The callback still fires, with
				// null.
				if (result != null) {
					imageCache.put(url, result);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						objectCallBack.objectLoad(obj, result);
					}
				});
			}
		});
	}

	/**
	 * Runs on a pool thread. decodeStream gives null for undecodable data, and an IOException is
	 * logged and also yields null.
	 */
	private static Bitmap loadUrlBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			return bitmap;
		} catch (IOException e) {
			Log.e(TAG, "load url error:" + url + " " + e);
			return null;
		}
	}

	public static Bitmap getLoacalBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 缩放到 w x h 以内（保持比例），bitmap 为 null 时返回 null
	 */
	public Bitmap getSmallBitmap(Bitmap bitmap, int w, int h) {
		if (bitmap == null) {
			return null;
		}
		// Example: 400x200 into 100x100 gives scale min(0.25, 0.5) = 0.25, so 100x50. Smaller
		// images are scaled up. Math.max keeps each side at least 1 px for extreme aspect ratios.
		float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
				Math.max(1, (int) (bitmap.getHeight() * scale)), true);
	}

	/**
	 * 图片转为 Base64 字符串（JPEG），用于消息里的缩略图
	 */
	public static String bitmaptoString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG quality 80 with NO_WRAP gives a single-line string. StringToBitMap reverses this
		// and returns null for undecodable data.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static Bitmap StringToBitMap(String str) {
		byte[] bytes = Base64.decode(str, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * 采样率：最大的 2 的幂，使解码后的宽高仍不小于要求的大小
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Example: 1000x800 with 200x200 required gives 500x400 (ok, 2), then 250x200 (ok, 4),
		// then 125x100 (fails), so the result is 4.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * 在图片目录下另存一份长边不超过 MAX_IMAGE_SIZE 的 JPEG，返回新文件路径，原图不变；解码失败返回 null
	 */
	public static String saveMaxImage(String srcPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The bounds-only pass fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(srcPath, options);
		int max = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// Example: a long side of 4000 gives 4000, then 2000, then 1000 ≤ 1280, so inSampleSize is
		// 4. Power-of-two steps can leave the result well below 1280.
		while (max / options.inSampleSize > MAX_IMAGE_SIZE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			Log.e(TAG, "saveMaxImage decode fail:" + srcPath);
			return null;
		}
		// Saved as Max-<millis>.jpg at quality 80.
		File file = new File(Tools.getImageBasePath(), "Max-" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "saveMaxImage error:" + e);
			return null;
		}
		return file.getAbsolutePath();
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
