/*
 * Binds a cursor of buildings to list rows and, when no filters are active and the cursor is not
 * empty, puts a header of up to ten featured buildings above them. newView inflates a row and
 * caches its child views in a holder, bindView fills that holder from the current cursor row, and
 * getView sends position 0 to the header and shifts every other position back by one before
 * handing it to the superclass. getCount, getItem and getItemId apply the same shift, each keyed
 * on the filter state read at the moment of the call. The caller supplies the user's location
 * through setCoordinates and the featured rows through setFeaturedCursor. Images are requested
 * from ImageFetcher with the current fling flag, and scrollIdle rebinds the visible rows once
 * scrolling stops.
 */
package com.torbebex.buildings.activity.browse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.profile.BuildingProfileActivityV2;
import com.torbebex.buildings.connection.ImageLoader;
import com.torbebex.buildings.manager.AuthenticationManager;
import com.torbebex.buildings.manager.FiltersManager;
import com.torbebex.buildings.manager.LoginInterface;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.utils.AbstractListAdapter;
import com.torbebex.buildings.utils.Distance;
import com.torbebex.buildings.utils.ImageFetcher;

/**
 * <p>
 * List adapter for buildings. When no filters are active, the first row is a
 * featured buildings header and the building rows are shifted by one.
 * </p>
 * 
 * <p>
 * Images are loaded asynchronously on scroll. Since the list items can be
 * recycled anytime, the image URL is set as tag on the image view.
 * </p>
 * 
 */
public class BuildingsListAdapter extends AbstractListAdapter {

    /**
     * Child views of one building row, found once in newView and stored as the row's tag so that
     * bindView can refill a recycled row without searching the view tree again.
     */
    private final class BuildingsViewHolder {

        public TextView title;
        public TextView architect;
        /**
         * Shows the favourite state of the row's building and forwards the user's taps to
         * loginInterface.
         */
        public CheckBox is_favourite;
        public TextView distance;
        public TextView address;
        /**
         * Carries the cover image URL as its tag, so the image loader can tell whether a recycled
         * view still wants the image it is loading.
         */
        public ImageView headerImage;
        public ProgressBar progressBar;
    }

    /**
     * View type ids returned by getItemViewType; Android requires them to lie in
     * 0..getViewTypeCount()-1. The value 0 is also reused as the position of the featured header
     * in getItemViewType's switch.
     */
    public static final int TYPE_BUILDING_ITEM = 0;
    public static final int TYPE_FEATURED = 1;

    private static final String TAG = BuildingsListAdapter.class.getSimpleName();

    /**
     * Column indexes looked up once from the constructor's cursor. Each is -1 when that column is
     * absent, and they stay valid only for later cursors with the same column layout.
     */
    private final int mTitleIndex;
    private final int mArchitectIndex;
    private final int mCountryIndex;
    private final int mAddressIndex;
    private final int mCoverImageIdIndex;
    private final int mCoverImageListIndex;
    private final int mIsFavouriteIndex;

    /**
     * Rows for the featured header; null until setFeaturedCursor is called, and while null the
     * header keeps its inflated contents.
     */
    private Cursor featuredCursor;
    /**
     * Origin for every distance shown in bindView; null until setCoordinates is called.
     */
    private Location location;

    private ImageLoader mLoader = null;
    private Context mContext = null;
    private LoginInterface loginInterface;
    private ImageFetcher imageFetcher;
    /**
     * On any change it reports, the observer dismisses favouriteDialog if that dialog exists and
     * is showing.
     */
    private ContentObserver favouritesObserver;
    private ProgressDialog favouriteDialog;

    /**
     * True while the list is flinging, set through setScrollStatus and passed to each image
     * request made in bindView.
     */
    public boolean mFlinging = false;

    /**
     * distanceUnit holds the last value read from the "pref_key_units" preference, with "mi" when
     * unset.
     */
    private SharedPreferences settings;
    private String distanceUnit;

    /** Layout Inflater object to inflate rows. */
    private final LayoutInflater mInflater;

    /**
     * pCursor must be non-null because the column indexes are read from it immediately. pContext
     * should be an Activity, since every image request casts mContext to Activity.
     */
    public BuildingsListAdapter(Context pContext, int pLayout,
            Cursor pCursor, String[] pFrom, int[] pTo, LoginInterface loginInterface) {

        super(pContext, pLayout, pCursor, pFrom, pTo);
        Log.d(TAG, ".BuildingsListAdapter");

        mInflater = LayoutInflater.from(pContext);

        mLoader = new ImageLoader(this, pContext);

        imageFetcher = new ImageFetcher(pContext);
        mContext = pContext;
        this.loginInterface = loginInterface;

        mTitleIndex = pCursor.getColumnIndex(Building.BUILDING_CUR_COL.TITLE.getName());
        mArchitectIndex = pCursor.getColumnIndex(Building.BUILDING_CUR_COL.ARCHITECT.getName());
        mCountryIndex = pCursor.getColumnIndex(Building.BUILDING_CUR_COL.COUNTRY_VAL.getName());
        mAddressIndex = pCursor.getColumnIndex(Building.BUILDING_CUR_COL.LOCATION.getName());
        mCoverImageIdIndex = pCursor.getColumnIndex(Building.BUILDING_CUR_COL.COVER_IMAGE_ID.getName());
        mCoverImageListIndex = pCursor.getColumnIndex(Building.BUILDING_CUR_COL.COVER_IMAGE_LIST.getName());
        mIsFavouriteIndex = pCursor.getColumnIndex(Building.BUILDING_CUR_COL.IS_FAVOURITE.getName());

        // A Handler built with no arguments binds to the current thread's Looper, so the
        // constructor must run on a thread that has one (normally the UI thread), and onChange
        // then runs on that thread.
        favouritesObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // The isShowing check keeps a change notification that arrives when no dialog is
                // open from doing anything.
                if(favouriteDialog != null && favouriteDialog.isShowing())
                    favouriteDialog.dismiss();
            }
        };

        settings = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Read here so the field holds a value from construction on; bindView reads it again for
        // every row.
        distanceUnit = settings.getString("pref_key_units", "mi");

    };

    /**
     * Fills a row from the cursor's current position: title, architect, distance from the stored
     * location, address, favourite checkbox and cover image.
     */
    @Override
    public void bindView(View pView, Context pContext, Cursor pCursor) {
        // Retrieve the view holder set in newView
        BuildingsViewHolder viewHolder = (BuildingsViewHolder) pView.getTag();


        // Setting the data for the corresponding view

        String title = pCursor.getString(mTitleIndex);

        // A missing or blank title or the literal text "null" shows as an empty title.
        if(title != null && title.length() > 0 && !title.equals("null"))
            viewHolder.title.setText(pCursor.getString(mTitleIndex));
        else
            viewHolder.title.setText("");

        // Unlike the title, the architect is shown as stored, with no blank or "null" check.
        viewHolder.architect.setText(pCursor.getString(mArchitectIndex));

        // The Location copy constructor takes all fields of the current location, and only
        // latitude and longitude are then replaced with the building's. setCoordinates must
        // therefore have been given a non-null location before any row is bound.
        Location buildingLocation = new Location(location);
        buildingLocation.setLatitude(pCursor.getDouble(pCursor.getColumnIndex(Building.BUILDING_CUR_COL.LAT.getName())));
        buildingLocation.setLongitude(pCursor.getDouble(pCursor.getColumnIndex(Building.BUILDING_CUR_COL.LON.getName())));

        // Read again on every bind, so a unit changed in settings shows up on rows bound after the
        // change, without recreating the adapter.
        distanceUnit = settings.getString("pref_key_units", "mi");

        // Only the exact value "kilometers" selects kilometres; the default "mi" and any other
        // value fall through to miles. For example, a distance of 3.14159 with "kilometers" shows
        // as "3.14 km". String.format without a Locale uses the device default, so the decimal
        // separator can be a comma.
        if(distanceUnit.equals("kilometers")) {
            viewHolder.distance.setText(
                    String.format("%.2f", Distance.calculateDistance(location, buildingLocation, 0)) + " km");
        }
        else {
            viewHolder.distance.setText(
                    String.format("%.2f", Distance.calculateDistance(location, buildingLocation, 1)) + " miles");
        }

        viewHolder.address.setText(pCursor.getString(mAddressIndex));

        // The listener is removed before setChecked, so the programmatic state change on a
        // recycled row does not reach onLoginRequired with the previous building's id.
        viewHolder.is_favourite.setOnCheckedChangeListener(null);

        // A logged-out user always sees an unchecked box. When logged in, only a stored value of
        // exactly 1 checks it.
        if(AuthenticationManager.getInstance().isLoggedIn()) {
            viewHolder.is_favourite.setChecked(pCursor.getInt(mIsFavouriteIndex) == 1);
        } else {
            viewHolder.is_favourite.setChecked(false);
        }
        
        // Read on every bind and captured by the new listener below, so a recycled checkbox always
        // reports the building it currently shows.
        final long building_id = pCursor.getLong(pCursor.getColumnIndex(Building.BUILDING_CUR_COL.ID.getName()));

        viewHolder.is_favourite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both checking and unchecking are forwarded with the new state. The adapter
                // itself neither stores the change nor reverts the checkbox.
                loginInterface.onLoginRequired(building_id, isChecked);
            }
        });

        Log.d(TAG, ".bindView():ImageForURL:"+pCursor.getString(mCoverImageListIndex));

        //Set image URL as tag
        viewHolder.headerImage.setTag(pCursor.getString(mCoverImageListIndex));

        // Every image call casts the context to Activity, so the adapter must be created with an
        // Activity context.
        imageFetcher.DisplayImage(pCursor.getString(mCoverImageListIndex), (Activity) mContext, viewHolder.headerImage, viewHolder.progressBar, mFlinging);

    }

    /**
     * Inflates a building row without attaching it to the parent, which the list does itself, and
     * builds its view holder. bindView relies on the tag set here.
     */
    @Override
    public View newView(Context pContext, Cursor pCursor, ViewGroup parent) {
        // Inflating layout from xml
        View view = mInflater.inflate(R.layout.buildings_list_item, parent, false);
        // Set the view holder for future use
        final BuildingsViewHolder viewHolder = new BuildingsViewHolder();

        viewHolder.title = (TextView) view.findViewById(R.id.buildingTitle);
        viewHolder.architect = (TextView) view.findViewById(R.id.buildingArchitect);
        viewHolder.is_favourite = (CheckBox) view.findViewById(R.id.buildingCollections);
        viewHolder.distance = (TextView) view.findViewById(R.id.buildingDistance);
        viewHolder.address = (TextView) view.findViewById(R.id.buildingAddress);
        viewHolder.headerImage = (ImageView) view.findViewById(R.id.buildingHeaderImage);
        viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.buildings_list_progressbar);

        view.setTag(viewHolder);
        return view;

    }



    /**
     * Rebinds every visible row once scrolling stops, so images requested while mFlinging was true
     * are requested again with the flag off.
     */
    @Override
    public void scrollIdle(AbsListView pView) {
        this.notifyDataSetChanged();
    }

    @Override
    public void setScrollStatus(boolean pStatus) {
        // Called with true when a fling starts and false when it ends; only image requests made
        // after the call see the new value.
        this.mFlinging = pStatus;

    }

    // Return the ImageLoader Object
    public ImageLoader getLoader() {
        // The ImageLoader created in the constructor with this adapter and context; getDrawable
        // uses it for featured images.
        return mLoader;
    }

    /**
     * Return context from the adapter
     *
     * @return
     */

    public Context getContext() {
        return mContext;
    }

    /*
     * getViewType returns type of item view based on position
     */
    @Override
    public int getItemViewType(int pPosition) {
        // With no filters, position 0 is the featured header and every other position is a
        // building row. For example, position 0 gives 1 and position 4 gives 0. With filters
        // active, every position is a building row.
        int viewType = 0;

        if (!FiltersManager.getInstance().hasFilters()) {
            switch(pPosition) {
                case TYPE_BUILDING_ITEM: viewType = TYPE_FEATURED; break;
                default: viewType = TYPE_BUILDING_ITEM; break;
            }
        }
        return viewType;
    }

    /*
     * getViewTypeCount returns number of view an adapter has
     */
    @Override
    public int getViewTypeCount() {
        // Two types make the list recycle header views and building rows separately, so a header
        // view is never handed to bindView as a building row.
        return 2;
    }

    /*
     * getCount returns number of entries in the list
     */
    @Override
    public int getCount() {
        // Adds one slot for the header when no filters are active. For example, 5 cursor rows give
        // 6 without filters and 5 with them.
        int count = super.getCount();

        // An empty cursor stays at 0 even without filters, so an empty list shows no featured
        // header either.
        if(count == 0)
            count += 0;
        else if(!FiltersManager.getInstance().hasFilters())
            count += 1;

        return count;
    }

    /*
     * getView return a view based on position Position is to used to retrieve
     * information from cursor
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        // Position 0 builds the featured header here; every other position goes to the superclass,
        // which calls newView and bindView with a cursor row index.
        int viewType = getItemViewType(pPosition);
        View view = null;

        if (viewType == TYPE_FEATURED) {
            // A header is inflated only when no recycled header is offered. A recycled one is
            // refilled in place, and its child views are looked up again on every call.
            if (pConvertView == null) {

                LayoutInflater inflater = LayoutInflater.from(mContext);
                pConvertView = inflater.inflate(R.layout.featured_buildings,
                        pParent, false);

            }

            // The header layout has ten fixed slots, each made of a title, an image, a progress
            // bar and a clickable container.
            TextView title1 = (TextView) pConvertView
                    .findViewById(R.id.featured_building_title1);
            ImageView image1 = (ImageView) pConvertView
                    .findViewById(R.id.featured_building_image1);
            final ProgressBar progress1 = (ProgressBar) pConvertView
                    .findViewById(R.id.featured_progressbar1);
            final LinearLayout layout1 = (LinearLayout) pConvertView
                    .findViewById(R.id.featured_layout_1);

            TextView title2 = (TextView) pConvertView
                    .findViewById(R.id.featured_building_title2);
            ImageView image2 = (ImageView) pConvertView.findViewById(R.id.featured_building_image2);

            final ProgressBar progress2 = (ProgressBar) pConvertView
                    .findViewById(R.id.featured_progressbar2);
            final LinearLayout layout2 = (LinearLayout) pConvertView
                    .findViewById(R.id.featured_layout_2);

            TextView title3 = (TextView) pConvertView
                    .findViewById(R.id.featured_building_title3);
            ImageView image3 = (ImageView) pConvertView
                    .findViewById(R.id.featured_building_image3);
            final ProgressBar progress3 = (ProgressBar) pConvertView
                    .findViewById(R.id.featured_progressbar3);
            final LinearLayout layout3 = (LinearLayout) pConvertView
                    .findViewById(R.id.featured_layout_3);

            TextView title4 = (TextView) pConvertView
                    .findViewById(R.id.featured_building_title4);
            ImageView image4 = (ImageView) pConvertView
                    .findViewById(R.id.featured_building_image4);
            final ProgressBar progress4 = (ProgressBar) pConvertView
                    .findViewById(R.id.featured_progressbar4);
            final LinearLayout layout4 = (LinearLayout) pConvertView
                    .findViewById(R.id.featured_layout_4);

            TextView title5 = (TextView) pConvertView
                    .findViewById(R.id.featured_building_title5);
            ImageView image5 = (ImageView) pConvertView
                    .findViewById(R.id.featured_building_image5);
            final ProgressBar progress5 = (ProgressBar) pConvertView
                    .findViewById(R.id.featured_progressbar5);
            final LinearLayout layout5 = (LinearLayout) pConvertView
                    .findViewById(R.id.featured_layout_5);

            TextView title6 = (TextView) pConvertView
                    .findViewById(R.id.featured_building_title6);
            ImageView image6 = (ImageView) pConvertView
                    .findViewById(R.id.featured_building_image6);
            final ProgressBar progress6 = (ProgressBar) pConvertView
                    .findViewById(R.id.featured_progressbar6);
            final LinearLayout layout6 = (LinearLayout) pConvertView
                    .findViewById(R.id.featured_layout_6);

            TextView title7 = (TextView) pConvertView
                    .findViewById(R.id.featured_building_title7);
            ImageView image7 = (ImageView) pConvertView
                    .findViewById(R.id.featured_building_image7);
            final ProgressBar progress7 = (ProgressBar) pConvertView
                    .findViewById(R.id.featured_progressbar7);
            final LinearLayout layout7 = (LinearLayout) pConvertView
                    .findViewById(R.id.featured_layout_7);

            TextView title8 = (TextView) pConvertView
                    .findViewById(R.id.featured_building_title8);
            ImageView image8 = (ImageView) pConvertView
                    .findViewById(R.id.featured_building_image8);
            final ProgressBar progress8 = (ProgressBar) pConvertView
                    .findViewById(R.id.featured_progressbar8);
            final LinearLayout layout8 = (LinearLayout) pConvertView
                    .findViewById(R.id.featured_layout_8);

            TextView title9 = (TextView) pConvertView
                    .findViewById(R.id.featured_building_title9);
            ImageView image9 = (ImageView) pConvertView
                    .findViewById(R.id.featured_building_image9);
            final ProgressBar progress9 = (ProgressBar) pConvertView
                    .findViewById(R.id.featured_progressbar9);
            final LinearLayout layout9 = (LinearLayout) pConvertView
                    .findViewById(R.id.featured_layout_9);

            TextView title10 = (TextView) pConvertView
                    .findViewById(R.id.featured_building_title10);
            ImageView image10 = (ImageView) pConvertView
                    .findViewById(R.id.featured_building_image10);
            final ProgressBar progress10 = (ProgressBar) pConvertView
                    .findViewById(R.id.featured_progressbar10);
            final LinearLayout layout10 = (LinearLayout) pConvertView
                    .findViewById(R.id.featured_layout_10);

            // Rewinds the featured cursor on each call, because the slots below are filled by
            // stepping forward one row at a time.
            if (featuredCursor != null) {//Check for the cursor and move to first
                featuredCursor.moveToFirst();

                // An empty featured cursor leaves all ten slots as they are.
                if (featuredCursor != null && featuredCursor.getCount() >= 1) {

                    int count = featuredCursor.getCount();

                    featuredCursor.moveToFirst();
                    // Both indexes are looked up once and used for every slot, since all slots
                    // read the same cursor.
                    int titleIndex = featuredCursor.getColumnIndex(Building.BUILDING_CUR_COL.TITLE.getName());
                    int imageURLIndex = featuredCursor.getColumnIndex(Building.BUILDING_CUR_COL.COVER_IMAGE_FEATURED.getName());
                    title1.setText(featuredCursor.getString(titleIndex));

                    // Read as an int and copied into a final local, so the click listener keeps
                    // this slot's id after the cursor moves on.
                    final int buildingId1 = featuredCursor.getInt(featuredCursor.getColumnIndex(Building.BUILDING_CUR_COL.BUILDING_ID.getName()));

                    layout1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Clicking a slot opens BuildingProfileActivityV2 with that building's
                            // id in the "building_id" extra.
                            Intent i = new Intent(mContext, BuildingProfileActivityV2.class);
                            i.putExtra("building_id", buildingId1);
                            context.startActivity(i);
                        }
                    });

                    // The URL is set as the tag before the request, as for building rows. The
                    // first two slots always pass false as the fling flag.
                    image1.setTag(featuredCursor.getString(imageURLIndex));
                    imageFetcher.DisplayImage(featuredCursor.getString(imageURLIndex), (Activity) mContext, image1, progress1, false);

                    // Each further block advances the cursor by one row and fills the next slot
                    // only when the cursor has that many rows. For example, a count of 3 fills
                    // slots 1 to 3 and leaves slots 4 to 10 untouched. Rows past the tenth are
                    // never read.
                    if (count >= 2) {
                        featuredCursor.moveToNext();
                        title2.setText(featuredCursor.getString(titleIndex));

                        final int buildingId2 = featuredCursor.getInt(featuredCursor.getColumnIndex(Building.BUILDING_CUR_COL.BUILDING_ID.getName()));

                        layout2.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(mContext, BuildingProfileActivityV2.class);
                                i.putExtra("building_id", buildingId2);
                                context.startActivity(i);

                            }
                        });


                        image2.setTag(featuredCursor
                                .getString(imageURLIndex));
                        imageFetcher
                                .DisplayImage(
                                        featuredCursor
                                                .getString(imageURLIndex),
                                        (Activity) mContext,
                                        image2,
                                        progress2,
                                        false);
                    }

                    if (count >= 3) {
                        featuredCursor.moveToNext();
                        title3.setText(featuredCursor.getString(titleIndex));

                        final int buildingId3 = featuredCursor.getInt(featuredCursor.getColumnIndex(Building.BUILDING_CUR_COL.BUILDING_ID.getName()));

                        layout3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(mContext, BuildingProfileActivityV2.class);
                                i.putExtra("building_id", buildingId3);
                                context.startActivity(i);

                            }
                        });


                        image3.setTag(featuredCursor.getString(imageURLIndex));
                        // From the third slot on, images are requested with the current value of
                        // mFlinging.
                        imageFetcher
                                .DisplayImage(
                                        featuredCursor.getString(imageURLIndex),
                                        (Activity) mContext,
                                        image3, progress3,
                                        mFlinging);
                    }

                    if (count >= 4) {
                        featuredCursor.moveToNext();

                        // Here the id and click listener are set before the title. The order does
                        // not matter, because the cursor does not move between these reads.
                        final int buildingId4 = featuredCursor.getInt(featuredCursor.getColumnIndex(Building.BUILDING_CUR_COL.BUILDING_ID.getName()));

                        layout4.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(mContext, BuildingProfileActivityV2.class);
                                i.putExtra("building_id", buildingId4);
                                context.startActivity(i);

                            }
                        });

                        title4.setText(featuredCursor.getString(titleIndex));


                        image4.setTag(featuredCursor.getString(imageURLIndex));
                        imageFetcher.DisplayImage(featuredCursor.getString(imageURLIndex),
                                (Activity) mContext, image4, progress4,
                                mFlinging);
                    }

                    if (count >= 5) {
                        featuredCursor.moveToNext();
                        title5.setText(featuredCursor.getString(titleIndex));

                        final int buildingId5 = featuredCursor.getInt(featuredCursor.getColumnIndex(Building.BUILDING_CUR_COL.BUILDING_ID.getName()));

                        layout5.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(mContext, BuildingProfileActivityV2.class);
                                i.putExtra("building_id", buildingId5);
                                context.startActivity(i);


                            }
                        });


                        image5.setTag(featuredCursor
                                .getString(imageURLIndex));
                        imageFetcher
                                .DisplayImage(
                                        featuredCursor
                                                .getString(imageURLIndex),
                                        (Activity) mContext,
                                        image5,
                                        progress5,
                                        mFlinging);
                    }

                    if (count >= 6) {
                        featuredCursor.moveToNext();

                        final int buildingId6 = featuredCursor.getInt(featuredCursor.getColumnIndex(Building.BUILDING_CUR_COL.BUILDING_ID.getName()));

                        layout6.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(mContext, BuildingProfileActivityV2.class);
                                i.putExtra("building_id", buildingId6);
                                context.startActivity(i);


                            }
                        });

                        title6.setText(featuredCursor.getString(titleIndex));

                        image6.setTag(featuredCursor
                                .getString(imageURLIndex));
                        imageFetcher
                                .DisplayImage(
                                        featuredCursor
                                                .getString(imageURLIndex),
                                        (Activity) mContext,
                                        image6,
                                        progress6,
                                        mFlinging);
                    }

                    if (count >= 7) {
                        featuredCursor.moveToNext();
                        title7.setText(featuredCursor.getString(titleIndex));

                        final int buildingId7 = featuredCursor.getInt(featuredCursor.getColumnIndex(Building.BUILDING_CUR_COL.BUILDING_ID.getName()));

                        layout7.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(mContext, BuildingProfileActivityV2.class);
                                i.putExtra("building_id", buildingId7);
                                context.startActivity(i);


                            }
                        });


                        image7.setTag(featuredCursor.getString(imageURLIndex));
                        imageFetcher
                                .DisplayImage(
                                        featuredCursor.getString(imageURLIndex),
                                        (Activity) mContext,
                                        image7, progress7,
                                        mFlinging);
                    }

                    if (count >= 8) {
                        featuredCursor.moveToNext();
                        title8.setText(featuredCursor.getString(titleIndex));

                        final int buildingId8 = featuredCursor.getInt(featuredCursor.getColumnIndex(Building.BUILDING_CUR_COL.BUILDING_ID.getName()));

                        layout8.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(mContext, BuildingProfileActivityV2.class);
                                i.putExtra("building_id", buildingId8);
                                context.startActivity(i);


                            }
                        });


                        image8.setTag(featuredCursor.getString(imageURLIndex));
                        imageFetcher
                                .DisplayImage(
                                        featuredCursor.getString(imageURLIndex),
                                        (Activity) mContext,
                                        image8, progress8,
                                        mFlinging);
                    }

                    if (count >= 9) {
                        featuredCursor.moveToNext();
                        title9.setText(featuredCursor.getString(titleIndex));

                        final int buildingId9 = featuredCursor.getInt(featuredCursor.getColumnIndex(Building.BUILDING_CUR_COL.BUILDING_ID.getName()));

                        layout9.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(mContext, BuildingProfileActivityV2.class);
                                i.putExtra("building_id", buildingId9);
                                context.startActivity(i);


                            }
                        });


                        image9.setTag(featuredCursor.getString(imageURLIndex));
                        imageFetcher
                                .DisplayImage(
                                        featuredCursor.getString(imageURLIndex),
                                        (Activity) mContext,
                                        image9, progress9,
                                        mFlinging);
                    }

                    if (count >= 10) {
                        featuredCursor.moveToNext();
                        title10.setText(featuredCursor.getString(titleIndex));

                        final int buildingId10 = featuredCursor.getInt(featuredCursor.getColumnIndex(Building.BUILDING_CUR_COL.BUILDING_ID.getName()));

                        layout10.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent i = new Intent(mContext, BuildingProfileActivityV2.class);
                                i.putExtra("building_id", buildingId10);
                                context.startActivity(i);


                            }
                        });


                        image10.setTag(featuredCursor.getString(imageURLIndex));
                        imageFetcher
                                .DisplayImage(
                                        featuredCursor.getString(imageURLIndex),
                                        (Activity) mContext,
                                        image10,
                                        progress10,
                                        mFlinging);
                    }
                }
            }

            // On this path the header is returned in place of a cursor-backed row.
            view = pConvertView;

        } else {

            // Without filters, list positions are one ahead of cursor rows because of the header.
            // For example, list position 3 shows cursor row 2.
            if(FiltersManager.getInstance().hasFilters())
                view = super.getView(pPosition, pConvertView, pParent);
            else
                view = super.getView(pPosition - 1, pConvertView, pParent);
        }

        return view;
    }

    /*
     * getItem return a entry based on position Position is to used to retrieve
     * information from cursor
     */
    @Override
    public Object getItem(int pPosition) {
        // Returns null for the featured header; otherwise it applies the same one-position shift
        // as getView.
        Object o = null;
        int viewType = getItemViewType(pPosition);

        if(viewType == TYPE_BUILDING_ITEM) {
            if(FiltersManager.getInstance().hasFilters())
                o = super.getItem(pPosition);
            else
                o = super.getItem(pPosition - 1);
        }

        return o;
    }

    @Override
    public long getItemId(int position) {
        // Applies the same one-position shift as getView whenever no filters are active.
        if(FiltersManager.getInstance().hasFilters())
            return super.getItemId(position);
        else
            return super.getItemId(position-1);
    }

    /**
     * Only the reference is stored and the list is not notified. The header picks up the new rows
     * the next time getView builds position 0.
     */
    public void setFeaturedCursor(Cursor pCursor) {
        // Update Feature cursor
        this.featuredCursor = pCursor;
    }

    /**
     * Returns the cached featured image for pMediaId if ImageLoader has one. Otherwise it asks
     * ImageLoader to load it from pMediaPath and returns null, so the caller must handle a missing
     * drawable.
     */
    private Drawable getDrawable(int pMediaId, String pMediaPath) {
        Drawable drawable = mLoader.getFeaturedImage(pMediaId);

        // Check if the drawable is present in the cache, if not, defer the
        // loading to ImageLoader
        if (drawable == null) {

            mLoader.loadFeaturedImage(pMediaId, pMediaPath);
        }

        return drawable;

    }

    /**
     * The Location reference is stored as given and the list is not notified, so only rows bound
     * afterwards use it as the distance origin.
     */
    public void setCoordinates(Location location) {
        this.location = location;
    }
}
