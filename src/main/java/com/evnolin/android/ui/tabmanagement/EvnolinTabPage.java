/*
 * Builds one tab's content on demand: TabHost calls createTabContent, which inflates the page
 * layout, wires the adapter to the list or grid view in it, and registers the page as a paginated
 * adapter's listener. The adapter then calls back either with a record total, which fills the
 * count label, or with an empty layout, which is inflated into the empty container. Each callback
 * acts only once, because it clears the view reference it used.
 */
package com.evnolin.android.ui.tabmanagement;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evnolin.android.R;
import com.evnolin.android.paginator.OnTotalRecordsRetrievedListener;
import com.evnolin.android.paginator.PaginatedAdapter;

/*
 * A tab page that binds a list adapter to its list or grid view and,
 * for paginated adapters, shows the total record count and an empty state.
 */
public class EvnolinTabPage implements TabHost.TabContentFactory, OnTotalRecordsRetrievedListener {
	private static final String TAG = EvnolinTabPage.class.getSimpleName();

	private final int mTabNameId;
	private final int mTabSelectorId;
	private final ListAdapter mAdapter;
	private final int mLayoutId;
	private final LayoutInflater mLayoutInflater;
	private TextView textCount;
	private ViewGroup layoutEmpty;
	/**
	 * This is the singular noun for the count label; an s is appended unless the total is 1.
	 */
	private final String mRecordsString;
	private final int mListViewId;

	public EvnolinTabPage(Activity activity, String recordsString, int tabNameId, int tabSelectorId, int layoutId,
			ListAdapter adapter) {
		// The list view id defaults to the standard android list id.
		this(activity, recordsString, tabNameId, tabSelectorId, layoutId, android.R.id.list, adapter);
	}

	public EvnolinTabPage(Activity activity, String recordsString, int tabNameId, int tabSelectorId, int layoutId,
			int listViewId, ListAdapter adapter) {
		mLayoutInflater = activity.getLayoutInflater();
		mRecordsString = recordsString;
		mTabNameId = tabNameId;
		mTabSelectorId = tabSelectorId;
		mListViewId = listViewId;
		mAdapter = adapter;
		mLayoutId = layoutId;
	}

	/**
	 * set adapter here
	 */
	@Override
	public View createTabContent(String tag) {
		AbsListView absListView;
		View inflatedPage = mLayoutInflater.inflate(mLayoutId, null);
		absListView = (AbsListView) inflatedPage.findViewById(mListViewId);
		// The count and empty views are looked up only for paginated adapters; otherwise both stay
		// null and the callbacks only log.
		if (mAdapter instanceof PaginatedAdapter) {
			((PaginatedAdapter) mAdapter).setOnTotalRecordsRetrievedListener(this);
			textCount = (TextView) inflatedPage.findViewById(R.id.count);
			layoutEmpty = (ViewGroup) inflatedPage.findViewById(android.R.id.empty);
		}

		// The adapter also serves as click and scroll listener when it implements those
		// interfaces.
		if (mAdapter instanceof AdapterView.OnItemClickListener) {
			absListView.setOnItemClickListener((AdapterView.OnItemClickListener) mAdapter);
		}
		if (mAdapter instanceof AbsListView.OnScrollListener) {
			absListView.setOnScrollListener((AbsListView.OnScrollListener) mAdapter);
		}
		// The adapter is bound only to a ListView or GridView; other AbsListView kinds get none.
		if (absListView instanceof ListView) {
			ListView lv = (ListView) absListView;
			lv.setAdapter(mAdapter);
		} else if (absListView instanceof GridView) {
			GridView gv = (GridView) absListView;
			gv.setAdapter(mAdapter);
		}
		return inflatedPage;
	}

	public int getTabNameId() {
		return mTabNameId;
	}

	public int getTabSelectorId() {
		return mTabSelectorId;
	}

	public void refreshData() {
		// noop, implementations should override this method.
	}

	// optional callback for the implementing class
	@Override
	public void onTotalRecordsRetrieved(int totalRecords) {
		if (textCount != null && mRecordsString != null) {
			textCount.setVisibility(View.VISIBLE);
			// For example, with recordsString item, a total of 3 gives 3 items, 1 gives 1 item and
			// 0 gives 0 items.
			textCount.setText(new StringBuilder(String.valueOf(totalRecords)).append(" ").append(mRecordsString)
					.append(totalRecords == 1 ? "" : "s").toString());
		} else {
			Log.d(TAG, "textCount == null");
		}
		// This is cleared even when nothing was shown, so later totals only log.
		textCount = null;
	}

	// optional callback for the implementing class
	@Override
	public void onTotalRecordsEmpty(int emptyLayoutId) {
		try {
			if (layoutEmpty != null) {
				Log.d(TAG, "setting to " + emptyLayoutId);
				// The empty layout is attached as a child of the empty container, and any error is
				// logged and swallowed.
				mLayoutInflater.inflate(emptyLayoutId, layoutEmpty, true);
				layoutEmpty = null;
			} else {
				Log.d(TAG, "layoutEmpty == null");
			}
		} catch (Throwable e) {
			Log.w(TAG, e);
		}
	}

}
