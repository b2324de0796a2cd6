package com.evnolin.android.ui.tabmanagement;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;

import com.evnolin.android.R;

/**
 * The header loading view is shown once for the first download that starts and hidden at the first
 * one that finishes.
 */
public abstract class EvnolinTabActivityWithHeader extends EvnolinTabActivity implements HeaderLoadingListener {

	private static final String TAG = EvnolinTabActivityWithHeader.class.getSimpleName();
	// these should only be set once per activity (header loads once even if each
	// tab can be loaded)
	private boolean somethingStarted;
	private boolean somethingFinished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Downloads start after super.onCreate, so the layout and tabs already exist when the
		// callbacks touch header views.
		performDownloads();
		final TabHost tabHost = getTabHost();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Every tab change makes the header visible, and tabId is one of the two tag
				// constants.
				View header = findViewById(R.id.header);
				if (header != null) {
					header.setVisibility(View.VISIBLE);
					if (tabId.equals(NO_HEADER)) {
						// TODO: fade out header
					} else if (tabId.equals(HAS_HEADER)) {
						// TODO: fade in header
					}
				} else {
					Log.d(TAG, "No header found... cannot show/hide header view");
				}
			}
		});
	}

	private void performDownloads() {
		for (HeaderDownloadTask<?> task : getDownloadTasks()) {
			task.execute(this);
		}
	}

	protected abstract HeaderDownloadTask<?>[] getDownloadTasks();

	/**
	 * Show the "loading" text in the header
	 */
	public void showHeaderLoading() {
		View loadingView = findViewById(R.id.headerLoading);
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	public void hideHeaderLoading() {
		View loadingView = findViewById(R.id.headerLoading);
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadingStart() {
		// A start after any finish does not show the loading view again.
		if (!somethingStarted && !somethingFinished) {
			// this way, "show" is only called once!
			showHeaderLoading();
		}
		somethingStarted = true;
	}

	@Override
	public void onLoadingFinish() {
		// The view is hidden at the first finish even if other tasks are still running.
		if (!somethingFinished) {
			hideHeaderLoading();
		}
		somethingFinished = true;
	}
}
