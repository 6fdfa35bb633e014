package com.torbebex.buildings.connection;

//Callback invoked once the service has been connected
public interface ServiceStarter{
	/**
	 * Called from onServiceConnected, once getService has a binder to return.
	 */
	public abstract void onServiceStarted();
}
