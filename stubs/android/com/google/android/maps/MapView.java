// Stand-in for the Google Maps v1 add-on library's MapView: a plain map that keeps its centre, zoom and overlays, draws the overlays over a flat background (no map tiles) and hands them taps.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final int touchSlop;
	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoomLevel = MIN_ZOOM;
	private boolean satellite;
	private ZoomControls zoomControls;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	/**
	 * Calls computeScroll after each move or zoom, as a scroll's next frame would; a phone's draw
	 * pass calls it too, but Robolectric runs no draw pass.
	 */
	private final Runnable scrollFrame = new Runnable() {
		public void run() {
			computeScroll();
		}
	};

	/**
	 * Any android:apiKey in the layout is ignored: the stand-in fetches nothing.
	 */
	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapView(Context context, String apiKey) {
		this(context, null, 0);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * A projection for the map's present centre, zoom and size.
	 */
	public Projection getProjection() {
		return new Projection(center, zoomLevel, getWidth(), getHeight());
	}

	/**
	 * May be called from any thread. A null point throws NullPointerException.
	 */
	void setCenter(GeoPoint point) {
		if (point == null) {
			throw new NullPointerException("no point to centre the map on");
		}
		center = point;
		changed();
	}

	int setZoom(int zoom) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		changed();
		return zoomLevel;
	}

	private void changed() {
		postInvalidate();
		removeCallbacks(scrollFrame);
		post(scrollFrame);
	}

	/**
	 * Pans the map: the pixel (x, y) away from the centre becomes the centre.
	 */
	@Override
	public void scrollBy(int x, int y) {
		setCenter(getProjection().fromPixels(getWidth() / 2 + x, getHeight() / 2 + y));
	}

	/**
	 * Switches between the map and satellite backgrounds.
	 */
	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	/**
	 * The stand-in has no tiles to fetch ahead.
	 */
	public void preLoad() {
	}

	/**
	 * Built-in zoom controls sit at the bottom of the map, hidden until the map is touched or
	 * displayZoomControls is called.
	 */
	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setVisibility(View.GONE);
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.zoomIn();
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.zoomOut();
				}
			});
			addView(zoomControls);
		} else if (!on && zoomControls != null) {
			removeView(zoomControls);
			zoomControls = null;
		}
	}

	public void displayZoomControls(boolean takeFocus) {
		if (zoomControls != null) {
			zoomControls.setVisibility(View.VISIBLE);
			if (takeFocus) {
				zoomControls.requestFocus();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (zoomControls != null) {
			int width = zoomControls.getMeasuredWidth();
			int height = zoomControls.getMeasuredHeight();
			int left = (r - l - width) / 2;
			zoomControls.layout(left, b - t - height, left + width, b - t);
		}
	}

	/**
	 * Draws a flat background, then each overlay's shadow and plain passes, in list order.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xFF2F4A36 : 0xFFEDE8DC);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	/**
	 * Overlays see every touch first, the topmost first. Then a drag pans the map, and a touch
	 * that ends without dragging is a tap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> topFirst = new ArrayList<Overlay>(overlays);
		Collections.reverse(topFirst);
		for (Overlay overlay : topFirst) {
			if (overlay.onTouchEvent(event, this)) {
				return true;
			}
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			displayZoomControls(false);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				int dx = (int) (lastX - event.getX());
				int dy = (int) (lastY - event.getY());
				scrollBy(dx, dy);
				lastX -= dx;
				lastY -= dy;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				tap((int) event.getX(), (int) event.getY(), topFirst);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void tap(int x, int y, List<Overlay> topFirst) {
		GeoPoint point = getProjection().fromPixels(x, y);
		for (Overlay overlay : topFirst) {
			if (overlay.onTap(point, this)) {
				return;
			}
		}
	}
}
