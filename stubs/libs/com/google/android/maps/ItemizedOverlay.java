/*
 * Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps API v1 add-on
 * (maps.jar), which no registry serves: an overlay of items, each drawn with the marker, that
 * passes a tap on an item's marker to onTap(int).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the marker's bounds so that its bottom centre is on the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	/**
	 * Reads the items through size() and createItem(int); call it once they are ready.
	 */
	protected final void populate() {
		List<Item> populated = new ArrayList<Item>();
		int count = size();
		for (int i = 0; i < count; i++) {
			populated.add(createItem(i));
		}
		items = populated;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	public final Item getItem(int position) {
		return items.get(position);
	}

	/**
	 * Called with the index of a tapped item; true if handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The Maps API also draws a marker shadow when shadow is true; nothing is drawn for that
		// pass here.
		if (shadow || defaultMarker == null)
			return;
		for (Item item : items) {
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Passes the tap to onTap(int) for the topmost item whose marker covers it.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (defaultMarker == null)
			return false;
		Point tap = mapView.toPixels(p);
		Rect bounds = defaultMarker.getBounds();
		for (int i = items.size() - 1; i >= 0; i--) {
			Point at = mapView.toPixels(items.get(i).getPoint());
			if (bounds.contains(tap.x - at.x, tap.y - at.y))
				return onTap(i);
		}
		return false;
	}
}
