// Stand-in for the map balloons library's BalloonItemizedOverlay: an ItemizedOverlay that hands a tapped item to onBalloonTap; it opens no balloon view.
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	/**
	 * The map is where the balloons would open; the stand-in shows none.
	 */
	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
	}

	@Override
	protected boolean onTap(int index) {
		return onBalloonTap(index, getItem(index));
	}

	/**
	 * The item at index was tapped. Returning true stops the tap from reaching the overlays below.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}
}
