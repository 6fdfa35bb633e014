/*
 * Keeps the current login result in one process-wide singleton. isLoggedIn counts a user as logged
 * in only when an Authentication is set and its result is "OK". login either returns true at once
 * or opens LoginActivity for a result. logOut removes the stored credentials and cookies, then
 * marks the result as failed.
 */
package com.torbebex.buildings.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torbebex.buildings.activity.auth.LoginActivity;
import com.torbebex.buildings.connection.AuthenticationCookies;
import com.torbebex.buildings.model.Authentication;

public class AuthenticationManager {
	private static AuthenticationManager instance = null;
	private Authentication auth;

	public AuthenticationManager() {
		auth = null;
	}

	public static synchronized AuthenticationManager getInstance() {
		if (instance == null)
			instance = new AuthenticationManager();

		return instance;
	}

	public void clear() {
		auth = null;
	}

	public void set(Authentication auth) {
		this.auth = auth;
	}

	public Authentication getAuthentication() {
		return auth;
	}

	public boolean isLoggedIn() {
		return (auth == null) ? false : auth.getResult().equals("OK");
	}

	/**
	 * Returns false when it had to start LoginActivity; the outcome then arrives in the calling
	 * activity's onActivityResult under requestCode.
	 */
	public boolean login(Activity act, int requestCode) {
		if (isLoggedIn())
			return true;

		Intent i = new Intent(act.getBaseContext(), LoginActivity.class);
		act.startActivityForResult(i, requestCode);

		return false;
	}

	public void logOut(Context context) {
		// Only the username, password and Facebook id keys are removed, so other values in these
		// preferences stay.
		SharedPreferences settings = context.getSharedPreferences("TorbeBexPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(Authentication.AUTH_PARAMS.USERNAME.getName());
		editor.remove(Authentication.AUTH_PARAMS.PASSWORD.getName());
		editor.remove(Authentication.AUTH_PARAMS.FACEBOOK_ID.getName());
		editor.commit();

		AuthenticationCookies.getInstance().removeCookies();
		// The result is set to "false" rather than clearing auth, so isLoggedIn reports false
		// while the object stays set. With no auth set there is nothing to mark.
		if (auth != null)
			auth.setResult("false");
	}
}
