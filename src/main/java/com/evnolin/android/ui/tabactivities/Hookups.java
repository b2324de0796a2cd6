/*
 * Shows two icon-free tabs of hookups, nearby and online, each backed by its own adapter. getTabs
 * also creates a LocationRetriever whose listener hands every retrieved Location to both adapters.
 * Activity results go to the retriever first and reach the base class only when it declines them,
 * and onDestroy stops it.
 */
package com.evnolin.android.ui.tabactivities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.evnolin.android.R;
import com.evnolin.android.ui.adapter.HookupsAdapterLocal;
import com.evnolin.android.ui.adapter.HookupsAdapterOnline;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivity;
import com.evnolin.android.ui.tabmanagement.EvnolinTabPage;
import com.evnolin.android.utils.LocationRetriever;

public class Hookups extends EvnolinTabActivity {

	/**
	 * Created in getTabs; onActivityResult and onDestroy both use it without a null check.
	 */
	private LocationRetriever mLocationRetriever;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected int getLayoutId() {
		return R.layout.tab_page_no_header;
	}

	@Override
	protected EvnolinTabPage[] getTabs() {

		final HookupsAdapterLocal hookupsAdapterLocal = new HookupsAdapterLocal(
				this);

		final HookupsAdapterOnline hookupsAdapterOnline = new HookupsAdapterOnline(
				this);

		// The listener holds both adapters, so one fix updates the nearby and online tabs
		// together.
		mLocationRetriever = new LocationRetriever(this,
				new LocationRetriever.OnLocationRetrievedListener() {

					@Override
					public void onLocationRetrieved(Location result) {
						hookupsAdapterLocal.setGpsReady(result);
						hookupsAdapterOnline.setGpsReady(result);
					}
				});

		// Both tabs pass 0 for the icon, consistent with hasTabIcons returning false.
		return new EvnolinTabPage[] {
				new EvnolinTabPage(this, "Hookup",
						R.string.tab_hookups_nearby, 0, R.layout.page_profile,
						hookupsAdapterLocal),
				new EvnolinTabPage(this, "Hookup",
						R.string.tab_hookups_online, 0, R.layout.page_profile,
						hookupsAdapterOnline) };
	}

	@Override
	protected int getTitlebarTextId() {
		return R.string.titlebar_hookups;
	}

	@Override
	protected boolean hasTabIcons() {
		// Tells the base class to lay the tabs out without icons.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopped after the base class teardown.
		mLocationRetriever.stop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check if LocationRetriever handled this request
		if (!mLocationRetriever.onActivityResult(requestCode, resultCode, data)) {
			// Reached only when the retriever reports it did not handle the result.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
