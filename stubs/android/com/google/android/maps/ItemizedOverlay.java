// Stand-in for the Google Maps v1 add-on library's ItemizedOverlay: an Overlay that draws a marker for each item and hands a tap on a marker to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Bounds the marker so that the middle of its bottom edge sits on the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items through size() and createItem(i); the overlay draws and taps these until the
	 * next populate().
	 */
	protected final void populate() {
		items.clear();
		for (int i = 0, n = size(); i < n; i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	/**
	 * The item last tapped, or -1 for none.
	 */
	protected void setLastFocusedIndex(int lastFocusedIndex) {
		this.lastFocusedIndex = lastFocusedIndex;
	}

	/**
	 * Items past the current size() are left out, so an overlay emptied without populate() shows
	 * nothing.
	 */
	private int count() {
		return Math.min(size(), items.size());
	}

	private Drawable markerOf(Item item) {
		// Always asks for marker state 0, so a focused item gets no focused-state marker, unlike
		// the library.
		Drawable marker = item.getMarker(0);
		return (marker != null) ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Point point = new Point();
		// Draws in list order, so the last item ends up on top, while the library orders items by
		// latitude and draws southern markers over northern ones.
		for (int i = 0, n = count(); i < n; i++) {
			Item item = items.get(i);
			projection.toPixels(item.getPoint(), point);
			drawAt(canvas, markerOf(item), point.x, point.y, shadow);
		}
	}

	/**
	 * Finds the item whose marker holds the tapped pixel, the last drawn (topmost) first.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point point = new Point();
		for (int i = count() - 1; i >= 0; i--) {
			Item item = items.get(i);
			projection.toPixels(item.getPoint(), point);
			if (markerOf(item).getBounds().contains(tap.x - point.x, tap.y - point.y)) {
				setLastFocusedIndex(i);
				return onTap(i);
			}
		}
		return false;
	}

	/**
	 * The item at index was tapped. Returning true stops the tap from reaching the overlays below.
	 */
	protected boolean onTap(int index) {
		return false;
	}
}
