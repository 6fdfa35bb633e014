/*
 * Builds the HTTP requests for the app's REST calls and tracks each one under a string tag until
 * it is done. asyncQueryRequest takes the lock on the in-progress map, skips a tag that already
 * has a task, and has newQueryTask choose POST, GET or DELETE from the request type. For POST and
 * DELETE, newQueryTask fills the body from the params map based on the tag, then registers the new
 * UriRequestTask under that tag. The service binder then runs the task. A tag stays blocked until
 * requestComplete removes it. convertGZipToString reads a response body into a String, unzipping
 * it first when the server sent gzip.
 */
package com.torbebex.buildings.connection;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.handler.BuildingsResponseHandler;
import com.torbebex.buildings.manager.CollectionsManager;
import com.torbebex.buildings.model.Authentication;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Collection;
import com.torbebex.buildings.model.Comment;
import com.torbebex.buildings.model.Register;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.utils.exceptions.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

public class UriTaskHelper {
	private static final String TAG = UriTaskHelper.class.getSimpleName();
	
	/**
	 * Keys for the params map that callers pass in; newQueryTask reads them back when it builds
	 * request bodies.
	 */
	public static final String PARAM_QUERY_TAG = "query_tag";
	public static final String PARAM_QUERY_URI = "query_uri";
	public final static String PARAM_REQUEST_URL = "request_url";
	public final static String PARAM_REQUEST_ID = "request_id";
	public final static String PARAM_REQUEST_TYPE = "request_type";
	public final static String PARAM_REGISTER_USERNAME = "reg_username";
	public final static String PARAM_REGISTER_PASSWORD = "reg_password";
	public final static String PARAM_REGISTER_EMAIL = "reg_email";
	public final static String PARAM_REGISTER_FIRST_NAME = "reg_first_name";
	public final static String PARAM_REGISTER_LAST_NAME = "reg_last_name";
	public final static String PARAM_IMAGE_PATH = "image_path";
	public final static String PARAM_BUILDING_ID = "building_id";
	/**
	 * Request type codes: newQueryTask sends any value other than 1 or 2 down the DELETE branch,
	 * so 3 and also 0 both build a DELETE.
	 */
	public final static int REQUEST_POST = 1;
	public final static int REQUEST_GET = 2;
	public final static int REQUEST_DELETE = 3;
	public static final String PARAM_LATITUDE = "building_latitude";
	public static final String PARAM_LONGITUDE = "building_longitude";
	public static final String PARAM_UPDATE_ADDRESS = "building_update_address";
	public final static String PARAM_USERNAME = "username";
	public final static String PARAM_PASSWORD = "password";
	public final static String PARAM_FB_ID = "facebook_id";
	public final static String PARAM_STATUS = "status";
	public static final String PARAMS = "params";
		
	/**
	 * Maps each request tag to its pending task. asyncQueryRequest and requestComplete lock on
	 * this map. newQueryTask's put runs unlocked, so it is covered only when called from inside
	 * asyncQueryRequest's synchronized block.
	 */
	private final Map<String, UriRequestTask> mRequestsInProgress = new HashMap<String, UriRequestTask>();
	/**
	 * Created on first use by getInstance; the synchronized static method keeps two threads from
	 * each building one.
	 */
	private static UriTaskHelper instance;
	/**
	 * Replaced on every asyncQueryRequest call, so getContentProvider returns the provider from
	 * the latest call, not one per request.
	 */
	private BuildingsContentProvider mContentProvider;
	/**
	 * Passed to every task and used to look up error messages; setContext must run before a
	 * failure path reads resources, or mContext is still null.
	 */
	private Context mContext;

	public static synchronized UriTaskHelper getInstance() {
		if (instance == null) {
			instance = new UriTaskHelper();
		}
		return instance;
	}
	
	public void setContext(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Frees the tag so the same request can be queued again; removing a tag that is absent leaves
	 * the map unchanged.
	 */
	public void requestComplete(String requestTag) {
		synchronized (mRequestsInProgress) {
			mRequestsInProgress.remove(requestTag);
		}
	}

	/**
	 * Passes null params, so it fits requests whose builder reads no entries from the map, such as
	 * GET.
	 */
	public void asyncQueryRequest(RestfulServiceBinder serviceBinder,
			RestfulServiceListener serviceListener,
			String requestTag,
			String queryUri,
			BuildingsContentProvider contentProvider,
			String request_url,
			int requestType,
			int recordState) {
		asyncQueryRequest(serviceBinder, serviceListener, requestTag, queryUri, contentProvider, request_url, requestType, null, recordState);
	}
	
	public void asyncQueryRequest(RestfulServiceBinder serviceBinder,
			RestfulServiceListener serviceListener,
			String requestTag,
			String queryUri,
			BuildingsContentProvider contentProvider,
			String request_url,
			int requestType,
			HashMap<String, String> params,
			int recordState) {
		Log.d(TAG, ".asyncQueryRequest()");
		// Stored first because the newQueryTask call below reads it back through
		// getContentProvider.
		mContentProvider = contentProvider; 
		synchronized (mRequestsInProgress) {
			// A tag already in progress makes this call do nothing, and the listener gets no
			// callback for the dropped duplicate.
			if (getRequestTask(requestTag) == null) {
				try {
					// newQueryTask already registers the task under requestTag, so without a
					// binder it is taken out again; else the tag would stay blocked.
					UriRequestTask requestTask = getInstance().newQueryTask(requestTag,queryUri, request_url, getInstance().getContentProvider(), requestType, params, recordState);
					if (serviceBinder == null) {
						mRequestsInProgress.remove(requestTag);
						throw new ConnectionException("Sorry but Buildings API is not responding.");
					}
					serviceBinder.executeTask(requestTask, serviceListener);
				} catch (ConnectionException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private UriRequestTask getRequestTask(String requestTag) {
		return mRequestsInProgress.get(requestTag);
	}
	
	/**
	 * For POST and DELETE the tag picks the body. Exact tags are "authentication", "register" and
	 * "buildings"; the others match by prefix, so "favourites_12" takes the favourites branch. The
	 * first matching branch wins.
	 */
	UriRequestTask newQueryTask(String requestTag, String url, String requestURL,
			BuildingsContentProvider contentProvider, int requestType, HashMap<String, String> params, int recordState)
			throws ConnectionException {
		Log.d(TAG, ".newQueryTask()");
		Log.d(TAG, "Request tag = <"+requestTag+"> URL = <"+url+">");
		try {
			BuildingsResponseHandler handler = newResponseHandler(requestTag);
			UriRequestTask requestTask = null;
			if (requestType == REQUEST_POST) {
				HttpPost postMethod = new HttpPost(url);
				List<NameValuePair> nvp = new ArrayList<NameValuePair>();
				// A username login sends username, password and the auth_remember flag. Otherwise
				// a Facebook id is sent, and with neither key the body stays empty.
				if (requestTag.equals("authentication")) {
					if (params.containsKey(PARAM_USERNAME)) {
						nvp.add(new BasicNameValuePair(Authentication.AUTH_PARAMS.USERNAME.getName(), params.get(PARAM_USERNAME)));
						nvp.add(new BasicNameValuePair(Authentication.AUTH_PARAMS.PASSWORD.getName(), params.get(PARAM_PASSWORD)));
						nvp.add(new BasicNameValuePair("auth_remember", params.get("auth_remember")));
					} else if (params.containsKey(PARAM_FB_ID)) {
						nvp.add(new BasicNameValuePair(Authentication.AUTH_PARAMS.FACEBOOK_ID.getName(), params.get(PARAM_FB_ID)));
					}
				} else if (requestTag.length() >= "comments".length() && requestTag.substring(0, "comments".length()).equals("comments")) {
					nvp.add(new BasicNameValuePair(Comment.POST_REQUEST_COLUMNS.TEXT.getName(), String.valueOf(params.get(Comment.POST_REQUEST_COLUMNS.TEXT.getName()))));
				} else if (requestTag.length() >= "collections".length() && requestTag.substring(0, "collections".length()).equals("collections")) {
					// Long.valueOf rejects a non-numeric id with NumberFormatException, which the
					// catch below wraps as a ConnectionException. The collection id comes from
					// CollectionsManager, not from params.
					long recordId = Long.valueOf(params.get(PARAM_REQUEST_ID));
					nvp.add(new BasicNameValuePair(Collection.POST_REQUEST_COLUMNS.BUILDING_ID.getName(), String.valueOf(recordId)));
					nvp.add(new BasicNameValuePair(Collection.POST_REQUEST_COLUMNS.COLLECTION_ID.getName(), String
							.valueOf(CollectionsManager.getInstance().getCollectionId())));
				} else if (requestTag.length() >= "favourites".length() && requestTag.substring(0, "favourites".length()).equals("favourites")) {
					long recordId = Long.valueOf(params.get(PARAM_REQUEST_ID));
					Log.d(TAG, "Post request for favourites");
					Log.d(TAG, "building id = "+recordId);
					nvp.add(new BasicNameValuePair("building_id", String
							.valueOf(recordId)));
				} else if (requestTag.equals("register")) {
					nvp.add(new BasicNameValuePair(Register.REGISTER_PARAMS.USERNAME.getName(), params.get(PARAM_REGISTER_USERNAME)));
					nvp.add(new BasicNameValuePair(Register.REGISTER_PARAMS.PASSWORD.getName(), params.get(PARAM_REGISTER_PASSWORD)));
					nvp.add(new BasicNameValuePair(Register.REGISTER_PARAMS.E_MAIL.getName(), params.get(PARAM_REGISTER_EMAIL)));
					nvp.add(new BasicNameValuePair(Register.REGISTER_PARAMS.FIRST_NAME.getName(), params.get(PARAM_REGISTER_FIRST_NAME)));
					nvp.add(new BasicNameValuePair(Register.REGISTER_PARAMS.LAST_NAME.getName(), params.get(PARAM_REGISTER_LAST_NAME)));				
				} else if (requestTag.length() >= "media".length() && requestTag.substring(0, "media".length()).equals("media")) {
					Log.d(TAG, "Image path = "+params.get(PARAM_IMAGE_PATH));
					Log.d(TAG, "Building id = "+params.get(PARAM_BUILDING_ID));
					File file = new File(params.get(PARAM_IMAGE_PATH));
					MultipartEntity mpEntity = new MultipartEntity();
					ContentBody cbFile = new FileBody(file, "image/jpeg");
					mpEntity.addPart("file", cbFile);
					postMethod.setEntity(mpEntity);
				} else if (requestTag.equals("buildings")) {
					nvp.add(new BasicNameValuePair(Building.GET_RESPONSE_COLUMNS.LON.getName(), params.get(PARAM_LONGITUDE)));
					nvp.add(new BasicNameValuePair(Building.GET_RESPONSE_COLUMNS.LAT.getName(), params.get(PARAM_LATITUDE)));
					nvp.add(new BasicNameValuePair(Building.GET_RESPONSE_COLUMNS.LOCATION.getName(), params.get(PARAM_UPDATE_ADDRESS)));
				}
				// Setting the form entity only when pairs exist keeps the multipart entity from
				// the media branch in place.
				if (nvp.size() > 0) {				
					postMethod.setEntity(new UrlEncodedFormEntity(nvp));
				}
				// Gzip is requested only when the handler asks for it; convertGZipToString later
				// checks the response header before unzipping.
				if (handler.isUseGZip()) {
					postMethod.addHeader("accept-encoding", "gzip");
				}
				requestTask = new UriRequestTask(requestTag, requestURL, contentProvider, postMethod, handler, mContext,requestType, params, recordState);
				// put replaces any earlier task stored under the same tag.
				mRequestsInProgress.put(requestTag, requestTask);
			} else if (requestType == REQUEST_GET) {	
				HttpGet getMethod = new HttpGet(url);
				if (handler.isUseGZip()) {
					getMethod.addHeader("accept-encoding", "gzip");
				}
				// Only GET requests carry this application header.
				getMethod.addHeader("application", "TorbeBex-Android");
				requestTask = new UriRequestTask(requestTag, requestURL, contentProvider, getMethod, handler, mContext, requestType, params, recordState);
				mRequestsInProgress.put(requestTag, requestTask);
			} else {
				// Only favourites-prefixed tags get a body here: the request id sent under the bID
				// column name.
				HttpDeleteWithBody deleteMethod = new HttpDeleteWithBody(url);
				List<NameValuePair> nvp = new ArrayList<NameValuePair>();
				if (handler.isUseGZip()) {
					deleteMethod.addHeader("accept-encoding", "gzip");
				}
				if (requestTag.length() >= "favourites".length() && requestTag.substring(0, "favourites".length()).equals("favourites")) {
					nvp.add(new BasicNameValuePair(Building.GET_REQUEST_COLUMNS.bID.getName(), params.get(PARAM_REQUEST_ID)));					
				}
				if (nvp.size() > 0) {
					deleteMethod.setEntity(new UrlEncodedFormEntity(nvp));
				}
				requestTask = new UriRequestTask(requestTag, requestURL, contentProvider, deleteMethod, handler, mContext, requestType, params, recordState);
				mRequestsInProgress.put(requestTag, requestTask);
			} 
			return requestTask;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			String message = mContext.getResources().getString(R.string.exc_setting_request_param);
			throw new ConnectionException(message,e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConnectionException(e);
		}
	}
	
	/**
	 * Protected so subclasses can supply a different handler. The handler's isUseGZip decides
	 * whether requests ask for gzip.
	 */
	protected BuildingsResponseHandler newResponseHandler(String requestTag) {
		return new BuildingsResponseHandler(requestTag, true);
	}
	
	public BuildingsContentProvider getContentProvider() {
		return mContentProvider;
	}
	
	/**
	 * Loads the whole body into memory. Unzipping depends on the Content-Encoding header, compared
	 * without regard to case, so "GZIP" also unzips. ByteArrayOutputStream.toString decodes with
	 * the platform default charset.
	 */
	public String convertGZipToString(HttpResponse response) throws ConnectionException {
		InputStream instream;
		try {
			instream = response.getEntity().getContent();
		
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			instream = new GZIPInputStream(instream);
		}
		byte[] buffer = new byte[256];
		int nread;
		ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream();
		// read returns -1 at end of stream, ending the loop. Each pass appends at most 256 bytes;
		// the bytes are turned into text once, so no character is cut between two passes.
		while ((nread = instream.read(buffer)) >= 0) {
			stringBuffer.write(buffer, 0, nread);
		}
		instream.close();
		return stringBuffer.toString();
		} catch (IllegalStateException e) {
			String message = mContext.getResources().getString(R.string.exc_response_unzip);
			throw new ConnectionException(message, e);
		} catch (IOException e) {
			String message = mContext.getResources().getString(R.string.exc_response_unzip);
			throw new ConnectionException(message, e);
		}
	}
}
