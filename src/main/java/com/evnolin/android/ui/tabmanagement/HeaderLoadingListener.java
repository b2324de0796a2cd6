/*
 * Callbacks fired before and after a header data download runs.
 */
package com.evnolin.android.ui.tabmanagement;

public interface HeaderLoadingListener {
	public void onLoadingStart();

	public void onLoadingFinish();
}
