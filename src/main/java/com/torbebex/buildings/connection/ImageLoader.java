/*
 * Loads images for list rows in the background and keeps them in three in-memory caches, one per
 * ImageType, which hold soft references keyed by int id. Each load call replaces the executor with
 * a fresh five-thread pool and queues a WorkerThread for each id that has no entry or whose
 * referent was collected. A worker fetches through readDrawableFromNetworkOrCache, which keeps a
 * disk copy for up to an hour. It stores the result or a placeholder in the matching map, then
 * asks the adapter to redraw so rows read the drawable through the getters.
 */
package com.torbebex.buildings.connection;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.BaseAdapter;

import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.browse.BuildingsListAdapter;
import com.torbebex.buildings.model.Building;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader{

	private static final String TAG = ImageLoader.class.getSimpleName();
	
	private BaseAdapter mAdapter = null;
    private Context mContext = null;
    /**
     * Static, so setEnableCache on any instance switches disk caching for every loader and for the
     * static reader.
     */
    private static boolean enableCache = true;
    /**
     * One hour in milliseconds: 1000*60*60 = 3,600,000.
     */
    private static final long CACHE_TIMEOUT = 1000*60*60;//1 hour

    /**
     * Synchronized maps: the pool threads put entries while the UI thread reads them.
     */
    private Map<Integer,SoftReference<Drawable>> mBuildingImageCache = null;
    private Map<Integer,SoftReference<Drawable>> mUserImageCache = null;
    private Map<Integer,SoftReference<Drawable>> mFeaturedImageCache = null;
    private ExecutorService mExecutor = null;
    
    public enum ImageType{
    	BUILDING_IMAGE,USER_IMAGE, FEATURED_IMAGE
    }
    
    public ImageLoader(BaseAdapter adapter,Context context){
    	mAdapter = adapter;
    	mContext = context;
    	mBuildingImageCache = Collections.synchronizedMap(new HashMap<Integer, SoftReference<Drawable>>());
    	mUserImageCache = Collections.synchronizedMap(new HashMap<Integer, SoftReference<Drawable>>());
    	mFeaturedImageCache = Collections.synchronizedMap(new HashMap<Integer, SoftReference<Drawable>>());
    }
    
    /**
     * Returns null both when nothing was loaded for id and when the garbage collector has cleared
     * the soft reference; url is not used.
     */
    public Drawable getDrawble(int id,String url){
    	SoftReference<Drawable> reference = mBuildingImageCache.get(id);
    	return (reference != null)?reference.get():null;
    }
    
    public Drawable getUserImage(int id){
    	SoftReference<Drawable> reference = mUserImageCache.get(id);
    	return (reference != null)?reference.get():null;
    }
    
    public Drawable getFeaturedImage(int id){
    	SoftReference<Drawable> reference = mFeaturedImageCache.get(id);
    	return (reference != null)?reference.get():null;
    }
    
    /**
     * shutdownNow drops tasks still queued on the previous executor and interrupts running ones,
     * so a burst of calls leaves only the latest request pending.
     */
    public void loadImage(int id,String url, ImageType type){
    	try{
    		if(mExecutor != null){
				mExecutor.shutdownNow();
				mExecutor = null;
			}
			mExecutor = Executors.newFixedThreadPool(5);
			if(mBuildingImageCache.containsKey(id)){
				if(mBuildingImageCache.get(id).get() == null){
					mExecutor.execute(new WorkerThread(url,id, mContext, type));
				}
			}else{
				mExecutor.execute(new WorkerThread(url,id, mContext, type));
			}
    	}catch(Exception ex){
    		Log.e(ImageLoader.class.getSimpleName(),"readDrawableFromNetwork:"+ex.getMessage());
    	}
    }
    
    public void loadImage(int id,String url){
    	loadImage(id, url, ImageType.BUILDING_IMAGE);
    }
    
    public void loadUserImage(int id,String url){
    	try{
    		if(mExecutor != null){
				mExecutor.shutdownNow();
				mExecutor = null;
			}
			mExecutor = Executors.newFixedThreadPool(5);
			if(mUserImageCache.containsKey(id)){
				if(mUserImageCache.get(id).get() == null){
					mExecutor.execute(new WorkerThread(url,id, mContext, ImageType.USER_IMAGE));
				}
			}else{
				mExecutor.execute(new WorkerThread(url,id, mContext, ImageType.USER_IMAGE));
			}
    	}catch(Exception ex){
    		Log.e(ImageLoader.class.getSimpleName(),"readDrawableFromNetwork:",ex);
    	}
    }
    
    public void loadFeaturedImage(int id,String url){
    	try{
    		if(mExecutor != null){
				mExecutor.shutdownNow();
				mExecutor = null;
			}
			mExecutor = Executors.newFixedThreadPool(5);
			if(mFeaturedImageCache.containsKey(id)){
				if(mFeaturedImageCache.get(id).get() == null){
					mExecutor.execute(new WorkerThread(url,id, mContext, ImageType.FEATURED_IMAGE));
				}
			}else{
				mExecutor.execute(new WorkerThread(url,id, mContext, ImageType.FEATURED_IMAGE));
			}
    	}catch(Exception ex){
    		Log.e(ImageLoader.class.getSimpleName(),"readDrawableFromNetwork:",ex);
    	}
    }
    
    /**
     * Keys of imagesToLoad are list positions. For a position whose entry was collected, the url
     * and id are re-read from the adapter's cursor, which needs mAdapter to be a
     * BuildingsListAdapter, and the worker is keyed by the cover image id column. A position with
     * no entry is queued with the map's url and the position itself as key.
     */
    public void loadImage(HashMap<Integer,String> imagesToLoad){
    	try{
    		if(mExecutor != null){
    			mExecutor.shutdownNow();
				mExecutor = null;
    		}
	    	mExecutor = Executors.newFixedThreadPool(5);
	    	Set<Integer> keys = imagesToLoad.keySet();
	    	Iterator<Integer> iter = keys.iterator();
	    	while(iter.hasNext()){
	    		int pos = iter.next();
	    		if(mBuildingImageCache.containsKey(pos)){
	    			if(mBuildingImageCache.get(pos).get() == null){
	    				Cursor c = ((BuildingsListAdapter)mAdapter).getCursor();
	    				c.moveToPosition(pos);
	    				mExecutor.execute(new WorkerThread(c.getString(c.getColumnIndex(Building.BUILDING_CUR_COL.COVER_IMAGE_LIST.getName())),c.getInt(c.getColumnIndex(Building.BUILDING_CUR_COL.COVER_IMAGE_ID.getName())), mContext, ImageType.BUILDING_IMAGE));
	    			}
	    		}else{
	    			mExecutor.execute(new WorkerThread(imagesToLoad.get(pos),pos, mContext, ImageType.BUILDING_IMAGE));
	    		}
	    	}
    	}catch(Exception ex){
    		Log.e(ImageLoader.class.getSimpleName(),"readDrawableFromNetwork:",ex);
    	}
    }
    
    /**
     * Extends AsyncTask only to reach the main thread through publishProgress; the executor calls
     * run() directly, and doInBackground does no work.
     */
    private class WorkerThread extends AsyncTask<Void, Void, Void> implements Runnable{

    	private final String TAG = WorkerThread.class.getSimpleName();
		
    	String url=null;
    	int index=0;
    	Context context = null;
    	ImageType imageType=null;
     	
		public WorkerThread(String url, int id, Context context, ImageType imageType) {
			this.url = url;
			this.index = id;
			this.context = context;
			this.imageType = imageType;
		}
		
		@Override
    	protected Void doInBackground(Void... params) {
			return null;
		}
    	
    	@Override
		protected void onProgressUpdate(Void... values) {
    		Log.d(TAG, ".onProgressUpdate");
    		// Runs on the main thread, where the adapter may be refreshed; rows then pick up
    		// cached drawables through the getters.
    		mAdapter.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}

		@Override
		public void run() {
			Drawable drawable = null;
			try{
				drawable = readDrawableFromNetworkOrCache(url,context,index); 
			}catch(ImageException e){
				if(imageType.equals(ImageType.BUILDING_IMAGE) || imageType.equals(ImageType.FEATURED_IMAGE)){
					drawable = context.getResources().getDrawable(R.drawable.empty_building_image);
				}else{
                    drawable = context.getResources().getDrawable(R.drawable.user_placeholder);
                }
			}
			if(imageType.equals(ImageType.BUILDING_IMAGE)){
				mBuildingImageCache.put(index,new SoftReference<Drawable>(drawable));
			}else if(imageType.equals(ImageType.USER_IMAGE)){
				mUserImageCache.put(index,new SoftReference<Drawable>(drawable));
			}else if(imageType.equals(ImageType.FEATURED_IMAGE)){
				mFeaturedImageCache.put(index,new SoftReference<Drawable>(drawable));
			}
			// Posts onProgressUpdate to the main thread, since run() executes on a pool thread.
			publishProgress();
		}
    	
    }
    
    /**
     * The disk file is named only by index, so two images with the same index share one file.
     */
    public static Drawable readDrawableFromNetworkOrCache(String url,Context ctx,int index) throws ImageException{
    	boolean timeout = false;
    	Log.d(TAG, ".readDrawableFromNetwork");
    	Drawable drawable = null;
    	try {
    		if(enableCache){
		    	File f = new File(ctx.getCacheDir(), ""+index);
		    	// lastModified gives 0 for a missing file, so a missing file also counts as timed
		    	// out and the delete does nothing. Example: a file written at 10:00 and read at
		    	// 11:30 has 11:00 as its expiry, which is before 11:30, so it is deleted and
		    	// fetched again.
		    	if((f.lastModified()+CACHE_TIMEOUT) < (new Date().getTime())){
		    		timeout = true;
		    	}
		    	//Check if the file is timeout
		    	if(timeout){
		    		Log.d(TAG, "Deleting file:"+f.getAbsolutePath());
		    		f.delete();
		    	}
		    	//Check if file exists in cache
		    	if(!f.exists()){
		    		Log.d(TAG, "Getting file from NETWORK:"+f.getAbsolutePath());
		    		URL urlObject = new URL(url);
					InputStream is = (InputStream) urlObject.getContent();
					try{
						// createNewFile returns false if the file appeared in the meantime, for
						// instance from another worker; then nothing is written and the existing
						// file is decoded below.
						if(f.createNewFile()){
							FileOutputStream fo = new FileOutputStream(f);
							try{
								byte []buffer = new byte[256];
								int size = 0;
								while((size = is.read(buffer)) > 0){
									fo.write(buffer, 0, size);
								}
								fo.flush();
								fo.close();
							}catch(IOException e){
								// A partly written file would otherwise be used until it times out.
								fo.close();
								f.delete();
								throw e;
							}
						}
					}finally{
						is.close();
					}
		    	}
	    		Log.d(TAG, "File in CACHE:"+f.getAbsolutePath());
		    	drawable = Drawable.createFromPath(f.getAbsolutePath());
    		}else{
    			Log.d(TAG, "URL = "+url);
    			URL urlObject = new URL(url);
    			InputStream is = (InputStream) urlObject.getContent();
    			try{
    				drawable = Drawable.createFromStream(is, "src");
    			}finally{
    				is.close();
    			}
    		}

	    	return drawable;
		} catch (MalformedURLException e) {
			Log.e(TAG, "readDrawableFromNetwork:", e);
			throw new ImageException(e);
		}catch(OutOfMemoryError e){
			Log.e(TAG, "readDrawableFromNetwork:", e);
			return null;
		}
		catch (IOException e) {
			Log.e(TAG, "readDrawableFromNetwork:", e);
			throw new ImageException(e);
		} catch(Exception e){
			Log.e(TAG, "readDrawableFromNetwork:", e);
			return null;
		}
    }
    
    /**
     * Unlike the load methods, shutdown lets tasks that are already queued finish.
     */
    public void stopImageExecutor(){
    	if(mExecutor != null){
    		mExecutor.shutdown();
    		mExecutor = null;
    	}
    }

	public boolean isEnableCache() {
		return enableCache;
	}

	public void setEnableCache(boolean shouldEnableCache) {
		enableCache = shouldEnableCache;
	}
}
