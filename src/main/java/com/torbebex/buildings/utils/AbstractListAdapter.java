/*
 * Ties a cursor-backed row adapter to the list's scroll state. Subclasses implement the two
 * callbacks, and ListAdapterScrollListener calls them as the list flings and comes to rest.
 */
package com.torbebex.buildings.utils;

import android.content.Context;
import android.database.Cursor;
import android.widget.AbsListView;
import android.widget.SimpleCursorAdapter;

/**
 * Base of the list adapters whose rows show images. A ListAdapterScrollListener tells the adapter
 * when a fling starts and when the list comes to rest, so images are loaded only while it rests.
 */
public abstract class AbstractListAdapter extends SimpleCursorAdapter {

	/** The context the adapter was created with, e.g. for starting activities from a row. */
	protected Context context;

	public AbstractListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		// Kept in a protected field so subclasses can reach it; SimpleCursorAdapter's own copy is
		// not used here.
		this.context = context;
	}

	/**
	 * Called when the list has stopped scrolling; rebinds the visible rows so their images load.
	 */
	public abstract void scrollIdle(AbsListView view);

	/**
	 * Called with true when a fling starts and with false when the list stops.
	 */
	public abstract void setScrollStatus(boolean flinging);
}
