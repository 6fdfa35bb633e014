/*
 * Binds each building row of a search cursor into a list item that shows title, architect,
 * address, distance from a given location, a favourite checkbox and a cover image. newView
 * inflates the item layout and caches its child views in a BuildingsViewHolder tag, and bindView
 * fills that holder each time a row is shown or recycled. Column indexes are looked up once in the
 * constructor from the first cursor, so cursors passed in later through changeCursor must share
 * its column layout. setCoordinates supplies the origin for distances, the units preference is
 * read again on every bind, and favourite toggles go to the LoginInterface.
 */
package com.torbebex.buildings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbebex.buildings.connection.ImageLoader;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.LoginInterface;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.utils.AbstractListAdapter;
import com.torbebex.buildings.utils.Distance;
import com.torbebex.buildings.utils.ImageFetcher;

public class SearchListAdapter extends AbstractListAdapter {

	/**
	 * The Constant TYPE_BUILDING_ITEM.
	 */
	public static final int TYPE_BUILDING_ITEM = 0;
	/**
	 * The Constant TYPE_FEATURED.
	 */
	public static final int TYPE_FEATURED = 1;

	/** The Constant TAG. */
	private static final String TAG = SearchListAdapter.class.getSimpleName();

	/** The location. */
	private Location location;

	/** The m flinging. */
	public boolean mFlinging;

	/** The favourite dialog. */
	private ProgressDialog favouriteDialog;

	/**
	 * The cursor must not be null, since column indexes are read from it here.
	 */
	public SearchListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, LoginInterface loginInterface) {
		super(context, layout, c, from, to);
		Log.d(TAG, ".SearchListAdapter");

		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		mLoader = new ImageLoader(this, context);
		imageFetcher = new ImageFetcher(context);
		mContext = context;
		this.loginInterface = loginInterface;

		// Precalculate the indexes
		mTitleIndex = c
				.getColumnIndex(Building.BUILDING_CUR_COL.TITLE.getName());
		mArchitectIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.ARCHITECT
				.getName());
		mCountryIndex = c
				.getColumnIndex(Building.BUILDING_CUR_COL.COUNTRY_VAL.getName());
		mAddressIndex = c.getColumnIndex(Building.BUILDING_CUR_COL.LOCATION
				.getName());
		mCoverImageIdIndex = c
				.getColumnIndex(Building.BUILDING_CUR_COL.COVER_IMAGE_ID
						.getName());
		mCoverImageListIndex = c
				.getColumnIndex(Building.BUILDING_CUR_COL.COVER_IMAGE_LIST
						.getName());
		mIsFavouriteIndex = c
				.getColumnIndex(Building.BUILDING_CUR_COL.IS_FAVOURITE
						.getName());

		favouritesObserver = new ContentObserver(new Handler()) {
			public void onChange(boolean selfChange) {
				if (favouriteDialog != null && favouriteDialog.isShowing()) {
					favouriteDialog.dismiss();
				}
			}
		};
		
		// The default shared preferences hold the distance unit under pref_key_units; any value
		// other than kilometers, including the mi default, shows miles.
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		distanceUnit = settings.getString("pref_key_units", "mi");
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final BuildingsViewHolder holder = (BuildingsViewHolder) view.getTag();
		holder.title.setText(cursor.getString(mTitleIndex));
		holder.architect.setText(cursor.getString(mArchitectIndex));

		// Copying the origin and overwriting latitude and longitude gives a Location at the row's
		// coordinates; setCoordinates must have been called with a non-null location first.
		Location buildingLocation = new Location(location);
		buildingLocation.setLatitude(cursor.getDouble(cursor
				.getColumnIndex(Building.BUILDING_CUR_COL.LAT.getName())));
		buildingLocation.setLongitude(cursor.getDouble(cursor
				.getColumnIndex(Building.BUILDING_CUR_COL.LON.getName())));
		
		// Read again on each bind, so a unit changed in settings shows on the next redraw without
		// rebuilding the adapter.
		distanceUnit = settings.getString("pref_key_units", "mi");
		
		
		// kilometers selects mode 0 of Distance.calculateDistance and a km suffix; anything else
		// selects mode 1 and miles. A distance of 3.14159 prints as 3.14 km, using the default
		// locale's decimal separator.
		if(distanceUnit.equals("kilometers") )
		{
			holder.distance.setText(String.format("%.2f",Distance.calculateDistance(location,
					buildingLocation,0)) +" "+"km");	
		}
		else
		{
		holder.distance.setText(String.format("%.2f",Distance.calculateDistance(location,
				buildingLocation,1)) +" "+"miles");
		}
		
		
		
		holder.address.setText(cursor.getString(mAddressIndex));

		// The listener is removed before setChecked; otherwise setting a recycled row's state
		// would call onLoginRequired as if the user had tapped it.
		holder.is_favourite.setOnCheckedChangeListener(null);
		// Logged-out users always see an unchecked box; logged-in users see it checked only when
		// IS_FAVOURITE holds 1.
		if (AuthenticationManager.getInstance().isLoggedIn()) {
			holder.is_favourite.setChecked(cursor.getInt(mIsFavouriteIndex) == 1);
		} else {
			holder.is_favourite.setChecked(false);
		}
		final long building_id = cursor.getLong(cursor
				.getColumnIndex(Building.BUILDING_CUR_COL.ID.getName()));
		holder.is_favourite
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Every user toggle goes to the LoginInterface with the new state, and
						// SearchActivity may ask for login before applying it.
						loginInterface.onLoginRequired(building_id, isChecked);
					}
				});

		Log.d(TAG,
				".bindView():ImageForURL:"
						+ cursor.getString(mCoverImageListIndex));
		holder.headerImage.setTag(cursor.getString(mCoverImageListIndex));
		// The cover URL, also set as the view's tag, goes to the fetcher with the fling state at
		// bind time.
		imageFetcher
				.DisplayImage(cursor.getString(mCoverImageListIndex),
						(Activity) this.mContext, holder.headerImage,
						holder.progressBar, mFlinging);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates buildings_list_item rather than the layout given to the constructor, and stores
		// the holder that bindView reads as the view's tag.
		final View view = mInflater.inflate(R.layout.buildings_list_item,
				parent, false);
		final BuildingsViewHolder holder = new BuildingsViewHolder();

		holder.title = (TextView) view.findViewById(R.id.buildingTitle);
		holder.architect = (TextView) view.findViewById(R.id.buildingArchitect);
		holder.is_favourite = (CheckBox) view
				.findViewById(R.id.buildingCollections);
		holder.distance = (TextView) view.findViewById(R.id.buildingDistance);
		holder.address = (TextView) view.findViewById(R.id.buildingAddress);
		holder.headerImage = (ImageView) view
				.findViewById(R.id.buildingHeaderImage);
		holder.progressBar = (ProgressBar) view
				.findViewById(R.id.buildings_list_progressbar);
		view.setTag(holder);

		return view;
	}

	/**
	 * Gets the loader.
	 * 
	 * @return the loader
	 */
	public ImageLoader getLoader() {
		return mLoader;
	}

	/**
	 * Caches one list item's child views so bindView does not call findViewById on every bind.
	 */
	private final class BuildingsViewHolder {

		public TextView title;
		public TextView architect;
		public CheckBox is_favourite;
		public TextView distance;
		public TextView address;
		public ImageView headerImage;
		public ProgressBar progressBar;

	}

	/**
	 * Sets the coordinates.
	 * 
	 * @param location
	 *            the new coordinates
	 */
	public void setCoordinates(Location location) {
		this.location = location;
	}

	/**
	 * Gets the context.
	 * 
	 * @return the context
	 */
	public Context getContext() {
		return mContext;
	}

	public void scrollIdle(AbsListView view) {
		// Rebinding the visible rows once scrolling stops requests their images again with the
		// current fling flag.
		notifyDataSetChanged();
	}

	public void setScrollStatus(boolean scroll) {
		this.mFlinging = scroll;
	}

	/** The mLoader. */
	private ImageLoader mLoader = null;

	/** The mContext. */
	private Context mContext = null;

	/** The mInflater. */
	private final LayoutInflater mInflater;

	/** The mTitle index. */
	private final int mTitleIndex;

	/** The mArchitect index. */
	private final int mArchitectIndex;

	/** The mCountry index. */
	private final int mCountryIndex;

	/** The mAddress index. */
	private final int mAddressIndex;

	/** The mCoverImageId index. */
	private final int mCoverImageIdIndex;

	/** The mCoverImageList index. */
	private final int mCoverImageListIndex;

	/** The mIsFavourite index. */
	private final int mIsFavouriteIndex;

	/** The observer. */
	private ContentObserver favouritesObserver;

	/** The login interface. */
	private LoginInterface loginInterface;

	/** The image fetcher. */
	private ImageFetcher imageFetcher;
	
	private SharedPreferences settings;
	
	private String distanceUnit;

}
