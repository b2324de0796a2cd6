// Stand-in for the Google Maps v1 add-on library's Projection: a Mercator mapping between GeoPoints and a MapView's pixels.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Holds the centre, zoom and size the map had when it was asked for the projection. The whole
 * world is 256 pixels wide at zoom 0 and doubles with each zoom level.
 */
public class Projection {

	private static final double EQUATOR_METERS = 40075016.686;

	private final double worldSize;
	private final double centerX;
	private final double centerY;
	private final int halfWidth;
	private final int halfHeight;

	Projection(GeoPoint center, int zoomLevel, int width, int height) {
		worldSize = 256.0 * (1L << zoomLevel);
		centerX = worldX(center);
		centerY = worldY(center);
		halfWidth = width / 2;
		halfHeight = height / 2;
	}

	private double worldX(GeoPoint point) {
		return (point.getLongitudeE6() / 1E6 + 180) / 360 * worldSize;
	}

	private double worldY(GeoPoint point) {
		double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
		// The poles lie at infinity on a Mercator map, so they are held just short of it.
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	/**
	 * Fills out (or a new Point when out is null) with the view pixel of the point.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.set((int) Math.round(worldX(in) - centerX + halfWidth),
				(int) Math.round(worldY(in) - centerY + halfHeight));
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double worldX = centerX + x - halfWidth;
		double worldY = Math.max(0, Math.min(worldSize, centerY + y - halfHeight));
		double longitude = ((worldX / worldSize * 360) % 360 + 360) % 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	/**
	 * How many pixels the given distance spans on the equator at this zoom.
	 */
	public float metersToEquatorPixels(float meters) {
		return (float) (meters * worldSize / EQUATOR_METERS);
	}
}
