/*
 * Drives app start from SplashActivity. launch runs the splash and returns the intent it started.
 * launchWith first clears the first-run flag and stores the given TorbeBexPrefs values, then waits
 * until the splash either starts a screen or shows an alert that is not a progress dialog. The
 * tests cover first run, a stored password or token, a wrong password, a missing server or
 * network, and a splash closed by its own error. serverUp restarts the replacement server after
 * every test, since some take it down through LoginTest.serverDown.
 */
package com.torbebex.buildings.activity.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.auth.LoginActivity;
import com.torbebex.buildings.activity.auth.LoginTest;
import com.torbebex.replacement.ReplacementServer;

public class LaunchTest extends AppTestBase {

	private Intent launch() {
		// Runs the splash for 3 s of clock and returns the intent it started, or null if it
		// started none.
		SplashActivity splash = start(SplashActivity.class, intent(SplashActivity.class));
		idle(Duration.ofSeconds(3));
		return nextStarted(splash);
	}

	/** A later launch with these TorbeBexPrefs stored; waits until the splash shows what comes next. */
	private static SplashActivity launchWith(String... keysAndValues) {
		Context app = RuntimeEnvironment.getApplication();
		// Setting firstRun to false makes this a later launch, so the splash skips the first-run
		// screen.
		app.getSharedPreferences("firstRunPrefs", 0).edit().putBoolean("firstRun", false).commit();
		// Arguments come in key, value pairs. An odd count throws when the last key has no value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			app.getSharedPreferences("TorbeBexPrefs", 0).edit().putString(keysAndValues[i], keysAndValues[i + 1]).commit();
		}
		SplashActivity splash = start(SplashActivity.class, intent(SplashActivity.class));
		idle(Duration.ofSeconds(3));
		// Either outcome ends the wait: a started screen, or an error alert that is not the
		// progress dialog.
		waitFor("the splash to go on", () -> shadowOf(splash).peekNextStartedActivity() != null
				|| latestAlert() != null && !(latestAlert() instanceof ProgressDialog));
		return splash;
	}

	@After
	public void serverUp() throws Exception {
		// Restarts the server after every test, so a test that stopped it leaves no effect on the
		// next one.
		ReplacementServer.start();
	}

	@Test
	public void firstLaunchShowsFirstRunThenLaterLaunchOpensTabs() {
		// Nothing is set between the two launches, so the first launch itself records that first
		// run is done.
		assertEquals(FirstRunActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void firstRunScreenLogsInThenOpensTheTabs() {
		Activity first = launch(launch());
		LoginTest.tap(first, R.string.btn_login);
		Intent loginIntent = nextStarted(first);
		LoginActivity login = (LoginActivity) launch(loginIntent);
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_header_buildings).getVisibility());
		LoginTest.logIn(login, "bob", "secret2");
		// The login's own result code is passed back, so the first-run screen acts on what login
		// decided.
		shadowOf(first).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		assertEquals(MainActivity.class.getName(), nextStarted(first).getComponent().getClassName());
		assertTrue(first.isFinishing());
	}

	@Test
	public void firstRunScreenSkipsToTheTabsAsAGuest() {
		Activity first = launch(launch());
		LoginTest.tap(first, R.string.btn_skip_register);
		assertEquals(MainActivity.class.getName(), nextStarted(first).getComponent().getClassName());
		assertTrue(first.isFinishing());
	}

	@Test
	public void storedPasswordLogsInAndTheSessionCarriesToTheFavourites() {
		SplashActivity splash = launchWith("auth_user", "alice", "auth_pass", "secret1");
		MainActivity main = (MainActivity) follow(splash);
		assertTrue(splash.isFinishing());
		// the favourites tab asks no login and the server answers for alice (building 5)
		ListActivity favourites = (ListActivity) tab(main, "collection");
		waitFor("alice's favourites", () -> favourites.getListAdapter() != null && favourites.getListAdapter().getCount() == 1);
		// The one favourite returned is building 5.
		assertEquals(5, favourites.getListAdapter().getItemId(0));
		// A null here means the tab opened no login screen.
		assertEquals(null, nextStarted(main));
	}

	@Test
	public void storedFacebookTokenLogsIn() {
		SplashActivity splash = launchWith("facebook_access_token", "fbstub-7");
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void wrongStoredPasswordOpensLoginWithTheErrorAndTheStoredNameThenTheTabs() {
		SplashActivity splash = launchWith("auth_user", "alice", "auth_pass", "old-one");
		Intent loginIntent = nextStarted(splash);
		LoginActivity login = (LoginActivity) launch(loginIntent);
		// The stored name and the rejected password stay filled in under the error.
		assertEquals("Incorrect username or password", alertMessage());
		assertEquals("alice", text(login, R.id.login_username));
		assertEquals("old-one", text(login, R.id.login_password));
		// OK dismisses the error before the right password is entered.
		LoginTest.ok();
		LoginTest.logIn(login, "alice", "secret1");
		shadowOf(splash).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void noServerOrNoInternetShowsADialogWhoseOkClosesTheApp() throws Exception {
		LoginTest.serverDown();
		SplashActivity splash = launchWith("auth_user", "alice", "auth_pass", "secret1");
		assertEquals("There are connection issues. Please try again later", alertMessage());
		LoginTest.ok();
		// OK on the connection error finishes the splash.
		assertTrue(splash.isFinishing());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means the device has no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		splash = launchWith();
		// With no connection the splash starts nothing and shows the no-internet text as its alert
		// view.
		assertEquals(null, nextStarted(splash));
		assertEquals(splash.getString(R.string.nointernet), ((TextView) shadowOf(latestAlert()).getView()).getText().toString());
		LoginTest.ok();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aSplashClosedByTheErrorDialogStaysOutOfTheNextLaunch() throws Exception {
		LoginTest.serverDown();
		RuntimeEnvironment.getApplication().getSharedPreferences("firstRunPrefs", 0).edit().putBoolean("firstRun", false).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("TorbeBexPrefs", 0).edit().putString("auth_user", "alice")
				.putString("auth_pass", "secret1").commit();
		// The controller is kept so the closed splash can be taken through destroy afterwards.
		ActivityController<SplashActivity> closed = Robolectric.buildActivity(SplashActivity.class, intent(SplashActivity.class)).setup();
		idle(Duration.ofSeconds(3));
		waitFor("the error", () -> latestAlert() != null && !(latestAlert() instanceof ProgressDialog));
		LoginTest.ok();
		// The splash is destroyed after its error, as when the app is closed by OK.
		closed.pause().stop().destroy();

		ReplacementServer.start();
		SplashActivity splash = launchWith();
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		// The destroyed splash started nothing more, while the new splash went on to the main
		// screen.
		assertEquals(null, nextStarted(closed.get()));
	}
}
