/*
 * Reports whether ConnectivityManager has an active network that is available and connected or
 * connecting at call time; no host is contacted.
 */
package com.torbebex.buildings.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

public class InternetConnection
{
	public static final String TEST_URL = "torbebex.com";
	public static final  int RESPONSE_TIMEOUT = 10*1000;

	public static boolean IsAvailable( Context context )
	{
		boolean result = false;
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		// A null active network means no connection and returns false.
		if( conManager.getActiveNetworkInfo() != null &&
				conManager.getActiveNetworkInfo().isAvailable() &&
				conManager.getActiveNetworkInfo().isConnectedOrConnecting() )
		{

			result = true;
		}
		Log.e("InternetConnection", "Is connected = " + result);
		return result;
	}
	
	
}
