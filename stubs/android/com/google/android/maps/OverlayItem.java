// Stand-in for the Google Maps v1 add-on library's OverlayItem: one marked point of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final GeoPoint point;
	private Drawable marker;

	/**
	 * The title and snippet are for a balloon over the item, which the stand-in does not show.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	/**
	 * A null marker makes the overlay draw its default marker for this item.
	 */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/**
	 * The stand-in keeps one marker for every state.
	 */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
