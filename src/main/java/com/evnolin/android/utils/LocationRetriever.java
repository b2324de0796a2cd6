/*
 * Gets one location fix and hands it to a callback. The constructor fetches the LocationManager,
 * builds a listener and at once registers it on the best enabled coarse provider. If the secure
 * settings list no allowed providers, it instead asks the user to open the location settings
 * screen. The host activity must forward onActivityResult here so that registration is retried
 * when that screen returns. The first fix is delivered and then updates are removed; stop and
 * start cancel and retry the wait.
 */
package com.evnolin.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

public class LocationRetriever {
	private static final String TAG = LocationRetriever.class.getSimpleName();
	/**
	 * Request code for the settings screen, matched in onActivityResult to spot the return.
	 */
	public static final int ACTIVITY_RESULT_ENABLE_GPS = 1001;

	private final Activity mActivity;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private final OnLocationRetrievedListener mOnLocationRetrievedListener;

	public interface OnLocationRetrievedListener {
		void onLocationRetrieved(Location location);
	}

	public LocationRetriever(Activity activity, OnLocationRetrievedListener onLocationRetrievedListener) {
		mActivity = activity;
		mOnLocationRetrievedListener = onLocationRetrievedListener;

		// Registration starts during construction, so the dialog or the location updates begin as
		// soon as the object exists.
		init();
	}

	private void init() {
		locationManager = getLocationManager(mActivity);
		locationListener = getLocationListener(mActivity);

		registerLocationListener();
	}

	private void registerLocationListener() {
		if (!locationProviderIsEnabled()) {
			showEnableLocationProviderDialog();
		} else {
			// A minimum time and distance of zero ask for updates as fast as the provider gives
			// them; the listener removes itself after the first one.
			locationManager.requestLocationUpdates(getLocationProvider(), 0, 0, locationListener);
		}
	}

	private void showEnableLocationProviderDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("No location providers are available. Go to location settings page?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// The settings result goes to the activity's onActivityResult, which must pass it
				// to this class's onActivityResult.
				mActivity.startActivityForResult(intent, ACTIVITY_RESULT_ENABLE_GPS);
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			// Choosing No leaves the listener unregistered; start() can try again later.
			public void onClick(final DialogInterface dialog, final int id) {
			}
		}).show();
	}

	private boolean locationProviderIsEnabled() {
		// This setting holds a comma-separated list of allowed providers, so an empty string means
		// none.
		String provider = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		return !provider.equals("");
	}

	private LocationListener getLocationListener(Context context) {
		return new LocationListener() {
			@Override
			public void onLocationChanged(Location l) {
				Log.d(TAG, "got coordinates: (" + l.getLatitude() + ", " + l.getLongitude() + ")");
				// The callback runs before updates are removed, so it receives the fix even if
				// removal then fails.
				mOnLocationRetrievedListener.onLocationRetrieved(l);
				// Only a single fix is needed
				locationManager.removeUpdates(locationListener);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
	}

	private LocationManager getLocationManager(Context context) {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private String getLocationProvider() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		// Passing true restricts the choice to providers that are currently enabled.
		return locationManager.getBestProvider(criteria, true);
	}

	/**
	 * Waits for a fix again after stop().
	 */
	public void start() {
		// Repeats the provider check, so it may show the settings dialog again instead of
		// registering.
		registerLocationListener();
	}

	/**
	 * Stops waiting for a fix; the screen that made this retriever calls it as it is destroyed, and the
	 * spot dialog as it closes.
	 */
	public void stop() {
		locationManager.removeUpdates(locationListener);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean retval = false;

		// Any result code is accepted, because registerLocationListener rechecks the providers
		// itself. Returning true tells the caller this request code was handled here.
		if (requestCode == ACTIVITY_RESULT_ENABLE_GPS) {
			registerLocationListener();
			retval = true;
		}

		return retval;
	}

}
