/*
 * Shows a paged list of buildings matching a search query, with each building's distance from the
 * device and a favourite toggle per row. A search starts only once the REST service has started
 * and a location is known, and whichever of the two arrives second calls searchByKeywords. That
 * method stores the query in FiltersManager, registers a one-shot observer on SearchURI and
 * queries that URI for the current page. When the URI is notified, the observer swaps in the
 * cursor from BuildingsManager, builds or refreshes the SearchListAdapter and decides whether the
 * load-more footer stays. Favourite toggles go through onLoginRequired, which may go through a
 * login activity before doFavourites, and a second one-shot observer on FavouritesURI dismisses
 * the favourite progress dialog.
 */
package com.torbebex.buildings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbebex.buildings.activity.other.SettingsActivity;
import com.torbebex.buildings.activity.profile.BuildingProfileActivityV2;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.connection.ServiceStarter;
import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.manager.FavouritesManager;
import com.torbebex.buildings.manager.FiltersManager;
import com.torbebex.buildings.manager.LoginInterface;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.storage.FavouritesURI;
import com.torbebex.buildings.storage.SearchURI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.ListAdapterScrollListener;
import com.torbebex.buildings.utils.UIUtils;

/**
 * Acts as the REST listener target, the login callback for the adapter's favourite checkboxes and
 * the ServiceStarter that starts the first search.
 */
public class SearchActivity extends ListActivity implements
        ErrorHandlingInterface, LoginInterface, ServiceStarter {

	private static final String TAG = SearchActivity.class.getSimpleName();


	/**
	 * Passed to AuthenticationManager.login and matched in onActivityResult to repeat the saved
	 * favourite change.
	 */
	private static final int REQUEST_CODE_LOGIN = 1;

	/**
	 * One-shot, because it unregisters itself in onChange, so every page request registers it
	 * again before querying.
	 */
	private ContentObserver observer;
	private ContentObserver favouritesObserver;
	private Cursor mCursor;

	/**
	 * Saved by onLoginRequired so onActivityResult can repeat the favourite change after the login
	 * activity returns.
	 */
	public long lastBuildingId;
	public boolean lastAddtoFav;

	private LocationManager locationManager;
	private String provider;
	private Criteria criteria;
	private SearchGeoUpdateHandler geoUpdateHandler;

	/**
	 * Stays null until a fix is cached or arrives, except when no provider is enabled, where a 0,0
	 * location is used; onServiceStarted searches only when this is set.
	 */
	private Location myLocation;

	private ProgressDialog buildingDialog;
	private ProgressDialog favouriteDialog;

	private TextView footerText;
	private SearchListAdapter mAdapter;
	private View footerView;
	private ProgressBar footerProgress;

	String searchString = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_activity);

		RestfulServiceHelper.getInstance().getListener().attach(this);
		// This activity is passed as the ServiceStarter whose onServiceStarted starts the first
		// search.
		RestfulServiceHelper.getInstance().bindToService(this, this);

		try {
			// A failed init shows a non-cancelable alert whose only button finishes the activity,
			// while onCreate goes on past this block.
			DBConnector.initialize(this);
		} catch (DBException e) {
			Log.e(getClass().getName(), e.getMessage(), e);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false)
					.setTitle(R.string.exc_error)
					.setMessage(e.getLocalizedMessage())
					.setNeutralButton(R.string.exc_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}

		if (getIntent().getExtras() != null) {
			// The query is read only when extras exist; otherwise searchString stays null.
			searchString = getIntent().getStringExtra(SearchManager.QUERY);
		}

		// Only onServiceStarted sets this, and onLocationChanged checks it to decide whether it
		// may start the search itself.
		isServiceStarted = false;

		// The static flag on SettingsActivity makes the analytics session start once per process,
		// however many of these activities are created.
		if (!SettingsActivity.isTrackerStarted) {
			SettingsActivity.isTrackerStarted = true;
			AnalyticsTrackerManager.getInstance().startSession(
					getApplicationContext());
		}
		geoUpdateHandler = new SearchGeoUpdateHandler();

		// Coarse accuracy and low power let a network provider qualify; getBestProvider with
		// enabledOnly true returns null when no matching provider is enabled.
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		this.provider = this.locationManager.getBestProvider(criteria,  true);

		if (this.provider != null) {
			myLocation = this.locationManager.getLastKnownLocation(this.provider);
		}

		// Without a cached fix, wait for a location update before searching.
		if (myLocation == null && provider != null) {
			myLocation = this.locationManager.getLastKnownLocation(this.provider);
			if (myLocation == null) {
				// A minTime of 0 and a minDistance of 0 accept the first update at once; the
				// handler removes itself after it, and this non-cancelable dialog stays up until
				// the observer has shown the rows.
				locationManager.requestLocationUpdates(provider, 0L, 0.0f,
						geoUpdateHandler);
				buildingDialog = newBuildingDialog();
				buildingDialog.setMessage(getString(R.string.lbl_list_loading));
				buildingDialog.show();
			} else {
				BuildingsManager.getInstance().setLastLocation(myLocation);
			}
		} else {
			// to show the bldngs without setting location even if gps is off .
			if (myLocation == null) {
				// A 0,0 origin still lets the adapter compute distances, measured from that point.
				myLocation = new Location(LocationManager.NETWORK_PROVIDER);
				myLocation.setLongitude(0.00000);
				myLocation.setLatitude(0.00000);
			}
			BuildingsManager.getInstance().setLastLocation(myLocation);
		}
		// Page numbering starts at 1, and sendRequest sends this value as the page argument.
		BuildingsManager.getInstance().PAGE_COUNT_SEARCH = 1;

		// Column names handed to the adapter as its from mapping, paired by position with the view
		// ids below.
		String[] from = new String[] { Building.BUILDING_CUR_COL.TITLE.getName(),
				Building.BUILDING_CUR_COL.ARCHITECT.getName(),
				Building.BUILDING_CUR_COL.COUNTRY_VAL.getName(),
				Building.BUILDING_CUR_COL.LOCATION.getName(),
				Building.BUILDING_CUR_COL.COVER_IMAGE_ID.getName(),
				Building.BUILDING_CUR_COL.COVER_IMAGE_LIST.getName() };

		observer = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			Log.d(TAG, ".onChange LIST");
			// Unregistering first makes this one-shot, so later notifications on SearchURI are
			// ignored until another request registers it.
			SearchActivity.this.getContentResolver().unregisterContentObserver(observer);
					
					try {
					if (mCursor != null && !mCursor.isClosed()) {
						// The previous page's cursor is released from the activity and closed before
						// the new result replaces it, so a restart does not requery a closed cursor.
						stopManagingCursor(mCursor);
						mCursor.close();
					}
					mCursor = BuildingsManager.getInstance().getSearchedBuildings();
					// notified on the same URI as the provider's cursor, so a favourite changed in any list redraws the rows
					mCursor.setNotificationUri(getContentResolver(), SearchURI.CONTENT_URI);
					startManagingCursor(mCursor);
				} catch (DBException e) {
					// mCursor is closed: the list keeps the rows it has
					handleError(e);
					return;
				}
				
				if (mAdapter != null) {
					// changeCursor closes the adapter's cursor, so the activity lets it go first
					stopManagingCursor(mAdapter.getCursor());
					mAdapter.changeCursor(mCursor);
					mAdapter.notifyDataSetChanged();
				} else {
					/**
					 * Set the Adapter for the List view
					 */
					mAdapter = new SearchListAdapter(SearchActivity.this,
							R.layout.search_activity, mCursor,
							from, new int[] { R.id.buildingTitle,
									R.id.buildingArchitect,
									R.id.buildingDistance,
									R.id.buildingAddress,
									R.id.buildingHeaderImage },
							SearchActivity.this // LoginListener
					);

					// Distances start from the location known when the adapter is built; onResume
					// replaces it with newer cached fixes.
					mAdapter.setCoordinates(myLocation);
					setListAdapter(mAdapter);
					getListView().setOnScrollListener(
							new ListAdapterScrollListener(mAdapter));
				}
			
				footerProgress.setVisibility(View.INVISIBLE);
				footerText.setText(R.string.lbl_list_load_more);
				
				// The footer stays while the total exceeds the rows of earlier pages. With 20
				// records per page, PAGE_COUNT_SEARCH 3 and 45 results, 45 > (3 - 1) * 20 = 40
				// keeps it; with 40 results it is removed.
				if (BuildingsManager.getInstance().TOTAL_NUM_RECORDS_SEARCH > ((BuildingsManager.getInstance().PAGE_COUNT_SEARCH - 1) * BuildingsManager.RECORDS_PER_PAGE)){
					// Checking the footer count keeps the same footer from being added twice.
					if (getListView().getFooterViewsCount() == 0 ){
						getListView().addFooterView(footerView);
					}	
				} else {
					if (getListView().getFooterViewsCount() >0 ){
						getListView().removeFooterView(footerView);
					}
				}
				
			
				// Closes the loading dialog from onCreate or searchByKeywords once rows are shown.
				if (buildingDialog != null && buildingDialog.isShowing()) {
					buildingDialog.dismiss();
				}
		
			}
		};
		
		((TextView)findViewById(R.id.search_string)).setText("\"" + searchString +"\"");
	
		footerView = View.inflate(SearchActivity.this, R.layout.listview_footer_item, null);
	    // The footer is added before setListAdapter, the order older ListView versions require for
	    // footers.
	    getListView().addFooterView(footerView,null,true);
	    
		footerProgress = (ProgressBar) footerView.findViewById(R.id.footer_list_progressbar);
		footerText = (TextView) footerView.findViewById(R.id.footer_list_text);
	    
	    footerView.setOnClickListener(new View.OnClickListener() {
			// Requests the page in PAGE_COUNT_SEARCH. The observer is registered before the query,
			// and the footer shows progress until the observer resets its text.
			public void onClick(View v) {
				Log.i(TAG,"************ MORE CLICKED **************");
				footerText.setText(R.string.lbl_list_loading);
				footerProgress.setVisibility(View.VISIBLE);
				getContentResolver().registerContentObserver(SearchURI.CONTENT_URI, false, observer);
				mCursor = sendRequest();
				startManagingCursor(mCursor);
				
			}
		});
	    
		
		// One-shot like observer: it unregisters itself and only dismisses the favourite dialog;
		// doFavourites registers it again before each change.
		favouritesObserver = new ContentObserver(new Handler()){
			public void onChange(boolean selfChange) {
				SearchActivity.this.getContentResolver().unregisterContentObserver(favouritesObserver);
				if (favouriteDialog != null && favouriteDialog.isShowing()) {
					favouriteDialog.dismiss();
				}
			}
		};
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Calling setIntent makes getIntent return the new search intent; without it the previous
		// query would be read.
		setIntent(newIntent);

		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();

		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			searchString = getIntent().getStringExtra(SearchManager.QUERY);
			((TextView)findViewById(R.id.search_string)).setText("\"" + searchString +"\"");
			// A new query starts again at page 1, which clears the previous results.
			BuildingsManager.getInstance().PAGE_COUNT_SEARCH = 1;
			searchByKeywords(searchString);
		}
	}
	
	/**
	 * Sends the page and per-page column names as the selection and their values as arguments. The
	 * cursor it returns is held in mCursor until the observer replaces it with the cursor from
	 * BuildingsManager.
	 */
	private Cursor sendRequest(){
		return getContentResolver()
		.query(SearchURI.CONTENT_URI, null,
				Building.GET_REQUEST_COLUMNS.PAGE.getName() + ","
						+ Building.GET_REQUEST_COLUMNS.PERPAGE.getName(),
						new String[] { String.valueOf(BuildingsManager.getInstance().PAGE_COUNT_SEARCH),
						String.valueOf(BuildingsManager.RECORDS_PER_PAGE) }, null);
	}
	

	/**
	 * Updates the message of the loading dialog while it is showing, otherwise creates and shows a
	 * new one, then stores the keywords as the browse filter before querying.
	 */
	private void searchByKeywords(String search) {
		if (buildingDialog != null && (buildingDialog == null || buildingDialog.isShowing())) {
			buildingDialog.setMessage(getString(R.string.lbl_list_loading));
		} else {
			buildingDialog = newBuildingDialog();
			buildingDialog.setMessage(getString(R.string.lbl_list_loading));
			buildingDialog.show();
		}
		FiltersManager.getInstance().setBrowseSearchFilter(search);
		
		// Registering before the query means a notification sent while it runs is not missed.
		getContentResolver().registerContentObserver(SearchURI.CONTENT_URI, false, observer);
		mCursor = sendRequest();
		startManagingCursor(mCursor);
	}
	
	/**
	 * Dismisses dialogs before the window goes away and stops image loading and location updates,
	 * so none of them call back into a destroyed activity.
	 */
	protected void onDestroy() {
		Log.d(TAG, ".onDestroy");
		if (mAdapter != null) {
			mAdapter.getLoader().stopImageExecutor();
		}
		if (buildingDialog != null && buildingDialog.isShowing()) {
			buildingDialog.dismiss();
		}

		if (favouriteDialog != null && favouriteDialog.isShowing()) {
			favouriteDialog.dismiss();
		}

		// leaving before the first fix: SearchGeoUpdateHandler has not unregistered itself
		locationManager.removeUpdates(geoUpdateHandler);
		RestfulServiceHelper.getInstance().unbindService(this);
		super.onDestroy();
	}

	/**
	 * Re-attaches this activity to the REST listener on every resume.
	 */
	protected void onResume() {
		super.onResume();
		AnalyticsTrackerManager.getInstance().trackPageView("/Search");
		RestfulServiceHelper.getInstance().getListener().attach(this);

		// Distances are refreshed with the latest cached fix. A provider without a fix keeps the
		// previous location.
		if (mAdapter != null) {
			if (locationManager != null && provider != null) {
				Location location = locationManager
						.getLastKnownLocation(provider);

				if (location != null) {
					mAdapter.setCoordinates(location);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	protected void onPause() {
		// Stops image loading while paused and clears the ServiceStarter set on
		// RestfulServiceHelper.
		if (mAdapter != null) {
			mAdapter.getLoader().stopImageExecutor();
		}

		RestfulServiceHelper.getInstance().setServiceStarter(null);

		Log.e(TAG, "---------------------------- .onPause");

		super.onPause();
	}

	/**
	 * The adapter's row id is passed as the building_id extra to the profile screen.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "List item clicked. Position = " + position);
		Intent i = new Intent(SearchActivity.this,
				BuildingProfileActivityV2.class);
		i.putExtra("building_id", (int) id);
		startActivity(i);
	}

	/**
	 * Only the login request code is handled: a successful login repeats the favourite change
	 * saved by onLoginRequired.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "************ onActivityResult");
		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			if (resultCode == RESULT_OK) {
				doFavourites(lastBuildingId, lastAddtoFav);
			} else if (mAdapter != null) {
				// login cancelled: the rows show the stored state again
				mAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dismisses whichever progress dialog is up, so the non-cancelable dialog does not cover the
	 * error, then shows a generic server error alert.
	 */
	public void handleError(Throwable e) {
		Log.d(TAG, "this is in the BuildingsTabActivity");
		if (favouriteDialog != null && favouriteDialog.isShowing()) {
			favouriteDialog.dismiss();
		}
		if (buildingDialog != null && buildingDialog.isShowing()) {
			buildingDialog.dismiss();
		}
		e.printStackTrace();
		createAlertDialog(getString(R.string.exc_general_server));
	}

	/**
	 * Assigns the field as well as returning it, so other methods dismiss this same dialog; users
	 * cannot cancel it, and only code dismisses it.
	 */
	private ProgressDialog newBuildingDialog() {
		buildingDialog = new ProgressDialog(this);
		buildingDialog.setIndeterminate(true);
		buildingDialog.setCancelable(false);
		return buildingDialog;
	}

	/**
	 * Called from the adapter's favourite checkbox. The building and the wanted state are saved
	 * first; when login returns true the change runs at once, otherwise onActivityResult runs it
	 * once the login activity returns OK.
	 */
	public void onLoginRequired(long building, boolean addToFav) {
		Log.e(TAG, ".onLoginRequired");
		lastBuildingId = building;
		lastAddtoFav = addToFav;
		if (AuthenticationManager.getInstance()
				.login(this, REQUEST_CODE_LOGIN)) {
			doFavourites(building, addToFav);
		}
	}

	/**
	 * Registers favouritesObserver on FavouritesURI before calling FavouritesManager, so the
	 * dialog shown here is dismissed when the change is notified, or by handleError.
	 */
	private void doFavourites(long buildingId, boolean addToFav) {
		getContentResolver().registerContentObserver(
				FavouritesURI.CONTENT_URI, false, favouritesObserver);
		favouriteDialog = new ProgressDialog(this);
		favouriteDialog.setIndeterminate(true);
		favouriteDialog.setCancelable(false);
		if (addToFav) {
			FavouritesManager.getInstance().addToFavourites(buildingId, this);
			favouriteDialog
					.setMessage(getString(R.string.lbl_building_add_favourites));
		} else {
			FavouritesManager.getInstance().removeFromFavourites(buildingId,
					this);
			favouriteDialog
					.setMessage(getString(R.string.lbl_building_remove_favourites));
		}
		favouriteDialog.show();
	}

	private void createAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
				.setTitle(R.string.exc_error)
				.setMessage(message)
				.setNeutralButton(R.string.exc_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Goes to the home screen and finishes, so Back does not return to this search.
	 */
	public void onHomeClick(View view) {
		UIUtils.goHome(this);
		finish();
	}

	public void onSearchClick(View v) {
	
		onSearchRequested();
		
	}
	
	/**
	 * Set only by onServiceStarted; together with myLocation it gates the first search.
	 */
	private boolean isServiceStarted;

	/**
	 * If no location is known yet, SearchGeoUpdateHandler starts the search when the first fix
	 * arrives.
	 */
	public void onServiceStarted() {
		isServiceStarted = true;
		if (myLocation != null) {
			searchByKeywords(searchString);
		}
	}

	/**
	 * Handles the first location fix: it stores the fix, starts the search once the REST service
	 * has started (before that, onServiceStarted starts it), and stops further updates.
	 */
	public class SearchGeoUpdateHandler implements LocationListener {

		public void onLocationChanged(Location location) {
			// The fix replaces the null location, and BuildingsManager gets it before the search
			// runs.
			myLocation = location;

			BuildingsManager.getInstance().setLastLocation(location);
			if (isServiceStarted) {
				searchByKeywords(searchString);
			}

			buildingDialog.setMessage(getString(R.string.lbl_list_loading));

			// Removing itself makes this handler handle only one fix.
			locationManager.removeUpdates(geoUpdateHandler);
		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

}
