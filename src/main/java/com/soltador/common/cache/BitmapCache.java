/*
 * Keeps decoded bitmaps keyed by URL in an LRU cache that Volley's ImageLoader reads and fills.
 * Once the summed sizes pass the limit, the least recently used entries are evicted.
 */
package com.soltador.common.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

// Memory cache for Volley's ImageLoader; sizes in KB.
public class BitmapCache extends LruCache<String, Bitmap> implements ImageCache {

	public BitmapCache(int maxSizeKb) {
		super(maxSizeKb);
	}

	// an eighth of the VM's memory
	public static int getDefaultCacheSize() {
		return (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Uses integer division: a 100×100 bitmap at 4 bytes per pixel gives 400×100/1024 = 39 KB.
		// A bitmap under 1 KB counts as 0.
		return value.getRowBytes() * value.getHeight() / 1024;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
