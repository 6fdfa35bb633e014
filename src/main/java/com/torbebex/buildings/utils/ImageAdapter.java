/*
 * Adapts a list of PhotoItem entries to either a GridView of small square thumbnails or a
 * full-size zoomable gallery, choosing the layout by the parent view's type. Each view is tagged
 * with the URL it should show and passed to one ImageFetcher per adapter, which loads the bitmap
 * off the UI thread and fills the view later if the tag still matches. The context must be an
 * Activity, since it is cast for the inflater, the window metrics and the fetcher.
 */
package com.torbebex.buildings.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torbebex.buildings.R;
import com.torbebex.buildings.connection.ImageLoader;
import com.torbebex.buildings.ui.zoom.ImageZoomView;

import java.util.List;

public class ImageAdapter  extends BaseAdapter{
    private static final String TAG                     = ImageAdapter.class.getSimpleName();
    private ImageLoader         mLoader                 = null;
    public List<PhotoItem> images = null;
    private final ImageDownloader imageDownloader = new ImageDownloader();

    private Context             context;
    	private ImageFetcher imageFetcher;

	
    public ImageAdapter(Context context, List<PhotoItem> images) {
        Log.d(TAG, ".ImageAdapter");

        this.context = context;
        mLoader = new ImageLoader(this, context);
        mLoader.setEnableCache(false);
        this.images = images;
        
        // One fetcher serves every view this adapter creates, so they share its memory cache and
        // its single loader thread; getImageFetcher exposes it to callers.
        imageFetcher = new ImageFetcher(context);
    }
    
    /**
     * The copy shares other's loader, list and fetcher by reference; only imageDownloader is a new
     * instance.
     */
    public ImageAdapter(ImageAdapter other) {
        context = other.context;
        mLoader = other.mLoader;
        images = other.images;
        imageFetcher = other.imageFetcher;
        
    }

    public long getItemId(int position) {
        return images.get(position).getMediaID();
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {

ImageView imageView =null;		
ImageZoomView imageViewZoom = null;
// A GridView parent gets thumbnails; any other parent gets the zoomable full image.
boolean gridView = false;
if (parent instanceof GridView) {
	gridView = true;
}
ProgressBar progressBar;
if (convertView == null ) {
	if (gridView){
		  convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.grid_item, null);
		  imageView = (ImageView)convertView.findViewById(R.id.gridImage);
		  progressBar = (ProgressBar)convertView.findViewById(R.id.gridProgressbar);
		  //set image size
			DisplayMetrics dm = new DisplayMetrics();
		    ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		    // The cell is 55 dp square, converted to pixels and truncated; at density 1.5 that is
		    // (int) 82.5 = 82 px.
		    int size = (int) (55 * dm.density);
		    convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
		
	}
	else {
		  convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.gallery_item, null);
		  convertView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		  imageViewZoom = (ImageZoomView)convertView.findViewById(R.id.galleryImage);
		 progressBar = (ProgressBar)convertView.findViewById(R.id.galleryProgressbar);
		
	}
	
  }
  else {
	  // A recycled view is assumed to come from the same parent type, because its children are
	  // looked up by the ids for that type.
	  if (gridView){
		  imageView = (ImageView)convertView.findViewById(R.id.gridImage);
			 progressBar = (ProgressBar)convertView.findViewById(R.id.gridProgressbar); 
	  }
	  else {
		  imageViewZoom = (ImageZoomView)convertView.findViewById(R.id.galleryImage);
			 progressBar = (ProgressBar)convertView.findViewById(R.id.galleryProgressbar);
	  }
}

PhotoItem image = images.get(position);
if (gridView){
	  // Set the tag before DisplayImage: when a download finishes, the loader compares the tag
	  // with the URL, so a view recycled for another position ignores the old result.
	  imageView.setTag(image.getThumbLink());
	  // With isScrolling false, a cache miss always queues a download and shows the progress bar.
	  imageFetcher.DisplayImage(image.getThumbLink(), (Activity)context, imageView,progressBar,false);
	}
	else {
		  imageViewZoom.setTag(image.getLink());
Log.e("!!!!!!!!!!!", "%%%%%%%%%%%%% Image link = " + image.getLink());
		  imageFetcher.DisplayImage(image.getLink(), (Activity)context, imageViewZoom,progressBar,false);
	}
 return convertView;

    }
    
    /**
     * Returns the loader's drawable if it has one; on null it starts a load for that position and
     * still returns null to this caller.
     */
    private Drawable getDrawable(int position, String url) {
        Drawable thumb = mLoader.getDrawble(position, url);

        if (thumb == null) {
            mLoader.loadImage(position, url);
        }
        return thumb;
    }

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}
	
	
	public ImageFetcher getImageFetcher() {
		return imageFetcher;
	}
    
}
