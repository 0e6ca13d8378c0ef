/*
 * Holds decoded bitmaps in memory for Volley's ImageLoader, keyed by URL, through one process-wide
 * instance handed out by instance().
 */
package com.quasanix.uitls;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Volley ImageLoader 的内存图片缓存，最多占用可用内存的八分之一
 */
public class LruImageCache implements ImageCache {

	private static LruImageCache cache;
	private final LruCache<String, Bitmap> bitmaps;

	private LruImageCache() {
		// Size is in bytes, an eighth of the heap limit: a 256 MB limit gives 32 MB. sizeOf counts
		// row bytes times height, so eviction follows memory use rather than bitmap count.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		bitmaps = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Synchronized so that concurrent first calls still create only one cache.
	 */
	public static synchronized LruImageCache instance() {
		if (cache == null) {
			cache = new LruImageCache();
		}
		return cache;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return bitmaps.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		bitmaps.put(url, bitmap);
	}
}
