/*
 * Maps AbsListView scroll states onto the two callbacks of one AbstractListAdapter. A fling turns
 * the status on; reaching idle turns it off and then asks for a rebind.
 */
package com.torbebex.buildings.utils;

import android.widget.AbsListView;

/**
 * Tells an AbstractListAdapter when its list starts a fling and when the list stops, so the
 * adapter can hold image loading back during the fling and load the visible rows afterwards.
 */
public class ListAdapterScrollListener implements AbsListView.OnScrollListener {

	private final AbstractListAdapter adapter;

	public ListAdapterScrollListener(AbstractListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_FLING) {
			adapter.setScrollStatus(true);
		} else if (scrollState == SCROLL_STATE_IDLE) {
			adapter.setScrollStatus(false);
			// The status is cleared before scrollIdle runs, so the rebinding already sees a list
			// at rest.
			adapter.scrollIdle(view);
		}
		// SCROLL_STATE_TOUCH_SCROLL changes nothing: a finger stopping a fling keeps the status
		// until the list is idle.
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
