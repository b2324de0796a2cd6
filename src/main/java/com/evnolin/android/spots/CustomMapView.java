/*
 * Reports when the map has settled after a change. computeScroll samples center and zoom at most
 * once a second. A zoom change, or a center that has nearly stopped while far from the anchor, is
 * reported at once. Otherwise a delayed check reports any drift built up once no newer sample has
 * come. The anchor is the center at the last report; lastPoint, lastZoom and lastTimestamp hold
 * the previous sample.
 */
package com.evnolin.android.spots;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class CustomMapView extends MapView {

    /**
     * Single listener; while it is null, changes are still tracked but not reported.
     */
    private CustomMapCallback callback;

    /**
     * In degrees, as getDistance measures them: the anchor must be farther than this for a move to
     * count.
     */
    private static final float ANCHOR_MIN_DISTANCE= 0.02f;
    
    /**
     * Also in degrees: a center that moved less than this since the previous sample counts as
     * nearly still.
     */
    private static final float MIN_FLOAT_DISTANCE = 0.01f;

    private GeoPoint anchorPoint;

    private GeoPoint lastPoint;

    /**
     * Starts at -1, so the first sample never matches and is always reported.
     */
    private int lastZoom;

    private static final int LOAD_WAIT_MILLIS = 1000;

    private long lastTimestamp;

    static final int MAX_SUPPORTED_ZOOM = 11;

    private float maxZoomMilePixels;

    public CustomMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CustomMapView(Context context, String apiKey) {
        super(context, apiKey);
        initialize();
    }

    /**
     * Each constructor calls this; calling it again makes the next sample count as the first.
     */
    public final void initialize() {
        lastZoom = -1;
        anchorPoint = null;
        lastPoint = null;
        lastTimestamp = 0;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        long tempStamp = System.currentTimeMillis();
        // Throttle: the rest runs only after more than a second since the last sample.
        if(tempStamp - lastTimestamp > LOAD_WAIT_MILLIS) {
            if(anchorPoint == null) {
                anchorPoint = getMapCenter();
                lastPoint = anchorPoint;
            }
            GeoPoint tempPoint = getMapCenter();
            int tempZoom = getZoomLevel();
            if(tempZoom == lastZoom && !mapMoved(tempPoint)) {
                // Runs 1010 ms later, so the timestamp test inside passes only if no newer sample
                // came meanwhile. A drift of over 0.02 degrees is then reported with zoom change
                // 0, and the anchor moves.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                       System.out.println("LOOK: running delayed runnable");
                        if(CustomMapView.getDistance(anchorPoint, lastPoint) > ANCHOR_MIN_DISTANCE &&                                 
                                System.currentTimeMillis() - lastTimestamp > LOAD_WAIT_MILLIS){
                            System.out.println("doing map callback");
                            if(callback != null) {
                                callback.mapChanged(anchorPoint, CustomMapView.getDistance(anchorPoint, lastPoint), lastZoom, 0);
                            }
                            anchorPoint = lastPoint;
                        }
                    }
                }, LOAD_WAIT_MILLIS + 10);
            } else {
                System.out.println("LOOK: map changed");
                if(callback != null) {                    
                    // On the first sample lastZoom is -1, so at zoom 10 the reported change is 11.
                    callback.mapChanged(anchorPoint, getDistance(anchorPoint, tempPoint), tempZoom, 
                            tempZoom - lastZoom);
                }
                anchorPoint = tempPoint;
            }
            lastPoint = tempPoint;
            lastZoom = tempZoom;
            lastTimestamp = tempStamp;
            // The result is dropped; the call keeps maxZoomMilePixels current while the map is at
            // zoom 11.
            getMapRadius();
        }
    }

    /**
     * True when the center moved under 0.01 degrees since the previous sample yet sits over 0.02
     * from the anchor, e.g. 0.005 and 0.03.
     */
    private final boolean mapMoved(GeoPoint tempPoint) {
        return CustomMapView.getDistance(lastPoint, tempPoint) < MIN_FLOAT_DISTANCE &&
        getDistance(anchorPoint, tempPoint) > ANCHOR_MIN_DISTANCE; 

    }

    /**
     * Calculates the radius in miles from the center to the edge of the map based
     * on the current zoom level.
     */
    public final float getMapRadius() {
        int level = getZoomLevel();
        float milePixels = getProjection().metersToEquatorPixels(1609.344F);
        // Pixels per mile are cached at zoom 11. Below that zoom the cached value is reused; until
        // the map has been at zoom 11 it is worked out, as each zoom level doubles the pixels.
        if(level == MAX_SUPPORTED_ZOOM) {
            maxZoomMilePixels = milePixels;
        }
        if(level < MAX_SUPPORTED_ZOOM) {
            milePixels = maxZoomMilePixels > 0 ? maxZoomMilePixels : milePixels * (1 << (MAX_SUPPORTED_ZOOM - level));
        }
        
        // Reduces to 1 / milePixels, miles per pixel: 50 pixels per mile gives 0.02.
        float density = 1609.344F / milePixels / 1609.344F;
        
        return SpotsMap.SCREEN_HALF_DIAG * density / 2.0f;
    }

    /**
     * Straight-line distance in degrees; a longitude shift of 20000 E6 units gives 0.02, which
     * does not exceed ANCHOR_MIN_DISTANCE.
     */
    private static final float getDistance(GeoPoint from, GeoPoint to) {
        float lngDistance = (to.getLongitudeE6() - from.getLongitudeE6()) / 1E6f;
        float latDistance = (to.getLatitudeE6() - from.getLatitudeE6()) / 1E6f;
        float distance = (float)Math.sqrt(lngDistance * lngDistance + latDistance * latDistance);
        System.out.println("LOOK: got distance " + distance);
        return distance;
    }

    public interface CustomMapCallback {
        public void mapChanged(GeoPoint anchorPoint, float movement, int zoom, int zoomChange);
    }

    public void registerMapCallback(CustomMapCallback callback) {
        this.callback = callback;
    }
}
