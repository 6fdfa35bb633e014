/*
 * Shows a paged list of buildings that a content provider fills, with a footer row that loads
 * more. Each list request registers a ContentObserver on BuildingsURI and then queries. When the
 * provider signals a change, the observer unregisters itself, reloads every stored building into
 * the adapter, asks for featured buildings until they arrive, and shows or hides the footer. The
 * first request needs both a location and a running REST service; onCreate, onServiceStarted and
 * the location listener each check the other condition, and isRequestSent stops a second first
 * request. Favourite changes go through a login check, and a separate observer refreshes the rows
 * and closes their dialog.
 */
package com.torbebex.buildings.activity.browse;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.filters.FiltersActivity;
import com.torbebex.buildings.activity.other.SettingsActivity;
import com.torbebex.buildings.activity.profile.BuildingProfileActivityV2;
import com.torbebex.buildings.activity.waf.WAFINSIDEActivity;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.connection.ServiceStarter;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.manager.FavouritesManager;
import com.torbebex.buildings.manager.FeaturedManager;
import com.torbebex.buildings.manager.FiltersManager;
import com.torbebex.buildings.manager.LoginInterface;
import com.torbebex.buildings.map.OBMapActivity;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.storage.BuildingsURI;
import com.torbebex.buildings.storage.FavouritesURI;
import com.torbebex.buildings.storage.FeaturedURI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.ListAdapterScrollListener;
import com.torbebex.buildings.utils.UIUtils;
import com.torbebex.buildings.utils.exceptions.ConnectionException;

import java.net.SocketException;

/**
 * Buildings tab class.
 * 
 * 
 */
public class BuildingsTabActivity extends ListActivity implements ErrorHandlingInterface, LoginInterface,
		ServiceStarter {

	private static final String TAG = BuildingsTabActivity.class.getSimpleName();

	/**
	 * Request codes for startActivityForResult and the login call, matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_FILTERS = 0;
	private static final int REQUEST_CODE_LOGIN = 1;
	/**
	 * Stored by onLoginRequired so that a login that returns RESULT_OK can replay the same
	 * favourite change from onActivityResult.
	 */
	public long lastBuildingId;
	public boolean lastAddtoFav;
	/**
	 * Cursor column names passed with the view ids to every BuildingsListAdapter; assigned in
	 * onCreate before any adapter is built there.
	 */
	private String[] from;
	/**
	 * Holds the cursor returned by the last sendRequest until the list observer replaces it with
	 * the cursor from getAllBuildings.
	 */
	private Cursor mCursor;
	private Cursor featuredCursor;
	private BuildingsListAdapter mAdapter;

	private View footerView;
	private ProgressDialog buildingDialog;
	private ProgressDialog favouriteDialog;
	private LocationManager locationManager;
	private Criteria criteria;
	private String provider;
	private BrowseGeoUpdateHandler geoUpdateHandler;
	private ProgressBar footerProgress;
	private TextView footerText;
	/**
	 * requestFeatured stays true until the featured observer fires, so each list answer before
	 * then sends the featured query again; isRunning is true only between onResume and onPause and
	 * decides whether handleError shows an alert.
	 */
	private boolean requestFeatured, isRunning;
	private SharedPreferences settings;
	private Location myLocation;
	private boolean featuredReceived;
	private boolean listReceived;
	private ContentObserver observer;
	private ContentObserver favouritesObserver, featuredObserver;
	/**
	 * Whether filters were active at the previous onResume, used to spot filters being set or
	 * cleared.
	 */
	private boolean hadFilters;
	/**
	 * Set once the first list request is sent, so onCreate, onServiceStarted and the location
	 * listener send it only once between them.
	 */
	private boolean isRequestSent;
	private EditText filterText;
	private Button filterButton;
	/**
	 * Login state when the last list request was sent; onResume resends when the user has logged
	 * in since.
	 */
	private boolean requestedLogedIn = true;
	private boolean isServiceStarted;
	/**
	 * In manual mode the location listener records fixes in BuildingsManager but never replaces
	 * myLocation or sends requests.
	 */
	private boolean isManualLocation = false;
	private String searchString = null;

	// Barcelona:

	private static final double BARCELONA_LATITUDE = 41.389946;
	private static final double BARCELONA_LONGITUDE = 2.167397;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.buildings_list);

		isRequestSent = false;
		// If the service is not running yet, onServiceStarted sends the first request later.
		isServiceStarted = RestfulServiceHelper.isRunning;
		RestfulServiceHelper.getInstance().getListener().attach(this);

		requestFeatured = true;
		Log.e(TAG, "============================ON CREATE=====================================");

		// Coarse, low-power criteria; getBestProvider with enabledOnly true returns null when no
		// matching provider is enabled, a case readLocation handles.
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		geoUpdateHandler = new BrowseGeoUpdateHandler();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		provider = locationManager.getBestProvider(criteria, true);

		settings = PreferenceManager.getDefaultSharedPreferences(this);

		// The location must be read before the first-request check below, which needs a non-null
		// myLocation.
		readLocation();

		featuredReceived = false;
		listReceived = false;

		// Paging starts again at page 1; PAGE_COUNT lives on the BuildingsManager singleton, so
		// other code shares it.
		BuildingsManager.getInstance().PAGE_COUNT = 1;

		footerView = View.inflate(this, R.layout.listview_footer_item, null);
		getListView().addFooterView(footerView, null, true);

		// Runs once for each list request: the request registers it and onChange unregisters it,
		// so one provider notification is handled once.
		this.observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.d(TAG, ".onChange LIST");
				listReceived = true;
				if (requestFeatured) {
					requestFeaturedBuildings();
				}

				getContentResolver().unregisterContentObserver(observer);

				try {
					// Reloads every stored building, not only the newest page, and ties the
					// cursor's notifications to BuildingsURI.
					mCursor = BuildingsManager.getInstance().getAllBuildings();
					mCursor.setNotificationUri(getContentResolver(), BuildingsURI.CONTENT_URI);
					startManagingCursor(mCursor);
				} catch (DBException e) {
					handleError(e);
				}

				// With an adapter only the cursor is swapped; without one (the listener sends a
				// request before any adapter exists when mCursor is still null) the adapter is
				// built here with the current location and featured cursor.
				if (mAdapter != null) {
					mAdapter.swapCursor(mCursor);
					mAdapter.notifyDataSetChanged();
				} else {
					mAdapter = new BuildingsListAdapter(BuildingsTabActivity.this, R.layout.buildings_list, mCursor,
							from, new int[] { R.id.buildingTitle, R.id.buildingArchitect, R.id.buildingDistance,
									R.id.buildingAddress, R.id.buildingHeaderImage }, BuildingsTabActivity.this);

					mAdapter.setCoordinates(myLocation);
					setListAdapter(mAdapter);

					getListView().setOnScrollListener(new ListAdapterScrollListener(mAdapter));
					mAdapter.setFeaturedCursor(featuredCursor);
				}

				footerProgress.setVisibility(View.INVISIBLE);
				footerText.setText(R.string.lbl_list_load_more);

				// The footer stays while more records remain than PAGE_COUNT - 1 full pages; for
				// example, with 45 records and 20 per page, PAGE_COUNT 3 gives 40 < 45 and keeps
				// the footer, while PAGE_COUNT 4 gives 60 and removes it.
				if (BuildingsManager.getInstance().TOTAL_NUM_RECORDS > ((BuildingsManager.getInstance().PAGE_COUNT - 1) * BuildingsManager.RECORDS_PER_PAGE)) {
					if (getListView().getFooterViewsCount() == 0) {
						getListView().addFooterView(footerView, null, true);
					}
				} else {
					if (getListView().getFooterViewsCount() > 0) {
						getListView().removeFooterView(footerView);
					}
				}

				// Closes the loading dialog that readLocation, requestBuildings, onResume or
				// onActivityResult opened.
				if (BuildingsTabActivity.this.buildingDialog != null
						&& BuildingsTabActivity.this.buildingDialog.isShowing()) {
					BuildingsTabActivity.this.buildingDialog.dismiss();
				}
			}
		};

		// The observer reads from only when it fires, which is after this assignment, because
		// ContentObserver with a Handler posts onChange to the main thread.
		from = new String[] { Building.BUILDING_CUR_COL.TITLE.getName(), Building.BUILDING_CUR_COL.ARCHITECT.getName(),
				Building.BUILDING_CUR_COL.COUNTRY_VAL.getName(), Building.BUILDING_CUR_COL.LOCATION.getName(),
				Building.BUILDING_CUR_COL.COVER_IMAGE_ID.getName(), Building.BUILDING_CUR_COL.COVER_IMAGE_LIST.getName(), };

		Log.e("Tab Activity", "onCreate. IS request sent = " + isRequestSent + " Is service started = "
				+ isServiceStarted);

		// When both the location and the service are ready at creation, the first request goes out
		// here and the adapter is built over the pending cursor before the answer comes.
		if (myLocation != null && isServiceStarted) {
			isRequestSent = true;
			requestBuildings();
			mAdapter = new BuildingsListAdapter(BuildingsTabActivity.this, R.layout.buildings_list, mCursor, from,
					new int[] { R.id.buildingTitle, R.id.buildingArchitect, R.id.buildingDistance, R.id.buildingAddress,
							R.id.buildingHeaderImage }, BuildingsTabActivity.this);
			mAdapter.setCoordinates(myLocation);
			setListAdapter(mAdapter);
			getListView().setOnScrollListener(new ListAdapterScrollListener(mAdapter));
			mAdapter.setFeaturedCursor(featuredCursor);
		}

		if (this.getIntent().getExtras() != null)
			searchString = this.getIntent().getExtras().getString("search_keywords");

		// The footer's views are looked up here; the observers that use them run only later, from
		// the main thread's message queue.
		footerProgress = (ProgressBar) footerView.findViewById(R.id.footer_list_progressbar);
		footerText = (TextView) footerView.findViewById(R.id.footer_list_text);

		// Loads another page: the footer switches to its loading state, and the observer is
		// registered before the query, as requestBuildings also does.
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "************ MORE CLICKED **************");
				footerText.setText(R.string.lbl_list_loading);
				footerProgress.setVisibility(View.VISIBLE);
				getContentResolver().registerContentObserver(BuildingsURI.CONTENT_URI, false, observer);
				mCursor = sendRequest();
				// The cursor is tied to the activity lifecycle. The observer waits for the
				// provider's change notification.
				startManagingCursor(mCursor);
			}
		});

		// Fires once for each featured query; it stops further featured requests and gives the
		// adapter the new featured cursor, or leaves it in featuredCursor for whichever path
		// builds the adapter.
		featuredObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.d(TAG, ".onChange FEATURED");
				featuredReceived = true;
				requestFeatured = false;

				// The previous featured cursor is released from the activity and closed before it is
				// replaced, so a restart does not requery a closed cursor.
				if (featuredCursor != null && !featuredCursor.isClosed()) {
					stopManagingCursor(featuredCursor);
					featuredCursor.close();
				}

				getContentResolver().unregisterContentObserver(featuredObserver);
				featuredCursor = FeaturedManager.getInstance().getAllFeaturedBuildings();

				if (mAdapter != null) {
					mAdapter.setFeaturedCursor(featuredCursor);
					mAdapter.notifyDataSetChanged();
				}
			}
		};

		// Answers the favourites change started by doFavourites: it unregisters itself, redraws
		// the rows and closes the favourite dialog.
		favouritesObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {

				getContentResolver().unregisterContentObserver(favouritesObserver);
				mAdapter.notifyDataSetChanged();

				if (favouriteDialog != null && favouriteDialog.isShowing())
					favouriteDialog.dismiss();

			}
		};
	}

	/**
	 * Chooses myLocation from the "pref_key_auto_location" setting, which defaults to automatic;
	 * manual mode parses the stored latitude and longitude strings, with "0.0" as the default for
	 * each.
	 */
	private void readLocation() {
		boolean isAutomaticLocation = settings.getBoolean("pref_key_auto_location", true);
		if (isAutomaticLocation) {
			isManualLocation = false;
			myLocation = BuildingsManager.getInstance().getLastLocation();
			// The cached location is used when it is not (0,0), or when there is no provider; with
			// no provider and no cache a (0,0) location is created and cached. A cached (0,0) with
			// a provider goes on to the provider below.
			if ((myLocation != null && (myLocation.getLatitude() != 0.0 || myLocation.getLongitude() != 0.0))
					|| provider == null) {
				if (myLocation == null) {
					myLocation = new Location(LocationManager.NETWORK_PROVIDER);
					myLocation.setLongitude(0.0);
					myLocation.setLatitude(0.0);
					BuildingsManager.getInstance().setLastLocation(myLocation);

				} else {
					BuildingsManager.getInstance().setLastLocation(myLocation);
				}
			} else {

				// Without a last known fix, updates are requested and a loading dialog stays up
				// until the listener or the list observer closes it.
				myLocation = locationManager.getLastKnownLocation(provider);

				if (myLocation == null) {
					locationManager.requestLocationUpdates(provider, 0L, 0.0f, geoUpdateHandler);
					buildingDialog = newBuildingDialog();
					buildingDialog.setMessage(getString(R.string.lbl_list_loading));
					buildingDialog.show();
				} else {
					BuildingsManager.getInstance().setLastLocation(myLocation);
				}
			}
		} else {
			isManualLocation = true;
			myLocation = new Location(LocationManager.NETWORK_PROVIDER);
			// A stored value that is not a number makes Double.parseDouble throw
			// NumberFormatException, which nothing here catches.
			myLocation.setLongitude(Double.parseDouble(settings.getString("pref_key_longitude", "0.0")));
			myLocation.setLatitude(Double.parseDouble(settings.getString("pref_key_latitude", "0.0")));

			// Even in manual mode the provider is asked for a fix, but only to store it in
			// BuildingsManager.
			if (provider != null) {

				Location lastKnown = locationManager.getLastKnownLocation(provider);
				if (lastKnown == null) {
					locationManager.requestLocationUpdates(provider, 0L, 0.0f, geoUpdateHandler);
				} else {
					BuildingsManager.getInstance().setLastLocation(lastKnown);
				}
			}
		}
	}

	/**
	 * The selection is a comma-separated list of parameter names, and selectionArgs gives their
	 * values in the same order.
	 */
	private Cursor sendRequest() {
		String distance = null;
		// The distance is read only when getFilters(DISTANCE) is non-empty. Otherwise it stays null and
		// the unfiltered request is used.
		if (FiltersManager.getInstance().getFilters(FiltersManager.DISTANCE).size() > 0) {
			distance = FiltersManager.getInstance().getDistanceFilter(this);
		}

		// Recorded so onResume can tell that the user logged in after this request.
		if (AuthenticationManager.getInstance().isLoggedIn())
			requestedLogedIn = true;
		else
			requestedLogedIn = false;

		// A distance filter other than "100" adds longitude, latitude and distance to page and
		// per-page; a distance of "100", or none, sends page and per-page only.
		if (distance != null && !distance.equals("100"))
			return getContentResolver().query(
					BuildingsURI.CONTENT_URI,

					null,

					Building.GET_REQUEST_COLUMNS.PAGE.getName() + "," + Building.GET_REQUEST_COLUMNS.PERPAGE.getName()
							+ "," + Building.GET_REQUEST_COLUMNS.LONGITUDE.getName() + ","
							+ Building.GET_REQUEST_COLUMNS.LATITUDE.getName() + ","
							+ Building.GET_REQUEST_COLUMNS.DISTANCE.getName(),

							new String[] { String.valueOf(BuildingsManager.getInstance().PAGE_COUNT),
							String.valueOf(BuildingsManager.RECORDS_PER_PAGE), String.valueOf(myLocation.getLongitude()),
							String.valueOf(myLocation.getLatitude()), distance }, null);
		else
			return getContentResolver().query(
					BuildingsURI.CONTENT_URI,

					null,

					Building.GET_REQUEST_COLUMNS.PAGE.getName() + "," + Building.GET_REQUEST_COLUMNS.PERPAGE.getName(),

					new String[] { String.valueOf(BuildingsManager.getInstance().PAGE_COUNT), String.valueOf(BuildingsManager.RECORDS_PER_PAGE), }, null);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, ".onDestroy");
		// Stops image loading, closes any showing dialogs and stops location updates before the
		// activity goes away; exceptions from unbinding are ignored.
		isServiceStarted = false;

		if (mAdapter != null) {
			mAdapter.getLoader().stopImageExecutor();
		}

		if (this.buildingDialog != null && this.buildingDialog.isShowing())
			this.buildingDialog.dismiss();

		if (this.favouriteDialog != null && this.favouriteDialog.isShowing())
			this.favouriteDialog.dismiss();

		locationManager.removeUpdates(geoUpdateHandler);

		try {
			RestfulServiceHelper.getInstance().unbindService(this);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
		// The service state is read again and the activity binds on every resume, so a service
		// that starts while the activity is paused is picked up.
		isServiceStarted = RestfulServiceHelper.isRunning;

		AnalyticsTrackerManager.getInstance().trackPageView("/Browse");
		AnalyticsTrackerManager.getInstance().dispatch();

		RestfulServiceHelper.getInstance().getListener().attach(this);
		RestfulServiceHelper.getInstance().bindToService(this, this);

		// This flag marks a change to the location settings; after myLocation is read again, the
		// adapter's distances are redrawn and the flag is cleared with commit.
		if (settings.getBoolean("location_pref_changed_browse", false)) {
			readLocation();

			if (mAdapter != null) {
				mAdapter.setCoordinates(myLocation);
				mAdapter.notifyDataSetChanged();
			}

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("location_pref_changed_browse", false);
			editor.commit();
		}

		if (FiltersManager.getInstance().isProfileFilter() || FiltersManager.getInstance().hasFilters()) {

			// Filters seen for the first time since the last resume reload the list from page 1.
			// hadFilters stops the reload from repeating on every resume while the same filters
			// stay set; filters changed from a profile or the action bar (profileFilter) reload it.
			if (hadFilters == false || FiltersManager.getInstance().isProfileFilter()) {
				FiltersManager.getInstance().setProfileFilter(false);
				if (this.buildingDialog == null
						|| (this.buildingDialog != null && !this.buildingDialog.isShowing())) {
					buildingDialog = newBuildingDialog();
					buildingDialog.setMessage(getString(R.string.lbl_list_loading));
					buildingDialog.show();
				}

				BuildingsManager.getInstance().PAGE_COUNT = 1;

				Log.d(TAG, "************************ Have filters");

				getContentResolver().registerContentObserver(BuildingsURI.CONTENT_URI, false, observer);
				mCursor = sendRequest();

				startManagingCursor(mCursor);
			}

			hadFilters = true;

		} else {
			if (hadFilters != false) {
				// Filters were cleared: reload the list from the first page
				if (this.buildingDialog == null
						|| (this.buildingDialog != null && !this.buildingDialog.isShowing())) {
					buildingDialog = newBuildingDialog();
					buildingDialog.setMessage(getString(R.string.lbl_list_loading));
					buildingDialog.show();
				}

				BuildingsManager.getInstance().PAGE_COUNT = 1;

				Log.d(TAG, "************************ Have filters");

				getContentResolver().registerContentObserver(BuildingsURI.CONTENT_URI, false, observer);
				mCursor = sendRequest();
				startManagingCursor(mCursor);
			} else if (AuthenticationManager.getInstance().isLoggedIn() && !requestedLogedIn) {

				BuildingsManager.getInstance().PAGE_COUNT = BuildingsManager.getInstance().PAGE_COUNT - 1;
				getContentResolver().registerContentObserver(BuildingsURI.CONTENT_URI, false, observer);
				mCursor = sendRequest();
				startManagingCursor(mCursor);
			}
			hadFilters = false;
		}

		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		// Image loading stops while paused, and isRunning false keeps handleError from opening
		// alerts.
		if (mAdapter != null)
			mAdapter.getLoader().stopImageExecutor();
		isRunning = false;

		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, BuildingProfileActivityV2.class);
		// The adapter's row id is cast to int for the "building_id" extra.
		i.putExtra("building_id", (int) id);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;

		switch (item.getItemId()) {
			case R.id.map_view:
				i = new Intent(this, OBMapActivity.class);
				i.putExtra("section", "section_browse");
				startActivity(i);

				break;

			case R.id.settings:
				i = new Intent(this, SettingsActivity.class);
				startActivity(i);

				break;
		}

		// Returns false in every case, including after it starts an activity.
		return false;
	}

	/**
	 * The observer is registered before the query, and the query asks for 10 featured rows limited
	 * to the fields named in "only_fields".
	 */
	private void requestFeaturedBuildings() {
		getContentResolver().registerContentObserver(FeaturedURI.CONTENT_URI, false, featuredObserver);
		featuredCursor = getContentResolver().query(
				FeaturedURI.CONTENT_URI, Building.getCursorColumnsAsArray(),

				Building.GET_REQUEST_COLUMNS.PERPAGE.getName() + "," + "only_fields",

				new String[] { "10", "id,title,cover_image_featured" }, null);

		startManagingCursor(featuredCursor);
	}

	public void onFilterButtonClick(View view) {
		Intent i = new Intent(this, FiltersActivity.class);
		this.startActivityForResult(i, REQUEST_CODE_FILTERS);
	}

	public void onWAFButtonClick(View view) {
		Log.d(TAG, "onWAFButtonClick");
		Intent i = new Intent(this, WAFINSIDEActivity.class);
		i.putExtra("ThemeIndex", 0);
		startActivity(i);
	}

	public void onINSIDEButtonClick(View view) {
		Log.d(TAG, "onINSIDEButtonClick");
		Intent i = new Intent(this, WAFINSIDEActivity.class);
		i.putExtra("ThemeIndex", 1);
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			// Reloads from page 1 only for RESULT_OK with filters set; filters cleared in
			// FiltersActivity are picked up by the onResume that follows.
			case REQUEST_CODE_FILTERS:
				if (resultCode == RESULT_OK && FiltersManager.getInstance().hasFilters()) {
					buildingDialog = newBuildingDialog();
					buildingDialog.setMessage(getString(R.string.lbl_list_loading));
					buildingDialog.show();

					BuildingsManager.getInstance().PAGE_COUNT = 1;

					Log.d(TAG, "************************ Don't have filters");

					getContentResolver().registerContentObserver(BuildingsURI.CONTENT_URI, false, observer);
					mCursor = sendRequest();
					startManagingCursor(mCursor);
				}

				break;
			case REQUEST_CODE_LOGIN:
				// After a successful login the stored favourite change runs; otherwise the rows
				// are only redrawn.
				if (resultCode == RESULT_OK) {
					doFavourites(this.lastBuildingId, this.lastAddtoFav);
				} else {
					mAdapter.notifyDataSetChanged();
				}
				break;
		}
	}

	/**
	 * Closes both progress dialogs, then, only while resumed, shows an alert: connection
	 * exceptions get a fixed text, else the cause's message, else the exception's own message,
	 * else a generic text.
	 */
	public void handleError(Throwable e) {

		Log.d(TAG, "this is in the BuildingsTabActivity");

		if (this.favouriteDialog != null && this.favouriteDialog.isShowing())
			this.favouriteDialog.dismiss();

		if (this.buildingDialog != null && this.buildingDialog.isShowing())
			this.buildingDialog.dismiss();

		e.printStackTrace();

		if (isRunning) {

			if (e instanceof ConnectionException || e instanceof SocketException) {
				createAlertDialog("There are connection issues. Please try again later");
			} else if (e.getCause() != null && e.getCause().getMessage() != null) {
				createAlertDialog(e.getCause().getMessage());
			} else if (e.getMessage() != null) {
				createAlertDialog(e.getMessage());
			} else {
				createAlertDialog("An error occured. Please try again later");
			}
		}
	}

	/**
	 * Stores the new dialog in buildingDialog and returns it; callers still show it themselves.
	 */
	private ProgressDialog newBuildingDialog() {
		buildingDialog = new ProgressDialog(this);
		buildingDialog.setIndeterminate(true);
		buildingDialog.setCancelable(false);
		return buildingDialog;
	}

	/**
	 * The building and action are saved first, because a login that opens another activity returns
	 * through onActivityResult; when login returns true the change runs at once.
	 */
	public void onLoginRequired(long building, boolean addToFav) {

		this.lastBuildingId = building;
		this.lastAddtoFav = addToFav;

		if (AuthenticationManager.getInstance().login(this, REQUEST_CODE_LOGIN)) {
			doFavourites(building, addToFav);
		}
	}

	/**
	 * The observer is registered before the add or remove call, and the dialog cannot be
	 * cancelled, so it stays until that observer or handleError closes it.
	 */
	private void doFavourites(long buildingId, boolean addToFav) {
		getContentResolver().registerContentObserver(FavouritesURI.CONTENT_URI, false, favouritesObserver);

		favouriteDialog = new ProgressDialog(this);
		favouriteDialog.setIndeterminate(true);
		favouriteDialog.setCancelable(false);

		if (addToFav) {
			FavouritesManager.getInstance().addToFavourites(buildingId, this);
			favouriteDialog.setMessage(getString(R.string.lbl_building_add_favourites));
		} else {
			FavouritesManager.getInstance().removeFromFavourites(buildingId, this);
			favouriteDialog.setMessage(getString(R.string.lbl_building_remove_favourites));
		}
		favouriteDialog.show();

	}

	/**
	 * An alert that cannot be cancelled; its single neutral button closes it.
	 */
	private void createAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false).setTitle(R.string.exc_error).setMessage(message)
				.setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Receives fixes from the provider that readLocation chose.
	 */
	public class BrowseGeoUpdateHandler implements LocationListener {

		public void onLocationChanged(Location location) {

			// A fix equal to the current location only closes the loading dialog and sends
			// nothing.
			if (myLocation != null && myLocation.getLatitude() == location.getLatitude()
					&& myLocation.getLongitude() == location.getLongitude()) {
				if (BuildingsTabActivity.this.buildingDialog != null && buildingDialog.isShowing() == true) {
					buildingDialog.dismiss();
				}
				return;
			}

			// Every new fix is stored in BuildingsManager; only in automatic mode does it become
			// myLocation and stop further updates.
			BuildingsManager.getInstance().setLastLocation(location);
			if (!isManualLocation) {

				myLocation = location;
				locationManager.removeUpdates(geoUpdateHandler);
				buildingDialog.setMessage(getString(R.string.lbl_list_loading));

				// Sends the first request only if the service is up and no request went out yet;
				// otherwise onServiceStarted or onCreate sends it.
				if (isServiceStarted && !isRequestSent) {
					isRequestSent = true;

					// An adapter is built here only over an existing cursor; if mCursor is null
					// the list observer builds it when the answer comes.
					if (mCursor != null && mAdapter == null) {
						mAdapter = new BuildingsListAdapter(BuildingsTabActivity.this, R.layout.buildings_list, mCursor,
								from, new int[] { R.id.buildingTitle, R.id.buildingArchitect, R.id.buildingDistance,
										R.id.buildingAddress, R.id.buildingHeaderImage }, BuildingsTabActivity.this);

						mAdapter.setCoordinates(myLocation);
						setListAdapter(mAdapter);

						getListView().setOnScrollListener(new ListAdapterScrollListener(mAdapter));
						mAdapter.setFeaturedCursor(featuredCursor);
					}

					requestBuildings();
				}
			}
		}

		public void onProviderDisabled(String provider) {
			// Do nothing
		}

		public void onProviderEnabled(String provider) {
			// Do nothing
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Do nothing
		}

	}

	/**
	 * Returns to the home screen through UIUtils.
	 */
	public void onHomeClick(View view) {
		UIUtils.goHome(this);
	}

	/**
	 * Opens the loading dialog unless one is already showing, then sends the current page request.
	 */
	private void requestBuildings() {
		if (this.buildingDialog == null || (this.buildingDialog != null && !this.buildingDialog.isShowing())) {
			buildingDialog = newBuildingDialog();
			buildingDialog.setMessage(getString(R.string.lbl_list_loading));
			buildingDialog.show();
		}

		// The observer goes first, here and wherever a list request is sent: the answer may be
		// handled before sendRequest returns.
		getContentResolver().registerContentObserver(BuildingsURI.CONTENT_URI, false, observer);
		mCursor = sendRequest();
		startManagingCursor(mCursor);
	}

	/**
	 * Called when the service becomes available; it sends the first request only if a location is
	 * known and none was sent yet, and it then replaces mAdapter with a new one over the pending
	 * cursor.
	 */
	public void onServiceStarted() {
		Log.e("Tab Activity", "IS request sent = " + isRequestSent);

		isServiceStarted = true;

		if (!isRequestSent && myLocation != null) {
			isRequestSent = true;
			requestBuildings();
			mAdapter = new BuildingsListAdapter(BuildingsTabActivity.this, R.layout.buildings_list, mCursor, from,
					new int[] { R.id.buildingTitle, R.id.buildingArchitect, R.id.buildingDistance, R.id.buildingAddress,
							R.id.buildingHeaderImage }, BuildingsTabActivity.this);
			mAdapter.setCoordinates(myLocation);
			setListAdapter(mAdapter);
			getListView().setOnScrollListener(new ListAdapterScrollListener(mAdapter));
			mAdapter.setFeaturedCursor(featuredCursor);
		}
	}
}
