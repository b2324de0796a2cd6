/*
 * Base for tabbed screens: onCreate sets up the title bar, turns the subclass's EvnolinTabPage
 * array into TabHost tabs, and then fetches the shared logger and image downloader. Each page
 * supplies its tab's label, icon and content, and the first page is tagged as having a header. The
 * post-something dialog creates a PhotoUploader, and onActivityResult forwards matching results to
 * it, so the dialog must exist before its result can be handled.
 */
package com.evnolin.android.ui.tabmanagement;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.utils.CachedImageDownloader;
import com.evnolin.android.utils.EvnolinTitleBar;
import com.evnolin.android.utils.PhotoUploader;
import com.evnolin.android.utils.UiUtility;

public abstract class EvnolinTabActivity extends TabActivity {

	public enum ActivityResult {
		Comment, RequestCodePickImage, TakePicture, Session, Review
	}

	/**
	 * Ordinals serve as both dialog ids and activity request codes: DIALOG_POST_SOMETHING is 0 and
	 * DIALOG_POST_SOMETHING_SPOT is 1.
	 */
	public enum DialogEnum {
		DIALOG_POST_SOMETHING, DIALOG_POST_SOMETHING_SPOT, DIALOG_BRAND_POST, DIALOG_MEMBER_POST
	}

	/**
	 * These are the tab tags; only the first tab added gets HAS_HEADER.
	 */
	public static final String NO_HEADER = "no_header";
	public static final String HAS_HEADER = "has_header";
	protected DataLoggerClient mDataLogger;
	protected CachedImageDownloader mImageDownloader;
	private PhotoUploader mPhotoUploader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvnolinTitleBar.setTitleBar(this, getLayoutId(), getString(getTitlebarTextId()));

		// This runs before the fields below are assigned, so getTabs and the pages it builds see
		// mDataLogger and mImageDownloader as null.
		addTabs(getTabs());

		EvnolinApplication app = (EvnolinApplication) getApplication();
		mDataLogger = app.getDataLogger();
		mImageDownloader = app.getImageDownloader();
	}

	public void addTabs(EvnolinTabPage[] tabs) {
		// Only the first tab is marked as having a header; for example, three pages get the tags
		// HAS_HEADER, NO_HEADER and NO_HEADER. An empty array adds no tabs.
		boolean isFirst = true;
		for (EvnolinTabPage tab : tabs) {
			if (isFirst) {
				createTab(tab, true);
				isFirst = false;
			} else {
				createTab(tab, false);
			}
		}
	}

	// subclasses can override this method to add titlebar text
	protected int getTitlebarTextId() {
		return R.string.empty;
	}

	protected void setTitlebarText(String text) {
		TextView title = (TextView) findViewById(R.id.titlebarText);
		title.setText(text);
	}

	protected abstract int getLayoutId();

	protected abstract EvnolinTabPage[] getTabs();

	private void createTab(EvnolinTabPage tab, boolean hasHeader) {
		// The page's string resource is resolved for the label, and the page itself is the content
		// factory, so TabHost calls its createTabContent.
		createTab(getString(tab.getTabNameId()), tab.getTabSelectorId(), tab, hasHeader);
	}

	private void createTab(String tabName, int iconSelector, TabHost.TabContentFactory content) {
		createTab(tabName, iconSelector, content, false);
	}

	private void createTab(String tabName, int iconSelector, TabHost.TabContentFactory content, boolean hasHeader) {
		final TabHost tabHost = getTabHost();
		View tabview = createTabView(this, tabName, iconSelector);
		// Tags are not unique per tab. The tab-change listener in EvnolinTabActivityWithHeader
		// compares tab ids against these two constants.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(hasHeader ? HAS_HEADER : NO_HEADER).setIndicator(tabview)
				.setContent(content);
		tabHost.addTab(tabSpec);
	}

	private View createTabView(final Context context, final String text, int iconSelector) {
		// With icons off, the no-icon layout is used and iconSelector is ignored.
		int layoutId = hasTabIcons() ? R.layout.tab_bg : R.layout.tab_bg_no_icon;
		View view = LayoutInflater.from(context).inflate(layoutId, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		if (hasTabIcons()) {
			ImageView imageView = (ImageView) view.findViewById(R.id.imageTab);
			imageView.setImageResource(iconSelector);
		}
		return view;
	}

	// subclasses can override this method to disable icons (and thus only show
	// text)
	protected boolean hasTabIcons() {
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		// Only ids the superclass leaves unhandled reach this branch, and any id other than
		// DIALOG_POST_SOMETHING returns null.
		if (dialog == null) {
			if (id == DialogEnum.DIALOG_POST_SOMETHING.ordinal()) {
				// A fresh uploader replaces any earlier one, and it is the one onActivityResult
				// forwards to.
				mPhotoUploader = new PhotoUploader(this);
				dialog = UiUtility.getPostSomethingDialog(this, mPhotoUploader);
			}
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for request codes 0 and 1 go to the uploader; if the dialog was never created,
		// mPhotoUploader is null and the result is dropped.
		if (requestCode == DialogEnum.DIALOG_POST_SOMETHING.ordinal()) {
			if (mPhotoUploader != null) {
				mPhotoUploader.onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == DialogEnum.DIALOG_POST_SOMETHING_SPOT.ordinal()) {
			if (mPhotoUploader != null) {
				mPhotoUploader.onActivityResult(requestCode, resultCode, data);
			}

		}

	}
}
