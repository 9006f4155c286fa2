/*
 * Blurs a bitmap by copying its pixels into an int array and running boxBlur four times, as two
 * horizontal-then-vertical rounds, each pass writing transposed into the other buffer. When
 * canReuseInBitmap is false the blur goes into a mutable copy and the input is untouched;
 * otherwise the input itself is overwritten and returned.
 */
package com.garderex.PenPen.utils;

import android.graphics.Bitmap;

/**
 * 快速模糊：横竖两个方向的盒式模糊做两遍，近似高斯模糊
 */
public class FastBlur {

	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		// After each pair of calls, pix is back in row-major w×h order, which setPixels needs.
		for (int i = 0; i < 2; i++) {
			boxBlur(pix, tmp, w, h, radius);
			boxBlur(tmp, pix, h, w, radius);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * 对 src 的每一行（长 w，共 h 行）做一维模糊，结果转置写入 dst（长 h，共 w 行），
	 * 所以连续调用两次就完成了横竖两个方向，并回到原来的排列
	 */
	private static void boxBlur(int[] src, int[] dst, int w, int h, int radius) {
		int div = 2 * radius + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				// Edges clamp. Example: with radius 2 at x = 0, i = -2, -1, 0 all read p0, then i
				// = 1, 2 read p1 and p2, so the first window is 3·p0 + p1 + p2 over div 5.
				int p = src[row + Math.min(w - 1, Math.max(i, 0))];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				dst[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				// 窗口右移一格：加入右边新像素，去掉左边旧像素
				int pIn = src[row + Math.min(x + radius + 1, w - 1)];
				int pOut = src[row + Math.max(x - radius, 0)];
				a += (pIn >>> 24) - (pOut >>> 24);
				r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}
}
