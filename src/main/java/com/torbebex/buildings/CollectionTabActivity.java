/*
 * Shows the signed-in user's favourite buildings as a paged list with a load-more footer, and
 * starts a login when nobody is signed in. Page queries go to the favourites content provider. A
 * content observer, registered by requestFavourites, reloads the list from FavouritesManager
 * whenever that URI is notified: it creates the adapter the first time and updates it after that.
 * onResume resets paging to page 1 and sends the first query, and the footer asks for further
 * pages. mCursor, mAdapter and requestSent are shared by these callbacks, and distances use either
 * the last known location or coordinates stored in preferences.
 */
package com.torbebex.buildings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbebex.buildings.activity.other.MainActivity;
import com.torbebex.buildings.activity.other.SettingsActivity;
import com.torbebex.buildings.activity.profile.BuildingProfileActivityV2;
import com.torbebex.buildings.connection.RestfulServiceHelper;
import com.torbebex.buildings.db.CollectionsListAdapter;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.BuildingsManager;
import com.torbebex.buildings.manager.FavouritesManager;
import com.torbebex.buildings.map.OBMapActivity;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.storage.BuildingsURI;
import com.torbebex.buildings.storage.FavouritesURI;
import com.torbebex.buildings.utils.ErrorHandlingInterface;
import com.torbebex.buildings.utils.ListAdapterScrollListener;
import com.torbebex.buildings.utils.UIUtils;
import com.torbebex.buildings.utils.exceptions.ConnectionException;
import com.torbebex.buildings.utils.exceptions.ServerException;

import java.net.SocketException;

/**
 * handleError is also called by the observer when reading favourites fails.
 */
public class CollectionTabActivity extends ListActivity implements
        ErrorHandlingInterface {

    private static final String TAG = CollectionTabActivity.class.getSimpleName();

    private CollectionsListAdapter mAdapter;

    private Criteria criteria;

    private ContentObserver observer;

    /**
     * Holds the cursor of the latest query or favourites read. onResume and the footer click
     * replace it and pass theirs to startManagingCursor, and the observer replaces it with the
     * reloaded favourites.
     */
    private Cursor mCursor;

    /**
     * Indeterminate dialog shown while favourites load, dismissed by the observer or by
     * handleError.
     */
    private ProgressDialog favouriteDialog;

    /**
     * Set true once onResume has queried page 1 while signed in, and false when a login is needed.
     * It decides whether requestFavourites builds the adapter itself.
     */
    private boolean requestSent;

    /**
     * Request code for the login screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_LOGIN = 20;

    private View footerView;

    private TextView footerText;

    private SharedPreferences settings;

    private boolean doLogIn;

    private LocationManager locationManager;

    private String provider;

    private ProgressBar footerProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection);

        Log.e(TAG, ".onCreate");

        doLogIn = true;
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        provider = locationManager.getBestProvider(criteria, true);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // At creation requestSent is still false. This call therefore only binds, registers the
        // observer and shows the dialog, and the first page is queried by onResume.
        if (AuthenticationManager.getInstance().isLoggedIn()) {
            requestFavourites();
        }

        // The footer is a clickable load-more item. The observer removes it once every record is
        // loaded and adds it back when more remain.
        footerView = View.inflate(this, R.layout.listview_footer_item, null);
        getListView().addFooterView(footerView, null, true);

        footerProgress = (ProgressBar) footerView.findViewById(R.id.footer_list_progressbar);
        footerText = (TextView) footerView.findViewById(R.id.footer_list_text);
        footerView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Log.i(TAG, "************ MORE CLICKED **************");
                footerText.setText(R.string.lbl_list_loading);
                footerProgress.setVisibility(View.VISIBLE);
                // Queries whatever page FavouritesManager.PAGE_COUNT now holds; this class only
                // ever sets that counter back to 1.
                mCursor = sendRequest();
                startManagingCursor(mCursor);

                // Also registers the same observer for the buildings URI, so notifications there
                // reload the list as well.
                getContentResolver().registerContentObserver(
                        BuildingsURI.CONTENT_URI, false, observer);

            }
        });
    }

    /**
     * Queries the favourites provider with no projection or sort order. The selection is the page
     * and per-page column names joined by a comma. The arguments are, in the same order, the
     * current page number and the page size.
     */
    private Cursor sendRequest() {
        return getContentResolver().query(
                FavouritesURI.CONTENT_URI,
                null,
                Building.GET_REQUEST_COLUMNS.PAGE.getName() + ","
                        + Building.GET_REQUEST_COLUMNS.PERPAGE.getName(),
                new String[] {
                        String.valueOf(FavouritesManager.getInstance().PAGE_COUNT),
                        String.valueOf(FavouritesManager.RECORDS_PER_PAGE) }, null);
    }

    /**
     * Binds to the RESTful service and, after onResume has queried, builds an adapter over page 1.
     * It then registers a fresh favourites observer and shows the loading dialog. It can be called
     * again after a login because the previous observer is unregistered first.
     */
    private void requestFavourites() {

        // Cursor columns are bound in order to the six row views below, for example TITLE to
        // buildingTitle and COVER_IMAGE_LIST to buildingCollections.
        final String[] from = new String[] { Building.BUILDING_CUR_COL.TITLE.getName(),
                Building.BUILDING_CUR_COL.ARCHITECT.getName(), Building.BUILDING_CUR_COL.COUNTRY_VAL.getName(),
                Building.BUILDING_CUR_COL.LOCATION.getName(), Building.BUILDING_CUR_COL.COVER_IMAGE_ID.getName(),
                Building.BUILDING_CUR_COL.COVER_IMAGE_LIST.getName() };

        RestfulServiceHelper.getInstance().getListener().attach(CollectionTabActivity.this);
        RestfulServiceHelper.getInstance().bindToService(CollectionTabActivity.this);

        // Only after onResume has sent a query is page 1 queried again here and an adapter built
        // over it.
        if (requestSent) {

            FavouritesManager.getInstance().PAGE_COUNT = 1;

            mCursor = sendRequest();
            startManagingCursor(mCursor);

            // create a new ListView adapter
            mAdapter = new CollectionsListAdapter(CollectionTabActivity.this,
                    R.layout.buildings_list, mCursor, from, new int[] {
                            R.id.buildingTitle, R.id.buildingArchitect, R.id.buildingDistance,
                            R.id.buildingAddress, R.id.buildingHeaderImage,
                            R.id.buildingCollections

                    });

            Location location = BuildingsManager.getInstance().getLastLocation();

            // With automatic location off, distances use the latitude and longitude stored as
            // strings in preferences. They are parsed as doubles, with 0.0 for a missing key.
            if (!settings.getBoolean("pref_key_auto_location", true)) {
                location = new Location(LocationManager.NETWORK_PROVIDER);
                location.setLatitude(Double.parseDouble(settings.getString(
                        "pref_key_latitude", "0.0")));
                location.setLongitude(Double.parseDouble(settings.getString(
                        "pref_key_longitude", "0.0")));
            }

            mAdapter.setCoordinates(location);

            setListAdapter(mAdapter);

            // register scroll listener for list
            getListView().setOnScrollListener(new ListAdapterScrollListener(mAdapter));

        }

        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // A call after a login replaces the observer, so the previous one stops listening.
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
        }
        // The Handler is created on the calling UI thread, so onChange runs there and may update
        // the views directly.
        observer = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, ".onChange");

                try {
                    // On DBException the error dialog is shown and mCursor keeps its previous
                    // cursor, which the code below still uses.
                    mCursor = FavouritesManager.getInstance().getFavourites();
                } catch (DBException e) {
                    handleError(e);
                }

                if (mAdapter != null) {

                    // Clears the flag that marks a location preference change; the location is
                    // recomputed below either way.
                    if (settings.getBoolean("location_pref_changed_collection", false)) {
                        // reset the location preference flag
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("location_pref_changed_collection", false);
                        editor.commit();
                    }

                    Location location = BuildingsManager.getInstance().getLastLocation();
                    if (!settings.getBoolean("pref_key_auto_location", true)) {
                        location = new Location(LocationManager.NETWORK_PROVIDER);
                        location.setLatitude(Double.parseDouble(settings.getString(
                                "pref_key_latitude", "0.0")));
                        location.setLongitude(Double.parseDouble(settings.getString(
                                "pref_key_longitude", "0.0")));
                    }

                    mAdapter.setCoordinates(location);

                    mAdapter.changeCursor(mCursor);

                    mAdapter.notifyDataSetChanged();
                } else {

                    // On the first notification there is no adapter yet, so one is created over
                    // the reloaded cursor and installed with its scroll listener.
                    mAdapter = new CollectionsListAdapter(CollectionTabActivity.this,
                            R.layout.buildings_list, mCursor, from, new int[] {
                                    R.id.buildingTitle, R.id.buildingArchitect,
                                    R.id.buildingDistance, R.id.buildingAddress,
                                    R.id.buildingHeaderImage, R.id.buildingCollections

                            });

                    // A new adapter starts from the last known location (0,0 when there is
                    // none), replaced by the stored one when auto location is off.
                    Location location = BuildingsManager.getInstance().getLastLocation();
                    if (location == null) {
                        // no previous location, create a new one
                        location = new Location(LocationManager.NETWORK_PROVIDER);
                    }

                    if (!settings.getBoolean("pref_key_auto_location", true)) {
                        location = new Location(LocationManager.NETWORK_PROVIDER);
                        location.setLatitude(Double.parseDouble(settings.getString(
                                "pref_key_latitude", "0.0")));
                        location.setLongitude(Double.parseDouble(settings.getString(
                                "pref_key_longitude", "0.0")));
                    }

                    mAdapter.setCoordinates(location);
                    setListAdapter(mAdapter);
                    // register scroll listener for list
                    getListView().setOnScrollListener(new ListAdapterScrollListener(mAdapter));
                }

                if (favouriteDialog != null && favouriteDialog.isShowing())
                    favouriteDialog.dismiss();
                footerProgress.setVisibility(View.INVISIBLE);
                footerText.setText(R.string.lbl_list_load_more);
                // The footer stays while records remain beyond the pages counted so far. If
                // RECORDS_PER_PAGE were 20 and PAGE_COUNT were 3, 45 records would keep it (45 >
                // 40), but 40 would remove it.
                if (FavouritesManager.getInstance().TOTAL_NUM_RECORDS > ((FavouritesManager
                        .getInstance().PAGE_COUNT - 1) * FavouritesManager.RECORDS_PER_PAGE)) {
                    if (getListView().getFooterViewsCount() == 0)
                        getListView().addFooterView(footerView);

                } else {
                    if (getListView().getFooterViewsCount() > 0)
                        getListView().removeFooterView(footerView);
                }
            }

        };

        // Registered without descendants, so only notifications for exactly this URI trigger
        // onChange.
        getContentResolver().registerContentObserver(FavouritesURI.CONTENT_URI, false, observer);

        // Each call creates a new dialog, and setCancelable lets the back key close it before any
        // data arrives.
        favouriteDialog = new ProgressDialog(CollectionTabActivity.this);
        favouriteDialog.setIndeterminate(true);
        favouriteDialog.setMessage("Loading...");
        favouriteDialog.setCancelable(true);

        favouriteDialog.show();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position,
            long id) {
        // The list row id is narrowed to int and passed as the building_id extra.
        Intent i = new Intent(CollectionTabActivity.this, BuildingProfileActivityV2.class);
        i.putExtra("building_id", (int) id);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.map_view:
                // The map is started with the section extra set to section_favourites.
                i = new Intent(this, OBMapActivity.class);
                i.putExtra("section", "section_favourites");
                startActivity(i);
                break;

            case R.id.settings:
                i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;

        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, ".onResume");
        AnalyticsTrackerManager.getInstance().trackPageView("/Favourites");
        // Re-attaches and binds on every resume, because onCreate does not run again when the user
        // returns to this tab.
        RestfulServiceHelper.getInstance().getListener().attach(CollectionTabActivity.this);
        RestfulServiceHelper.getInstance().bindToService(CollectionTabActivity.this);
        Log.e(TAG, ".onResume: Is logged in = " + AuthenticationManager.getInstance().isLoggedIn());
        if (AuthenticationManager.getInstance().isLoggedIn()) {

            // logged in since this tab was first shown to a guest: observe the list now
            if (observer == null) {
                requestFavourites();
            }
            if (favouriteDialog != null && !favouriteDialog.isShowing()) {
                favouriteDialog.show();
            }

            // Every resume restarts paging at page 1 and sends that page's query.
            FavouritesManager.getInstance().PAGE_COUNT = 1;

            mCursor = sendRequest();
            startManagingCursor(mCursor);

            requestSent = true;
            if (mAdapter != null) {
                // The adapter's coordinates are recomputed only when a location preference has
                // changed since the last refresh. Without a known location, an empty network
                // location is used.
                if (settings.getBoolean("location_pref_changed_collection", false)) {
                    // reset the location preference flag
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("location_pref_changed_collection", false);
                    editor.commit();

                    Location location = BuildingsManager.getInstance().getLastLocation();
                    if (location == null) {
                        // no previous location, create a new one
                        location = new Location(LocationManager.NETWORK_PROVIDER);
                    }

                    if (!settings.getBoolean("pref_key_auto_location", true)) {
                        location = new Location(LocationManager.NETWORK_PROVIDER);
                        location.setLatitude(Double.parseDouble(settings.getString(
                                "pref_key_latitude", "0.0")));
                        location.setLongitude(Double.parseDouble(settings.getString(
                                "pref_key_longitude", "0.0")));
                    }

                    mAdapter.setCoordinates(location);
                }
                mAdapter.notifyDataSetChanged();

            }
        }else {
            // Cleared so that requestFavourites, called after a successful login, does not query;
            // the next onResume sends the query instead.
            requestSent = false;
            // The outcome of this login is expected under REQUEST_CODE_LOGIN in onActivityResult.
            AuthenticationManager.getInstance().login(CollectionTabActivity.this, REQUEST_CODE_LOGIN);
        }

   }

    @Override
    protected void onDestroy() {
        // Unbinds and stops observing before super.onDestroy, while the activity is still a valid
        // context.
        RestfulServiceHelper.getInstance().unbindService(CollectionTabActivity.this);
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                // A successful login registers the observer. Any other result moves the parent to
                // tab index 1, so a guest is not left on this list.
                if (resultCode == RESULT_OK) {
                    requestFavourites();
                    doLogIn = false;
                } else {
                    switchTabInActivity(1);
                    doLogIn = true;
                }

                break;
        }
    }

    @Override
    public void handleError(Throwable e) {

        e.printStackTrace();
        if (favouriteDialog != null && favouriteDialog.isShowing())
            favouriteDialog.dismiss();

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(CollectionTabActivity.this);

        // The dialog is not cancelable, so the user must press the neutral button to close it.
        builder.setCancelable(false).setTitle(R.string.exc_error)
                .setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });

        // Connection, socket and server failures get a fixed connection message. Other errors show
        // the cause's message first, then the exception's own message, then a generic text. For
        // example, a DBException wrapping an exception that has a message shows that inner
        // message.
        if (e instanceof ConnectionException || e instanceof SocketException
                || e instanceof ServerException) {
            builder.setMessage("There are connection issues. Please try again later");
        } else {
            if ((e.getCause() != null) && (e.getCause().getMessage() != null)) {
                builder.setMessage(e.getCause().getMessage());
            } else if (e.getMessage() != null) {
                builder.setMessage(e.getMessage());
            } else {
                builder.setMessage("An error occured. Please try again later");
            }
        }

        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    protected void onPause() {
        super.onPause();
        doLogIn = true;
    }

    public void switchTabInActivity(int indexTabToSwitchTo) {
        // Assumes this activity runs as a tab inside MainActivity, since the parent is cast to it.
        MainActivity parentActivity = (MainActivity) getParent();
        parentActivity.switchTab(indexTabToSwitchTo);
    }

    /**
     * Has the public View-parameter signature that a layout onClick attribute needs;
     * UIUtils.goHome does the navigation.
     */
    public void onHomeClick(View view) {
        UIUtils.goHome(this);

    }
}
