/*
 * Robolectric tests of registration started from the first-run screen, checked against
 * ReplacementServer's users and the credentials stored in TorbeBexPrefs. registerFromFirstRun lets
 * the splash run, follows it to the first-run screen and opens the register screen from its
 * button, keeping both the first-run activity and the request intent so a test can hand the
 * register screen's result back. register fills all five fields in a fixed order, taps Register
 * and waits; shown reads an error label only while it is visible.
 */
package com.torbebex.buildings.activity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.other.FirstRunActivity;
import com.torbebex.buildings.activity.other.MainActivity;
import com.torbebex.buildings.activity.other.SplashActivity;
import com.torbebex.replacement.ReplacementServer;

public class RegisterTest extends AppTestBase {

	private Activity firstRun;
	private Intent registerIntent;

	/** First launch: the first-run screen, then its Register button. */
	private RegisterActivity registerFromFirstRun() {
		Activity splash = start(SplashActivity.class, intent(SplashActivity.class));
		idle(Duration.ofSeconds(3));
		firstRun = follow(splash);
		LoginTest.tap(firstRun, R.string.btn_register);
		registerIntent = nextStarted(firstRun);
		return (RegisterActivity) launch(registerIntent);
	}

	/** Fills the form, taps Register and waits for the answer. */
	private static void register(RegisterActivity reg, String first, String last, String user, String password, String email) {
		// ids and values are paired by index, so the argument order of register must match this
		// list.
		int[] ids = { R.id.register_first_name, R.id.register_last_name, R.id.register_username, R.id.register_password, R.id.register_email };
		String[] values = { first, last, user, password, email };
		for (int i = 0; i < ids.length; i++) {
			((EditText) reg.findViewById(ids[i])).setText(values[i]);
		}
		LoginTest.tap(reg, R.string.btn_register);
		// Done once the screen is finishing, no alert exists, or the latest one is no longer
		// showing.
		waitFor("the registration answer", () -> reg.isFinishing() || latestAlert() == null || !latestAlert().isShowing());
	}

	private static String shown(Activity a, int id) {
		// A hidden label reads as null, so assertEquals(null, ...) checks that no error is shown
		// for that field.
		return a.findViewById(id).getVisibility() == View.VISIBLE ? text(a, id) : null;
	}

	@Test
	public void registerOnFirstRunLogsTheNewUserIn() {
		RegisterActivity reg = registerFromFirstRun();
		register(reg, "Carol", "Carver", "carol", "secret3", "carol@example.com");
		assertTrue(reg.isFinishing());
		assertTrue(ReplacementServer.hasUser("carol"));
		// Handing the register screen's result back to the first-run screen makes it start
		// MainActivity with the new credentials stored.
		shadowOf(firstRun).receiveResult(registerIntent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		waitFor("the tabs", () -> shadowOf(firstRun).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), nextStarted(firstRun).getComponent().getClassName());
		assertEquals("carol", firstRun.getSharedPreferences("TorbeBexPrefs", 0).getString("auth_user", null));
		assertEquals("secret3", firstRun.getSharedPreferences("TorbeBexPrefs", 0).getString("auth_pass", null));
	}

	@Test
	public void aFirstRunScreenClosedByTheErrorDialogLeavesALaterLoginAlone() throws Exception {
		Activity splash = start(SplashActivity.class, intent(SplashActivity.class));
		idle(Duration.ofSeconds(3));
		// Here the first-run screen gets its own controller so it can be destroyed later.
		ActivityController<FirstRunActivity> first = Robolectric.buildActivity(FirstRunActivity.class, nextStarted(splash)).setup();
		LoginTest.tap(first.get(), R.string.btn_register);
		registerIntent = nextStarted(first.get());
		RegisterActivity reg = (RegisterActivity) launch(registerIntent);
		register(reg, "Carol", "Carver", "carol", "secret3", "carol@example.com");
		// The server is stopped after the registration succeeded but before the first-run screen
		// receives the result, so its next step ends in an error alert.
		LoginTest.serverDown();
		shadowOf(first.get()).receiveResult(registerIntent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		waitFor("the error", () -> !(latestAlert() instanceof ProgressDialog));
		LoginTest.ok();
		// The first-run screen is closed once the error is dismissed.
		first.pause().stop().destroy();

		ReplacementServer.start();
		SharedPreferences prefs = splash.getSharedPreferences("TorbeBexPrefs", 0);
		prefs.edit().putString("auth_user", "alice").putString("auth_pass", "secret1").commit();
		// A later start with other stored credentials must find them unchanged by the closed
		// first-run screen.
		launchToMain();
		assertEquals("alice", prefs.getString("auth_user", null));
		assertEquals("secret1", prefs.getString("auth_pass", null));
	}

	@Test
	public void backFromRegisterAfterAnEarlierRegistrationLeavesTheLoginScreenAsItWas() {
		RegisterActivity reg = registerFromFirstRun();
		register(reg, "Carol", "Carver", "carol", "secret3", "carol@example.com");
		LoginActivity login = (LoginActivity) launch(intent(LoginActivity.class));
		LoginTest.tap(login, R.string.btn_register);
		Intent again = nextStarted(login);
		RegisterActivity back = (RegisterActivity) launch(again);
		// Leaving a second register screen with back, after an earlier registration succeeded,
		// must not close the login screen.
		back.onBackPressed();
		shadowOf(login).receiveResult(again, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
		assertFalse(login.isFinishing());
	}

	@Test
	public void everyFieldIsCheckedBeforeAnythingIsSent() {
		RegisterActivity reg = registerFromFirstRun();
		register(reg, "", "", "", "", "");
		assertEquals(reg.getString(R.string.lbl_login_empty_first_name), shown(reg, R.id.register_first_name_error));
		assertEquals(reg.getString(R.string.lbl_login_empty_last_name), shown(reg, R.id.register_last_name_error));
		assertEquals(reg.getString(R.string.lbl_login_empty_username), shown(reg, R.id.register_username_error));
		assertEquals(reg.getString(R.string.lbl_login_empty_password), shown(reg, R.id.register_password_error));
		assertEquals(reg.getString(R.string.lbl_login_empty_email), shown(reg, R.id.register_email_error));

		// Each short value is one below its field's minimum: "C" has 1 character against 2, "ca" 2
		// against 3 and "1234" 4 against 5; the bounds 2 to 100, 3 to 32 and 5 to 42 come from the
		// format arguments.
		register(reg, "C", "Carver", "ca", "1234", "carol@example.com");
		String length = reg.getString(R.string.lbl_register_error_length);
		assertEquals(String.format(length, 2, 100), shown(reg, R.id.register_first_name_error));
		assertEquals(null, shown(reg, R.id.register_last_name_error));
		assertEquals(String.format(length, 3, 32), shown(reg, R.id.register_username_error));
		assertEquals(String.format(length, 5, 42), shown(reg, R.id.register_password_error));
		assertEquals(null, shown(reg, R.id.register_email_error));
		// No alert and no new user: nothing reaches the server while a field fails its local
		// check.
		assertEquals(null, latestAlert());
		assertFalse(ReplacementServer.hasUser("ca"));
	}

	@Test
	public void theServerSaysWhichNameOrAddressIsTakenOrWrong() {
		RegisterActivity reg = registerFromFirstRun();
		// The username is already registered and the address is not well formed, so both fields
		// show the server's errors.
		register(reg, "Alice", "Again", "alice", "secret9", "alice-at-example");
		assertEquals(reg.getString(R.string.lbl_register_error_username_av), shown(reg, R.id.register_username_error));
		assertEquals(reg.getString(R.string.lbl_register_error_email), shown(reg, R.id.register_email_error));

		// A free username with an address already in use clears the username error and marks only
		// the email.
		register(reg, "Dora", "Dunn", "dora", "secret9", "bob@example.com");
		assertEquals(null, shown(reg, R.id.register_username_error));
		assertEquals(reg.getString(R.string.lbl_register_error_email_av), shown(reg, R.id.register_email_error));
		assertFalse(reg.isFinishing());
		assertFalse(ReplacementServer.hasUser("dora"));
	}
}
