/*
 * Hosts the app's three tabs (buildings, nearby and collection) in a TabHost after initialising
 * the database connector. When the activity is launched with ACTION_SEARCH, the query is passed to
 * the buildings tab as the "search_keywords" extra. The tab host is kept in a public static field
 * that switchTab and the action bar handlers use. The filter button opens FiltersActivity for a
 * result, and every resume updates the filter icon from FiltersManager. On destroy, analytics data
 * is dispatched and the tracking session is stopped.
 */
package com.torbebex.buildings.activity.other;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;

import com.torbebex.buildings.CollectionTabActivity;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.browse.BuildingsTabActivity;
import com.torbebex.buildings.activity.filters.FiltersActivity;
import com.torbebex.buildings.activity.nearby.NearbyTabActivity;
import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.AnalyticsTrackerManager;
import com.torbebex.buildings.manager.FiltersManager;
import com.torbebex.buildings.utils.ScreenDetector;

/**
 * This is main activity for starting application. Its fist tab view switcher.
 */
public class MainActivity extends TabActivity {

	private static final int REQUEST_CODE_FILTERS = 1;
	/**
	 * Static, so it always points to the tab host of the most recently created MainActivity.
	 */
	public static TabHost tabHost;
	private String queryString;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		queryString = null;

		try {
			// On DBException the alert's OK button finishes the activity, but onCreate keeps
			// running and still builds the tabs.
			DBConnector.initialize(this);
		} catch (DBException de) {
			Log.e(getClass().getName(), de.getMessage(), de);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false).setTitle(R.string.exc_error)
					.setMessage(de.getLocalizedMessage())
					.setNeutralButton(R.string.exc_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							MainActivity.this.finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

		String queryAction = getIntent().getAction();

		// The query is only read on a search launch; otherwise queryString stays null and no extra
		// is added.
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			queryString = getIntent().getStringExtra(SearchManager.QUERY);
			Log.d("MainActivity", "Search string = " + queryString);
		}
		
		tabHost = getTabHost();
		final TabHost.TabSpec nearbyTabSpec, buildingsTabSpec, collectionTabSpec;
		nearbyTabSpec = tabHost.newTabSpec("nearby");
		buildingsTabSpec = tabHost.newTabSpec("buildings");
		collectionTabSpec = tabHost.newTabSpec("collection");

		ImageView nearbyImageView = new ImageView(this);
		// Each tab icon chooses between the large drawable (on tablets) and the regular one.
		if (ScreenDetector.isTablet(this)) {
			nearbyImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_tab_nearby_large));
		} else {
			nearbyImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_tab_nearby));
		}
		ImageView buildingsImageView = new ImageView(this);
		if (ScreenDetector.isTablet(this)) {
			buildingsImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_tab_buildings_large));
		} else {
			buildingsImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_tab_buildings));
		}
		ImageView collectionImageView = new ImageView(this);
		if (ScreenDetector.isTablet(this)) {
			collectionImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_tab_collection_large));
		} else {
			collectionImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_tab_collection));
		}

		nearbyTabSpec.setIndicator(nearbyImageView).setContent(new Intent(this, NearbyTabActivity.class));
        Intent buildingsIntent = new Intent(this, BuildingsTabActivity.class);
        if (queryString != null) {
            buildingsIntent.putExtra("search_keywords", queryString);
        }
		buildingsTabSpec.setIndicator(buildingsImageView).setContent(buildingsIntent);
		collectionTabSpec.setIndicator(collectionImageView).setContent(new Intent(this, CollectionTabActivity.class));

		// The add order fixes the tab indexes: buildings 0, nearby 1, collection 2, unlike the
		// order of the specs above. So setCurrentTab(0) opens buildings, and onHomeClick's
		// switchTab(1) opens nearby.
		tabHost.addTab(buildingsTabSpec);
		tabHost.addTab(nearbyTabSpec);
		tabHost.addTab(collectionTabSpec);
		tabHost.setCurrentTab(0);

	}

	/**
	 * tab is an index in add order; there is no range check here.
	 */
	public void switchTab(int tab) {
		tabHost.setCurrentTab(tab);
	}

	public void onHomeClick(View v) {
		switchTab(1);
	}

	public void onSearchClick(View v) {
		onSearchRequested();
	}
	
	public void onFilterClick(View v) {

		startActivityForResult(new Intent(this, FiltersActivity.class), REQUEST_CODE_FILTERS);
		// Called right after starting FiltersActivity, so the slide-down/slide-up animation
		// applies to that transition.
		overridePendingTransition(R.anim.anim_slide_down, R.anim.anim_slide_up);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// As after a programme tag on a profile, the current tab reloads on its resume even when it
		// had filters before.
		if (requestCode == REQUEST_CODE_FILTERS && resultCode == RESULT_OK && FiltersManager.getInstance().hasFilters())
			FiltersManager.getInstance().setProfileFilter(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		((ImageButton) findViewById(R.id.action_bar_filter)).setImageDrawable(this.getResources().getDrawable(
				FiltersManager.getInstance().hasFilters() ? R.drawable.icn_filter_selected : R.drawable.ic_btn_filter));
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sets a 32-bit RGBA window format once the window is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pending tracking data is dispatched before the session is stopped.
		AnalyticsTrackerManager.getInstance().dispatch();
		AnalyticsTrackerManager.getInstance().stopSession();
	}
}
