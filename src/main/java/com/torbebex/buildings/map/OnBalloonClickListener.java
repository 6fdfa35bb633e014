/*
 * Callback reporting which overlay index had its balloon clicked.
 */
package com.torbebex.buildings.map;

public interface OnBalloonClickListener {

	void onBalloonClick(int overlayIndex);

}
