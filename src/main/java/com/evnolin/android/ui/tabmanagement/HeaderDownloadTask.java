/*
 * Runs downloadHeaderData on a background AsyncTask and passes a non-null result to
 * onHeaderDataDownloaded on the UI thread, telling an optional HeaderLoadingListener when loading
 * starts and finishes.
 */
package com.evnolin.android.ui.tabmanagement;

import android.os.AsyncTask;

public abstract class HeaderDownloadTask<T> {

	private HeaderLoadingListener mHeaderLoadingListener;

	protected abstract void onHeaderDataDownloaded(T data);


	protected abstract T downloadHeaderData() throws Exception;

	public void execute() {
		// A new AsyncTask per call lets one instance be executed repeatedly.
		new DownloadTask().execute();
	}

	public void execute(HeaderLoadingListener listener) {
		mHeaderLoadingListener = listener;
		new DownloadTask().execute();
	}

	public void onLoadingStart() {
		if (mHeaderLoadingListener != null) {
			mHeaderLoadingListener.onLoadingStart();
		}
	}

	public void onLoadingFinish() {
		if (mHeaderLoadingListener != null) {
			mHeaderLoadingListener.onLoadingFinish();
		}
	}

	private class DownloadTask extends AsyncTask<Void, Void, T> {

		@Override
		protected void onPreExecute() {
			onLoadingStart();
		}

		@Override
		protected T doInBackground(Void... params) {
			T data = null;
			try {
				data = downloadHeaderData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(T result) {
			onLoadingFinish();
			// A thrown exception yields null, so the listener still hears finish, but the data
			// callback is skipped and the listener is kept.
			if (result != null) {
				onHeaderDataDownloaded(result);
				mHeaderLoadingListener = null;
			}
		}
	}
}
