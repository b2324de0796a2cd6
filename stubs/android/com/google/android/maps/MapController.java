// Stand-in for the Google Maps v1 add-on library's MapController: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/**
	 * The stand-in has no animation frames: the map moves to the point at once.
	 */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/**
	 * Returns the zoom level the map took, within its minimum and maximum.
	 */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public boolean zoomIn() {
		int zoomLevel = mapView.getZoomLevel();
		return mapView.setZoom(zoomLevel + 1) != zoomLevel;
	}

	public boolean zoomOut() {
		int zoomLevel = mapView.getZoomLevel();
		return mapView.setZoom(zoomLevel - 1) != zoomLevel;
	}
}
