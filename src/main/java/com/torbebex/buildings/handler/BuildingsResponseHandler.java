/*
 * Reads an HTTP response body, gzip-decoded or as plain text, parses it as a JSON object and acts
 * according to the query text given at construction. handleResponse passes GET replies to one
 * static handler per query type. handlePOSTResponse and handleDELETEResponse handle the reply
 * status themselves, updating managers for favourites, buildings, registration and media, then
 * notifying the matching content URIs. The gzip flag is read on each call, so setUseGZip changes
 * how the next body is decoded.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.connection.UriTaskHelper;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.manager.FavouritesManager;
import com.torbebex.buildings.manager.MediaManager;
import com.torbebex.buildings.manager.NearbyBuildingsManager;
import com.torbebex.buildings.manager.RegisterManager;
import com.torbebex.buildings.manager.WAF_INSIDE_Manager;
import com.torbebex.buildings.model.Media;
import com.torbebex.buildings.model.Register;
import com.torbebex.buildings.storage.BuildingsContentProvider;
import com.torbebex.buildings.storage.BuildingsURI;
import com.torbebex.buildings.storage.CommentURI;
import com.torbebex.buildings.storage.FavouritesURI;
import com.torbebex.buildings.storage.MediaURI;
import com.torbebex.buildings.storage.NearbyURI;
import com.torbebex.buildings.storage.RegisterURI;
import com.torbebex.buildings.storage.SearchURI;
import com.torbebex.buildings.storage.WAFINSIDE_URI;
import com.torbebex.buildings.utils.exceptions.ConnectionException;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingsResponseHandler {
	
	private static final String TAG = BuildingsResponseHandler.class.getSimpleName();
	
	/**
	 * This chooses the branch in each handle method. It must be non-null, because each method
	 * calls equals or length on it after parsing.
	 */
	private String mQueryText = null;
	/**
	 * When true, the body is decoded by UriTaskHelper.convertGZipToString; otherwise EntityUtils
	 * reads it as text.
	 */
	private boolean mUseGZip = false;
	
	/**
	 * Used as a fallback key when a comments reply has no status key.
	 */
	private static final String RESPONSE_SUCCESS = "success";
	/**
	 * Holds the server's error text for a failed comments reply.
	 */
	private static final String RESPONSE_ERROR = "err";
	private static final String RESPONSE_STATUS = "status";

	public BuildingsResponseHandler(String queryText,boolean useGzip) {
		mQueryText = queryText;
		mUseGZip = useGzip;
	}
	
	/**
	 * Being synchronized, calls on the same instance run one at a time. At most one branch runs,
	 * and a query text that matches none only parses the body. Exceptions thrown by the
	 * sub-handlers pass through unchanged. Only the JSON, ParseException and IOException failures
	 * raised here are wrapped.
	 */
	public synchronized void handleResponse(HttpResponse response,Context context,String requestURL, HashMap<String, String> requestParam, int recordState) throws ConnectionException, DataFormatException, DBException {
		
		Log.d(TAG,"----- handleResponse():START");
		try {
			Log.d(TAG,"----- handleResponse():TRY");
			JSONObject responseObject = null;
			if(mUseGZip) {
				responseObject = new JSONObject(UriTaskHelper.getInstance().convertGZipToString(response));
			} else {
				responseObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			}
			Log.d(TAG,"Query text = " + mQueryText);
			// Most branches need an exact match, but "media" and "values" match as prefixes. For
			// example, "media_12" goes to MediaHandler.
			if(mQueryText.equals("authentication")) {
				
				AuthenticationHandler.handleResponse(responseObject, context, requestURL, recordState);
				
			} else if(mQueryText.equals("buildings")) {
				
				BuildingsHandler.handleResponse(responseObject, context, requestURL, recordState,requestParam);
				
			}else if(mQueryText.equals("search")) {
				
				SearchHandler.handleResponse(responseObject, context, requestURL, recordState,requestParam);
				
			} else if(mQueryText.equals("building")) {
				
				// The singular "building" goes to the profile handler, and "buildings" goes to the
				// list handler.
				BuildingsHandler.handleBuildingProfileResponse(responseObject, context, requestURL, recordState,requestParam);
				
			}  else if(mQueryText.equals("featured")) {
				
				FeaturedHandler.handleResponse(responseObject, context, requestURL, recordState);
				
			} else if(mQueryText.length() >= "media".length() && mQueryText.substring(0, "media".length()).equals("media")) {
				
				MediaHandler.handleResponse(responseObject, context, requestURL, recordState);
				
			} else if(mQueryText.equals("comments")) {
				
				CommentsHandler.handleResponse(responseObject, context, requestURL, recordState, requestParam);
				
			}else if(mQueryText.equals("autocomplete")) {
				
				AutocompleteHandler.handleResponse(responseObject, context, requestURL, recordState);
				
			}else if(mQueryText.equals("nearby")) {
				
				NearbyHandler.handleResponse(responseObject, context, requestURL, recordState, requestParam);
				
			}else if(mQueryText.equals("favourites")) {
				
				FavouritesHandler.handleResponse(responseObject, context, requestURL, recordState, requestParam);
				
			}else if(mQueryText.equals("checkin")) {
				
				CheckinHandler.handleResponse(responseObject, context, requestURL, recordState);
				
			}else if(mQueryText.equals("collections")) {
				
				CollectionsHandler.handleResponse(responseObject, context, requestURL, recordState);
				
			} else if(mQueryText.equals("companies")) {
				
				CompaniesHandler.handleResponse(responseObject, context, requestURL, recordState);
				
			}else if(mQueryText.equals("materials")) {
				
				MaterialsHandler.handleResponse(responseObject, context, requestURL, recordState);
				
			}else if(mQueryText.equals("map_buildings")) {
				
				MapBuildingsHandler.handleResponse(responseObject, context, requestURL, recordState);
				
			} else if(mQueryText.equals("data_fields")) {
				
				DataFieldsHandler.handleResponse(responseObject, context, requestURL, recordState, requestParam);
				
			} else if(mQueryText.length() >= "values".length() && mQueryText.substring(0, "values".length()).equals("values")) {
				
				DataValuesHandler.handleResponse(responseObject, context, requestURL, recordState, requestParam);
		
			} else if(mQueryText.equals("programme")) {
				Log.d(TAG,"Start handling Programme response");
				ProgrammeHandler.handleResponse(responseObject, context, requestURL, recordState);
				
			}else if(mQueryText.equals("status")) {
				
				StatusesHandler.handleResponse(responseObject, context, requestURL, recordState);
				
			} else if(mQueryText.equals("waf_inside")) {
				WAF_INSIDE_Handler.handleResponse(responseObject, context, requestURL, recordState, requestParam);
			}
			
		} catch (JSONException e) {
			Log.d(TAG,"----- handleResponse():CATCH");
			e.printStackTrace();
			// The same localized message is used for malformed JSON, an HTTP parse error and a
			// failed read of the body.
			String errorMsg = context.getResources().getString(R.string.exc_wrong_response_format);
			throw new DataFormatException(errorMsg,e);
		} catch (ParseException e) {
			e.printStackTrace();
			String errorMsg = context.getResources().getString(R.string.exc_wrong_response_format);
			throw new DataFormatException(errorMsg,e);
		} catch (IOException e) {
			e.printStackTrace();
			String errorMsg = context.getResources().getString(R.string.exc_wrong_response_format);
			throw new DataFormatException(errorMsg,e);
		} 

		Log.d(TAG,"----- handleResponse():END");
		
	}
	
	/**
	 * Branches are tested in order. authentication, buildings and register need exact matches;
	 * comments, favourites, collections and media match as prefixes. JSON and database failures
	 * become DataFormatException. IOException and ParseException from reading the body propagate
	 * unchanged, because only JSONException and DBException are caught.
	 */
	public void handlePOSTResponse(HttpResponse response,Context context,String requestURL, HashMap<String, String> requestParam, int recordState) throws IOException, ConnectionException, DataFormatException {
		
		String responseBody = null;
		try {
			if(mUseGZip) {
				Log.d(TAG,"GZip enabled");
				responseBody = UriTaskHelper.getInstance().convertGZipToString(response);
			} else {
				Log.d(TAG,"GZip disabled");
				responseBody = EntityUtils.toString(response.getEntity());
			}
			Log.d(TAG,"Response = "+responseBody);
			JSONObject responseObject =  new JSONObject(responseBody);
			Log.i(TAG, "<jsonobject>\n"+responseObject.toString()+"\n</jsonobject>");
			Log.d(TAG,"Query text = " + mQueryText);
			if(mQueryText.equals("authentication")) {
				
				AuthenticationHandler.handleResponse(responseObject, context, requestURL, recordState);
				
			} else if(mQueryText.length() >= "comments".length() && mQueryText.substring(0, "comments".length()).equals("comments")) {
				
				// The status key is read first, then the success key. "OK" notifies the comments
				// URI. Any other non-empty value throws with the server's err text, which is ""
				// when err is absent. With neither key, the localized no-data message is thrown.
				// For example, {"success":"OK"} notifies, and {"status":"FAIL","err":"Too long"}
				// throws "Too long".
				String replyText = responseObject.optString(RESPONSE_STATUS);
				if(replyText.length() == 0) {
					replyText = responseObject.optString(RESPONSE_SUCCESS);
				}
				
				if(replyText.length() > 0) {
					
					if(replyText.equals("OK")) {
						
						context.getContentResolver().notifyChange(CommentURI.CONTENT_URI, null);
						
					} else {
						
						replyText = responseObject.optString(RESPONSE_ERROR);
						throw new DataFormatException(replyText);
						
					}
					
				} else {
					String errorMsg = context.getResources().getString(R.string.exc_server_no_data);
					throw new DataFormatException(errorMsg);
				}
				
			} else if(mQueryText.length() >= "favourites".length() && mQueryText.substring(0, "favourites".length()).equals("favourites")) {
				
				String statusText = responseObject.optString(RESPONSE_STATUS);
				
				// The flags toggle only on "OK", and requestParam must then carry a numeric
				// "request_id". Because these are toggles, handling the same OK reply twice
				// returns every flag to its starting value.
				if(statusText.equals("OK")) {
					// TODO optimize
					int building_id = (int) (long) Long.valueOf(requestParam.get("request_id"));
					// The flag is toggled in every table a list shows, so the favourites, buildings,
					// nearby, WAF/INSIDE and search lists agree.
					FavouritesManager.getInstance().reverseFavourite(building_id);
					BuildingsManager.getInstance().reverseFavourite(Long.valueOf(requestParam.get("request_id")));
					NearbyBuildingsManager.getInstance().reverseFavourite(Long.valueOf(requestParam.get("request_id")));
					WAF_INSIDE_Manager.getInstance().reverseFavourite(building_id);
					FavouritesManager.getInstance().reverseSearchFavourite(building_id);
					
				}
				
				// All five lists are notified even when the status was not OK, so each refreshes
				// to match the unchanged data.
				context.getContentResolver().notifyChange(FavouritesURI.CONTENT_URI, null);
				context.getContentResolver().notifyChange(BuildingsURI.CONTENT_URI, null);
				context.getContentResolver().notifyChange(NearbyURI.CONTENT_URI, null);
				context.getContentResolver().notifyChange(WAFINSIDE_URI.CONTENT_URI, null);
				context.getContentResolver().notifyChange(SearchURI.CONTENT_URI, null);
				
			}  else if(mQueryText.length() >= "collections".length() && mQueryText.substring(0, "collections".length()).equals("collections")) {
				// Collections replies are only logged; no state changes and no notification is
				// sent.
				Log.d(TAG,"handling Collections response");
				
			} else if(mQueryText.equals("buildings")) {
				
				String statusText = responseObject.optString(RESPONSE_STATUS);
				
				// The id is parsed before the status check, so every buildings reply needs a
				// numeric "building_id" in requestParam.
				int building_id = (int) (long) Long.valueOf(requestParam.get("building_id"));
				
				// On OK the row's state becomes STATE_OK. Its location is set from the request's
				// building_latitude and building_longitude, not from the reply.
				if(statusText.equals("OK")) {
					
					BuildingsManager.getInstance().setState(BuildingsContentProvider.STATE_OK, building_id);
					BuildingsManager.getInstance().updateLocation(building_id, Float.valueOf(requestParam.get("building_latitude")), Float.valueOf(requestParam.get("building_longitude")));
			
				}
				// Observers are notified whether or not the status was OK.
				context.getContentResolver().notifyChange(BuildingsURI.CONTENT_URI, null);
				
			}else if(mQueryText.equals("register")) {
				
				Register register;
				// getString makes a missing status throw, and that failure is wrapped below. On OK
				// the Register holds "true", the submitted form fields and no error map.
				if(responseObject.getString(Register.RESPONSE_COLUMNS.STATUS.getName()).equals("OK")) {
					Log.d(TAG,"Registration successfull");
					register = new Register("true",requestParam.get("reg_username"),requestParam.get("reg_password"),requestParam.get("reg_email"),null,requestParam.get("reg_first_name"),requestParam.get("reg_last_name"));
				} else {
					// Each entry of the error object becomes a field-to-message pair; an error
					// object of {"username":"taken"} gives the map entry username→taken. A missing
					// or empty error object leaves the map empty but still non-null.
					HashMap<String, String> errors = new HashMap<String, String>();
					JSONObject errorObject = responseObject.optJSONObject(Register.RESPONSE_COLUMNS.ERROR.getName());
					if(errorObject != null && errorObject.length() > 0) {
						JSONArray names = errorObject.names();
						for(int cnt = 0;cnt < names.length() ; cnt ++) {
							errors.put(names.getString(cnt), errorObject.getString(names.getString(cnt)));
						}
					}
					register = new Register("false",requestParam.get("reg_username"),requestParam.get("reg_password"),requestParam.get("reg_email"),errors,requestParam.get("reg_first_name"),requestParam.get("reg_last_name"));
				}
				// The Register is stored before notification so that observers read the new
				// outcome.
				RegisterManager.getInstance().set(register);
				context.getContentResolver().notifyChange(RegisterURI.CONTENT_URI, null);
				
			} else if(mQueryText.length() >= "media".length() && mQueryText.substring(0, "media".length()).equals("media")) {
				
				// A missing status throws. On a non-OK status the error object's entries are added
				// to MediaManager and the error flag is set; those of an earlier answer are cleared.
				String statusText = responseObject.getString(Media.GET_RESPONSE_COLUMNS.STATUS.getName());
				MediaManager.getInstance().clearErrors();
				
				if(statusText.equals("OK")) {
					
					
				} else {

					// The error key name comes from Register.RESPONSE_COLUMNS.ERROR. A missing or
					// empty error object still sets the error flag.
					JSONObject errorObject = responseObject.optJSONObject(Register.RESPONSE_COLUMNS.ERROR.getName());
					if(errorObject != null && errorObject.length() > 0) {
						JSONArray names = errorObject.names();
						for(int cnt = 0;cnt < names.length() ; cnt ++) {
							 MediaManager.getInstance().addError(names.getString(cnt), errorObject.getString(names.getString(cnt)));
						}
					}
					MediaManager.getInstance().setHasErrors(true);
				}
				
				// The media URI is notified on OK and on error.
				context.getContentResolver().notifyChange(MediaURI.CONTENT_URI, null);
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			String errorMsg = context.getResources().getString(R.string.exc_wrong_response_format);
			throw new DataFormatException(errorMsg,e);
		} catch (DBException e) {
			e.printStackTrace();
			String errorMsg = context.getResources().getString(R.string.exc_wrong_response_format);
			throw new DataFormatException(errorMsg,e);
		}
		
	}
	
/**
 * Only replies whose query text starts with favourites or media are acted on; any other reply is
 * parsed and logged only. JSON and database failures become DataFormatException, while IOException
 * and ParseException from reading the body propagate unchanged.
 */
public void handleDELETEResponse(HttpResponse response,Context context,String requestURL, HashMap<String, String> requestParam, int recordState) throws IOException, ConnectionException, DataFormatException {
		
		String responseBody = null;
		try {
			if(mUseGZip) {
				Log.d(TAG,"GZip enabled");
				responseBody = UriTaskHelper.getInstance().convertGZipToString(response);
			} else {
				Log.d(TAG,"GZip disabled");
				responseBody = EntityUtils.toString(response.getEntity());
			}
			Log.d(TAG,"Response = "+responseBody);
			JSONObject responseObject =  new JSONObject(responseBody);
			Log.i(TAG, "<jsonobject>\n"+responseObject.toString()+"\n</jsonobject>");
			Log.d(TAG,"Query text = " + mQueryText);
			
					
				if(mQueryText.length() >= "favourites".length() && mQueryText.substring(0, "favourites".length()).equals("favourites")) {
					
					// optString gives "" for a missing status, so no flag is toggled, but all five
					// lists are still notified.
					String statusText = responseObject.optString(RESPONSE_STATUS);
					
					if(statusText.equals("OK")) {
						// TODO optimize
						int building_id = (int) (long) Long.valueOf(requestParam.get("request_id"));
						FavouritesManager.getInstance().reverseFavourite(building_id);
						BuildingsManager.getInstance().reverseFavourite(Long.valueOf(requestParam.get("request_id")));
						NearbyBuildingsManager.getInstance().reverseFavourite(Long.valueOf(requestParam.get("request_id")));
						WAF_INSIDE_Manager.getInstance().reverseFavourite(building_id);
						FavouritesManager.getInstance().reverseSearchFavourite(building_id);
						
					}
					
					context.getContentResolver().notifyChange(FavouritesURI.CONTENT_URI, null);
					context.getContentResolver().notifyChange(BuildingsURI.CONTENT_URI, null);
					context.getContentResolver().notifyChange(NearbyURI.CONTENT_URI, null);
					context.getContentResolver().notifyChange(WAFINSIDE_URI.CONTENT_URI, null);
					context.getContentResolver().notifyChange(SearchURI.CONTENT_URI, null);
					
				}  else if(mQueryText.length() >= "media".length() && mQueryText.substring(0, "media".length()).equals("media")) {
					
					// The status is read before clearErrors. If the key is missing, the
					// JSONException leaves the previous reply's errors in MediaManager.
					String statusText = responseObject.getString(Media.GET_RESPONSE_COLUMNS.STATUS.getName());
					MediaManager.getInstance().clearErrors();
					
					if(statusText.equals("OK")) {
						
						
					} else {

						// As in the POST branch, the error key comes from
						// Register.RESPONSE_COLUMNS.ERROR. The error flag is set even when no
						// entries are added.
						JSONObject errorObject = responseObject.optJSONObject(Register.RESPONSE_COLUMNS.ERROR.getName());
						if(errorObject != null && errorObject.length() > 0) {
							JSONArray names = errorObject.names();
							for(int cnt = 0;cnt < names.length() ; cnt ++) {
								 MediaManager.getInstance().addError(names.getString(cnt), errorObject.getString(names.getString(cnt)));
							}
						}
						MediaManager.getInstance().setHasErrors(true);
					}
					
					context.getContentResolver().notifyChange(MediaURI.CONTENT_URI, null);
					
				}
			
		} catch (JSONException e) {
			e.printStackTrace();
			String errorMsg = context.getResources().getString(R.string.exc_wrong_response_format);
			throw new DataFormatException(errorMsg,e);
		} catch (DBException e) {
			e.printStackTrace();
			String errorMsg = context.getResources().getString(R.string.exc_wrong_response_format);
			throw new DataFormatException(errorMsg,e);
		}
		
	}
	
	public boolean isUseGZip() {
		return mUseGZip;
	}

	/**
	 * Only later calls are affected; the body of a call already running has been decoded.
	 */
	public void setUseGZip(boolean useGZip) {
		this.mUseGZip = useGZip;
	}
	public String getQueryText() {
		return mQueryText;
	}
	
	/**
	 * Returns the same flag as isUseGZip.
	 */
	public boolean usesGZip() {
		return mUseGZip;
	}
}
