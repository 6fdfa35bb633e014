/*
 * Sits between the raw touch stream and Gallery's paging. Each event goes to the selected
 * ImageZoomView first. Once that view claims a gesture, the gallery is sent one cancel and sees
 * nothing more until the next ACTION_DOWN.
 */
package com.torbebex.buildings.ui.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery of zoomable photos. Touches go to the selected photo first: while it is zoomed, or
 * while two fingers are down, the photo takes the gesture and the gallery does not page; otherwise
 * the gallery scrolls and flings from photo to photo.
 */
public class MyPhotoGallery extends Gallery {

	/** The photo on screen, set by the activity when the selection changes. */
	public ImageZoomView selectedImageZoomView;
	/** True once the photo has taken the current gesture; it keeps it until the last finger lifts. */
	private boolean imageGesture;

	public MyPhotoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			// A fresh ACTION_DOWN always starts with the gallery in charge again.
			imageGesture = false;
		}
		// handleTouch runs on every event, even after the photo has claimed the gesture, so the
		// photo keeps receiving moves. The cancel is sent only on the event that makes the claim.
		if (selectedImageZoomView != null && selectedImageZoomView.handleTouch(event) && !imageGesture) {
			imageGesture = true;
			// The gallery lets go of the gesture and settles on the current photo.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		// While the photo owns the gesture, Gallery's handler never sees the event, and the event
		// is reported as consumed.
		return imageGesture || super.onTouchEvent(event);
	}
}
