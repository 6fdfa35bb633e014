package com.torbebex.buildings.connection;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.handler.BuildingsResponseHandler;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.RegisterManager;
import com.torbebex.buildings.model.Authentication;
import com.torbebex.buildings.model.Register;
import com.torbebex.buildings.storage.AuthenticationURI;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.RegisterURI;
import com.torbebex.buildings.utils.exceptions.ConnectionException;
import com.torbebex.buildings.utils.exceptions.DataFormatException;
import com.torbebex.buildings.utils.exceptions.ServerException;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a generalized Uri task to be performed by the RestfulService AsyncTask 
 */
public class UriRequestTask{

	private final static String TAG = UriRequestTask.class.getSimpleName();
    public static final int TASK_OK = 0;
    public static final int TASK_ERROR = 1;
	
	private String mRequestTag = null;
	private String requestURL;
	private BuildingsContentProvider mContentProvider = null;
	private HttpUriRequest mRequest = null;
	
	//i.e. JSON Handler that will process the service request response
	private BuildingsResponseHandler mHandler = null;
	
	/* The context this asynch request will be performed on behalf of
	 */
	protected Context mAppContext = null;
	
	/**
	 * 1 is POST, 2 is GET, 3 is DELETE. Any other value runs the request but calls no handler.
	 */
	private int requestType;

	private HashMap<String, String> params;
	private int recordState;
	
	/**
	 * @param requestTag the request tag to use for this request
	 * @param contentProvider the provider this request was initiated from (may be null)
	 * @param request the uri request to perform
	 * @param handler the handler that will process the request response
	 */
	public UriRequestTask(String requestTag, String requestURL, BuildingsContentProvider contentProvider,
			HttpUriRequest request,	BuildingsResponseHandler handler,
			Context appContext,int requestType, HashMap<String, String> params, int recordState) {
		mRequestTag = requestTag;
		this.requestURL = requestURL;
		mContentProvider = contentProvider;
		mRequest = request;
		mHandler = handler;
		mAppContext = appContext;
		this.requestType = requestType;
		this.params = params;
		this.recordState = recordState;
	}

	/** 
	 * Actually performs the Uri request.
	 * The handler will process and post-process the request response
	 * @throws DBException 
	 */
	public void runUriTask() throws ServerException, ConnectionException, DBException, DataFormatException, JSONException {
		// Runs synchronously on the calling thread. Only a 200 reply reaches the handler. A 401 on
		// authentication and a 500 on register become results published through their content
		// URIs. Every other status becomes a ServerException. The finally step tells the provider
		// the request is done, whether it succeeded or threw.
		Log.d(TAG, ".run()");
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters); // we use Apache HTTPClient

		try {
			
			// execute the request
			HttpResponse response = executeQuery(mRequest, httpClient);

			Log.e(TAG, "Request executed. Checking the status code.");
			if (response.getStatusLine().getStatusCode() == 200) {//Status code = 200: needs to be status = ok
				if(requestType == UriTaskHelper.REQUEST_GET){
					Log.e(TAG, "Request type = GET. Starting Handle Response.");
					mHandler.handleResponse(response, mAppContext, requestURL, params, recordState);
				}
				else{
					if(requestType == UriTaskHelper.REQUEST_POST)
						mHandler.handlePOSTResponse(response, mAppContext, requestURL, params, recordState);
					else{
						if(requestType == UriTaskHelper.REQUEST_DELETE){
							mHandler.handleDELETEResponse(response, mAppContext, requestURL, params, recordState);
						}
					}
				}if(mRequestTag.equals("authentication") && AuthenticationManager.getInstance().isLoggedIn()){// check if authentication request was successful 
					AuthenticationCookies.getInstance().setCookies(httpClient.getCookieStore().getCookies()); // store the cookies for later use
				}
			} else {
				// there was some kind of error response 
				Log.e(TAG, "Server returned an error. Response code = <" + response.getStatusLine().getStatusCode() + ">");
				// Cookie handling goes by mRequestTag, but these error branches go by the
				// handler's query text.
				if(response.getStatusLine().getStatusCode() == 401 && mHandler.getQueryText().equals("authentication")){//Status 401: The user is not authorized. Send authentication error.     
					// A wrong password is reported as a result, not an exception, so handleError
					// is not called.
					Authentication authResult = new Authentication("ERROR","Incorrect username or password");
					AuthenticationManager.getInstance().set(authResult);
					mAppContext.getContentResolver().notifyChange(AuthenticationURI.CONTENT_URI, null);
				}else{
					if(response.getStatusLine().getStatusCode() == 500 && mHandler.getQueryText().equals("register")){//Status 500: Server error
						HashMap<String, String> errors = new HashMap<String, String>();
						String responseBody;
						// The body is decoded as gzip or plain text, matching the handler's
						// setting.
						if(mHandler.usesGZip()){
							Log.d(TAG, "GZip enabled");
							responseBody = UriTaskHelper.getInstance().convertGZipToString(response);
						}else{
							Log.d(TAG, "GZip disabled");
							responseBody = EntityUtils.toString(response.getEntity());
						}
						Log.d(TAG, "Response = "+responseBody);
						JSONObject json = new JSONObject(responseBody);
						// Expects the error entry to be an object mapping field names to messages.
						// Each pair becomes one entry in errors.
						JSONObject errResponse = json.optJSONObject(Register.RESPONSE_COLUMNS.ERROR.getName());
						if (errResponse != null && errResponse.length()>0){
							JSONArray names = errResponse.names();
							for (int cnt = 0; cnt < names.length(); cnt++) {
								errors.put(names.getString(cnt), errResponse.getString(names.getString(cnt)));
							}
						}
						// Rebuilt from the submitted params, so observers of RegisterURI get the
						// entered values along with the per-field errors.
						Register register = new Register("false", params.get("reg_username"), params.get("reg_password"),params.get("reg_email"), errors, params.get("reg_first_name"), params.get("reg_last_name"));
						RegisterManager.getInstance().set(register);
						mAppContext.getContentResolver().notifyChange(RegisterURI.CONTENT_URI, null);
					}else{
						String resLog= UriTaskHelper.getInstance().convertGZipToString(response);
						Log.e(TAG, "Error = <" + resLog + ">");
						String serverError = mAppContext.getResources().getString(R.string.exc_server_return_error);
						throw new ServerException(serverError + " " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
					}
				}
			}
		} catch (IOException e) {
			// Network and timeout failures also surface as ServerException, so by type they look
			// the same as an error status.
			Log.w(TAG, "exception processing asynch request", e);
			String serverError = mAppContext.getResources().getString(R.string.exc_server_return_error);
			throw new ServerException(serverError, e);
		}finally {
			// send off a message that the request is done
			if(mContentProvider != null)
				mContentProvider.requestComplete(mRequestTag);
		}
	}
	
	private HttpResponse executeQuery(HttpUriRequest request, DefaultHttpClient client) throws IOException, ClientProtocolException{
		// Stored cookies go on every request except authentication, so a new login never sends the
		// old session.
		if(AuthenticationCookies.getInstance().getCookies() != null && !mRequestTag.equals("authentication")){// check if the cookies are not empty and does not send the cookies to authentication request
			Log.d(TAG, "Cookies are not empty!");
			client.setCookieStore(AuthenticationCookies.getInstance().getAsCookieStore()); // send the cookies
		}
		
		return client.execute(request);
		
	}
	
	public Uri getUri(){
		// Used by RestfulAsyncTask for its log line.
		return Uri.parse(mRequest.getURI().toString());
	}

	/**
	 * @return the requestType
	 */
	public int getRequestType() {
		return requestType;
	}
	
}
