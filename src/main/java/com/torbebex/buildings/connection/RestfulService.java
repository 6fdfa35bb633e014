/*
 * Android bound service whose only work is handing binding clients its single
 * RestfulServiceBinder.
 */
package com.torbebex.buildings.connection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Bound service that RestfulServiceHelper connects to. It does no work itself: clients get its
 * RestfulServiceBinder and run their requests through executeTask.
 */
public class RestfulService extends Service {

	private final static String TAG = RestfulService.class.getSimpleName();

	// One binder for every client, since RestfulServiceHelper casts what onBind returns.
	private final RestfulServiceBinder mBinder = new RestfulServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, ".onBind");
		// Every onBind returns this one instance, so all clients share the binder and whatever
		// state it holds.
		return mBinder;
	}
}
