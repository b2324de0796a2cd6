/*
 * Base for single-screen activities: onCreate builds the title bar from the subclass's layout id
 * and title text, then copies the shared image downloader and data logger from the application
 * object into protected fields.
 */
package com.evnolin.android.ui.tabmanagement;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.utils.CachedImageDownloader;
import com.evnolin.android.utils.EvnolinTitleBar;

public abstract class EvnolinActivity extends Activity {

	protected CachedImageDownloader mImageDownloader;
	protected DataLoggerClient mDataLogger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvnolinTitleBar.setTitleBar(this, getLayoutId(), getTitleText());

		// The application class must be EvnolinApplication or this cast throws.
		EvnolinApplication app = (EvnolinApplication) getApplication();
		// These are assigned after setTitleBar, so getLayoutId and getTitleText run before either
		// field is set.
		mImageDownloader = app.getImageDownloader();
		mDataLogger = app.getDataLogger();
	}

	protected void setTitlebarText(String text) {
		TextView title = (TextView) findViewById(R.id.titlebarText);
		title.setText(text);
	}

	public abstract int getLayoutId();

	public abstract String getTitleText();

}
