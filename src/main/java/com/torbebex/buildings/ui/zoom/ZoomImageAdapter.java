/*
 * Supplies the gallery's pages for a list of photo items. Each page is a ViewSwitcher whose first
 * child is a progress bar and whose second is an ImageZoomView. getView takes the gallery's
 * convertView if it has one, else a page cached for that position, else a page from a pool that is
 * refilled by evicting pages two positions away. A page whose image is not yet tagged with the
 * photo's link is switched to its spinner, and the fetcher is asked to load the photo. The fetcher
 * later calls handleImageLoaded or handleImageLoadedWithError, which put the result in the view
 * and flip the switcher to show it.
 */
package com.torbebex.buildings.ui.zoom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Debug;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.torbebex.buildings.utils.PhotoItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ZoomImageAdapter extends BaseAdapter implements ZoomImageFetcher.ImageLoadedListener {

	private Context context;
	public List<PhotoItem> images = null;
	private ZoomImageFetcher imageFetcher;
	/**
	 * One slot per photo position, holding the page built for that position or null; it has
	 * exactly images.size() slots, so position-based get and set only stay in range while the
	 * photo list keeps that size.
	 */
	private List<ViewSwitcher> cacheViews = null;
	private View currentFrame = null;
	/**
	 * Pool of pages evicted from cacheViews; getReusableView hands out the oldest first.
	 */
	private List<ViewSwitcher> reusableViews = null;

	private static final String TAG = "PhotoGallery";
	/**
	 * Child indices follow the order in which createNewView adds the children: the progress bar
	 * first, then the zoom view.
	 */
	private static final int INDEX_PROGRESSBAR = 0;
	private static final int INDEX_IMAGEZOOMVIEW = 1;

	public ZoomImageAdapter(Context aContext, List<PhotoItem> aImages) {
		Log.i(TAG,"ZoomImageAdapter: ZoomImageAdapter(Context context, List<PhotoItem> images)");
		this.context = aContext;
		this.images = aImages;
		imageFetcher = new ZoomImageFetcher(aContext);
		imageFetcher.setImageLoadedListener(this);

		Log.i(TAG, "ZoomImageAdapter: Init zoomViews with NULLs.");
		cacheViews = new ArrayList<ViewSwitcher>(images.size());

		// Pre-filling with nulls lets getView call get and set on any position without an index
		// error.
		for (int i = 0; i < images.size(); i++) {
			cacheViews.add(null);
		}

		reusableViews = new ArrayList<ViewSwitcher>();
	}

	@Override
	public long getItemId(int position) {
		Log.i(TAG,"ZoomImageAdapter: getItemId() pos:"+position);
		return position;
	}
	
	@Override
	public void handleImageLoaded(ViewSwitcher aViewSwitcher, ImageZoomView aImageView, Bitmap aBitmap) {
		aImageView.setImageBitmap(aBitmap);
		aViewSwitcher.setDisplayedChild(INDEX_IMAGEZOOMVIEW);
	}
	
	@Override
	public void handleImageLoadedWithError(ViewSwitcher aViewSwitcher, ImageZoomView aImageView, Bitmap aBitmap) {
		// A failed load shows a plain white image instead of leaving the page on its spinner.
		aImageView.setImageDrawable(new ColorDrawable(android.graphics.Color.WHITE));
		aViewSwitcher.setDisplayedChild(INDEX_IMAGEZOOMVIEW);
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {

	    ViewSwitcher vs;
        ImageZoomView image;

		Log.i(TAG,"ZoomImageAdapter: getView() pos:"+aPosition);

		PhotoItem tmpPhotoItem = images.get(aPosition);

		if(aConvertView == null){

			Log.i(TAG,"ZoomImageAdapter: - convertView == null pos:"+aPosition);

			// A position without a cached page first frees pages two steps away: at position 5, a
			// page cached at 3 or 7 moves to the pool and its slot is set to null, so later visits
			// to those positions build their page again.
			if (cacheViews.get(aPosition) == null) { // not cached previousely
													// view - then create new
													// or reusable

				if ((aPosition >= 2)
						&& (cacheViews.get(aPosition - 2) != null)) {
					reusableViews.add(cacheViews.get(aPosition - 2));
					cacheViews.set((aPosition - 2), null);
				}

				// The bound keeps aPosition + 2 inside the list: with 10 photos, only positions 0
				// to 7 check a neighbour at +2.
				if ((aPosition <= cacheViews.size() - 3)
						&& (cacheViews.get(aPosition + 2) != null)) {
					reusableViews.add(cacheViews.get(aPosition + 2));
					cacheViews.set((aPosition + 2), null);
				}

				vs = getReusableView();
				image = (ImageZoomView) vs.getChildAt(INDEX_IMAGEZOOMVIEW);
				// Recording the page under its position lets the next request for it take the
				// cached branch.
				cacheViews.set(aPosition, vs);

			} else { // Take cached view
				vs = cacheViews.get(aPosition);
				image = (ImageZoomView) vs.getChildAt(INDEX_IMAGEZOOMVIEW);
			}
		}else{
			Log.i(TAG,"ZoomImageAdapter: - convertView != null pos:"+aPosition);
		    vs = (ViewSwitcher) aConvertView;
			image = (ImageZoomView) vs.getChildAt(INDEX_IMAGEZOOMVIEW);
		}
		
		// The tag holds the link last requested for this image view; when it matches, the load is
		// already done or queued. A page taken from the pool still carries its previous photo's
		// link, so it reloads. The fetcher also checks this tag before it delivers a bitmap.
		if (image.getTag() == null || !image.getTag().equals(tmpPhotoItem.getLink())) {
			image.setTag(tmpPhotoItem.getLink());
			// The cast requires the gallery that owns these pages to be a MyPhotoGallery.
			image.setPhotoGallery((MyPhotoGallery)aParent);

			vs.setDisplayedChild(INDEX_PROGRESSBAR);
			// load image for view
			imageFetcher.DisplayImage(tmpPhotoItem.getLink(), (Activity) context, image, vs, false);

		}
		
		return vs;
	}

	@Override
	public int getCount() {
		Log.i(TAG,"ZoomImageAdapter: getCount() returns:"+images.size());
		return images.size();
	}

	@Override
	public Object getItem(int aPosition) {
		Log.i(TAG,"ZoomImageAdapter: getItemt() for pos:"+aPosition);
		// Returns the position itself, boxed, not the PhotoItem at that position.
		return aPosition;
	}

	/**
	 * Takes a pooled page, first dropping its old bitmap, or builds a new page when the pool is
	 * empty.
	 */
	private ViewSwitcher getReusableView() {

		Log.e("ZoomImageAdapter", ".getReusableView: Reusable View size = " + this.reusableViews.size());

		ViewSwitcher tmpView;

		if (this.reusableViews.size() <= 0) {
			tmpView = createNewView();
		} else {
			tmpView = this.reusableViews.get(0);
			this.reusableViews.remove(0);
			// Dropping the zoom view's old bitmap keeps the previous photo off the reused page.
			clearView((ImageZoomView) tmpView.getChildAt(INDEX_IMAGEZOOMVIEW));
			Log.e("ZoomImageAdapter", ".getReusableView: END: Reusable View size = " + this.reusableViews.size());
			logHeap(this.getClass());
		}

		return tmpView;
	}

	public void clearView(ImageZoomView aImageView) {
		aImageView.setmBitmap(null);
	}

	/**
	 * Both children fill the page; the progress bar stays at its natural size, centred.
	 */
	private ViewSwitcher createNewView() {

		ViewSwitcher vs = new ViewSwitcher(this.context);
		vs.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		ProgressBar loadBar = new ProgressBar(this.context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		loadBar.setLayoutParams(lp);
		vs.addView(loadBar);

		ImageZoomView image = new ImageZoomView(this.context, null);
		image.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		vs.addView(image);

		return vs;
	}

	/**
	 * Byte counts are divided by 1048576 (2^20) to give megabytes with two decimals, so 3145728
	 * bytes prints as 3.00; the class name is logged with that prefix pattern removed, and a
	 * collection is requested twice after logging.
	 */
	public static void logHeap(Class aClazz) {

		Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double(1048576);
		Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
		Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.d("ZoomImageAdapter", "debug. =================================");
		Log.d("ZoomImageAdapter", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available)
				+ "MB (" + df.format(free) + "MB free) in [" + aClazz.getName().replaceAll("com.myapp.android.", "")
				+ "]");
		Log.d("ZoomImageAdapter",
				"debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576))
						+ "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB ("
						+ df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");

		System.gc();
		System.gc();
	}

	/**
	 * Returns the adapter's own list, so changes to it are seen by getView.
	 */
	public List<ViewSwitcher> getCacheViews() {
		return cacheViews;
	}

	public ZoomImageFetcher getImageFetcher() {
		return imageFetcher;
	}
}
