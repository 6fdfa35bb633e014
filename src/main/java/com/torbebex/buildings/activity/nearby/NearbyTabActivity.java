/*
 * Shows a list of buildings near a position, sorted by distance and loaded in pages, with a "load
 * more" footer at the end. The position comes from the best low-power location provider or from
 * coordinates stored in the settings. Each load registers a one-shot content observer on the
 * nearby URI and then queries the content provider with page, page size, order, coordinates and
 * distance filter. When the provider signals a change, the observer reloads the cursor from
 * NearbyBuildingsManager and shows or hides the footer. Favourite changes go through a login check
 * and a second one-shot observer that closes their progress dialog.
 */
package com.torbebex.buildings.activity.nearby;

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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.filters.FiltersActivity;
import com.torbebex.buildings.activity.other.SettingsActivity;
import com.torbebex.buildings.activity.profile.BuildingProfileActivityV2;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.manager.FavouritesManager;
import com.torbebex.buildings.manager.FiltersManager;
import com.torbebex.buildings.manager.LoginInterface;
import com.torbebex.buildings.manager.NearbyBuildingsManager;
import com.torbebex.buildings.map.OBMapActivity;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.storage.FavouritesURI;
import com.torbebex.buildings.storage.NearbyURI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.ListAdapterScrollListener;
import com.torbebex.buildings.utils.UIUtils;
import com.torbebex.buildings.utils.exceptions.ConnectionException;
import com.torbebex.buildings.utils.exceptions.ServerException;

import java.net.SocketException;

public class NearbyTabActivity extends ListActivity implements ErrorHandlingInterface, LoginInterface
{
	private static final String		TAG	= NearbyTabActivity.class.getSimpleName();

	/**
	 * Asks for a coarse, low-power provider that may cost money; onCreate picks the provider once
	 * from it.
	 */
	private Criteria				criteria;
	/**
	 * Current list cursor; every request and every observer reload replaces it.
	 */
	private Cursor					mCursor;
	private LocationManager			locationManager;
	/**
	 * Cursor column names for the row views, in the order of the view ids given to each
	 * NearbyListAdapter.
	 */
	private String[]				from;
	private ProgressDialog			locationDialog, favouriteDialog;
	private NearByGeoUpdateHandler	geoUpdateHandler;
	/**
	 * Both 0.0 means no position yet, and onResume then waits for a location.
	 */
	private double					lat, lon;
	private String					provider;
	private NearbyListAdapter		mAdapter;
	private TextView				footerText;
	private ProgressBar				footerProgress;
	private Button					filterButton;
	/**
	 * Set when filters were active at a reload, so a later resume without filters reloads once
	 * more to drop them.
	 */
	private boolean					hadFilters;
	private SharedPreferences		settings;
	/**
	 * Login state when the last request was sent; onResume sends again if the user has logged in
	 * since.
	 */
	private boolean					isVisible, requestedLogedIn = true;
	private static final int 		REQUEST_CODE_LOGIN = 10,REQUEST_CODE_FILTERS = 0;
	/**
	 * The favourite change that is waiting for login; onActivityResult replays it when login
	 * returns RESULT_OK.
	 */
	public long 					lastBuildingId;
	public boolean 					lastAddtoFav;
	private ContentObserver 		observer,favouritesObserver;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buildings_list);
		lat = lon = 0.0;
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are considered, so this can be null; registerLocationListeners
		// then uses the stored coordinates instead.
		provider = locationManager.getBestProvider(criteria, true);
		filterButton = (Button)findViewById(R.id.filter_button_id);
		Log.d(TAG, ".onCreate");

		geoUpdateHandler = new NearByGeoUpdateHandler();

		// onResume attaches and binds again, and onDestroy unbinds.
		RestfulServiceHelper.getInstance().getListener().attach(this);
		RestfulServiceHelper.getInstance().bindToService(this);
		// A new screen always starts from the first page.
		NearbyBuildingsManager.getInstance().PAGE_COUNT = 1;
		from = new String[] { Building.BUILDING_CUR_COL.TITLE.getName(), Building.BUILDING_CUR_COL.ARCHITECT.getName(), Building.BUILDING_CUR_COL.DISTANCE.getName(),
				Building.BUILDING_CUR_COL.LOCATION.getName(), Building.BUILDING_CUR_COL.COVER_IMAGE_ID.getName(), Building.BUILDING_CUR_COL.COVER_IMAGE_LIST.getName() };
		View footerView = View.inflate(this, R.layout.listview_footer_item, null);
		// The footer is added before any adapter is set in registerLocationListeners or
		// onLocationChanged.
		getListView().addFooterView(footerView, null, true);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.footer_list_progressbar);
		footerText = (TextView) footerView.findViewById(R.id.footer_list_text);
		// A footer click asks for the page that PAGE_COUNT names now, using the current
		// coordinates and filter.
		footerView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.i(TAG, "************ MORE CLICKED **************");
				footerText.setText(R.string.lbl_list_loading);
				footerProgress.setVisibility(View.VISIBLE);
				// Registered before the query, so a quick answer from the provider still reaches
				// the observer.
				getContentResolver().registerContentObserver(NearbyURI.CONTENT_URI, false, observer);
				mCursor = sendRequest();
				// The activity then deactivates and requeries this cursor with its own lifecycle.
				startManagingCursor(mCursor);
			}
		});
		
		observer = new ContentObserver(new Handler())
		{
			@Override
			public void onChange(boolean selfChange)
			{
				Log.d(TAG, ".onChange");
				// The observer removes itself on its first change, so one request causes one
				// reload. Every path that calls sendRequest registers it again, before the request,
				// so a quick answer is not missed.
				getContentResolver().unregisterContentObserver(observer);
				// The previous cursor is released from the activity and closed before it is
				// replaced, so each reload leaves only one cursor open and a restart does not
				// requery a closed cursor.
				if (mCursor != null && !mCursor.isClosed())
				{
					stopManagingCursor(mCursor);
					mCursor.close();
				}
				try{
					mCursor = NearbyBuildingsManager.getInstance().getAllBuildings();
					// notified on the same URI as the provider's cursor, so a favourite changed in any list redraws the rows
					mCursor.setNotificationUri(getContentResolver(), NearbyURI.CONTENT_URI);
				}catch (DBException e) {
					handleError(e);
					// the old cursor is closed: the list is emptied rather than handed it
					mCursor = null;
				}
				// mAdapter is still null until a position has set up the list, so early answers
				// only update mCursor.
				if (mAdapter != null)
				{
					mAdapter.changeCursor(mCursor);
					mAdapter.notifyDataSetChanged();
				}
				if (locationDialog != null && locationDialog.isShowing())
				{
					locationDialog.dismiss();
				}
				footerProgress.setVisibility(View.INVISIBLE);
				footerText.setText(R.string.lbl_list_load_more);

				// 15 buildings are requested per page
				if (NearbyBuildingsManager.getInstance().TOTAL_NUM_RECORDS > (NearbyBuildingsManager.getInstance().PAGE_COUNT - 1)
						* NearbyBuildingsManager.RECORDS_PER_PAGE)
				{
					// Example with 15 per page: TOTAL_NUM_RECORDS 40 and PAGE_COUNT 3 give 40 >
					// 30, so the footer stays; at PAGE_COUNT 4 the test is 40 > 45, so the footer
					// is removed. The count checks stop it from being added or removed twice.
					if (getListView().getFooterViewsCount() == 0)
					{
						getListView().addFooterView(footerView);
					}
				}
				else
				{
					if (getListView().getFooterViewsCount() > 0)
					{
						getListView().removeFooterView(footerView);
					}
				}
			}
		};
		
		// Registered by doFavourites before each add or remove. It only closes the favourite
		// dialog, because the rows redraw through the nearby URI notification.
		favouritesObserver = new ContentObserver(new Handler())
		{
			@Override
			public void onChange(boolean selfChange)
			{
				// One change per add or remove: doFavourites registers it again for the next one.
				getContentResolver().unregisterContentObserver(favouritesObserver);
				if (favouriteDialog != null && favouriteDialog.isShowing())
				{
					favouriteDialog.dismiss();
				}
			}
		};
	}

	/**
	 * Records the login state, then queries the nearby URI. The selection lists the request column
	 * names, and the selection args give their values in the same order: page, per-page count,
	 * "distance", "asc", longitude, latitude, distance filter. The rows come back through the
	 * observer, not through this cursor alone.
	 */
	private Cursor sendRequest()
	{
		if (AuthenticationManager.getInstance().isLoggedIn())
		{
			requestedLogedIn = true;
		}
		else
		{
			requestedLogedIn = false;
		}
		return getContentResolver().query(
				NearbyURI.CONTENT_URI,
				null,
				Building.GET_REQUEST_COLUMNS.PAGE.getName() + "," + Building.GET_REQUEST_COLUMNS.PERPAGE.getName() + "," + Building.GET_REQUEST_COLUMNS.ORDERBY.getName()
						+ "," + Building.GET_REQUEST_COLUMNS.ORDER.getName() + "," + Building.GET_REQUEST_COLUMNS.LONGITUDE.getName() + ","
						+ Building.GET_REQUEST_COLUMNS.LATITUDE.getName() + "," + Building.GET_REQUEST_COLUMNS.DISTANCE.getName(),
				new String[] { String.valueOf(NearbyBuildingsManager.getInstance().PAGE_COUNT),
						String.valueOf(NearbyBuildingsManager.RECORDS_PER_PAGE), "distance", "asc", String.valueOf(lon),
						String.valueOf(lat), FiltersManager.getInstance().getDistanceFilter(this) }, null);

	}

	/**
	 * Unbinds the service and releases the observer and dialogs, so nothing points to this
	 * finished activity.
	 */
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, ".onDestroy");
		RestfulServiceHelper.getInstance().unbindService(this);
		// an add or remove still unanswered leaves the favourites observer registered
		getContentResolver().unregisterContentObserver(favouritesObserver);
		// dismiss open dialogs
		if (locationDialog != null && locationDialog.isShowing())
		{
			locationDialog.dismiss();
		}
		if (favouriteDialog != null && favouriteDialog.isShowing())
		{
			favouriteDialog.dismiss();
		}

		super.onDestroy();
	}

	/**
	 * At most one of four branches runs, tested in order: no position or changed location
	 * settings, filters active, filters just cleared, logged in since the last request.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, ".onResume");
		AnalyticsTrackerManager.getInstance().trackPageView("/Nearby");
		isVisible = true;

		// reattach observer
		RestfulServiceHelper.getInstance().getListener().attach(this);
		RestfulServiceHelper.getInstance().bindToService(this);

		// && binds tighter than ||, so this reads as (lat == 0 and lon == 0) or
		// "location_pref_changed_nearby". A position of exactly 0,0 is treated as no location yet.
		if ((lat == 0) && (lon == 0) || settings.getBoolean("location_pref_changed_nearby",false))
		{
			// Marks filters as active, so the filters-cleared branch reloads on a later resume
			// once they are gone.
			if(FiltersManager.getInstance().isProfileFilter() || FiltersManager.getInstance().hasFilters()){
				hadFilters = true;
			} 
				// Runs in every case of this branch, whether or not filters are set.
				registerLocationListeners();
			// Shows a waiting dialog unless one is already visible, so two are never stacked.
			if (locationDialog == null || (locationDialog != null && !locationDialog.isShowing()))
			{
				Log.e("Nearby", "GET DIALOG - on Resume : coordinates 0");
				locationDialog = newProgressDialog();
				locationDialog.setMessage("Waiting for location");
				locationDialog.show();
			}
			// Clears the flag so that later resumes do not wait for a location again.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("location_pref_changed_nearby", false);
			editor.commit();
		}
		else if(FiltersManager.getInstance().isProfileFilter() || FiltersManager.getInstance().hasFilters()){
			// The position is known and filters are set. This clears the profile filter flag and
			// reloads page 1 with the current filter.
			FiltersManager.getInstance().setProfileFilter(false);
			locationDialog = newProgressDialog();
			locationDialog.setMessage(getString(R.string.lbl_list_loading));
			locationDialog.show();
			NearbyBuildingsManager.getInstance().PAGE_COUNT = 1;
			getContentResolver().registerContentObserver(NearbyURI.CONTENT_URI, false, observer);
			mCursor = sendRequest();
			startManagingCursor(mCursor);
			hadFilters = true;
		}else if(hadFilters){
			// Filters were active at the last reload but are not now, so page 1 is fetched again
			// without them.
			locationDialog = newProgressDialog();
			locationDialog.setMessage(getString(R.string.lbl_list_loading));
			locationDialog.show();
			NearbyBuildingsManager.getInstance().PAGE_COUNT = 1;
			getContentResolver().registerContentObserver(NearbyURI.CONTENT_URI, false, observer);
			mCursor = sendRequest();
			startManagingCursor(mCursor);
			hadFilters = false;
		}
		else if(AuthenticationManager.getInstance().isLoggedIn() && !requestedLogedIn){
				// The user logged in after the last request. PAGE_COUNT is stepped back by one
				// before the request is sent again.
				NearbyBuildingsManager.getInstance().PAGE_COUNT--;
				getContentResolver().registerContentObserver(NearbyURI.CONTENT_URI, false, observer);
				mCursor = sendRequest();
				startManagingCursor(mCursor);
		}
	}

	/**
	 * Stops location updates while hidden. isVisible set to false makes handleError skip its
	 * alert.
	 */
	@Override
	protected void onPause()
	{
		isVisible = false;
		if (locationManager != null)
		{
			locationManager.removeUpdates(geoUpdateHandler);
			if (locationDialog != null)
			{
				if (locationDialog.isShowing())
				{
					locationDialog.dismiss();
				}
			}
		}
		Log.d(TAG, ".onPause");
		super.onPause();
	}

	/**
	 * Registers for location changes at the most suitable location provider, or loads the buildings
	 * around the location stored in the settings
	 */
	private void registerLocationListeners()
	{
		// Automatic location is on by default. Without a provider, the stored coordinates are
		// used.
		if (settings.getBoolean("pref_key_auto_location", true) && provider != null)
		{
			// Zero minimum time and distance ask for every update. onLocationChanged removes the
			// listener after the first new position.
			locationManager.requestLocationUpdates(provider, 0, 0, geoUpdateHandler);
		}
		else
		{
			// The coordinates are stored as strings; a value that is not a number makes
			// parseDouble throw NumberFormatException.
			lat = Double.parseDouble(settings.getString("pref_key_latitude", "0.0"));
			lon = Double.parseDouble(settings.getString("pref_key_longitude", "0.0"));

			// Wraps the stored coordinates in a Location for the adapter's setCoordinates.
			Location myLocation = new Location(LocationManager.NETWORK_PROVIDER);
			myLocation.setLongitude(lon);
			myLocation.setLatitude(lat);
			Log.d(TAG, "Location changed. Lat = " + lat + " lon = " + lon);
			// Keeps a visible dialog and only changes its text, so there is still one dialog.
			if (locationDialog != null && locationDialog.isShowing())
			{
				locationDialog.setMessage("Searching for buildings");
			}
			else
			{
				Log.e("Nearby", "GET DIALOG - register location listeners");
				locationDialog = newProgressDialog();
				locationDialog.setMessage("Searching for buildings");
				locationDialog.show();
			}
			NearbyBuildingsManager.getInstance().PAGE_COUNT = 1;
			getContentResolver().registerContentObserver(NearbyURI.CONTENT_URI, false, observer);
			mCursor = sendRequest();
			startManagingCursor(mCursor);
			// Each load by position builds a new adapter around the new cursor and gives it a
			// scroll listener of its own.
			mAdapter = new NearbyListAdapter(this, R.layout.buildings_list, mCursor, from, new int[] { R.id.buildingTitle,
					R.id.buildingArchitect, R.id.buildingDistance, R.id.buildingAddress, R.id.buildingHeaderImage },this);
			mAdapter.setCoordinates(myLocation);
			setListAdapter(mAdapter);
			getListView().setOnScrollListener(new ListAdapterScrollListener(mAdapter));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Log.d(TAG, "List item clicked. Position = " + position);
		Intent i = new Intent(this, BuildingProfileActivityV2.class);
		i.putExtra("building_id", (int) id);
		i.putExtra("is_nearby", true);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.refresh_data, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.map_view:
				Intent i = new Intent(this, OBMapActivity.class);
				i.putExtra("section", "section_nearby");
				startActivity(i);
				break;
			case R.id.settings:
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivity(settingsIntent);
				break;
			case R.id.refresh:
				NearbyBuildingsManager.getInstance().PAGE_COUNT = 1;
				registerLocationListeners();
				break;
		}
		return false;
	}

	private ProgressDialog newProgressDialog()
	{
		Log.e("Nearby", "GET DIALOG");
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}

	@Override
	public void handleError(Throwable e)
	{
		Log.d(TAG, "this is in the NearbyTabActivity");
		if (favouriteDialog != null && favouriteDialog.isShowing())
		{
			favouriteDialog.dismiss();
		}
		if (locationDialog != null && locationDialog.isShowing())
		{
			locationDialog.dismiss();
		}
		e.printStackTrace();
		if (isVisible)
		{
			if ((e instanceof ConnectionException) || (e instanceof SocketException) || e instanceof ServerException)
			{
				createAlertDialog("There are connection issues. Please try again later");
			}
			else if(e.getCause() != null && e.getCause().getMessage() != null){
					createAlertDialog(e.getCause().getMessage());
			}
			else if (e.getMessage() != null)
			{
				createAlertDialog(e.getMessage());
			}
			else
			{
				createAlertDialog("An error occured. Please try again later");
			}
		}
	}
	
	/**
	 * The result is handled under REQUEST_CODE_FILTERS whatever the result code is.
	 */
	public void onFilterButtonClick(View view){
		Intent  i = new Intent(this,FiltersActivity.class);
		startActivityForResult(i, REQUEST_CODE_FILTERS);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_FILTERS:
				// Reloads page 1 with the current filters after any return from the filters
				// screen. The button background then shows whether a filter is set.
				NearbyBuildingsManager.getInstance().PAGE_COUNT = 1;
				getContentResolver().registerContentObserver(NearbyURI.CONTENT_URI, false, observer);
				mCursor = sendRequest();
				startManagingCursor(mCursor);
				filterButton.setBackgroundDrawable(getResources().getDrawable(
						(FiltersManager.getInstance().hasFilters()) ? R.drawable.btn_filter_selected : R.drawable.btn_filter));
				break;
			case REQUEST_CODE_LOGIN:
				if (resultCode == RESULT_OK) // user successfully logged in
				{
					doFavourites(lastBuildingId, lastAddtoFav);
				}
				else if (mAdapter != null)
				{
					// login cancelled: redraw the rows so the ticked box shows the stored state again
					mAdapter.notifyDataSetChanged();
				}
				break;

		}
	}
	@Override
	public void onLoginRequired(long building, boolean addToFav)
	{
		lastBuildingId = building;
		lastAddtoFav = addToFav;
		if (AuthenticationManager.getInstance().login(this, REQUEST_CODE_LOGIN))
		{
			doFavourites(building, addToFav);			
		}	
	}

	private void doFavourites(long buildingId, boolean addToFav)
	{
		this.getContentResolver().registerContentObserver(FavouritesURI.CONTENT_URI, false, favouritesObserver);
		
		favouriteDialog = new ProgressDialog(this);
		favouriteDialog.setIndeterminate(true);
		favouriteDialog.setCancelable(false);
		if (addToFav)
		{
			FavouritesManager.getInstance().addToFavourites(buildingId, this);
			
			favouriteDialog.setMessage(getString(R.string.lbl_building_add_favourites));
		}
		else
		{
			FavouritesManager.getInstance().removeFromFavourites(buildingId, this);
			favouriteDialog.setMessage(getString(R.string.lbl_building_remove_favourites));
		}
		favouriteDialog.show();
	}

	private void createAlertDialog(String message)
	{
		// Builder is a nested class from AlertDialog
		// Confirming the message closes the activity
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false).setTitle(R.string.exc_error).setMessage(message)
				.setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						NearbyTabActivity.this.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onHomeClick(View view)
	{
		UIUtils.goHome(this);
	}
	
	/**
	 * On a new position it stores the coordinates, passes them to BuildingsManager, stops updates,
	 * sends a page-1 request and builds a new adapter. The same position only closes the waiting
	 * dialog.
	 */
	public class NearByGeoUpdateHandler implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location)
		{
			if ((NearbyTabActivity.this.lat != location.getLatitude()) || (NearbyTabActivity.this.lon != location.getLongitude()))
			{
				NearbyTabActivity.this.lat = location.getLatitude();
				NearbyTabActivity.this.lon = location.getLongitude();
				BuildingsManager.getInstance().setLastLocation(location);
				Log.d(TAG, "Location changed. Lat = " + NearbyTabActivity.this.lat + " lon = " + NearbyTabActivity.this.lon);

				// unregister
				locationManager.removeUpdates(geoUpdateHandler);
				locationDialog.setMessage("Searching for buildings");
				// fire new request
				NearbyBuildingsManager.getInstance().PAGE_COUNT = 1;
				NearbyTabActivity.this.getContentResolver().registerContentObserver(NearbyURI.CONTENT_URI, false, observer);
				mCursor = sendRequest();
				startManagingCursor(mCursor);
				mAdapter = new NearbyListAdapter(NearbyTabActivity.this, R.layout.buildings_list, mCursor, from, new int[] { R.id.buildingTitle,
						R.id.buildingArchitect, R.id.buildingDistance, R.id.buildingAddress, R.id.buildingHeaderImage },NearbyTabActivity.this);
				mAdapter.setCoordinates(location);
				setListAdapter(mAdapter);
				getListView().setOnScrollListener(new ListAdapterScrollListener(mAdapter));
			}
			else
			{
				// because we have the same lat/ lon, we dismiss the dialog
				if (locationDialog != null && locationDialog.isShowing())
				{
					locationDialog.dismiss();
				}
			}
		}

		/**
		 * Provider changes are ignored, so a disabled provider leaves the cancelable waiting
		 * dialog open.
		 */
		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}
}
