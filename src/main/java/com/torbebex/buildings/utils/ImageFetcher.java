/*
 * Loads images by URL into ImageView and ImageZoomView targets through three tiers: a
 * soft-reference memory map, files in a cache directory named by the URL's hash code, and the
 * network. DisplayImage shows a cached bitmap at once. Otherwise it paints the view white and,
 * unless scrolling, queues a task and shows the progress bar in place of the view. One background
 * thread, started by the first queued task, takes tasks in order, fetches and caches each bitmap,
 * and posts a BitmapDisplayer to the UI thread only if the view's tag still equals the URL. The
 * queue's list is the lock that both threads share.
 */
package com.torbebex.buildings.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torbebex.buildings.R;
import com.torbebex.buildings.ui.zoom.ImageZoomView;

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
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class ImageFetcher {

	private static final String TAG = "ImageFetcher";
	/**
	 * Folder at the external storage root; the constructor deletes its files and then the folder
	 * whenever it exists.
	 */
	private static final String FILE_CACHE_FOLDER_NAME = ".SRCache";
	/**
	 * Holds downloaded files, each named by the decimal String of its URL's hashCode.
	 */
	private File cacheDir;
	
	/**
	 * Soft references let the GC reclaim bitmaps under memory pressure, so an entry can exist with
	 * a cleared value; lookups check get() as well. Synchronized, because the loader thread puts
	 * entries while the UI thread reads and clears them.
	 */
	private Map<String,  SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String,  SoftReference<Bitmap>>());
 	
	PhotosQueue photosQueue = new PhotosQueue();
	/**
	 * Single worker thread, started lazily by queuePhoto.
	 */
	PhotosLoader photoLoaderThread = new PhotosLoader();
	/**
	 * Drawable resource that an ImageView shows when a download yields no bitmap.
	 */
	private int imagePlaceholder;
	
	public ImageFetcher(Context context) {
		Log.d(TAG , "ImageFetcher: ImageFetcher(Context context)");
		// One below normal priority, so downloads yield to the UI thread.
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);

		//Find the dir to save cached images
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String packageName = context.getPackageName();
			// With external storage mounted, files go under Android/data/<package>/cache/ there;
			// otherwise the app's internal cache dir is used.
			cacheDir=new File(Environment.getExternalStorageDirectory(),"Android/data/" + packageName +  "/cache/");
			File oldCacheDir=new File(Environment.getExternalStorageDirectory(),FILE_CACHE_FOLDER_NAME);
			if (oldCacheDir.exists()) {
			File[] files=oldCacheDir.listFiles();
				for (File f:files){
					f.delete();
				}
				oldCacheDir.delete();
		}
	}
		else {
			cacheDir = context.getCacheDir();
		}

		if(!cacheDir.exists()) {
			// mkdirs also creates missing parents; a failed create shows up later as write errors
			// in getBitmap, which then returns null.
			cacheDir.mkdirs();
	}
		
		imagePlaceholder = R.drawable.empty_building_image;
	}

//Show loaded image
	public void DisplayImage(String url, Activity activity, ImageView imageView,ProgressBar progressBar, boolean isScrolling)
	{
		// A hit needs the key, a non-null reference and a bitmap the GC has not cleared; a failed
		// download is stored as a reference to null, so it misses here and is queued again.
		if(cache.containsKey(url) && cache.get(url) != null && cache.get(url).get() != null){
			SoftReference<Bitmap> reference =  cache.get(url);
			if (reference != null){
				imageView.setImageBitmap(reference.get());
			}
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
		
		
		else 
		{ 	
				// White fill hides whatever bitmap a recycled view showed before.
				imageView.setImageDrawable(new ColorDrawable(Color.WHITE));
			
			// While scrolling, nothing is queued: the view stays white and visible until
			// DisplayImage is called again without the flag.
			if (isScrolling) {
				imageView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
			
			else {
			// The view stays GONE, with the progress bar showing, until a BitmapDisplayer for this
			// task runs.
			queuePhoto(url, activity, imageView,progressBar);
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			}
			
		}
	}

	//Show loaded image
		public void DisplayImage(String url, Activity activity, ImageZoomView imageView,ProgressBar progressBar, boolean isScrolling) {

			// Same flow as the ImageView overload; the two differ only in which view field the
			// task and the displayer fill.
			if(cache.containsKey(url) && cache.get(url) != null && cache.get(url).get() != null){
				SoftReference<Bitmap> reference =  cache.get(url);
				if (reference != null){
					imageView.setImageBitmap(reference.get());
				}
				imageView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}


			else 
			{	

				imageView.setImageDrawable(new ColorDrawable(Color.WHITE));

				if (isScrolling) {
					imageView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}

				else {
					queuePhoto(url, activity, imageView,progressBar);
					imageView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
				} 

			}
				
	}
	
	//Queue image
	private void queuePhoto(String url, Activity activity, ImageView imageView,ProgressBar progressBar){
		Log.d(TAG , ".queuePhoto():forURL:"+url);
//This ImageView might have been used for other images, so we clear 
//the queue of old tasks before starting.
		photosQueue.Clean(imageView);
		// This constructor leaves imageZoomView null, which is how the loader tells the two kinds
		// of target apart.
		PhotoToLoad p = new PhotoToLoad(url, imageView,progressBar);
		synchronized(photosQueue.photosToLoad){
			// Adding and notifying under the list's lock wakes a loader blocked in wait.
			photosQueue.photosToLoad.addLast(p);
			photosQueue.photosToLoad.notifyAll();
		}
		
		//start thread if it's not started yet
		if(photoLoaderThread.getState() == Thread.State.NEW){
			photoLoaderThread.start();		
		}
	}

	private void queuePhoto(String url, Activity activity, ImageZoomView imageView,ProgressBar progressBar){
		Log.d(TAG , "ImageFetcher: .queuePhoto():forURL:"+url);
//This ImageView might have been used for other images, so we clear 
//the queue of old tasks before starting.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView,progressBar);
		synchronized(photosQueue.photosToLoad){
			photosQueue.photosToLoad.addLast(p);
			photosQueue.photosToLoad.notifyAll();
		}

		//start thread if it's not started yet
		if(photoLoaderThread.getState() == Thread.State.NEW){
			photoLoaderThread.start();		
		}
	}
    	private Bitmap getBitmap(String url) 
    	{
			        //from file cache
			      String filename=String.valueOf(url.hashCode());
Log.e("IMAGE", "IMAGE URL = " + url);			     
 File f = new File(cacheDir, filename);
			        Bitmap b = decodeFile(f);
			        if(b != null)
			            return b;
			 
			        //from web
			        try {
			            
			            // Any failure to open, copy or decode is caught below and ends in null.
			            InputStream is = new URL(url).openStream();
			            try {
			                OutputStream os = new FileOutputStream(f);
			                try {
			                    IOUtils.CopyStream(is, os);
			                } finally {
			                    os.close();
			                }
			            } catch (IOException ex) {
			                // A partly written file would be decoded by later loads instead of
			                // downloading again.
			                f.delete();
			                throw ex;
			            } finally {
			                is.close();
			            }
			            // Decoding the saved file rather than the stream gives the same
			            // downscaling as a cache hit.
			            b = decodeFile(f);
			            return b;
			        } catch (Exception ex){
			           ex.printStackTrace();
			           return null;
			        }
			    }

			//decodes image and scales it to reduce memory consumption
		    private Bitmap decodeFile(File f){
		        try {
		            //decode image size
		            BitmapFactory.Options o = new BitmapFactory.Options();
		            // First pass reads only outWidth and outHeight, without allocating pixels.
		            o.inJustDecodeBounds = true;
		            FileInputStream stream = new FileInputStream(f);
		            try {
		                BitmapFactory.decodeStream(stream,null,o);
		            } finally {
		                stream.close();
		            }
		             //Find the correct scale value. It should be the power of 2.
		            final int REQUIRED_SIZE=800; 
		            // Halve both sides while both halves stay at least 800; e.g. 3000x2000:
		            // 1500x1000 still qualifies, 750 does not, so scale is 2 and the bitmap
		            // decodes near 1500x1000. An image whose smaller side is under 1600 keeps
		            // scale 1.
		            int width_tmp=o.outWidth, height_tmp=o.outHeight;
		            int scale=1;
		            while(true){
		                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
		                    break;
		                width_tmp/=2;
		                height_tmp/=2;
		                scale*=2;
		            }
		            
		            BitmapFactory.Options o2 = new BitmapFactory.Options();
		            // inSampleSize is a power of two, so the decoder keeps one pixel in every
		            // scale along each side.
		            o2.inSampleSize=scale;
		            // The bounds pass consumed the first stream, so the file is opened again.
		            stream = new FileInputStream(f);
		            try {
		                return BitmapFactory.decodeStream(stream, null, o2);
		            } finally {
		                stream.close();
		            }
		        } catch (FileNotFoundException e) {
		        } catch (IOException e) {}
		        // A missing file or an I/O error yields null, which getBitmap treats as a cache
		        // miss.
		        return null;
		    }
		    
		//Task for the queue
	    private class PhotoToLoad
	    {
	        public String url;
	        /**
	         * Each task sets exactly one of imageView and imageZoomView, chosen by the constructor
	         * used.
	         */
	        public ImageView imageView;
	        public ProgressBar progressBar;
	        public ImageZoomView imageZoomView;
	        
	        public PhotoToLoad(String u, ImageView i,ProgressBar progressBar){
	        	url=u; 
	            imageView=i;
	            this.progressBar = progressBar;
	        }

	        public PhotoToLoad(String u, ImageZoomView i,ProgressBar progressBar){
	        	Log.d(TAG, "ImageFetcher: PhotoToLoad(String u, ImageZoomView i, ProgressBar progressBar)");
	        	url=u; 
	            imageZoomView=i;
	            this.progressBar = progressBar;
	        }
	    }
			 
	    //stores list of images to download
	    class PhotosQueue
	    {
	        /**
	         * Tasks in FIFO order; guarded by the list's own monitor, on which the loader also
	         * waits.
	         */
	        private LinkedList<PhotoToLoad> photosToLoad=new LinkedList<PhotoToLoad>();
	         
	        //removes all instances of this ImageView
	        public void Clean(ImageView image)
	        {	       Log.e("ImageFetcher", "ImageFetcher: Cleaning views...");
	            synchronized(photosQueue.photosToLoad){
	                // j advances only when nothing is removed, since remove(j) shifts the next
	                // task into j.
	                for(int j=0 ;j < photosToLoad.size();)
	                {
	                    // Matches by identity, so a view with a pending task keeps only its newest
	                    // request.
	                    if(photosToLoad.get(j).imageView==image)
	                        photosToLoad.remove(j);
	                    else ++j;
	                }
	            }
	        }
	    
	        public void Clean(ImageZoomView image)
	        {	       Log.e("ImageFetcher", "ImageFetcher: Cleaning views...");
	            synchronized(photosQueue.photosToLoad){
	                for(int j=0 ;j < photosToLoad.size();)
	                {
	                    if(photosToLoad.get(j).imageZoomView==image) {
							Log.e("ImageFetcher", "ImageFetcher: Removing view from queue...");
	                        photosToLoad.remove(j);
						}
	                    else ++j;
	                }
	            }
	        }
	    }
	     
	    class PhotosLoader extends Thread {
	        public void run() {
	            try {
	                while(true) {
	                //thread waits until there are images in the 
	                //queue to be retrieved
	                // Checked under the lock queuePhoto notifies on, so no notify falls between the
	                // check and the wait.
	                synchronized(photosQueue.photosToLoad){
	                // After waking, the size is checked again before polling.
	                if(photosQueue.photosToLoad.size()==0) {
	                Log.e("ImageFetcher", "PhotosLoader: wait()...");
	                photosQueue.photosToLoad.wait();
	                }
	                }
	                if(photosQueue.photosToLoad.size()!=0) {
	                    PhotoToLoad photoToLoad;
	                    synchronized(photosQueue.photosToLoad){
	                    Log.e("ImageFetcher", "PhotosLoader: will get a new task - pop()...");
	                    // poll returns null on an empty list, which skips the rest of this round.
	                    photoToLoad=photosQueue.photosToLoad.poll();
	                }
	                if(photoToLoad!=null) {
	                    Bitmap bmp=getBitmap(photoToLoad.url);
	                    Log.e("ImageFetcher", "PhotosLoader: Put Bitmap in CACHE...");
	                    // The bitmap is cached before the tag check, so a result for a view that
	                    // has moved on still serves later requests for that URL.
	                    cache.put(photoToLoad.url, new SoftReference<Bitmap>(bmp));
	                    Object tag= null;
	                    boolean isZoomable = true; //if a zoomable view
	                    if (photoToLoad.imageView!=null) {
	                    	isZoomable = false;
	                        tag=photoToLoad.imageView.getTag();
						}
	                    else {
	                    	 tag=photoToLoad.imageZoomView.getTag();
	                    }
	                    // The tag must be a String; a view recycled for another URL fails this
	                    // check and is left alone.
	                    if(tag != null && ((String)tag).equals(photoToLoad.url)){
	                    	BitmapDisplayer bd = null;
	                    	Activity a = null;
	                    	if (!isZoomable) {
	                    		 bd = new BitmapDisplayer(bmp, photoToLoad.imageView,photoToLoad.progressBar);
	                    		// The view's context must be an Activity so the display can be
	                    		// posted to its UI thread.
	                    		a=(Activity)photoToLoad.imageView.getContext();
	                    	}
	                    	else {
	                    		Log.e("ImageFetcher", "PhotosLoader: About to display:" + photoToLoad.url);
	                    	 bd = new BitmapDisplayer(bmp, photoToLoad.imageZoomView,photoToLoad.progressBar);
	                    	a=(Activity)photoToLoad.imageZoomView.getContext();
	                    	}
	                    	
	                        a.runOnUiThread(bd);
	                    }
	                }
	                }
	                // interrupted() also clears the flag; this check and the InterruptedException
	                // from wait are the two ways stopThread ends the loop.
	                if(Thread.interrupted())
	                break;
	                }
	            } catch (InterruptedException e) {}
	        }
	    }
	     
	 //Used to display bitmap in the UI thread
		class BitmapDisplayer implements Runnable
	    {
	        Bitmap bitmap;
	        ImageView imageView = null;
	        /**
	         * Exactly one of the two view fields is non-null, chosen by the constructor.
	         */
	        ImageZoomView imageZoomView = null;
	        ProgressBar progressBar = null;
	        public BitmapDisplayer(Bitmap b, ImageView i, ProgressBar p){
	        	bitmap=b;
	        	imageView=i;
	            progressBar=p;
	        }

	        public BitmapDisplayer(Bitmap b, ImageZoomView i, ProgressBar p){
	        	bitmap=b;
	        	imageZoomView=i;
	            progressBar=p;
	        }

	        public void run()
	        {	        Log.e(TAG, "BitmapDisplayer: START");
	            // A null bitmap means the load failed: an ImageView gets the placeholder resource,
	            // a zoom view plain white.
	            if (bitmap != null) {
	            if (imageView!=null)
					imageView.setImageBitmap(bitmap);
				else imageZoomView.setImageBitmap(bitmap);
				}
	            else {
	            	if (imageView!=null)
	                imageView.setImageResource(getImagePlaceholder());
	            	else imageZoomView.setImageDrawable(new ColorDrawable(Color.WHITE));
	            }
	           
					// Undoes DisplayImage's waiting state: the progress bar is hidden and the view
					// shown.
					progressBar.setVisibility(View.GONE);	            					
					if (imageView!=null)
						imageView.setVisibility(View.VISIBLE);
					else imageZoomView.setVisibility(View.VISIBLE);

				Log.e(TAG, "BitmapDisplayer: END");
	        }
	    }
	
	    
	    public void stopThread()
	    {
	    	Log.d(TAG, "ImageFetcher: stopThread()");
	        // Wakes a thread blocked in wait at once; this code does not cut short a task already
	        // running, which ends at the loop's interrupted check.
	        photoLoaderThread.interrupt();
	    }
	 
	//clears cache
	    public void clearCache() {
	    	// Drops the memory entries without recycling their bitmaps, then deletes every file in
	    	// cacheDir.
	    	cache.clear();
	        File[] files=cacheDir.listFiles();
	        for(File f:files)
	            f.delete();
	    }

		public int getImagePlaceholder() {
			return imagePlaceholder;
		}

		public void setImagePlaceholder(int imagePlaceholder) {
			// BitmapDisplayer reads the placeholder when it runs, so a change also applies to
			// displays still pending.
			this.imagePlaceholder = imagePlaceholder;
		}
		
		public void cleanUp(){
			Set<String> keys = cache.keySet();
			// Iterating a synchronized map needs its lock.
			synchronized (cache) {
			for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
				String url = iter.next();
				if (cache.get(url) != null) {
					if (cache.get(url).get() != null) {
					Bitmap bitmap = cache.get(url).get();
					// A recycled bitmap frees its pixel memory; a view still showing it must not
					// draw it afterwards.
					bitmap.recycle();
					}
				}
			}
			}
			// Clearing after the loop drops the references to the recycled bitmaps, so
			// DisplayImage cannot hand them out again.
			cache.clear();
		}
}
