/*
 * Stand-in for com.google.android.maps.MapView of the Google Maps API v1 add-on (maps.jar),
 * which no registry serves. It draws no map: it keeps its overlays, centre and zoom level, has
 * its overlays draw over it, and hands a tap to them (an ItemizedOverlay passes a tap on one of
 * its markers to onTap(int)). Points are placed on a flat projection of a 256-pixel world at zoom
 * level 0, doubled at each level.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private GeoPoint mapCenter = new GeoPoint(0, 0);
	private int zoomLevel = MIN_ZOOM;

	private float downX;
	private float downY;

	public MapView(Context context, AttributeSet attrs) {
		// This works in any Context, whereas the Maps API's MapView throws unless it is created
		// inside a MapActivity.
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * Does nothing: the stand-in shows no zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return mapCenter;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	void setMapCenter(GeoPoint point) {
		mapCenter = point;
		invalidate();
	}

	void setZoomLevel(int zoom) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		invalidate();
	}

	static double pixelsPerMicroDegree(int zoom) {
		return 256.0 * (1 << zoom) / 360E6;
	}

	/**
	 * Where a point is drawn, in pixels from the view's top left corner.
	 */
	Point toPixels(GeoPoint point) {
		double scale = pixelsPerMicroDegree(zoomLevel);
		int x = getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - (double) mapCenter.getLongitudeE6()) * scale);
		int y = getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - (double) mapCenter.getLatitudeE6()) * scale);
		return new Point(x, y);
	}

	GeoPoint fromPixels(int x, int y) {
		double scale = pixelsPerMicroDegree(zoomLevel);
		int lat = mapCenter.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / scale);
		int lon = mapCenter.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / scale);
		return new GeoPoint(lat, lon);
	}

	/**
	 * Overlays are drawn in list order, under the child views (such as balloons).
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			// Only the non-shadow pass is made, while the Maps API calls draw with shadow true,
			// then false.
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * A touch that ends where it began is a tap; it goes to the overlays, topmost first, until one
	 * handles it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A drag does not pan the map here as it does in the Maps API; only a tap is acted on.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint p = fromPixels((int) event.getX(), (int) event.getY());
				List<Overlay> current = new ArrayList<Overlay>(overlays);
				for (int i = current.size() - 1; i >= 0; i--) {
					if (current.get(i).onTap(p, this))
						break;
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
