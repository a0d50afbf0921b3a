package com.hi.fish.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads an image through ImageLoader's disk cache and download, and keeps what it hands out in
 * imageCache, which the screen that owns it recycles and clears when it is destroyed.
 */
public class ImageUtil {

	public Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	private ImageLoader imageLoader = new ImageLoader();

	/**
	 * Returns the bitmap at once when it is in memory or on disk; otherwise returns null and hands
	 * it to callback on the UI thread once it is downloaded.
	 */
	public Bitmap loadAsynchronizationImage(final String url, String cacheDir, final BitmapCallback callback) {
		SoftReference<Bitmap> reference = imageCache.get(url);
		Bitmap bitmap = reference == null ? null : reference.get();
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		bitmap = imageLoader.loadImage(url, cacheDir, new ImageLoader.BitmapCallback() {
			@Override
			public void loadBitmapByFirst(Bitmap bitmap) {
				imageCache.put(url, new SoftReference<Bitmap>(bitmap));
				callback.loadBitmapByFirst(bitmap);
			}
		});
		if (bitmap != null) {
			imageCache.put(url, new SoftReference<Bitmap>(bitmap));
		}
		return bitmap;
	}

	public interface BitmapCallback {
		void loadBitmapByFirst(Bitmap bitmap);
	}
}
