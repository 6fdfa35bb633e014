/*
 * Draws one bitmap through a matrix built from a zoom factor and a pan offset, and rebuilds that
 * matrix after every change of image, size, pinch or drag. The gallery forwards its own touch
 * events to handleTouch, which shifts them into this view's coordinates. The scale detector then
 * updates zoom and pan, and one-finger or two-finger moves add to the pan. The return value tells
 * the gallery whether to page. updateMatrix is the only place that clamps the pan, so every path
 * that changes zoom or pan ends by calling it.
 */
package com.torbebex.buildings.ui.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted into the view and lets it be zoomed with two fingers and, while zoomed,
 * moved with one or two. The touch events come from the MyPhotoGallery set with setPhotoGallery,
 * which hands them to its selected view through handleTouch.
 */
public class ImageZoomView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Bitmap mBitmap;
	private MyPhotoGallery photoGallery;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	/** 1 shows the whole bitmap fitted into the view, 2 twice as large, and so on. */
	private float zoom = 1f;
	/** Offset of the bitmap's centre from the view's centre, in pixels. */
	private float panX;
	private float panY;
	/** Where the fingers were (their mean) at the last event, in this view's coordinates. */
	private float lastX;
	private float lastY;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX scale type makes ImageView draw with the matrix given to setImageMatrix and not
		// refit the image itself.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The new zoom is clamped to 1..MAX_ZOOM, so pinching in never shrinks the bitmap
				// below its fitted size.
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				// The point of the bitmap between the fingers stays between them.
				float fx = detector.getFocusX() - getWidth() / 2f;
				float fy = detector.getFocusY() - getHeight() / 2f;
				// Scales the focus-to-centre distance by the zoom ratio, e.g. focus 100 px right
				// of centre, pan 0, zoom 1 to 2: panX = 100 + (0 - 100) * 2 = -100, and the bitmap
				// point that sat under the focus at offset 100 is now at -100 + 100 * 2 = 100.
				panX = fx + (panX - fx) * newZoom / zoom;
				panY = fy + (panY - fy) * newZoom / zoom;
				zoom = newZoom;
				// The pan computed above may exceed the limits, and updateMatrix pulls it back
				// inside them.
				updateMatrix();
				return true;
			}
		});
	}

	/**
	 * The gallery whose touch events this view gets; their coordinates are the gallery's.
	 */
	public void setPhotoGallery(MyPhotoGallery gallery) {
		photoGallery = gallery;
	}

	/**
	 * Shows the bitmap, or nothing for null, which lets go of the previous bitmap when the view is
	 * reused or the gallery closes.
	 */
	public void setmBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			setImageDrawable(null);
		} else {
			setImageBitmap(bitmap);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// super.setImageBitmap goes through setImageDrawable, which here clears mBitmap and resets
		// zoom and pan. mBitmap is therefore assigned only after that call.
		mBitmap = bm;
		updateMatrix();
	}

	/**
	 * Every new image starts fitted. Only a bitmap given through setImageBitmap can be zoomed; other
	 * drawables (the white placeholder) fill the view.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		mBitmap = null;
		zoom = 1f;
		panX = 0;
		panY = 0;
		super.setImageDrawable(drawable);
	}

	/**
	 * Zooms and moves the bitmap. Returns true when the event was used here, that is while the
	 * bitmap is zoomed or more than one finger is down, and false when the gallery should use it.
	 */
	public boolean handleTouch(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		// Works on a copy, so shifting its location leaves the gallery's own event untouched. The
		// copy is recycled once the pointer positions have been read.
		MotionEvent e = MotionEvent.obtain(event);
		if (photoGallery != null) {
			int[] gallery = new int[2];
			int[] view = new int[2];
			photoGallery.getLocationOnScreen(gallery);
			getLocationOnScreen(view);
			// Adds the gallery's screen position and subtracts this view's, which turns gallery
			// coordinates into coordinates local to this view.
			e.offsetLocation(gallery[0] - view[0], gallery[1] - view[1]);
		}
		scaleDetector.onTouchEvent(e);
		// The mean of the fingers that stay down; it moves the bitmap while zoomed.
		int action = e.getAction() & MotionEvent.ACTION_MASK;
		// On ACTION_POINTER_UP the lifting finger is left out of the mean. lastX and lastY then
		// jump to the fingers that stay down without panning, and the next move continues
		// smoothly.
		int lifted = action == MotionEvent.ACTION_POINTER_UP
				? (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT : -1;
		float x = 0;
		float y = 0;
		int count = 0;
		for (int i = 0; i < e.getPointerCount(); i++) {
			if (i != lifted) {
				x += e.getX(i);
				y += e.getY(i);
				count++;
			}
		}
		e.recycle();
		// count is at least 1: a pointer is only excluded on ACTION_POINTER_UP, which comes while
		// two or more fingers are down.
		x /= count;
		y /= count;
		// Only moves pan the bitmap. DOWN and the pointer changes just record the new mean as the
		// starting point.
		if (action == MotionEvent.ACTION_MOVE) {
			panX += x - lastX;
			panY += y - lastY;
			updateMatrix();
		}
		lastX = x;
		lastY = y;
		// Reads the pointer count from the original event, which still includes a finger that is
		// lifting.
		return zoom > 1f || event.getPointerCount() > 1;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Until the view has a size, updateMatrix returns early, so this is where a bitmap set
		// before layout first gets fitted.
		updateMatrix();
	}

	/**
	 * Fits the bitmap into the view, scales it by zoom and moves it by the pan, which is kept small
	 * enough that the bitmap covers the view wherever it is larger than the view.
	 */
	private void updateMatrix() {
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// The fit factor is the smaller of the width and height ratios, e.g. view 1000x500 and
		// bitmap 2000x500 give min(0.5, 1) = 0.5. At zoom 2 the scale becomes 1, the bitmap is
		// drawn 2000x500, and it may move maxX = 500 and maxY = 0.
		float scale = zoom * Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		float maxX = Math.max(0, (mBitmap.getWidth() * scale - getWidth()) / 2);
		float maxY = Math.max(0, (mBitmap.getHeight() * scale - getHeight()) / 2);
		panX = Math.max(-maxX, Math.min(maxX, panX));
		panY = Math.max(-maxY, Math.min(maxY, panY));
		// Moves the bitmap's centre to the origin, scales it around that point, then places it at
		// the view's centre plus the pan.
		matrix.setTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
		matrix.postScale(scale, scale);
		matrix.postTranslate(getWidth() / 2f + panX, getHeight() / 2f + panY);
		setImageMatrix(matrix);
	}
}
