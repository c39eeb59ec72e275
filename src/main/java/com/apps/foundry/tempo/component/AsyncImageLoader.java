/*
 * Fetches images from URLs and keeps every successful result in an in-memory map shared by both
 * entry points. loadDrawable returns a hit at once, or starts a thread and reports to the callback
 * on the main thread. loadDrawableWithoutCallBack blocks on the calling thread. Failures are not
 * cached, so the next call tries again, and two concurrent requests for one URL each download,
 * with the last put winning.
 */
package com.apps.foundry.tempo.component;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads images and keeps each one in memory under its URL.
 */
public class AsyncImageLoader {
	/**
	 * Guarded by its own lock because download threads write it while the UI thread reads it;
	 * entries are never removed.
	 */
	private final HashMap<String, Drawable> _imageCache = new HashMap<String, Drawable>();
	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread called
	 * loadDrawable.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());

	/**
	 * Returns the cached image, or null after starting a download whose result is passed to the
	 * callback on the UI thread.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		Drawable cached = getCached(imageUrl);
		if (cached != null) {
			return cached;
		}

		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadDrawableWithoutCallBack(imageUrl);
				_handler.post(new Runnable() {
					public void run() {
						// The drawable is null when the download or decode failed.
						imageCallback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	/**
	 * Returns the cached image, or downloads it on the calling thread; null on failure.
	 */
	public Drawable loadDrawableWithoutCallBack(String imageUrl) {
		Drawable drawable = getCached(imageUrl);
		if (drawable == null) {
			drawable = loadImageFromUrl(imageUrl);
			if (drawable != null) {
				synchronized (_imageCache) {
					_imageCache.put(imageUrl, drawable);
				}
			}
		}
		return drawable;
	}

	private Drawable getCached(String imageUrl) {
		synchronized (_imageCache) {
			return _imageCache.get(imageUrl);
		}
	}

	private static Drawable loadImageFromUrl(String imageUrl) {
		try {
			InputStream in = new URL(imageUrl).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// decodeStream returns null for data that is not an image, which gives null here and
			// leaves the cache unchanged.
			return bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
		} catch (Exception e) {
			Util.log("AsyncImageLoader: " + imageUrl + " " + e);
			return null;
		}
	}

	public static interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
