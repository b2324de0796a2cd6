// Stand-in for the Google Maps v1 add-on library's MapActivity: the Activity that holds a MapView.
package com.google.android.maps;

import android.app.Activity;

/**
 * Adds nothing to Activity, unlike the library's MapActivity.
 */
public abstract class MapActivity extends Activity {

	/**
	 * Whether the activity shows a route, which the map's terms ask each map screen to state.
	 */
	protected abstract boolean isRouteDisplayed();
}
