/*
 * Holds decoded bitmaps for Volley's ImageLoader in a least-recently-used map whose budget is
 * counted in bytes, so sizeOf decides when older entries are evicted.
 */
package com.talranex.mobile.hosts.android.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Uses android.support.v4.util.LruCache to implement the
 * Volley ImageLoader cache.
 * 
 */
@SuppressWarnings("rawtypes")
public final class BitmapLruCache extends LruCache implements ImageLoader.ImageCache {

	/**
	 * The max size for the BitmapLruCache in bytes (1Mb)
	 */
	private final static int MAX_SIZE = 1024*1024;


	/**
	 * Weighs each entry as the key's character count plus the bitmap's pixel bytes; e.g. a 100x100
	 * ARGB_8888 bitmap under a 30-character key weighs 40000 + 30 = 40030 of the 1 MiB budget.
	 */
	@SuppressLint("NewApi")
	@Override
	protected final int sizeOf(Object key, Object value) {
		String keyString = (String) key;
		Bitmap bitmap = (Bitmap) value;

		final int bitmapSize;
		// getByteCount only exists from API 12, so older devices use row bytes times height for
		// the same figure.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			bitmapSize = bitmap.getByteCount();
		} else {
			bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
		}
		return keyString.length() + bitmapSize;
	}

	public BitmapLruCache() {
		super(MAX_SIZE);
	}

	@Override
	public final Bitmap getBitmap(String key) {
		// A miss returns null.
		return (Bitmap) get(key);
	}

	@Override
	public final void putBitmap(String key, Bitmap value) {
		put(key, value);
	}
}
