/*
 * Sends building, media, comment, favourite and lookup-list requests to a remote HTTP API through
 * the content-provider interface, and answers queries from local tables kept by the manager
 * singletons. Each entry point first binds UriTaskHelper to this provider's context and fetches
 * the shared service binder and error listener from RestfulServiceHelper. It then matches the URI
 * to an integer code, builds a URL and parameter map for that code, and hands them to
 * UriTaskHelper.asyncQueryRequest together with this provider. query then returns a cursor read
 * from the matching manager straight away and registers the URI on it for change notifications.
 * Selection strings are parsed by formatParamsForRequest, which also sets instance fields such as
 * recordsState and updateAddressOnly that the same query call reads afterwards, so the parse must
 * run before those fields are used. getFiltersForQuery adds the saved FiltersManager choices to
 * the buildings, waf_inside and nearby requests.
 */
package com.torbebex.buildings.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.torbebex.buildings.connection.RestfulServiceBinder;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.connection.RestfulServiceListener;
import com.torbebex.buildings.connection.UriTaskHelper;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AutocompleteManager;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.manager.CommentManager;
import com.torbebex.buildings.manager.CompaniesManager;
import com.torbebex.buildings.manager.FavouritesManager;
import com.torbebex.buildings.manager.FeaturedManager;
import com.torbebex.buildings.manager.FiltersManager;
import com.torbebex.buildings.manager.MapBuildingsManager;
import com.torbebex.buildings.manager.MaterialsManager;
import com.torbebex.buildings.manager.MediaManager;
import com.torbebex.buildings.manager.NearbyBuildingsManager;
import com.torbebex.buildings.manager.ProgrammeManager;
import com.torbebex.buildings.manager.StatusManager;
import com.torbebex.buildings.manager.WAF_INSIDE_Manager;
import com.torbebex.buildings.model.Authentication;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Comment;
import com.torbebex.buildings.model.Company;
import com.torbebex.buildings.model.DataValue;
import com.torbebex.buildings.model.Media;
import com.torbebex.buildings.utils.ErrorHandlingInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Content provider class. Here the requests to the server are processed, with
 * error handling and response delegation to UriTaskHelper.
 */

public class BuildingsContentProvider extends ContentProvider {
	private static final String TAG = BuildingsContentProvider.class
			.getSimpleName();
	private static final boolean DEBUG = false;
	public static final String AUTHORITY = "com.torbebex.buildings";
	/**
	 * Transaction-result codes; insert writes RESULT_OK into the TRANSACTION_RESULT column of a
	 * locally saved building.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_TRANSACTING = 2;
	public static final int RESULT_NOK = 3;
	/**
	 * Record-state codes; insert writes STATE_OK into the RECORD_STATE column of a locally saved
	 * building.
	 */
	public static final int STATE_OK = 1;
	public static final int STATE_POSTING = 2;
	public static final int STATE_UPDATING = 3;
	public static final int STATE_DELETING = 4;
	public static final int STATE_FOR_DELETION = 5;
	/**
	 * Selection token whose paired argument is parsed as an int into recordsState instead of being
	 * added to the request URL.
	 */
	public static final String PARAM_STATE = "records_state";
	/**
	 * Leading query fragment for the map, collections, materials, companies, programme and status
	 * URLs, which is why the parameters that follow it are joined with '&' rather than '?'.
	 */
	private static final String RESPONSE_TYPE = "doctype=json";

	/**
	 * Match codes returned by sUriMatcher and switched on by every entry point. A new path needs
	 * its own distinct code here, an addURI entry, and a case in getType and in each CRUD method
	 * that should serve it.
	 */
	private static final int AUTHENTICATION = 100;
	private static final int BUILDINGS_LIST = 200;
	private static final int MAP_BUILDINGS_LIST = 201;
	private static final int BUILDING = 202;
	private static final int FEATURED_BUILDINGS_LIST = 203;
	private static final int SEARCH = 204;
	private static final int MEDIA_LIST = 300;
	private static final int COMMENTS_LIST = 400;
	private static final int FAVOURITES_LIST = 500;
	private static final int COLLECTIONS_LIST = 600;
	private static final int REGISTER = 700;
	private static final int NEARBY = 800;
	private static final int MATERIALS = 901;
	private static final int COMPANIES_LIST = 902;
	private static final int PROGRAMME = 903;
	private static final int STATUS = 904;
	private static final int DATA_VALUES = 998;
	private static final int AUTOCOMPLETE = 997;
	private static final int CHECK_IN = 996;
	private static final int DATA_FIELDS = 999;
	private static final int WAF_INSIDE = 10;

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Built once when the class loads and shared by all instances; match never changes it.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	private int numRequestedItems;
	private boolean getNextPage = false;
	private boolean getFixedNumber = false;
	/**
	 * Set to true when the selection contains the REQUEST_NO_CACHE token; cleared at the start of
	 * every non-empty selection parse.
	 */
	private boolean requestNoCache = false;
	/**
	 * Set by the building_update_address selection token. The BUILDING query reads it to fill the
	 * building_update_address request parameter. It is not reset when selection is null, so it
	 * then keeps the value from the previous parse.
	 */
	private boolean updateAddressOnly = false;
	/**
	 * -1 means the last parse saw no records_state token. Several query cases pass 1 in that case
	 * and otherwise pass this value on as the last argument of asyncQueryRequest.
	 */
	private int recordsState = -1;

	private static UriMatcher buildUriMatcher() {
		Log.d(TAG, ".buildUriMatcher()");
		// URIs that match no pattern give NO_MATCH, so they fall to the default branch of getType,
		// which throws, and to no case in the other switches, which do nothing.
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = AUTHORITY;

		matcher.addURI(authority, "authentication", AUTHENTICATION);
		matcher.addURI(authority, "buildings", BUILDINGS_LIST);
		matcher.addURI(authority, "map_buildings", MAP_BUILDINGS_LIST);
		// '#' matches only a numeric segment, so buildings/42 maps to BUILDING, while plain
		// buildings maps to BUILDINGS_LIST and buildings/abc matches nothing.
		matcher.addURI(authority, "buildings/#", BUILDING);
		matcher.addURI(authority, "featured", FEATURED_BUILDINGS_LIST);
		matcher.addURI(authority, "media", MEDIA_LIST);
		matcher.addURI(authority, "comments", COMMENTS_LIST);
		matcher.addURI(authority, "favourites", FAVOURITES_LIST);
		matcher.addURI(authority, "collections", COLLECTIONS_LIST);
		matcher.addURI(authority, "register", REGISTER);
		matcher.addURI(authority, "nearby", NEARBY);
		matcher.addURI(authority, "search", SEARCH);
		matcher.addURI(authority, "companies", COMPANIES_LIST);
		matcher.addURI(authority, "materials", MATERIALS);
		matcher.addURI(authority, "programme", PROGRAMME);
		matcher.addURI(authority, "status", STATUS);
		matcher.addURI(authority, "data_fields", DATA_FIELDS);
		matcher.addURI(authority, "values", DATA_VALUES);
		matcher.addURI(authority, "autocomplete", AUTOCOMPLETE);
		matcher.addURI(authority, "checkin", CHECK_IN);
		matcher.addURI(authority, "waf_inside", WAF_INSIDE);
		return matcher;
	}

	/**
	 * Listener for the REST service class, to pass errors when they occur in
	 * REST processing or data handling to the attached error handler.
	 */
	public static class ServiceListener implements RestfulServiceListener {
		/**
		 * Stays null until attach is called.
		 */
		ErrorHandlingInterface mErrorHandler = null;

		public void attach(ErrorHandlingInterface activity) {
			mErrorHandler = activity;
		}

		/**
		 * attach must have been called before any error is reported, because mErrorHandler is
		 * dereferenced without a check.
		 */
		public void handleError(Exception e) {
			Log.e(TAG, "Error!");
			e.printStackTrace();
			mErrorHandler.handleError(e);
		}
	}

	/**
	 * Sends a remote DELETE for a favourite or a building's media item. Nothing is removed from
	 * local tables here.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.d(TAG, ".delete()");
		// UriTaskHelper is a shared singleton, so its context is refreshed before each request is
		// queued.
		UriTaskHelper.getInstance().setContext(getContext());
		ServiceListener listener = RestfulServiceHelper
				.getInstance().getListener();
		RestfulServiceBinder service = null;
		try {
			// If the wait is interrupted, the error goes to the listener and service stays null,
			// and that null value is still passed to the request below.
			service = RestfulServiceHelper.getInstance().getService();
		} catch (InterruptedException e) {
			e.printStackTrace();
			listener.handleError(e);
		}
		int affected = 0;
		final int match = sUriMatcher.match(uri);
		switch (match) {
		// selectionArgs[0] must hold the favourite id. It forms both the URL path and the request
		// key, for example id 7 gives the key "favourites7".
		case FAVOURITES_LIST:
			// delete request
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("request_id", selectionArgs[0]);
			UriTaskHelper.getInstance().asyncQueryRequest(service, listener,
					"favourites" + selectionArgs[0],
					"http://api.example/api-2/me/favorites/" + selectionArgs[0]
							+ ".json", this, null,
					UriTaskHelper.REQUEST_DELETE, params, 2);
			break;
		// selectionArgs[0] is the building id and selectionArgs[1] the media id. Both are
		// concatenated into the key, and this overload gets no parameter map.
		case MEDIA_LIST:
			// delete request
			UriTaskHelper.getInstance().asyncQueryRequest(service, listener,
					"media" + selectionArgs[0] + selectionArgs[1],
					"http://api.example/api-2/buildings/"
							+ selectionArgs[0] + "/media/"
							+ selectionArgs[1] + ".json",
					this, null, UriTaskHelper.REQUEST_DELETE, 2);
			break;
		}
		// affected is never changed, so callers always get 0 whatever the remote result is.
		return affected;
	}

	/**
	 * Maps each routed code to a cursor MIME type: dir types for lists and item types for single
	 * records. SEARCH shares the building-list type.
	 */
	@Override
	public String getType(Uri uri) {
		Log.d(TAG, ".getType()");
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case MAP_BUILDINGS_LIST:
			return "vnd.android.cursor.dir/vnd.torbebex.mapbuilding";
		case BUILDINGS_LIST:
			return "vnd.android.cursor.dir/vnd.torbebex.building";
		case BUILDING:
			return "vnd.android.cursor.item/vnd.torbebex.building";
		case SEARCH:
			return "vnd.android.cursor.dir/vnd.torbebex.building";
		case COMMENTS_LIST:
			return "vnd.android.cursor.dir/vnd.torbebex.comment";
		case AUTHENTICATION:
			return "vnd.android.cursor.item/vnd.torbebex.authentication";
		case DATA_FIELDS:
			return "vnd.android.cursor.dir/vnd.torbebex.datafield";
		case DATA_VALUES:
			return "vnd.android.cursor.dir/vnd.torbebex.datavalue";
		case MEDIA_LIST:
			return "vnd.android.cursor.dir/vnd.torbebex.media";
		case FAVOURITES_LIST:
			return "vnd.android.cursor.dir/vnd.torbebex.favourite";
		case COLLECTIONS_LIST:
			return "vnd.android.cursor.dir/vnd.torbebex.collection";
		case REGISTER:
			return "vnd.android.cursor.item/vnd.torbebex.register";
		case COMPANIES_LIST:
			return "vnd.android.cursor.dir/vnd.torbebex.company";
		case MATERIALS:
			return "vnd.android.cursor.dir/vnd.torbebex.material";
		case PROGRAMME:
			return "vnd.android.cursor.dir/vnd.torbebex.programme";
		case STATUS:
			return "vnd.android.cursor.dir/vnd.torbebex.status";
		case AUTOCOMPLETE:
			return "vnd.android.cursor.dir/vnd.torbebex.autocomplete";
		case WAF_INSIDE:
			return "vnd.android.cursor.dir/vnd.torbebex.waf_inside";
		// Codes that are routed but have no case here, such as FEATURED_BUILDINGS_LIST, NEARBY and
		// CHECK_IN, also end up in this branch and throw.
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	/**
	 * Starts remote POSTs for authentication, registration, comments and media. For BUILDINGS_LIST
	 * it instead saves a building locally.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d(TAG, ".insert()");
		UriTaskHelper.getInstance().setContext(getContext());
		ServiceListener listener = RestfulServiceHelper
				.getInstance().getListener();
		RestfulServiceBinder service = null;
		try {
			service = RestfulServiceHelper.getInstance().getService();
		} catch (InterruptedException e) {
			e.printStackTrace();
			listener.handleError(e);
		}
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case AUTHENTICATION:
			// initiating the authentication request
			HashMap<String, String> paramsAuth = new HashMap<String, String>();
			// The presence of the username key picks credential login. When it is absent, the
			// request is sent with only the Facebook id taken from values.
			if (values.containsKey(Authentication.AUTH_PARAMS.USERNAME.getName())) {
				paramsAuth.put("username", values
						.getAsString(Authentication.AUTH_PARAMS.USERNAME.getName()));
				paramsAuth.put("password", values
						.getAsString(Authentication.AUTH_PARAMS.PASSWORD.getName()));
				// auth_remember is read by its literal key, not through AUTH_PARAMS like the other
				// login fields.
				paramsAuth.put("auth_remember",
						values.getAsString("auth_remember"));
			} else {
				paramsAuth.put("facebook_id", values
						.getAsString(Authentication.AUTH_PARAMS.FACEBOOK_ID.getName()));
			}
			UriTaskHelper.getInstance().asyncQueryRequest(service, listener,
					"authentication",
					"https://api.example/api-2/auth.json",
					this, null, UriTaskHelper.REQUEST_POST,
					paramsAuth, 1);
			break;
		case REGISTER:
			// initiating registration request
			HashMap<String, String> paramsRegister = new HashMap<String, String>();
			paramsRegister.put("reg_username", values
					.getAsString("reg_username"));
			paramsRegister.put("reg_password", values
					.getAsString("reg_password"));
			paramsRegister.put("reg_email", values
					.getAsString("reg_email"));
			paramsRegister.put("reg_first_name", values
					.getAsString("reg_first_name"));
			paramsRegister.put("reg_last_name", values
					.getAsString("reg_last_name"));
			UriTaskHelper.getInstance().asyncQueryRequest(service, listener,
					"register",
					"https://api.example/api-2/users.json", this, null,
					UriTaskHelper.REQUEST_POST, paramsRegister,
					1);
			break;
		// No network request is made for this case. The values are stamped as settled (STATE_OK,
		// RESULT_OK) and stored through BuildingsManager.
		case BUILDINGS_LIST:
			try {
				values.put(
						Building.BUILDING_CUR_COL.RECORD_STATE
								.getName(), STATE_OK);
				values.put(Building.BUILDING_CUR_COL.TRANSACTION_RESULT
						.getName(), RESULT_OK);
				long id = BuildingsManager.getInstance().saveBuilding(
						new Building(values));
				// Observers of the buildings URI are notified only when saveBuilding returns a
				// positive row id.
				if (id > 0) {
					getContext().getContentResolver().notifyChange(uri, null);
					Log.d(TAG, "Building added");
				}
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		// The building id from values is used three times: as a POST parameter, as part of the
		// request key, and in the URL path.
		case COMMENTS_LIST:
			// init request for comments
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(Comment.POST_REQUEST_COLUMNS.BUILDING_ID.getName(),
					values.getAsString(Comment.POST_REQUEST_COLUMNS.BUILDING_ID
							.getName()));
			params.put(Comment.POST_REQUEST_COLUMNS.TEXT.getName(), values
					.getAsString(Comment.POST_REQUEST_COLUMNS.TEXT.getName()));
			UriTaskHelper.getInstance().asyncQueryRequest(
					service,
					listener,
					"comments"
							+ values.getAsString(Comment.POST_REQUEST_COLUMNS.BUILDING_ID
									.getName()),
					"http://api.example/api-2/buildings/"
							+ values.getAsString(Comment.POST_REQUEST_COLUMNS.BUILDING_ID
									.getName())
							+ "/comments.json",
					this,
					null,
					UriTaskHelper.REQUEST_POST,
					params,
					1);
			// The caller gets CommentURI.CONTENT_URI back instead of the URI it passed in.
			uri = CommentURI.CONTENT_URI;
			break;
		case MEDIA_LIST:
			HashMap<String, String> paramsMedia = new HashMap<String, String>();
			// Only image_path is posted; building_id is used in the URL path but not in the
			// parameter map.
			paramsMedia.put("image_path",
					values.getAsString("image_path"));
			UriTaskHelper.getInstance().asyncQueryRequest(
					service,
					listener,
					"media",
					"http://api.example/api-2/buildings/"
							+ values.getAsString("building_id")
							+ "/media.json", this, null,
					UriTaskHelper.REQUEST_POST, paramsMedia,
					1);
			break;
		}

		// Every case except COMMENTS_LIST returns the incoming URI unchanged, including URIs that
		// did not match.
		return uri;
	}

	@Override
	public boolean onCreate() {
		Log.d(TAG, ".onCreate()");
		return true;
	}

	/**
	 * For each code, queues a remote GET to refresh the data and at once returns a cursor over
	 * what the matching manager already holds. The returned rows therefore come from the local
	 * store, not from this request's response.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.d(TAG, "*********************************** QUERYYYY");
		Cursor queryCursor = null;
		UriTaskHelper.getInstance().setContext(getContext());

		ServiceListener listener = RestfulServiceHelper
				.getInstance().getListener();
		RestfulServiceBinder service = null;
		try {
			service = RestfulServiceHelper.getInstance().getService();
		} catch (InterruptedException e) {
			e.printStackTrace();
			listener.handleError(e);
		}

		final int match = sUriMatcher.match(uri);
		switch (match) {
		// projection must be non-null with at least one entry: "waf" picks one
		// peoples_choice_section value and anything else picks the other.
		case WAF_INSIDE:
			try {

				String params = null;
				HashMap<String, String> paramsBuildingList = new HashMap<String, String>();
				String request = "";
				if (projection[0].equals("waf")) {
					request += "http://api.example/api-2/buildings.json?peoples_choice_section=waf";
				} else {
					request += "http://api.example/api-2/buildings.json?peoples_choice_section=inside";
				}
				// Parameters are joined with '&' because the base URL already carries a query.
				// Filters are built with BUILDINGS_LIST, so nearby keywords are never added here.
				if (selection != null && selectionArgs != null) {
					params = formatParamsForRequest(selection, selectionArgs,
							paramsBuildingList);
					request += "&" + params;
				}

				// get params for filtered request
				String filteredParams = getFiltersForQuery(BUILDINGS_LIST);

				if (filteredParams != null && filteredParams.length() > 0) {
					request += "&" + filteredParams;
					params += "&" + filteredParams;
				}
				UriTaskHelper.getInstance().asyncQueryRequest(service,
						listener, "waf_inside", request, this, params,
						UriTaskHelper.REQUEST_GET, paramsBuildingList,
						1);
				// The cursor comes from WAF_INSIDE_Manager's stored rows, whatever the request
				// just queued returns.
				queryCursor = WAF_INSIDE_Manager.getInstance()
						.getAllBuildings();
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		case BUILDINGS_LIST:
			try {

				String params = null;
				HashMap<String, String> paramsBuildingList = new HashMap<String, String>();
				String request = "http://api.example/api-2/buildings.json";
				if (selection != null && selectionArgs != null) {
					params = formatParamsForRequest(selection, selectionArgs,
							paramsBuildingList);
					request += "?" + params;
				}

				// get params for filtered request
				String filteredParams = getFiltersForQuery(BUILDINGS_LIST);

				if (filteredParams != null && filteredParams.length() > 0) {
					// '?' is used only when no selection parameters were added. For example,
					// filters "a=1" give buildings.json?a=1 with no selection, and
					// buildings.json?page=2&a=1 with selection "page" and argument "2".
					request += params == null ? ("?" + filteredParams) : (("&" + filteredParams));
					params += "&" + filteredParams;
				}
				UriTaskHelper.getInstance().asyncQueryRequest(service,
						listener, "buildings", request, this, params,
						UriTaskHelper.REQUEST_GET, paramsBuildingList,
						1);
				queryCursor = BuildingsManager.getInstance().getAllBuildings();
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		case MAP_BUILDINGS_LIST:
			try {
				String map_buildings_params = null;
				// This list request passes no parameter map to asyncQueryRequest.
				String map_buildings_request = "http://api.example/api-2/buildings.json?"
						+ RESPONSE_TYPE;
				if (selection != null && selectionArgs != null) {
					map_buildings_params = formatParamsForRequest(selection,
							selectionArgs);
					map_buildings_request += "&" + map_buildings_params;
				}
				// recordsState comes from the parse just above, so a records_state token in the
				// selection sets the last argument. With a null selection the field keeps its
				// value from the previous call.
				UriTaskHelper.getInstance().asyncQueryRequest(
						service,
						listener,
						"map_buildings",
						map_buildings_request,
						this,
						map_buildings_params,
						UriTaskHelper.REQUEST_GET,
						recordsState < 0 ? 1 : recordsState);
				queryCursor = MapBuildingsManager.getInstance()
						.getAllMapBuildings();
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}

			break;
		// The last path segment is the numeric building id. It is used in the URL, and a
		// non-numeric value ends in a NumberFormatException that is caught below and reported to
		// the listener.
		case BUILDING:
			try {
				Log.d(TAG, "Building id = " + uri.getLastPathSegment());
				String building_request_params = null;
				String building_request_url = "http://api.example/api-2/buildings/"
						+ uri.getLastPathSegment() + ".json";
				if (selection != null && selectionArgs != null) {
					building_request_params = formatParamsForRequest(selection,
							selectionArgs);
					building_request_url += "?" + building_request_params;
				}

				// pass on whether only the address is to be updated
				HashMap<String, String> params = new HashMap<String, String>();
				// updateAddressOnly was set by the parse above when the selection had the
				// building_update_address token; it is passed on as "true" or "false".
				params.put("building_update_address",
						String.valueOf(updateAddressOnly));
				UriTaskHelper.getInstance().asyncQueryRequest(
						service,
						listener,
						"building",
						building_request_url,
						this,
						building_request_params,
						UriTaskHelper.REQUEST_GET,
						params,
						5);

				queryCursor = BuildingsManager.getInstance()
						.getCursorBuildingByBuildingId(
								Integer.valueOf(uri.getLastPathSegment()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				listener.handleError(e);
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		case FEATURED_BUILDINGS_LIST:
			String request_params_featured = null;
			// The featured flag is already in the base query, so selection parameters follow with
			// '&'.
			String featuredUrl = "http://api.example/api-2/buildings.json?featured=true";
			if (selection != null && selectionArgs != null) {
				request_params_featured = formatParamsForRequest(selection,
						selectionArgs);
				featuredUrl += "&" + request_params_featured;
			}
			UriTaskHelper.getInstance().asyncQueryRequest(
					service,
					listener,
					"featured",
					featuredUrl,
					this,
					request_params_featured,
					UriTaskHelper.REQUEST_GET,
					recordsState < 0 ? 1 : recordsState);
			queryCursor = FeaturedManager.getInstance()
					.getAllFeaturedBuildings();
			break;
		// Only the browse-search keywords are added here, not the architect, material, programme
		// and status filters from getFiltersForQuery.
		case SEARCH:
			try {
				String request_params = null;
				HashMap<String, String> paramsSearch = new HashMap<String, String>();
				String searchUrl = "http://api.example/api-2/buildings.json";
				if (selection != null && selectionArgs != null) {
					request_params = formatParamsForRequest(selection,
							selectionArgs, paramsSearch);
					searchUrl += "?" + request_params;
				}

				String filteredParams = null;
				if(FiltersManager.getInstance().hasBrowseSearchFilters()){

					List<NameValuePair> URLparams = new LinkedList<NameValuePair>();
				    URLparams.add(new BasicNameValuePair(Building.GET_REQUEST_COLUMNS.KEYWORDS
							.getName(), FiltersManager.getInstance().getBrowseSearchFilter()));
					// The keyword is URL-encoded as UTF-8, so spaces and symbols in the search
					// text are escaped before it is appended to the URL.
					filteredParams = URLEncodedUtils.format(URLparams, "utf-8");
				}
				if (filteredParams != null && filteredParams.length() > 0) {
					searchUrl += request_params == null ? ("?" + filteredParams) : (("&" + filteredParams));
					request_params += "&" + filteredParams;
				}
				UriTaskHelper.getInstance().asyncQueryRequest(service,
						listener, "search", searchUrl, this, request_params,
						UriTaskHelper.REQUEST_GET, paramsSearch,
						1);
				queryCursor = BuildingsManager.getInstance()
						.getSearchedBuildings();
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		// The selection must include the media BUILDING_ID column. Its value is read back from
		// paramsMediaList for both the URL path and the local lookup.
		case MEDIA_LIST:
			String media_request_params = null;
			try {
				HashMap<String, String> paramsMediaList = new HashMap<String, String>();
				if (selection != null && selectionArgs != null) {
					media_request_params = formatParamsForRequest(selection,
							selectionArgs, paramsMediaList);
				}
				String mediaUrl = "http://api.example/api-2/buildings/"
						+ paramsMediaList
								.get(Media.GET_REQUEST_COLUMNS.BUILDING_ID
										.getName()) + "/media.json";

				// Every parsed parameter, including the building id, is also added to the query
				// string.
				if (media_request_params != null
						&& media_request_params.length() > 0) {
					mediaUrl += "?" + media_request_params;
				}
				UriTaskHelper.getInstance()
						.asyncQueryRequest(
								service,
								listener,
								"media"
										+ MediaManager.getInstance().PAGE_COUNT,
								mediaUrl,
								this,
								media_request_params,
								UriTaskHelper.REQUEST_GET,
								paramsMediaList,
								1);
				// If the selection had no building id, get returns null and Long.valueOf throws a
				// NumberFormatException, which the DBException catch does not handle.
				queryCursor = MediaManager.getInstance()
						.getPictureMediasForBuilding(
								Long.valueOf(paramsMediaList
										.get(Media.GET_REQUEST_COLUMNS.BUILDING_ID
												.getName())));
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		// Same pattern as MEDIA_LIST: the comment BUILDING_ID must come through the selection and
		// is used in the URL path, the query string and the local lookup.
		case COMMENTS_LIST:
			// query a collection of fetched comments for a building in the db
			String comments_request_params = null;
			try {
				HashMap<String, String> paramsCommentsList = new HashMap<String, String>();
				if (selection != null && selectionArgs != null) {
					comments_request_params = formatParamsForRequest(selection,
							selectionArgs, paramsCommentsList);
				}
				String commentsUrl = "http://api.example/api-2/buildings/"
						+ paramsCommentsList
								.get(Comment.GET_REQUEST_COLUMNS.BUILDING_ID
										.getName()) + "/comments.json";
				if (comments_request_params != null
						&& comments_request_params.length() > 0) {
					commentsUrl += "?" + comments_request_params;
				}
				UriTaskHelper.getInstance().asyncQueryRequest(
						service,
						listener,
						"comments",
						commentsUrl,
						this,
						comments_request_params,
						UriTaskHelper.REQUEST_GET,
						paramsCommentsList,
						5);
				queryCursor = CommentManager.getInstance()
						.getAllCommentsForBuilding(
								Long.valueOf(paramsCommentsList
										.get(Comment.GET_REQUEST_COLUMNS.BUILDING_ID
												.getName())));
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		case FAVOURITES_LIST:
			try {
				// This list request passes no parameter map to asyncQueryRequest; the parsed
				// values are used only in the URL and the params string.
				String favouritesUrl = "http://api.example/api-2/me/favorites.json";
				String favouritesRequestParams = null;
				HashMap<String, String> paramsFavouritesList = new HashMap<String, String>();
				if (selection != null && selectionArgs != null) {
					favouritesRequestParams = formatParamsForRequest(selection,
							selectionArgs, paramsFavouritesList);
					favouritesUrl += "?" + favouritesRequestParams;
				}
				UriTaskHelper.getInstance().asyncQueryRequest(
						service,
						listener,
						"favourites",
						favouritesUrl,
						this,
						favouritesRequestParams,
						UriTaskHelper.REQUEST_GET,
						recordsState < 0 ? 1 : recordsState);
				queryCursor = FavouritesManager.getInstance().getFavourites();
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		// The local cursor is narrowed by the same encoded parameter string that was sent, which
		// is null when there is no selection.
		case COLLECTIONS_LIST:
			//request a list of buildings in a predefined collection
			try {
				String collections_request_params = null;
				String collectionsUrl = "http://api.example/api/collections?"
						+ RESPONSE_TYPE;
				if (selection != null && selectionArgs != null) {
					collections_request_params = formatParamsForRequest(selection,
							selectionArgs);
					collectionsUrl += "&" + collections_request_params;
				}
				UriTaskHelper.getInstance().asyncQueryRequest(
						service,
						listener,
						"collections",
						collectionsUrl,
						this,
						collections_request_params,
						UriTaskHelper.REQUEST_GET,
						recordsState < 0 ? 1 : recordsState);
				queryCursor = BuildingsManager.getInstance()
						.getAllBuildingsForRequest(collections_request_params);
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		case NEARBY:
			try {
				String nearbyRequestParams = null;
				String url = "http://api.example/api-2/buildings.json";
				HashMap<String, String> paramsNearbyList = new HashMap<String, String>();
				if (selection != null && selectionArgs != null) {
					nearbyRequestParams = formatParamsForRequest(selection,
							selectionArgs, paramsNearbyList);
					url += "?" + nearbyRequestParams;
				}
				
				// filters, plus the nearby search keywords if any
				String filteredParams = getFiltersForQuery(NEARBY);
				
				if (filteredParams != null && filteredParams.length() > 0) {
					url += nearbyRequestParams == null ? ("?" + filteredParams) : (("&" + filteredParams));
					nearbyRequestParams += "&" + filteredParams;
				}

				UriTaskHelper.getInstance().asyncQueryRequest(
						service,
						listener,
						"nearby",
						url,
						this,
						nearbyRequestParams,
						UriTaskHelper.REQUEST_GET,
						paramsNearbyList,
						recordsState < 0 ? 1 : recordsState);
				
				queryCursor = NearbyBuildingsManager.getInstance().getAllBuildings();
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		case MATERIALS:
			try {
				// The remote list is requested only while the local table is empty. Once it is
				// filled, this query reads local rows only.
				if (!MaterialsManager.getInstance().areMaterialsPresent()) {
					// selection must be non-null here, since formatParamsForRequest calls
					// selection.length() without a null check.
					String request_params = formatParamsForRequest(
							selection, selectionArgs);
					UriTaskHelper.getInstance().asyncQueryRequest(
							service,
							listener,
							"materials",
							"http://api.example/api/materials?"
									+ RESPONSE_TYPE + "&"
									+ request_params, this,
							request_params, UriTaskHelper.REQUEST_GET,
							1);
				}
				queryCursor = MaterialsManager.getInstance().getAllMaterials();
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		case COMPANIES_LIST:
			try {
				// Fetched only while no companies are stored; selection must be non-null, as with
				// materials.
				if (!CompaniesManager.getInstance().areCompaniesPresent()) {
					String request_params = formatParamsForRequest(
							selection, selectionArgs);
					UriTaskHelper.getInstance().asyncQueryRequest(
							service,
							listener,
							"companies",
							"http://api.example/api/companies?"
									+ RESPONSE_TYPE + "&"
									+ request_params, this,
							request_params, UriTaskHelper.REQUEST_GET,
							5);
				}
				queryCursor = CompaniesManager.getInstance().getAllCompanies();
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		case PROGRAMME:
			try {
				// Fetched only while no programmes are stored; selection must be non-null.
				if (!ProgrammeManager.getInstance().areProgrammesPresent()) {
					String request_params = formatParamsForRequest(
							selection, selectionArgs);
					UriTaskHelper.getInstance().asyncQueryRequest(
							service,
							listener,
							"programme",
							"http://staging.example/api/programme?"
									+ RESPONSE_TYPE + "&"
									+ request_params, this,
							request_params, UriTaskHelper.REQUEST_GET,
							1);
				}
				queryCursor = ProgrammeManager.getInstance().getAllProgrammes();
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		case STATUS:
			try {
				// Fetched only while no statuses are stored; selection must be non-null.
				if (!StatusManager.getInstance().areStatusesPresent()) {
					String request_params = formatParamsForRequest(
							selection, selectionArgs);
					UriTaskHelper.getInstance().asyncQueryRequest(
							service,
							listener,
							"status",
							"http://staging.example/api/status?"
									+ RESPONSE_TYPE + "&"
									+ request_params, this,
							request_params, UriTaskHelper.REQUEST_GET,
							1);
				}
				queryCursor = StatusManager.getInstance().getAllStatuses();
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;

		// selection holds the building id itself, not column names. With a null selection the URL
		// stops at the buildings path segment. No cursor is returned.
		case CHECK_IN:
			// do a check-in
			String url = "http://api.example/api-2/buildings/";
			if (selection != null) {
				url += selection + "/checkin.json";
			}
			UriTaskHelper.getInstance().asyncQueryRequest(service,
					listener, "checkin", url, this, null,
					UriTaskHelper.REQUEST_GET, 1);
			break;
		case AUTOCOMPLETE:
			try {
				String request = "http://api.example/api-2/autocomplete/architect.json";
				String autocomplete_request = null;
				if (selection != null && selectionArgs != null) {
					autocomplete_request = formatParamsForRequest(selection,
							selectionArgs);
					request += "?" + autocomplete_request;
				}
				UriTaskHelper.getInstance().asyncQueryRequest(
						service,
						listener,
						"autocomplete",
						request,
						this,
						autocomplete_request,
						UriTaskHelper.REQUEST_GET,
						1);
				queryCursor = AutocompleteManager.getInstance()
						.getAutocompletes();
			} catch (DBException e) {
				e.printStackTrace();
				listener.handleError(e);
			}
			break;
		// Parsed inline rather than through formatParamsForRequest, because the DATA_FIELD_ID
		// value goes into the URL path instead of the query string.
		case DATA_VALUES:
			// processing a query for data values
			String data_values_request = null;
			String data_values_url = "http://api.example/api-2/data_fields/";
			HashMap<String, String> paramsDataValues = new HashMap<String, String>();
			if (selection != null && selectionArgs != null) {
				// Tokens are split on spaces and commas, and each one consumes the next
				// selectionArgs entry in order, so selectionArgs needs at least as many entries as
				// there are tokens.
				StringTokenizer tokens = new StringTokenizer(selection, " ,");
				List<NameValuePair> URLparams = new LinkedList<NameValuePair>();
				int i = 0;
				getNextPage = false;
				getFixedNumber = false;
				requestNoCache = false;
				updateAddressOnly = false;
				recordsState = -1;
				while (tokens.hasMoreTokens()) {
					String name = tokens.nextToken();
					String value;
					// The data-field id goes only into the map. Every other pair goes both into
					// the query and into the map.
					if (name.equals(DataValue.GET_RESPONSE_COLUMNS.DATA_FIELD_ID
							.getName())) {
						value = selectionArgs[i++];
						paramsDataValues.put(name, value);
					} else {
						value = selectionArgs[i++];
						URLparams.add(new BasicNameValuePair(name, value));
						paramsDataValues.put(name, value);
					}
				}
				data_values_request = URLEncodedUtils
						.format(URLparams, "utf-8");
				// For example, selection "data_field_id, page" with args {"3", "2"} gives the path
				// data_fields/3/data_values.json?page=2, assuming those are the column names.
				data_values_url += paramsDataValues
								.get(DataValue.GET_RESPONSE_COLUMNS.DATA_FIELD_ID
										.getName()) + "/data_values.json";
				data_values_url += "?" + data_values_request;
			}
			// The key joins the page and field-id values; with a null selection both map lookups
			// give null and the key is "valuesnullnull".
			UriTaskHelper.getInstance().asyncQueryRequest(
					service,
					listener,
					"values"
							+ paramsDataValues
									.get(DataValue.GET_REQUEST_COLUMNS.PAGE
											.getName())
							+ paramsDataValues
									.get(DataValue.GET_RESPONSE_COLUMNS.DATA_FIELD_ID
											.getName()), data_values_url,
					this, data_values_request, UriTaskHelper.REQUEST_GET,
					paramsDataValues, 1);
			// no cursor is returned for data values
			queryCursor = null;
			break;
		// The remote list is requested, but no cursor is returned for data fields.
		case DATA_FIELDS:
			String data_fields_request = null;
			String DataFieldsUrl = "http://api.example/api-2/data_fields.json";
			HashMap<String, String> paramsDataFields = new HashMap<String, String>();
			if (selection != null && selectionArgs != null) {
				data_fields_request = formatParamsForRequest(selection,
						selectionArgs, paramsDataFields);
				DataFieldsUrl += "?" + data_fields_request;
			}
			UriTaskHelper.getInstance().asyncQueryRequest(
					service,
					listener,
					"data_fields",
					DataFieldsUrl,
					this,
					data_fields_request,
					UriTaskHelper.REQUEST_GET,
					paramsDataFields,
					recordsState < 0 ? 1 : recordsState);
			queryCursor = null;
			break;
		default:
			break;
		}

		// tells the app to listen to content changes
		if (queryCursor != null) {
			// A null cursor (data values, data fields, check-in, unmatched URIs, or a caught
			// error) skips registration and null is returned.
			queryCursor.setNotificationUri(getContext().getContentResolver(),
					uri);
		}
		return queryCursor;
	}

	/**
	 * Sends remote POSTs to change a building's location or to add a favourite. Local tables are
	 * not touched, and the method always returns 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Log.d(TAG, ".update()");
		UriTaskHelper.getInstance().setContext(getContext());
		ServiceListener listener = RestfulServiceHelper
				.getInstance().getListener();
		RestfulServiceBinder service = null;
		try {
			service = RestfulServiceHelper.getInstance().getService();
		} catch (InterruptedException e) {
			e.printStackTrace();
			listener.handleError(e);
		}
		int affected = 0;
		final int match = sUriMatcher.match(uri);
		switch (match) {
		// Coordinates, id and address-only flag are all taken from values by literal keys;
		// building_id also forms the URL path.
		case BUILDING:
			HashMap<String, String> buildingParams = new HashMap<String, String>();
			buildingParams
					.put("building_latitude", values
							.getAsString("building_latitude"));
			buildingParams
					.put("building_longitude", values
							.getAsString("building_longitude"));
			buildingParams.put("building_id", values
					.getAsString("building_id"));
			buildingParams.put(
					"building_update_address", values
							.getAsString("building_update_address"));

			UriTaskHelper.getInstance().asyncQueryRequest(
					service,
					listener,
					"buildings",
					"http://api.example/api-2/buildings/"
							+ values.getAsString("building_id")
							+ ".json", this, null,
					UriTaskHelper.REQUEST_POST, buildingParams,
					2);
			break;
		// Uses the same favourite path and key as delete, but with POST instead of DELETE;
		// selectionArgs[0] must be the favourite id.
		case FAVOURITES_LIST:
			// POST request
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("request_id", selectionArgs[0]);
			UriTaskHelper.getInstance().asyncQueryRequest(service, listener,
					"favourites" + selectionArgs[0],
					"http://api.example/api-2/me/favorites/" + selectionArgs[0]
							+ ".json", this, null,
					UriTaskHelper.REQUEST_POST, params,
					2);
			break;
		}
		return affected;
	}

	/**
	 * Passes the completed query text on to the shared UriTaskHelper.
	 */
	public void requestComplete(String queryText) {
		UriTaskHelper.getInstance().requestComplete(queryText);
	}

	/*
	 * Concatenates the arguments for a request into a string with the right
	 * syntax
	 */
	private String formatParamsForRequest(String selection,
			String[] selectionArgs) {
		// Each token names a parameter, and value-taking tokens consume selectionArgs in order.
		// For example, selection "keywords, records_state" with args {"tower", "4"} returns
		// "keywords=tower" and sets recordsState to 4. selection must be non-null.
		if (selection.length() != 0) {
			StringTokenizer tokens = new StringTokenizer(selection, " ,");
			List<NameValuePair> URLparams = new LinkedList<NameValuePair>();
			int i = 0;
			// All flags are cleared before parsing, so each non-empty selection starts from the
			// defaults.
			getNextPage = false;
			getFixedNumber = false;
			requestNoCache = false;
			updateAddressOnly = false;
			recordsState = -1;
			while (tokens.hasMoreTokens()) {
				String name = tokens.nextToken();
				// These three tokens take no argument, so the index i does not advance and the
				// later tokens stay aligned with their values.
				if (name.equals(Building.GET_REQUEST_COLUMNS.REQUEST_NO_CACHE
						.getName())) {
					requestNoCache = true;
					continue;
				} else if (name
						.equals(Building.GET_REQUEST_COLUMNS.IS_FEATURED
								.getName())) {
					// The featured flag is sent with an empty value and appears in the output as
					// "name=".
					URLparams.add(new BasicNameValuePair(name, ""));
					continue;
				} else if (name
						.equals("building_update_address")) {
					updateAddressOnly = true;
					continue;
				} else if (name.equals(PARAM_STATE)) {
					// A non-numeric argument throws a NumberFormatException here.
					recordsState = Integer.valueOf(selectionArgs[i++]);
					continue;
				} else if (name
						.equals(Company.GET_REQUEST_COLUMNS.NEXT_PATE
								.getName())) {
					URLparams
							.add(new BasicNameValuePair(
									Company.GET_REQUEST_COLUMNS.PAGE
											.getName(),
									selectionArgs[i++]));
				} else {
					URLparams.add(new BasicNameValuePair(name,
							selectionArgs[i++]));
				}
			}
			// Pairs are URL-encoded as UTF-8 and joined with '&', with no leading '?'.
			return URLEncodedUtils.format(URLparams, "utf-8");
		} else {
			// An empty selection returns "" without resetting the flags, so they keep the values
			// from the previous parse.
			return "";
		}
	}

	/*
	 * Concatenates the arguments for a request into a string with the right
	 * syntax. Stores the params in an accompanying HashMap data structure.
	 */
	private String formatParamsForRequest(String selection,
			String[] selectionArgs, HashMap<String, String> params) {
		// Same parsing as the two-argument version, and each consumed value is also put into
		// params under the token's own name. records_state goes into the map but not into the URL,
		// NEXT_PATE is stored under its original name while the URL uses PAGE, and the value-less
		// tokens go into neither.
		if (selection.length() != 0) {
			StringTokenizer tokens = new StringTokenizer(selection, " ,");
			List<NameValuePair> URLparams = new LinkedList<NameValuePair>();
			int i = 0;
			getNextPage = false;
			getFixedNumber = false;
			requestNoCache = false;
			updateAddressOnly = false;
			recordsState = -1;
			String value;
			while (tokens.hasMoreTokens()) {
				String name = tokens.nextToken();
				if (name.equals(Building.GET_REQUEST_COLUMNS.REQUEST_NO_CACHE
						.getName())) {
					requestNoCache = true;
					continue;
				} else if (name
						.equals(Building.GET_REQUEST_COLUMNS.IS_FEATURED
								.getName())) {
					URLparams.add(new BasicNameValuePair(name, ""));
					continue;
				} else if (name
						.equals("building_update_address")) {
					updateAddressOnly = true;
					continue;
				} else if (name.equals(PARAM_STATE)) {
					value = selectionArgs[i++];
					recordsState = Integer.valueOf(value);
					params.put(name, value);
					continue;
				} else if (name
						.equals(Company.GET_REQUEST_COLUMNS.NEXT_PATE
								.getName())) {
					value = selectionArgs[i++];
					URLparams
							.add(new BasicNameValuePair(
									Company.GET_REQUEST_COLUMNS.PAGE
											.getName(), value));
					params.put(name, value);
				} else {
					value = selectionArgs[i++];
					URLparams.add(new BasicNameValuePair(name, value));
					params.put(name, value);
				}
			}
			return URLEncodedUtils.format(URLparams, "utf-8");
		} else {
			return "";
		}
	}

	/*
	 * Creates a query to search results according to filter constraints (ids of architects, materials,
	 * programmes, statuses etc)
	 */
	private String getFiltersForQuery(int request_type) throws DBException {
		// Builds one encoded query from the saved filter lists: architects, materials, programmes,
		// statuses and, for NEARBY only, the nearby keywords. It returns "" when nothing is
		// selected.
		String filters = new String();
		List<NameValuePair> URLparams = new LinkedList<NameValuePair>();

		// architects
		ArrayList<String> filtered = FiltersManager.getInstance().getFilters(FiltersManager.ARCHITECTS);
		if (filtered.size() > 0) {
			for (String arch : filtered) {
				// id and kind are kept from the moment of choice: the autocomplete table is
				// emptied whenever the value lists open.
				String type = FiltersManager.getInstance().getType(arch);
				// Architect names with no stored type are skipped. Companies go under
				// companies_involved and every other type goes under people_involved.
				if (type != null) {
					// The stored mapping is unboxed to long, so every typed name must have a
					// mapping entry, or a NullPointerException is thrown.
					long id = FiltersManager.getInstance().getMappings().get(arch);
					if (type.equals("company")) {
						URLparams
								.add(new BasicNameValuePair(
										"companies_involved[ids][]",
										String.valueOf(id)));
					} else {
						URLparams
								.add(new BasicNameValuePair(
										"people_involved[ids][]",
										String.valueOf(id)));
					}
				}
			}
		}
		// materials
		filtered = FiltersManager.getInstance().getFilters(FiltersManager.MATERIALS);
		if (filtered.size() > 0) {
			for (String mat : filtered) {
				// Repeated array-style keys let several values of one field be sent. A missing
				// mapping is sent as the text "null" here, because String.valueOf is called on the
				// boxed value.
				URLparams
						.add(new BasicNameValuePair(
								"field_values[material][]",
								String.valueOf(FiltersManager.getInstance().getMappings().get(mat))));
			}
		}
		// Programme
		filtered = FiltersManager.getInstance().getFilters(FiltersManager.PROGRAMMES);
		if (filtered.size() > 0) {
			for (String prog : filtered) {
				URLparams
						.add(new BasicNameValuePair(
								"field_values[programme][]",
								String.valueOf(FiltersManager.getInstance().getMappings().get(prog))));
			}
		}
		// status
		filtered = FiltersManager.getInstance().getFilters(FiltersManager.STATUSES);
		if (filtered.size() > 0) {
			for (String stat : filtered) {
				URLparams
						.add(new BasicNameValuePair(
								"field_values[status][]",
								String.valueOf(FiltersManager.getInstance().getMappings().get(stat))));
			}
		}

		// Keywords are added only for NEARBY. The buildings and waf_inside requests pass
		// BUILDINGS_LIST and never get them.
		if(request_type == NEARBY && FiltersManager.getInstance().hasNearbySearchFilters()){
			URLparams.add(new BasicNameValuePair(Building.GET_REQUEST_COLUMNS.KEYWORDS
					.getName(), FiltersManager.getInstance().getNearbySearchFilter()));
		}
		// The brackets are percent-encoded too, so company id 12 becomes
		// companies_involved%5Bids%5D%5B%5D=12.
		filters = URLEncodedUtils.format(URLparams, "utf-8");
		Log.d(TAG, "Filters for request = " + filters);
		return filters;
	}
}
