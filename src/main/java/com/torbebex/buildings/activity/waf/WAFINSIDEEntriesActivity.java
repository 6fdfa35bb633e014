/*
 * Shows a paged list of buildings for one of two themes, loaded through a content provider and
 * drawn by a cursor adapter. Each request first registers the one-shot `observer` on the list URI
 * and then queries through `sendRequest`. When the provider notifies, the observer unregisters
 * itself, reloads all buildings from the manager, swaps the cursor into the adapter (creating it
 * on the first result) and shows or hides the "load more" footer. Requests start from
 * `onServiceStarted` after binding, from a footer click, from a filters result, and from
 * `onResume` when the filter or login state has changed. `PAGE_COUNT` lives in the manager
 * singleton and is set back to 1 whenever the list starts over. Favourite changes may pass through
 * login and use a second one-shot observer; errors reach `handleError`, which shows an alert only
 * while the screen is resumed.
 */
package com.torbebex.buildings.activity.waf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.filters.FiltersActivity;
import com.torbebex.buildings.activity.profile.BuildingProfileActivityV2;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.connection.ServiceStarter;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.manager.FavouritesManager;
import com.torbebex.buildings.manager.FiltersManager;
import com.torbebex.buildings.manager.LoginInterface;
import com.torbebex.buildings.manager.WAF_INSIDE_Manager;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.storage.FavouritesURI;
import com.torbebex.buildings.storage.WAFINSIDE_URI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.ListAdapterScrollListener;
import com.torbebex.buildings.utils.exceptions.ConnectionException;

import java.net.SocketException;

public class WAFINSIDEEntriesActivity extends ListActivity implements ErrorHandlingInterface, LoginInterface, ServiceStarter {

	/**
	 * Request codes used to tell apart the results of the filters screen and the login screen in
	 * `onActivityResult`.
	 */
	private static final int REQUEST_CODE_FILTERS = 0;
	private static final int REQUEST_CODE_LOGIN = 1;
	private WAFListAdapter mAdapter;
	private ProgressDialog buildingDialog;
	private ProgressDialog favouriteDialog;
	private Cursor mCursor;
	/**
	 * Cursor column names, matched by position to the view ids passed to the adapter in the
	 * observer.
	 */
	private String[] from;
	/**
	 * Login state at the last `sendRequest`; `onResume` compares it with the current state to
	 * decide whether to re-request.
	 */
	private boolean requestedLogedIn = true;
	/**
	 * 0 selects the WAF style, icons and "waf" projection; any other value selects the INSIDE
	 * ones.
	 */
	private int mThemeTag;
	/**
	 * Whether filters were active at the last `onResume`, so a later resume can tell that they
	 * were added or cleared.
	 */
	private boolean hadFilters;

	private ContentObserver observer;
	private ContentObserver favouritesObserver;
	private View footerView;
	private ProgressBar footerProgress;
	private TextView footerText;
	/**
	 * True between `onResume` and `onPause`; `handleError` shows alerts only while it is set.
	 */
	private boolean isRunning;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Attaches this screen to the helper's listener and binds with this as the
		// `ServiceStarter`, whose `onServiceStarted` makes the first request.
		RestfulServiceHelper.getInstance().getListener().attach(this);
		RestfulServiceHelper.getInstance().bindToService(this, this);

		// The theme is set before `setContentView` so that the layout inflates with it.
		if(getIntent().hasExtra("ThemeIndex")){
			mThemeTag = getIntent().getIntExtra("ThemeIndex", 0);
		}
		applyTheme();

		setContentView(R.layout.waf_inside_entries);
		
		// `PAGE_COUNT` is shared singleton state, so a new screen resets it to start from the
		// first page.
		WAF_INSIDE_Manager.getInstance().PAGE_COUNT = 1;
		if(mThemeTag == 0){
			((ImageButton)findViewById(R.id.action_bar_filter)).setImageDrawable(getResources().getDrawable(R.drawable.filter_icon_waf_normal));
			((ImageButton)findViewById(R.id.action_bar_search)).setImageDrawable(getResources().getDrawable(R.drawable.search_icon_waf));
		}else{
			((ImageButton)findViewById(R.id.action_bar_filter)).setImageDrawable(getResources().getDrawable(R.drawable.filter_icon_inside_normal));
			((ImageButton)findViewById(R.id.action_bar_search)).setImageDrawable(getResources().getDrawable(R.drawable.search_icon_inside));
		}

		((TextView)findViewById(R.id.waf_inside_header_title)).setText("Entries");

		footerView = View.inflate(this, R.layout.listview_footer_item, null);

		// The footer is added before any adapter is set; the observer only sets the adapter later.
		getListView().addFooterView(footerView, null, true);

		from = new String[] { 
				Building.BUILDING_CUR_COL.TITLE.getName(),
				Building.BUILDING_CUR_COL.ARCHITECT.getName(),
				Building.BUILDING_CUR_COL.COUNTRY_VAL.getName(),
				Building.BUILDING_CUR_COL.LOCATION.getName(),
				Building.BUILDING_CUR_COL.COVER_IMAGE_ID.getName(),
				Building.BUILDING_CUR_COL.COVER_IMAGE_LIST.getName()};

		observer = new ContentObserver(new Handler()){
			@Override
			public void onChange(boolean selfChange) {
				Log.d("WAF", ".onChange LIST");
				if (buildingDialog != null && buildingDialog.isShowing()) {
					buildingDialog.dismiss();
				}

				// Unregistering first makes the observer fire once per request; each request path
				// registers it again.
				getContentResolver().unregisterContentObserver(observer);

				try {
					// The whole list is reloaded from the manager, replacing the cursor that
					// `sendRequest` returned.
					mCursor = WAF_INSIDE_Manager.getInstance().getAllBuildings();
					// Notified on the same URI as the provider's cursor, so a favourite changed in any list
					// redraws the rows.
					mCursor.setNotificationUri(getContentResolver(), WAFINSIDE_URI.CONTENT_URI);
				} catch (DBException e) {
					handleError(e);
				}

				// The first result creates the adapter and scroll listener; later results only
				// swap the cursor.
				if (mAdapter != null) {
					mAdapter.changeCursor(mCursor);
					mAdapter.notifyDataSetChanged();
				} else {

					mAdapter = new WAFListAdapter(WAFINSIDEEntriesActivity.this, R.layout.buildings_list, mCursor,
							from, new int[] { R.id.buildingTitle,
							R.id.buildingArchitect, R.id.buildingDistance,
							R.id.buildingAddress, R.id.buildingHeaderImage }, WAFINSIDEEntriesActivity.this);
					// The last known location is given to the adapter, which displays it in the
					// distance column.
					mAdapter.setCoordinates(BuildingsManager.getInstance()
							.getLastLocation());
					WAFINSIDEEntriesActivity.this.setListAdapter(mAdapter);
					getListView().setOnScrollListener(new ListAdapterScrollListener(mAdapter));
				}

				// Puts the footer back from its "loading" state, which the footer click set.
				footerProgress.setVisibility(View.INVISIBLE);
				footerText.setText(R.string.lbl_list_load_more);

				// show the "load more" footer only while more pages remain
				if(WAF_INSIDE_Manager.getInstance().TOTAL_NUM_RECORDS > ((WAF_INSIDE_Manager.getInstance().PAGE_COUNT - 1) * WAF_INSIDE_Manager.RECORDS_PER_PAGE)){
					// For example, with TOTAL_NUM_RECORDS 45, PAGE_COUNT 3 and 20 records per
					// page, 45 > 40, so the footer stays; with TOTAL_NUM_RECORDS 40 it is removed.
					if(getListView().getFooterViewsCount() == 0){
						getListView().addFooterView(footerView, null, true);
					}
				}else{
					if(getListView().getFooterViewsCount() > 0){
						getListView().removeFooterView(footerView);
					}
				}
			}
		};

		// One-shot as well: closes the dialog opened by doFavourites once the favourite has changed.
		favouritesObserver = new ContentObserver(new Handler()){
			@Override
			public void onChange(boolean selfChange) {
				getContentResolver().unregisterContentObserver(favouritesObserver);
				if (favouriteDialog != null && favouriteDialog.isShowing()) {
					favouriteDialog.dismiss();
				}
			}
		};

		// These footer views are looked up before any request can fire the observer that uses
		// them.
		footerProgress = (ProgressBar)footerView.findViewById(R.id.footer_list_progressbar);
		footerText = (TextView)footerView.findViewById(R.id.footer_list_text);

		// A footer click asks for the page that `PAGE_COUNT` currently holds, without resetting
		// it, and shows the loading state until the observer fires.
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("WAF", "************ MORE CLICKED **************");

				footerText.setText(R.string.lbl_list_loading);
				footerProgress.setVisibility(View.VISIBLE);
				getContentResolver().registerContentObserver(WAFINSIDE_URI.CONTENT_URI, false, observer);
				mCursor = sendRequest();
				startManagingCursor(mCursor);
			}
		});
	}

	/**
	 * Builds a provider query. The projection holds only the theme name, the selection is a
	 * comma-joined list of parameter names, and the selection arguments hold the values in the
	 * same order. For example, without location this gives "PAGE,PERPAGE"-style names and
	 * arguments {PAGE_COUNT, RECORDS_PER_PAGE}. The provider's cursor is returned, but the
	 * observer replaces it.
	 */
	private Cursor sendRequest() {

		String distance = null;
		// The distance value is read only when at least one distance filter is set.
		if(FiltersManager.getInstance().getFilters(FiltersActivity.REQUEST_CODE_DISTANCE).size() > 0){
			distance = FiltersManager.getInstance()
					.getDistanceFilter(this);
		}
		// Records whether this request was made while logged in, for `onResume`.
		if(AuthenticationManager.getInstance().isLoggedIn()){
			requestedLogedIn  = true;
		}else{
			requestedLogedIn  = false;
		}
		// No distance filter, a distance of "100", or no known location sends no location
		// parameters.
		if(distance == null || distance.equals("100") || BuildingsManager.getInstance().getLastLocation() == null){
			return getContentResolver().query(WAFINSIDE_URI.CONTENT_URI, new String[]{mThemeTag == 0?"waf":"inside"}, new StringBuilder(
					Building.GET_REQUEST_COLUMNS.PAGE.getName())
					.append(",").append(
							Building.GET_REQUEST_COLUMNS.PERPAGE.getName()).toString(),
							new String[] { String.valueOf(WAF_INSIDE_Manager.getInstance().PAGE_COUNT), String.valueOf(WAF_INSIDE_Manager.RECORDS_PER_PAGE) }, 
							null);
		}else{
			// Longitude comes before latitude in both the names and the values.
			return getContentResolver().query(
					WAFINSIDE_URI.CONTENT_URI,
					new String[]{mThemeTag == 0?"waf":"inside"},
					new StringBuilder(Building.GET_REQUEST_COLUMNS.PAGE.getName())
					.append(",")
					.append(Building.GET_REQUEST_COLUMNS.PERPAGE.getName())
					.append(",")
					.append(Building.GET_REQUEST_COLUMNS.LONGITUDE
							.getName())
							.append(",")
							.append(Building.GET_REQUEST_COLUMNS.LATITUDE
									.getName())
									.append(",")
									.append(Building.GET_REQUEST_COLUMNS.DISTANCE
											.getName()).toString(), new String[] {
							String.valueOf(WAF_INSIDE_Manager.getInstance().PAGE_COUNT), String.valueOf(WAF_INSIDE_Manager.RECORDS_PER_PAGE), String.valueOf(BuildingsManager
									.getInstance().getLastLocation()
									.getLongitude()), String.valueOf(BuildingsManager
											.getInstance().getLastLocation()
											.getLatitude()), distance }, null);			
		}
	}

	/**
	 * Any showing dialog is dismissed before the activity goes away, and then the service is
	 * unbound.
	 */
	@Override
	protected void onDestroy() {
		if (buildingDialog != null && buildingDialog.isShowing()) {
			buildingDialog.dismiss();
		}

		if (favouriteDialog != null && favouriteDialog.isShowing()) {
			favouriteDialog.dismiss();
		}

		RestfulServiceHelper.getInstance().unbindService(this);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the profile with the row id passed as an int extra named `building_id`.
		Intent i = new Intent(this, BuildingProfileActivityV2.class);
		i.putExtra("building_id", (int) id);
		startActivity(i);
	}

	public void onFilterClick(View view) {
		Intent i = new Intent(this, FiltersActivity.class);
		startActivityForResult(i, REQUEST_CODE_FILTERS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// With filters applied, the list reloads from page one under a blocking dialog. `onResume`
		// runs after this and compares the filter state again.
		case REQUEST_CODE_FILTERS:
			if (resultCode == RESULT_OK) {
				if (FiltersManager.getInstance().hasFilters()) {

					buildingDialog = newBuildingDialog();
					buildingDialog.setMessage(getString(R.string.lbl_list_loading));
					buildingDialog.show();

					WAF_INSIDE_Manager.getInstance().PAGE_COUNT = 1;

					getContentResolver().registerContentObserver(WAFINSIDE_URI.CONTENT_URI, false, observer);
					mCursor = sendRequest();
					startManagingCursor(mCursor);

				}
			}
			break;

		// After a successful login, the favourite action stored by `onLoginRequired` is replayed.
		// Otherwise the rows are redrawn with their current state.
		case REQUEST_CODE_LOGIN:
			if (resultCode == RESULT_OK) {
				doFavourites(lastBuildingId, lastAddtoFav);
			}else{
				mAdapter.notifyDataSetChanged();
			}

			break;

		default:
			break;
		}
	}



	@Override
	public void handleError(Throwable e) {
		if (favouriteDialog != null && favouriteDialog.isShowing()) {
			favouriteDialog.dismiss();
		}

		if (buildingDialog != null && buildingDialog.isShowing()) {
			buildingDialog.dismiss();
		}

		e.printStackTrace();

		if(isRunning){
			// The message is chosen in this order: fixed text for connection errors, then the
			// cause's message, then the error's own message, then a generic message.
			if (e instanceof ConnectionException || e instanceof SocketException) {
				createAlertDialog("There are connection issues. Please try again later");
			} else if(e.getCause() != null && e.getCause().getMessage() != null){
				createAlertDialog(e.getCause().getMessage());
			}else if(e.getMessage() != null){
				createAlertDialog(e.getMessage());
			}else{
				createAlertDialog("An error occured. Please try again later");
			}
		}
	}

	/**
	 * Creates a new non-cancellable, indeterminate dialog and stores it in `buildingDialog` as
	 * well as returning it.
	 */
	private ProgressDialog newBuildingDialog() {
		buildingDialog = new ProgressDialog(this);
		buildingDialog.setIndeterminate(true);
		buildingDialog.setCancelable(false);
		return buildingDialog;
	}

	@Override
	public void onLoginRequired(long building, boolean addToFav) {
		lastBuildingId = building;
		lastAddtoFav = addToFav;
		if(AuthenticationManager.getInstance().login(this, REQUEST_CODE_LOGIN)){
			doFavourites(building, addToFav);
		}
	}

	private void doFavourites(long buildingId, boolean addToFav) {
		// The observer is registered before the manager call, so the favourite change that closes
		// the dialog is not missed.
		getContentResolver().registerContentObserver(FavouritesURI.CONTENT_URI, false, favouritesObserver);

		favouriteDialog = new ProgressDialog(this);
		favouriteDialog.setIndeterminate(true);
		favouriteDialog.setCancelable(false);

		if(addToFav){
			FavouritesManager.getInstance().addToFavourites(buildingId, this);
			favouriteDialog.setMessage(getString(R.string.lbl_building_add_favourites));
		}else{
			FavouritesManager.getInstance().removeFromFavourites(buildingId, this);
			favouriteDialog.setMessage(getString(R.string.lbl_building_remove_favourites));
		}

		favouriteDialog.show();

	}

	/**
	 * Shows a non-cancellable error alert whose single button only dismisses it.
	 */
	private void createAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setCancelable(false)
		.setTitle(R.string.exc_error)
		.setMessage(message)
		.setNeutralButton(R.string.exc_ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Pending favourite action, set by `onLoginRequired` and read back after `REQUEST_CODE_LOGIN`
	 * returns OK.
	 */
	public long lastBuildingId;
	public boolean lastAddtoFav;


	@Override
	public void onServiceStarted() {
		// Screens opened from this one bind again and call this too; only the first page request
		// is made here.
		if(mCursor == null){
			requestBuildings();
		}
	}

	/**
	 * Makes the first page request under the loading dialog, reusing a dialog that is already
	 * showing.
	 */
	private void requestBuildings(){
		if(buildingDialog == null || (buildingDialog != null && !buildingDialog.isShowing())){
			buildingDialog = newBuildingDialog();
			buildingDialog.setMessage(getString(R.string.lbl_list_loading));
			buildingDialog.show();
		}
		// Registered before the request is sent, so a quick answer is not missed.
		getContentResolver().registerContentObserver(WAFINSIDE_URI.CONTENT_URI, false, observer);
		mCursor = sendRequest();
		startManagingCursor(mCursor);
		// `mAdapter` is still null on the first call; the observer sets a listener with the real
		// adapter once it creates one.
		getListView().setOnScrollListener(new ListAdapterScrollListener(mAdapter));
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
		RestfulServiceHelper.getInstance().getListener().attach(this);

		// The filter icon switches to its active variant while any filter is set.
		if(mThemeTag == 0){
			((ImageButton)findViewById(R.id.action_bar_filter)).setImageDrawable(getResources().getDrawable(FiltersManager.getInstance().hasFilters()?R.drawable.filter_icon_waf_active:R.drawable.filter_icon_waf_normal));
		}else{
			((ImageButton)findViewById(R.id.action_bar_filter)).setImageDrawable(getResources().getDrawable(FiltersManager.getInstance().hasFilters()?R.drawable.filter_icon_inside_active:R.drawable.filter_icon_inside_normal));
		}

		// Four cases, based on the current filter state and `hadFilters`. Filters cleared since
		// last time: reload from page one. Still no filters: re-request only if the user has
		// logged in since the last request. Filters newly set: clear the profile flag and reload
		// from page one. Filters still set: no request.
		if(!FiltersManager.getInstance().isProfileFilter() && !FiltersManager.getInstance().hasFilters()){
			if(hadFilters){

				if(buildingDialog == null || (buildingDialog != null && !buildingDialog.isShowing())){
					buildingDialog = newBuildingDialog();
					buildingDialog.setMessage(getString(R.string.lbl_list_loading));
					buildingDialog.show();
				}

				WAF_INSIDE_Manager.getInstance().PAGE_COUNT = 1;

				Log.d("WAF", "************************ Have filters");
				getContentResolver().registerContentObserver(WAFINSIDE_URI.CONTENT_URI, false, observer);
				mCursor = sendRequest();
				startManagingCursor(mCursor);
			}else{
				if(AuthenticationManager.getInstance().isLoggedIn() && !requestedLogedIn){
					// `PAGE_COUNT` is stepped back by one before the same kind of request is sent
					// again with the new login state.
					WAF_INSIDE_Manager.getInstance().PAGE_COUNT = WAF_INSIDE_Manager.getInstance().PAGE_COUNT - 1;
					getContentResolver().registerContentObserver(WAFINSIDE_URI.CONTENT_URI, false, observer);
					mCursor = sendRequest();
					startManagingCursor(mCursor);
				}		
			}
			hadFilters = false;
		}else{
			if(!hadFilters){
				FiltersManager.getInstance().setProfileFilter(false);

				if(buildingDialog == null || (buildingDialog != null && !buildingDialog.isShowing())){
					buildingDialog = newBuildingDialog();
					buildingDialog.setMessage(getString(R.string.lbl_list_loading));
					buildingDialog.show();
				}

				WAF_INSIDE_Manager.getInstance().PAGE_COUNT = 1;
				getContentResolver().registerContentObserver(WAFINSIDE_URI.CONTENT_URI, false, observer);
				mCursor = sendRequest();
				startManagingCursor(mCursor);
			}
			hadFilters  = true;
		}

		// Rows are redrawn on every resume, so state changed on other screens shows up.
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}

	}	

	@Override
	protected void onPause() {
		isRunning = false;
		super.onPause();
	}

	private void applyTheme(){
		// Any tag other than 0 or 1 leaves the default theme.
		switch (mThemeTag) {

		case 0:
			setTheme(R.style.Theme_WAF);
			break;

		case 1:
			setTheme(R.style.Theme_INSIDE);
			break;
		}
	}

	public void onSearchClick(View v){
		onSearchRequested();
	}
}
