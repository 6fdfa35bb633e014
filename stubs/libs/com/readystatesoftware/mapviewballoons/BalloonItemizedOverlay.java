/*
 * Stand-in for com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay of the
 * android-mapviewballoons library, which no registry serves: a small replacement written for this
 * app. A tapped item shows a balloon (built in code) with the item's title and snippet above its
 * marker; a tap on the balloon calls onBalloonTap; a tap elsewhere hides it.
 */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mapView;
	private LinearLayout balloonView = null;
	private TextView titleView;
	private TextView snippetView;
	private int bottomOffset = 0;
	private int currentIndex = -1;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	/**
	 * Distance in pixels from the item's point up to the balloon's bottom (the marker's height
	 * for a marker standing on the point).
	 */
	public void setBalloonBottomOffset(int pixels) {
		bottomOffset = pixels;
	}

	/**
	 * Called when the balloon of the item at index is tapped; true if handled.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	/**
	 * Centres the map on the tapped item and shows its balloon above it.
	 */
	@Override
	protected boolean onTap(int index) {
		currentIndex = index;
		Item item = getItem(index);
		if (balloonView == null)
			createBalloonView(mapView.getContext());
		setText(titleView, item.getTitle());
		setText(snippetView, item.getSnippet());

		mapView.getController().animateTo(item.getPoint());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		// The library anchors the balloon to the item's point with MapView.LayoutParams, but here
		// it is placed relative to the view, with its bottom bottomOffset pixels above the centre,
		// where animateTo has just put the point, so it does not follow later moves of the centre.
		// For a height of 800 and an offset of 40, the margin is 440 and the balloon ends at y
		// 360.
		params.bottomMargin = mapView.getHeight() / 2 + bottomOffset;
		if (balloonView.getParent() == null)
			mapView.addView(balloonView, params);
		else
			balloonView.setLayoutParams(params);
		balloonView.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * A tap on none of the items hides the balloon.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean handled = super.onTap(p, mapView);
		if (!handled && balloonView != null)
			balloonView.setVisibility(View.GONE);
		return handled;
	}

	private void createBalloonView(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (8 * density);

		balloonView = new LinearLayout(context);
		balloonView.setOrientation(LinearLayout.VERTICAL);
		balloonView.setPadding(padding, padding, padding, padding);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setStroke((int) Math.max(1, density), Color.GRAY);
		background.setCornerRadius(padding);
		balloonView.setBackgroundDrawable(background);

		titleView = new TextView(context);
		titleView.setTextColor(Color.BLACK);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setTextSize(16);
		balloonView.addView(titleView);

		snippetView = new TextView(context);
		snippetView.setTextColor(Color.DKGRAY);
		snippetView.setTextSize(13);
		balloonView.addView(snippetView);

		balloonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (currentIndex >= 0 && currentIndex < size())
					onBalloonTap(currentIndex, getItem(currentIndex));
			}
		});
	}

	private static void setText(TextView view, String text) {
		view.setText(text);
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
