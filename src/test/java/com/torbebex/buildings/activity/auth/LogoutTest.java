/*
 * Robolectric test of logging out from the settings screen and logging in again from there. Stored
 * credentials make the app start logged in; the settings screen is built from the intent the
 * collection tab's settings menu started. Tapping the logout row and confirming clears the stored
 * credentials and the session cookies and turns the row into a login row, and a second tap opens
 * the login screen.
 */
package com.torbebex.buildings.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.connection.AuthenticationCookies;
import com.torbebex.buildings.activity.other.MainActivity;
import com.torbebex.buildings.activity.other.SettingsActivity;

public class LogoutTest extends AppTestBase {

	/** Taps the settings row with this key; returns the row. */
	private static Preference tapRow(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Rows are matched by identity against the preference found by key.
			if (a.getItem(i) == settings.findPreference(key)) {
				shadowOf(list).performItemClick(i);
				idle(Duration.ZERO);
				return (Preference) a.getItem(i);
			}
		}
		throw new AssertionError("no row " + key);
	}

	@Test
	public void logOutInSettingsThenLogInFromThere() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TorbeBexPrefs", 0);
		prefs.edit().putString("auth_user", "alice").putString("auth_pass", "secret1").commit();
		MainActivity main = launchToMain();
		shadowOf(tab(main, "collection")).clickMenuItem(R.id.settings);
		// The settings screen gets its own controller from the recorded intent so it can be paused
		// and resumed around the login.
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, nextStarted(main)).setup();
		SettingsActivity settings = c.get();
		assertEquals(settings.getString(R.string.logout), settings.findPreference("pref_key_logout").getTitle());
		// Cookies present before logging out show a live session.
		assertTrue(AuthenticationCookies.getInstance().getCookies() != null);

		Preference row = tapRow(settings, "pref_key_logout");
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(Duration.ZERO);
		assertEquals(settings.getString(R.string.lbl_login), row.getTitle());
		assertEquals(null, prefs.getString("auth_user", null));
		assertEquals(null, prefs.getString("auth_pass", null));
		assertEquals(null, AuthenticationCookies.getInstance().getCookies());

		tapRow(settings, "pref_key_logout");
		Intent next = nextStarted(settings);
		assertTrue(next.hasExtra("header"));
		c.pause();
		LoginActivity login = (LoginActivity) launch(next);
		LoginTest.logIn(login, "bob", "secret2");
		assertTrue(login.isFinishing());
		// Resuming settings after the login must show the logout title again, with the new user
		// stored.
		c.resume();
		assertEquals(settings.getString(R.string.logout), row.getTitle());
		assertEquals("bob", prefs.getString("auth_user", null));
	}
}
