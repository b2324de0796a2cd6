/*
 * Pairs an in-memory bitmap map with one AsyncTask per cache miss. download records the URL each
 * view wants, then either shows a cached bitmap at once or shows the loading bitmap and starts a
 * task. The task fetches off the main thread and, back on it, stores the bitmap and sets it only
 * if the view still wants that URL. Both maps are read and written only in download and
 * onPostExecute.
 */
package com.evnolin.android.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.evnolin.android.logger.DataLoggerClient;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images by URL into ImageViews. A view shows the loading bitmap until its image arrives,
 * and keeps it when the fetch fails. Fetched bitmaps stay in memory, keyed by URL, until
 * clearCache. Call from the main thread.
 */
public class CachedImageDownloader {

	private static final String TAG = CachedImageDownloader.class.getSimpleName();

	private final DataLoggerClient mDataLogger;
	private final Bitmap mLoading;
	private final Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	// The latest URL asked for each view, so a recycled view only shows its newest image.
	private final Map<ImageView, String> mViewUrls = new WeakHashMap<ImageView, String>();

	public CachedImageDownloader(DataLoggerClient dataLogger, Bitmap loading) {
		mDataLogger = dataLogger;
		mLoading = loading;
	}

	public void download(String url, ImageView imageView) {
		// This is recorded before the cache check, so an older task still running for the same
		// view finds a different URL and leaves the view alone.
		mViewUrls.put(imageView, url);
		Bitmap cached = mCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageBitmap(mLoading);
		// Nothing tracks tasks in flight, so two requests for the same uncached URL each start a
		// fetch.
		new DownloadTask(url, imageView).execute();
	}

	public void clearCache() {
		mCache.clear();
	}

	private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mUrl;
		private final ImageView mImageView;

		DownloadTask(String url, ImageView imageView) {
			mUrl = url;
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				// The data logger keeps each fetched image in its file cache.
				return Utils.getImage(mDataLogger, mUrl);
			} catch (RuntimeException e) {
				Log.d(TAG, "could not fetch " + mUrl + ": " + e);
				// A null result leaves the view on the loading bitmap and caches nothing, so the
				// next request for this URL fetches again.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) return;
			// The bitmap is cached even when the view has moved on, so a later request for this
			// URL is a hit.
			mCache.put(mUrl, bitmap);
			if (mUrl.equals(mViewUrls.get(mImageView))) {
				mImageView.setImageBitmap(bitmap);
			}
		}
	}
}
