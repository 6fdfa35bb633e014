/*
 * Base class for Robolectric tests that drive the whole app. Before each test, freshProcess resets
 * static state and routes bindService to a real RestfulService binder. The helpers then start
 * activities, follow the intents they fire, and run the main looper until awaited effects appear.
 * Tests rely on the looper being advanced only by these helpers: start, click and waitFor each
 * idle it before returning, so posted work has run by the time assertions read views, alerts or
 * the content provider.
 */
package com.torbebex.buildings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.torbebex.buildings.connection.RestfulService;
import com.torbebex.replacement.ReplacementServer;

/**
 * Joins the app to its host as a device would: the replacement server runs, the bound service
 * hands out the binder its own onBind makes, and the process-wide singletons start afresh for
 * each test (as in a new process).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void freshProcess() throws Exception {
		// The server is started and then reset, so no state from an earlier test's replies carries
		// over.
		ReplacementServer.start();
		ReplacementServer.reset();
		// Scans the compiled classes on disk, so the path is relative to the working directory. If
		// the folder is missing, nothing is reset.
		resetStatics(new File("target/classes/com/torbebex/buildings"), "com.torbebex.buildings");
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric then answers every bindService for RestfulService with the binder that this
		// real service instance returns from onBind.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RestfulService.class),
				Robolectric.setupService(RestfulService.class).onBind(new Intent(app, RestfulService.class)));
	}

	/** A new process: no singleton instance, no static flag survives. */
	private static void resetStatics(File dir, String pkg) throws Exception {
		// Walks the directory tree, turning each folder into one more package segment.
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory()) {
				resetStatics(f, pkg + "." + name);
			} else if (name.endsWith(".class") && !name.startsWith("R$") && !name.equals("R.class")) {
				// Strips ".class"; nested classes keep their "$" binary names, which Class.forName
				// accepts. Passing false loads each class without running its static initializer.
				Class<?> c = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false,
						AppTestBase.class.getClassLoader());
				for (Field field : c.getDeclaredFields()) {
					int m = field.getModifiers();
					// Only three kinds of field are reset: fields whose type is their own class
					// (singleton instances), and fields named isRunning or isTrackerStarted.
					boolean singleton = field.getType() == c || field.getName().equals("isRunning")
							|| field.getName().equals("isTrackerStarted");
					// Final fields are skipped, since reflection cannot set a static final field.
					if (Modifier.isStatic(m) && !Modifier.isFinal(m) && singleton) {
						field.setAccessible(true);
						// A primitive boolean must get false, because set(null, null) on it would
						// throw; every other matched field becomes null.
						field.set(null, field.getType() == boolean.class ? (Object) false : null);
					}
				}
			}
		}
	}

	/** Lets the main looper and the app's background tasks run until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Twenty seconds of wall-clock time, independent of the looper's virtual clock.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Each pass advances the main looper by 100 ms of virtual time, then sleeps 20 ms of
			// real time so background threads can move on.
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Once the condition holds, any work already posted runs as well, so callers see a settled
		// state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup drives the activity through create, start and resume before the idle runs its
		// posted work.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	public static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	/** The next activity the given one started, or null. */
	public static Intent nextStarted(Activity a) {
		// Consumes the intent: a second call returns the next one, or null.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Starts the activity that the given one asked for, as the system would. */
	public static Activity follow(Activity from) {
		Intent next = nextStarted(from);
		assertTrue("no activity started from " + from.getClass().getSimpleName(), next != null);
		// Needs an explicit intent, since the class is taken from its component.
		return launch(next);
	}

	public static Activity launch(Intent next) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return start(c, next);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** A later launch (the first-run screen already seen): the splash runs its course to the tabs. */
	public static com.torbebex.buildings.activity.other.MainActivity launchToMain() {
		// commit writes synchronously, so the splash reads false when it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("firstRunPrefs", 0).edit()
				.putBoolean("firstRun", false).commit();
		Activity splash = start(com.torbebex.buildings.activity.other.SplashActivity.class,
				intent(com.torbebex.buildings.activity.other.SplashActivity.class));
		// Advances three seconds of main-looper time so delayed steps posted by the splash can
		// run.
		idle(Duration.ofSeconds(3));
		// peekNextStartedActivity leaves the intent in place, so follow can still take it.
		waitFor("the splash to open the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
		return (com.torbebex.buildings.activity.other.MainActivity) follow(splash);
	}

	/**
	 * The activity shown in the tab with the given tag (buildings, nearby, collection): Robolectric
	 * does not run a TabHost's content, so the tab's own intent is started as a child of the tabs.
	 */
	public static Activity tab(android.app.TabActivity main, String tag) {
		Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<? extends Activity> c;
		try {
			c = Robolectric.buildActivity(Class.forName(content.getComponent().getClassName())
					.asSubclass(Activity.class), content);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// The parent is set before setup, so the tab's activity already sees the tabs as its
		// parent during onCreate.
		shadowOf(c.get()).setParent(main);
		c.setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** No cursor the activity still manages is closed under it: a restart would requery it and throw. */
	public static void managedCursorsOpen(Activity a) {
		for (android.database.Cursor managed : shadowOf(a).getManagedCursors()) {
			// Fails on the first managed cursor that is closed.
			org.junit.Assert.assertFalse(managed.isClosed());
		}
	}

	/** Set once the provider notifies a change under uri, i.e. once the server's answer is stored. */
	public static boolean[] notified(android.net.Uri uri) {
		// A one-element array lets the observer set a flag that the caller can poll, e.g. inside
		// waitFor.
		boolean[] changed = { false };
		RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(uri, false,
				new android.database.ContentObserver(new android.os.Handler()) {
					@Override
					public void onChange(boolean selfChange) {
						changed[0] = true;
					}
				});
		return changed;
	}

	/** The device reports this position, as its location providers would. */
	public static void deviceAt(double lat, double lon) {
		android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		for (String p : new String[] { android.location.LocationManager.GPS_PROVIDER,
				android.location.LocationManager.NETWORK_PROVIDER }) {
			android.location.Location l = new android.location.Location(p);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setTime(System.currentTimeMillis());
			// Each provider is enabled before its fix is sent, and every fix carries the current
			// time.
			shadowOf(lm).setProviderEnabled(p, true);
			shadowOf(lm).simulateLocation(l);
		}
	}

	public static AlertDialog latestAlert() {
		return (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String alertMessage() {
		AlertDialog d = latestAlert();
		// Returns null when no dialog has been shown; a dialog without a message gives "null".
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue("no view " + id, v != null);
		v.performClick();
		// Idles after the click so work posted by the click handler has run before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(Activity a, int id) {
		// The view must exist and be a TextView; the text is returned as a plain String.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
