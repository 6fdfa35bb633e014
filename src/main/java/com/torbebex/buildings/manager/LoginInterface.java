/*
 * Callback carrying a building id and the current login state when login is required.
 */
package com.torbebex.buildings.manager;

public interface LoginInterface {
	public void onLoginRequired(long buildingId, boolean isLoggedIn);
}
