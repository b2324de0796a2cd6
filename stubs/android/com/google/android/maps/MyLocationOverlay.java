// Stand-in for the Google Maps v1 add-on library's MyLocationOverlay: follows the phone's location fixes and draws a dot where the phone is.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private final MapView mapView;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile Location lastFix;
	private volatile boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
		paint.setColor(0xFF1E64F0);
	}

	/**
	 * Listens to the GPS and network providers that are switched on; false when none is. A last
	 * known location counts as the first fix.
	 */
	public boolean enableMyLocation() {
		boolean any = false;
		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				any = true;
				Location known = locationManager.getLastKnownLocation(provider);
				if (known != null && (lastFix == null || known.getTime() > lastFix.getTime())) {
					onLocationChanged(known);
				}
			}
		}
		enabled = any;
		return any;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
		enabled = false;
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	public Location getLastFix() {
		return lastFix;
	}

	/**
	 * The last fix as a GeoPoint, or null before the first fix.
	 */
	public GeoPoint getMyLocation() {
		Location fix = lastFix;
		return (fix == null) ? null
				: new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	/**
	 * Runs the runnable now when there is a fix already, else on the main thread when the first
	 * fix arrives.
	 */
	public void runOnFirstFix(Runnable runnable) {
		synchronized (firstFixRunnables) {
			if (lastFix == null) {
				firstFixRunnables.add(runnable);
				return;
			}
		}
		runnable.run();
	}

	public void onLocationChanged(Location location) {
		List<Runnable> waiting;
		synchronized (firstFixRunnables) {
			lastFix = location;
			waiting = new ArrayList<Runnable>(firstFixRunnables);
			firstFixRunnables.clear();
		}
		for (Runnable runnable : waiting) {
			runnable.run();
		}
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint myLocation = getMyLocation();
		if (shadow || myLocation == null) {
			return;
		}
		Point point = mapView.getProjection().toPixels(myLocation, null);
		canvas.drawCircle(point.x, point.y, 8, paint);
	}
}
