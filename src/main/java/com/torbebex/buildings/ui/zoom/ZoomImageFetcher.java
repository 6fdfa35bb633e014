/*
 * Loads photo bitmaps by URL, checking a memory cache of soft references first, then a file cache
 * directory, then the network. On a miss the request becomes a task pushed onto a stack, so the
 * newest request is served first; one background thread waits on that stack, loads each task and
 * stores the result in the memory cache, starting only when the first task is queued. A result is
 * posted to the UI thread and passed to the listener only if the image view's tag still equals the
 * task's URL, so views reused for another photo ignore stale results. stopThread ends the loader,
 * and cleanUp and clearCache empty the caches.
 */
package com.torbebex.buildings.ui.zoom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.torbebex.buildings.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class ZoomImageFetcher {

	/**
	 * Soft references let the VM reclaim bitmaps under memory pressure. An entry can therefore
	 * exist with a cleared referent. Synchronized, because the loader thread puts entries while the
	 * UI thread looks them up.
	 */
	private Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	/**
	 * The app's cache folder on external storage when it is mounted, else the app's internal cache
	 * directory; created in the constructor if absent.
	 */
	private File cacheDir;
	private int imagePlaceholder;

	/**
	 * Longest side, in pixels, that decodeFile aims for when picking a sample size.
	 */
	private static final int IMAGE_MAX_SIZE = 400;
	private static final String FILE_CACHE_FOLDER_NAME = ".SRCache";
	private static final String TAG = "PhotoGallery";
	
    /**
     * Receives every result; it must be set before the first memory-cache hit or loaded bitmap,
     * since both call it unguarded.
     */
    ImageLoadedListener mListener = null;
    PhotosQueue photosQueue = new PhotosQueue();
    PhotosLoader photoLoaderThread = new PhotosLoader();

	public ZoomImageFetcher(Context aContext) {
		Log.d(TAG,"ImageFetcher: ImageFetcher(Context context)");
		// One step below normal priority, so downloads and decoding give way to the UI thread.
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {

			// Looking for "/mnt/sdcard/Android/data/~package_name~/cache/"
			String packageName = aContext.getPackageName();
			String externalFolderName = "Android/data/" + packageName + "/cache/";

			this.cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), externalFolderName);
			
			// A leftover .SRCache folder at the storage root has its files deleted, then the
			// folder itself, which only succeeds once it is empty.
			File oldCacheDir = new File(android.os.Environment.getExternalStorageDirectory(), FILE_CACHE_FOLDER_NAME);
			if (oldCacheDir.exists()) {
				File list[] = oldCacheDir.listFiles();
				for (File f : list) {
					f.delete();
				}
				oldCacheDir.delete();
			}
		} else {
			// Looking for "/data/data/~package_name~/cache/"
			this.cacheDir = aContext.getCacheDir();
		}
		
		if (!this.cacheDir.exists()) {
			this.cacheDir.mkdirs();
		}

		imagePlaceholder = com.torbebex.buildings.R.drawable.user_placeholder;

	}

	public void setImageLoadedListener(ImageLoadedListener aListener) {
		mListener = aListener;
	}

    /**
     * A hit calls the listener at once on the caller's thread; a miss only queues the task,
     * leaving the page as the caller set it.
     */
    public void DisplayImage(String aUrl, Activity aActivity, ImageZoomView aImageView, ViewSwitcher aViewSwitcher,
			boolean isScrolling) {
    	// All three checks are needed: a soft reference may have been cleared, and a failed load
    	// stores a reference to null, so both count as misses and the photo is fetched again.
    	if (cache.containsKey(aUrl) && (cache.get(aUrl) != null) && (cache.get(aUrl).get() != null)){
    		Log.d(TAG,"ImageFetcher: .DisplayImage():MemCahce: HIT:"+aUrl);
		
    		// Return cached image
    		SoftReference<Bitmap> reference = this.cache.get(aUrl);
    		if (reference != null) {
    			mListener.handleImageLoaded(aViewSwitcher, aImageView, reference.get());
    		}
		
    	} else {
    		Log.d(TAG,"ImageFetcher: .DisplayImage():MemCahce: MISS:"+aUrl);
		
    		// Queue image
    		queuePhoto(aUrl, aActivity, aImageView, aViewSwitcher);
    	}
	
	}

	/**
	 * Variant for an image view paired with a separate progress bar, toggling their visibility
	 * itself instead of calling the listener.
	 */
	public void DisplayImage(String aUrl, Activity aActivity, ImageZoomView aImageView, ProgressBar aProgressBar,
			boolean isScrolling) {
		if (cache.containsKey(aUrl) && (cache.get(aUrl) != null) && (cache.get(aUrl).get() != null)) {
			Log.d(TAG,"ImageFetcher: .DisplayImage():MemCahce: HIT:"+aUrl);
			
			SoftReference<Bitmap> reference = cache.get(aUrl);
			if (reference != null){
				aImageView.setImageBitmap(reference.get());
			}
			aImageView.setVisibility(View.VISIBLE);
			aProgressBar.setVisibility(View.GONE);
			
		} else {
			Log.d(TAG,"ImageFetcher: .DisplayImage():MemCahce: MISS:"+aUrl);
			aImageView.setImageDrawable(new ColorDrawable(android.graphics.Color.WHITE));
			// While scrolling nothing is downloaded; the view shows the blank white image until a
			// later call without scrolling queues it.
			if (isScrolling){
				aImageView.setVisibility(View.VISIBLE);
				aProgressBar.setVisibility(View.GONE);
			}else{
				queuePhoto(aUrl, aActivity, aImageView, aProgressBar);	
				aImageView.setVisibility(View.GONE);
				aProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	private void queuePhoto(String aUrl, Activity aActivity, ImageZoomView aImageView, ViewSwitcher aViewSwitcher) {
		
    	Log.d(TAG,"ImageFetcher: .queuePhoto():forURL:"+aUrl);
		
    	// This ImageView might have been used for other images, so we clear
		// the queue of old tasks before starting.
    	photosQueue.Clean(aImageView);
    	PhotoToLoad p = new PhotoToLoad(aUrl, aImageView, aViewSwitcher);
		
    	// The push and notifyAll happen under the lock the loader waits on, so a waiting loader
    	// wakes for this task.
    	synchronized (photosQueue.photosToLoad) {
    		photosQueue.photosToLoad.push(p);
    		photosQueue.photosToLoad.notifyAll();
		}
		
    	// start thread if it's not started yet
    	if (photoLoaderThread.getState() == Thread.State.NEW) {
    		photoLoaderThread.start();
		}
    	
	}

	private void queuePhoto(String aUrl, Activity aActivity, ImageZoomView aImageView, ProgressBar aProgressBar) {
		
    	Log.d(TAG,"ImageFetcher: .queuePhoto():forURL:"+aUrl);
		
    	// This ImageView might have been used for other images, so we clear
		// the queue of old tasks before starting.
    	photosQueue.Clean(aImageView);
    	PhotoToLoad p = new PhotoToLoad(aUrl, aImageView, aProgressBar);
		
    	synchronized (photosQueue.photosToLoad) {
    		photosQueue.photosToLoad.push(p);
    		photosQueue.photosToLoad.notifyAll();
    	}
		
    	// start thread if it's not started yet
    	if (photoLoaderThread.getState() == Thread.State.NEW) {
    		photoLoaderThread.start();
		}
    	
	}

	/**
	 * Runs on the loader thread; returns null when neither the file cache nor the download gives a
	 * decodable image.
	 */
	private Bitmap getBitmap(String aUrl) {

	    Bitmap b;
	    
		// The file is named by the URL's decimal String.hashCode, which is fixed for a given
		// string, so the same URL finds its file in later runs.
		String filename = String.valueOf(aUrl.hashCode());
		File f = new File(cacheDir, filename);

		// from SD cache
		b = decodeFile(f);
		if (b != null) {
			Log.d(TAG,"ImageFetcher: .getBitmap():fileCache: HIT");
			return b;
		} else {
			Log.d(TAG,"ImageFetcher: .getBitmap():fileCache: MISS ... go WEB");

		}


		try {

			b = null;

			// The download streams straight into the cache file, and the bitmap is then decoded
			// from that file, so it is scaled like a file-cache hit.
			InputStream is = new URL(aUrl).openStream();
			try {
				OutputStream os = new FileOutputStream(f);
				try {
					IOUtils.CopyStream(is, os);
				} finally {
					os.close();
				}
			} catch (IOException ex) {
				// A partly written file would be decoded by later loads instead of downloading
				// again.
				f.delete();
				throw ex;
			} finally {
				is.close();
			}

			b = decodeFile(f);
		} catch (Exception ex) {
			ex.printStackTrace();
			b = null;
		}

		return b;
	}

	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File aFileItem) {

        Bitmap bitmap = null;

		try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            //decode image size
            options.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(aFileItem);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();

			//Find the correct scale value. It should be the power of 2.
			int scale = 1;
			// Rounds log2 of the size ratio to a power of two: 1600x1200 gives 400/1600 = 0.25,
			// exponent 2, scale 4, about 400x300; a 1000 px side gives 0.4, exponent 1.32 rounded
			// to 1, scale 2, about 500 px, so the result can exceed the limit.
			if ((options.outHeight > IMAGE_MAX_SIZE) || (options.outWidth > IMAGE_MAX_SIZE)) {
				scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
			}
			
			//decode with inSampleSize
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            // 32 KB scratch buffer for decoding; purgeable with a shareable input lets the
            // platform drop and re-decode the pixels under memory pressure.
            options2.inTempStorage= new byte[32*1024];
            options2.inPurgeable=true;
            options2.inInputShareable=true;
            stream = new FileInputStream(aFileItem);
            bitmap = BitmapFactory.decodeStream(stream, null, options2);
            stream.close();
            
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }

		return bitmap;
	}

	// Task for the queue
	private class PhotoToLoad {
		
	    public String url;
		public ImageZoomView imageZoomView;
		public ProgressBar progressBar;
		public ViewSwitcher viewSwitcher;

		public PhotoToLoad(String u, ImageZoomView i, ProgressBar progressBar) {
			Log.d(TAG,"ImageFetcher: PhotoToLoad(String u, ImageZoomView i, ProgressBar progressBar)");
			
			url = u;
			imageZoomView = i;
			this.progressBar = progressBar;
		}

		public PhotoToLoad(String u, ImageZoomView i, ViewSwitcher aViewSwitcher) {
			Log.d(TAG,"ImageFetcher: PhotoToLoad(String u, ImageZoomView i, ProgressBar progressBar)");
			
			url = u;
			imageZoomView = i;
			viewSwitcher = aViewSwitcher;
		}
	}

	class PhotosQueue {
		/**
		 * A stack, so the loader pops the most recently requested photo first, which suits fast
		 * paging.
		 */
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		// removes all instances of this ImageView
		public void Clean(ImageZoomView image) {
			
			Log.d(TAG,"ImageFetcher: Cleaning views...");
			
			// The index advances only when nothing was removed, because removal shifts later
			// elements down. The lock keeps the loader from popping meanwhile.
			synchronized (photosToLoad) {
				for (int j = 0; j < photosToLoad.size();) {
					if (photosToLoad.get(j).imageZoomView == image) {
						Log.d(TAG,"ImageFetcher: Removing view from queue...");
						photosToLoad.remove(j);
					} else {
						++j;
					}
				}
			}
		}
	}

	/**
	 * Run on the UI thread; a null bitmap is reported through the error callback.
	 */
	class BitmapDisplayer implements Runnable {
	
		ImageZoomView imageZoomView = null;
		ProgressBar progressBar;
		ViewSwitcher viewSwitcher;
		Bitmap bitmap;

		public BitmapDisplayer(Bitmap b, ImageZoomView i, ViewSwitcher vs) {
			bitmap = b;
			imageZoomView = i;
			viewSwitcher = vs;
		}

		@Override
		public void run() {
			
			Log.d(TAG,"BitmapDisplayer: START");

			if (bitmap != null) {
				mListener.handleImageLoaded(viewSwitcher, imageZoomView, bitmap);
			} else {
				mListener.handleImageLoadedWithError(viewSwitcher, imageZoomView, bitmap);
			}
			
			Log.d(TAG,"BitmapDisplayer: END");
		}
	}

	/**
	 * Endless consumer of photosToLoad: waits while it is empty, pops one task, loads it, caches
	 * it and posts it for display.
	 */
	class PhotosLoader extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					
					// thread waits until there are images in the queue to be retrieved; the
					// check is made under the lock queuePhoto notifies on, so no notify is lost.
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0) {
							Log.d(TAG,"PhotosLoader: wait()...");
							photosQueue.photosToLoad.wait();
						}
					}

					// This size check is made without the lock, so the pop below checks again
					// under it.
					if (photosQueue.photosToLoad.size() != 0) {
						
                        PhotoToLoad photoToLoad;

						synchronized (photosQueue.photosToLoad) {
							Log.d(TAG,"PhotosLoader: will get a new task - pop()...");
							// Clean may have emptied the stack since the size check.
							photoToLoad = photosQueue.photosToLoad.isEmpty() ? null : photosQueue.photosToLoad.pop();
						}
						if (photoToLoad == null) {
							continue;
						}

						Log.d(TAG,"PhotosLoader: loading url = "+photoToLoad.url);
						Bitmap bmp = getBitmap(photoToLoad.url);
						
						Log.d(TAG,"PhotosLoader: Put Bitmap in CACHE...");
						// Stored even when bmp is null; DisplayImage treats such an entry as a
						// miss.
						cache.put(photoToLoad.url, new SoftReference<Bitmap>(bmp));
						
						Log.d(TAG,"PhotosLoader: Bitmap recycled...");


						// The tag is compared with the URL because the view may have been given
						// another photo while this one loaded.
						Object tag = photoToLoad.imageZoomView.getTag();
						
						// Make sure we have the right view
						if (tag != null && ((String) tag).equals(photoToLoad.url)) {
							
							Log.d(TAG,"PhotosLoader: About to display:"+photoToLoad.url);
							BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageZoomView, photoToLoad.viewSwitcher);
							// The view's context must be an Activity for the result to be posted
							// to the UI thread.
							Activity a = (Activity) photoToLoad.imageZoomView.getContext();
							a.runOnUiThread(bd);
						}
					}
					// Thread.interrupted clears the flag as it reads it; an interrupt that arrives
					// during wait instead throws InterruptedException, which also ends the loop.
					if (Thread.interrupted()){
						break;
					}
				}
			} catch (InterruptedException e) {
				Log.d(TAG,"PhotosLoader: InterruptedException...");
			}
		}
	}

	/**
	 * After the interrupt the loader ends its loop, so no queued tasks are loaded.
	 */
	public void stopThread() {
		Log.d(TAG,"ImageFetcher: stopThread()");

		photoLoaderThread.interrupt();
	}

	// clears the memory cache and deletes the cached files
	public void clearCache() {
	
		cache.clear();
		File[] files = cacheDir.listFiles();
		
		for (File f : files) {
			f.delete();
		}
	}

	public int getImagePlaceholder() {
		return imagePlaceholder;
	}

	public void setImagePlaceholder(int imagePlaceholder) {
		this.imagePlaceholder = imagePlaceholder;
	}

	/**
	 * Recycles each bitmap still held, then empties the map; recycled bitmaps can no longer be
	 * drawn, so no view should still be showing them.
	 */
	public void cleanUp() {

		Set<String> keys = cache.keySet();
		// Iterating a synchronized map needs its lock.
		synchronized (cache) {
		Iterator<String> iter = keys.iterator();
		String url;
		Bitmap bitmap;

		while (iter.hasNext()) {
			url = iter.next();
			
			if (cache.get(url) != null && cache.get(url).get() != null) {
				bitmap = cache.get(url).get();
				bitmap.recycle();
			}
    	}
		}

		cache.clear();
	}

	/**
	 * Implemented by the adapter; both methods are called on the UI thread with the page and image
	 * view of the request.
	 */
	public interface ImageLoadedListener {
		
	    public void handleImageLoaded(ViewSwitcher aViewSwitcher, ImageZoomView aImageView, Bitmap aBitmap);

		public void handleImageLoadedWithError(ViewSwitcher aViewSwitcher, ImageZoomView aImageView, Bitmap aBitmap);
	}
}
