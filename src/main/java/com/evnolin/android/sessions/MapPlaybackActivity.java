/*
 * Shows a recorded route on a map and then pans along it. onCreate decodes the route string from
 * the intent into GeoPoints. onResume rebuilds an overlay that draws the route as a blue line with
 * dot markers. It then starts a thread that recenters on the first point, waits two seconds, and
 * animates to each marker point half a second apart. The panning targets follow the overlay's
 * spacing rule: a point becomes a marker once it is more than twice the marker width in pixels
 * from the previous marker.
 */
package com.evnolin.android.sessions;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.evnolin.android.R;
import com.evnolin.android.utils.EvnolinTitleBar;
import com.evnolin.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MapPlaybackActivity extends MapActivity {
	
	public static final String KEY_GEO_ROUTE = "geo_route"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    EvnolinTitleBar.setTitleBar(this, R.layout.page_map_playback, "Route Map");
	    Intent intent = getIntent();
	    // The route must hold at least one point, because onResume centers on the first one.
	    lapPoints = Utils.geoRouteToArrayList(intent.getExtras().getString(KEY_GEO_ROUTE));
	    mapView = (MapView) findViewById(R.id.map_playback_mapview);
	    mapView.setBuiltInZoomControls(true);
	    mapView.preLoad();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		List<Overlay> mapOverlays = mapView.getOverlays();
	    // Clearing first leaves exactly one route overlay after each resume.
	    mapOverlays.clear();
	    Drawable drawable = getResources().getDrawable(R.drawable.bright_blue_dot);
	    ItemsOverlay itemsOverlay = new ItemsOverlay(drawable, Color.BLUE);
	    mapOverlays.add(itemsOverlay);
	    Log.e("MapPlaybackActivity", "Lap length: "+lapPoints.size());
	    MapController mapController = mapView.getController();
	    mapController.setZoom(20);
	    mapController.setCenter(lapPoints.get(0));
	    // The first point is used only as the center and is left out of the overlay, so the drawn
	    // path starts at the second point.
	    itemsOverlay.points.addAll(lapPoints.subList(1, lapPoints.size()));
	    mapView.postInvalidate();
	    
		// Markers are computed now, from the projection right after zoom 20 is set, and are not
		// recomputed if the user zooms later.
		final ArrayList<GeoPoint> geoMarkers = itemsOverlay.getGeoMarkers(mapView);
	    // pan through each marker
	    // The thread only keeps the time: the map itself is moved on the UI thread.
	    Thread mapPanThread = new Thread("mapPlaybackLap") {
	    	@Override
	    	public void run() {
				final MapController mapController = mapView.getController();
				runOnUiThread(new Runnable() {
					public void run() {
						mapController.setZoom(20);
						mapController.setCenter(lapPoints.get(0));
					}
				});
	    		try {
	    			// Two-second pause after recentering before panning starts; interrupts are
	    			// ignored.
	    			Thread.sleep(2000);
	    		} catch (InterruptedException e) {
	    		}
	    		for (int i = 0; i < geoMarkers.size(); i++) {
	    			final GeoPoint marker = geoMarkers.get(i);
	    			runOnUiThread(new Runnable() {
	    				public void run() {
	    					try {
	    						mapController.animateTo(marker);
	    					} catch (NullPointerException e) {
	    						e.printStackTrace();
	    					}
	    				}
	    			});
	    			try {
	    				// Half a second per marker, so 10 markers take about 5 s after the first 2
	    				// s.
	    				Thread.sleep(500);
	    			} catch (InterruptedException e) {
	    			}
	    		}
	    	}
	    };
	    mapPanThread.start();
	}
	
	private MapView mapView;
	protected static final int PATH_RESOLUTION = 2;
	protected ArrayList<GeoPoint> lapPoints;
	
    private static class ItemsOverlay extends Overlay {

    	private Drawable marker;
    	private Paint paint;
    	public List<GeoPoint> points;
    	private Path path;
    	private ArrayList<Point> markerList;

    	public ItemsOverlay(Drawable marker, int color) {
    		points = new ArrayList<GeoPoint>();
    		paint = new Paint();
    		// The bounds are centered on the origin, so drawAt puts the dot's center on the point;
    		// the width of 16 px gives a marker spacing of 32 px.
    		marker.setBounds(-8, -8, 8, 8);
    		this.marker = marker;
    		paint.setDither(true);
    		paint.setColor(color);
    		paint.setStyle(Paint.Style.STROKE);
    		paint.setStrokeJoin(Paint.Join.ROUND);
    		paint.setStrokeCap(Paint.Cap.ROUND);
    		paint.setStrokeWidth(2);
    		this.path = new Path();
    		markerList = new ArrayList<Point>(800);
    	}

    	@Override
    	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    		// markerList is rebuilt on every draw from the current projection, so markers follow
    		// pans and zooms; the shadow pass draws nothing.
    		markerList.clear();
    		if (points.isEmpty() || shadow) {
    			return;
    		}
    		this.path.reset();
    		Projection projection = mapView.getProjection();
    		Point sp = projection.toPixels(this.points.get(0), null);			
    		markerList.add(new Point(sp));
    		path.moveTo(sp.x, sp.y);
    		drawAt(canvas, this.marker, sp.x, sp.y, false);
    		
    		// only plot the markers that are currently being viewed
    		Rect currentDrawingRect = new Rect();
    		mapView.getDrawingRect(currentDrawingRect);
    		
    		Point pp = new Point();
    		// Squared distances are compared, which avoids a square root: dx 20 and dy 30 give
    		// 1300, which is more than 32×32 = 1024, so that point becomes a marker.
    		int interval = this.marker.getBounds().width() * 2;
    		Point lastMarker = new Point(sp);
    		for (int i = 0; i < this.points.size(); i++) {
    			GeoPoint point = this.points.get(i);
    			projection.toPixels(point, pp);
    			int x = pp.x;
    			int y = pp.y;
    			int dx = pp.x - lastMarker.x;
    			int dy = pp.y - lastMarker.y;
    			int dist = dx * dx + dy * dy;
    			if (dist > (interval * interval )) {
    				Point newLastMarker = new Point(pp);
    				// Only on-screen markers are kept, but lastMarker advances either way, so the
    				// spacing does not change with the visible area.
    				if (currentDrawingRect.contains(x, y)) {
    					markerList.add(newLastMarker);
    				}
    				
    				lastMarker = newLastMarker;
    			}
    			// Every point joins the line; only the markers are thinned.
    			path.lineTo(x, y);
    		}	
    		canvas.drawPath(path, paint);
    		for (Point p: markerList) {
    			drawAt(canvas, marker, p.x, p.y, false);
    		}
    	}
    	
    	/**
    	 * Applies the same spacing rule as draw, without the visibility test, and returns
    	 * GeoPoints. The list is empty when there are no points, and the first point is never
    	 * included because its distance to itself is zero.
    	 */
    	public ArrayList<GeoPoint> getGeoMarkers(MapView mapView) {
    		ArrayList<GeoPoint> toReturn = new ArrayList<GeoPoint>();
    		if (points.isEmpty()) {
    			return toReturn;
    		}
    		Projection projection = mapView.getProjection();
    		Point sp = projection.toPixels(this.points.get(0), null);			
    		Point pp = new Point();
    		int interval = this.marker.getBounds().width() * 2;
    		Point lastMarker = new Point(sp);
    		for (int i = 0; i < this.points.size(); i++) {
    			GeoPoint point = this.points.get(i);
    			projection.toPixels(point, pp);
    			int dx = pp.x - lastMarker.x;
    			int dy = pp.y - lastMarker.y;
    			int dist = dx * dx + dy * dy;
    			if (dist > (interval * interval )) {
    				Point newLastMarker = new Point(pp);
    				toReturn.add(point);
    				lastMarker = newLastMarker;
    			}
    		}	
    		return toReturn;
    	}

    }

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
