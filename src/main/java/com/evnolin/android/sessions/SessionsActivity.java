/*
 * Lists the signed-in member's sessions through an adapter keyed by the member id stored in
 * default preferences. A menu item opens the post-or-record chooser. The adapter is also the
 * list's scroll and item-click listener, so scrolling and taps on items are handled there rather
 * than in this activity.
 */
package com.evnolin.android.sessions;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.ui.adapter.SessionsAdapter;
import com.evnolin.android.utils.CachedImageDownloader;
import com.evnolin.android.utils.EvnolinTitleBar;

public class SessionsActivity extends ListActivity {
	private CachedImageDownloader 				mImageDownloader;
	private static final int MENUITEM_POST_SESSION 					= 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EvnolinTitleBar.setTitleBar(this, R.layout.page_sessions, "Sessions");
		super.onCreate(savedInstanceState);
		
		EvnolinApplication app = (EvnolinApplication) getApplication();
		mImageDownloader = app.getImageDownloader();

		// The anonymous subclass only replaces the loading row with the medium paginator layout.
		SessionsAdapter sessionsAdapter = new SessionsAdapter(this, GuidParameter.Member, PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_member_id), "")) {
			@Override
			protected int getLoadingLayout() {
				return R.layout.paginator_loading_medium;
			}
		};

		setListAdapter(sessionsAdapter);
		getListView().setOnScrollListener(sessionsAdapter);
		getListView().setOnItemClickListener(sessionsAdapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id is the constant that onMenuItemSelected switches on.
		menu.add(Menu.NONE, MENUITEM_POST_SESSION, Menu.NONE, "Post session").setIcon(android.R.drawable.ic_menu_share);
		return true;
	}
	

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENUITEM_POST_SESSION:
			Intent intent = new Intent(this, PostOrRecordSession.class);
			// Started without asking for a result, so whatever PostOrRecordSession reports back is
			// not received here.
			startActivity(intent);
			break;
		}
		// Reports every item as handled, including ids other than the post item.
		return true;
	}
	
}
