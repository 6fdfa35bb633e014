package com.torbebex.buildings.connection;

/**
 * From RestfulAsyncTask this receives only the last exception of a run, on the UI thread.
 */
public interface RestfulServiceListener {

	// handleError will be called at the end of any Service task that has caused some exception, eg. ServerException
	public void handleError(Exception exc);
	
}
