package com.torbebex.buildings.connection;

import android.os.AsyncTask;
import android.util.Log;

import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.utils.exceptions.ConnectionException;
import com.torbebex.buildings.utils.exceptions.DataFormatException;
import com.torbebex.buildings.utils.exceptions.ServerException;

import org.json.JSONException;

/**
 *   This class will execute the given Uri request tasks
 */
public class RestfulAsyncTask extends AsyncTask<UriRequestTask, Integer, Integer>{

	private final static String TAG = RestfulAsyncTask.class.getSimpleName();

	private RestfulServiceListener mListener = null;
	// Error exception
	private Exception mLastException=null;
	
	public RestfulAsyncTask(RestfulServiceListener listener){
		super();
		mListener = listener;
	}
	
	/**
	 * Runs every task in order even after one fails. Each caught exception replaces mLastException, so only
	 * the last failure reaches the listener. Other exception types are not caught here, and the
	 * result is always 1.
	 */
	@Override
	protected Integer doInBackground(UriRequestTask... tasks) {
		for(UriRequestTask task:tasks){
			Log.d(TAG, "Processing "+task.getUri().toString());
			try {
				task.runUriTask();
			} catch (ServerException e) {
				e.printStackTrace();
				mLastException = e;
			} catch (ConnectionException e) {
				e.printStackTrace();
				mLastException = e;
			} catch (DBException e) {
				e.printStackTrace();
				mLastException = e;
			} catch (DataFormatException e) {
				e.printStackTrace();
				mLastException = e;
			} catch (JSONException e) {
				e.printStackTrace();
				mLastException = e;
			}
		}
		return 1;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Runs on the UI thread. The listener hears only of a failure, never of success.
		if(mListener != null && mLastException != null)
			// handle the exception
			mListener.handleError(mLastException);
	}

}
