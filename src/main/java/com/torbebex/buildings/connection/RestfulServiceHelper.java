/*
 * Keeps one process-wide helper that binds a Context to RestfulService and records the binder once
 * the connection arrives. Callers call bindToService, optionally passing a ServiceStarter that is
 * told when the connection is made. getService returns a non-null binder only after that point.
 * isRunning and mServiceBinder follow the connection callbacks.
 */
package com.torbebex.buildings.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.torbebex.buildings.storage.BuildingsContentProvider;

public class RestfulServiceHelper {
	
	private static final String TAG = RestfulServiceHelper.class.getSimpleName();
	private static RestfulServiceHelper instance = null;
	
	private RestfulServiceBinder mServiceBinder = null;
	private BuildingsContentProvider.ServiceListener mListener = new BuildingsContentProvider.ServiceListener();
	/**
	 * Static and public. It is set true on connect and false on disconnect, and unbindService does
	 * not reset it.
	 */
	public static boolean isRunning = false;
	
	private ServiceStarter mServiceStarter = null;
	
	//Tracks the connection to the RestfulService
	private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Log.d(TAG, ".onServiceConnected");
            // The cast works only when the service hands back a RestfulServiceBinder in the same
            // process.
            mServiceBinder = (RestfulServiceBinder) rawBinder;
            isRunning = true;
            // The starter is assigned after bindService returns, and the callback normally arrives
            // later on the main thread, so it is set by the time it is read here.
            if(mServiceStarter != null)
            	mServiceStarter.onServiceStarted();
        }
        public void onServiceDisconnected(ComponentName className) {
        	Log.d(TAG, ".onServiceDisconnected");
            mServiceBinder = null;
            isRunning = false;
        }
    };
    
    //Synchronized getInstance()method
    public synchronized static RestfulServiceHelper getInstance(){
    	if(instance == null){
    		instance = new RestfulServiceHelper();
    	}
    	return instance;
    }
    
    public void bindToService(Context ctx){
    	ctx.bindService(new Intent(ctx, RestfulService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
    
    public void bindToService(Context ctx,ServiceStarter starter){
    	ctx.bindService(new Intent(ctx, RestfulService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    	mServiceStarter = starter;
	}
    
    /**
     * Clears the starter so a later connection does not call it. mServiceBinder is left as is, because
     * onServiceDisconnected is not called on a normal unbind.
     */
    public void unbindService(Context ctx){
   		ctx.unbindService(serviceConnection);
   		mServiceStarter = null;
    }
	
	/**
	 * @return the mServiceBinder
	 * @throws InterruptedException 
	 */
	public RestfulServiceBinder getService() throws InterruptedException {
		// Does not block; returns null until onServiceConnected has run.
		return mServiceBinder;
	}

	/**
	 * @return the mListener
	 */
	public BuildingsContentProvider.ServiceListener getListener() {
		return mListener;
	}

	public ServiceStarter getServiceStarter() {
		return mServiceStarter;
	}

	public void setServiceStarter(ServiceStarter serviceStarter) {
		this.mServiceStarter = serviceStarter;
	}
	
	
}
