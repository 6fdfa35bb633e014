/*
 * Robolectric tests of the festival hub reached from Browse's featured row. They cover its theme,
 * the entries list with paging and a distance filter, failures while ReplacementServer is stopped,
 * the tweet feed with clickable links, information pages in a WebView, and screens left before
 * their load finishes. hub() starts each test by placing the device, launching the tabs and
 * tapping a festival button. The other helpers open one of the hub's screens and wait until its
 * list or page is filled. Tests change the server through its static state, either with stop() or
 * by reflection under the server class's monitor, and the @After method starts the server again.
 */
package com.torbebex.buildings.activity.waf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.torbebex.buildings.AppTestBase;
import com.torbebex.buildings.R;
import com.torbebex.buildings.activity.browse.BuildingsTabActivity;
import com.torbebex.buildings.activity.filters.FiltersActivity;
import com.torbebex.buildings.activity.profile.BuildingProfileActivityV2;
import com.torbebex.buildings.manager.FiltersManager;
import com.torbebex.replacement.ReplacementServer;

/** The WAF / INSIDE hub, its entries, its feed and its information pages. */
public class WAFINSIDETest extends AppTestBase {

	/**
	 * When false, hub() skips placing the device, so no fix is known when the screens open.
	 */
	private boolean located = true;

	@After
	public void serverUp() throws Exception {
		ReplacementServer.start();
	}

	@Test
	public void browsesWAFButtonOpensTheHubInTheWAFTheme() {
		WAFINSIDEActivity hub = hub(R.string.btn_waf);
		assertEquals("WAF", text(hub, R.id.waf_inside_header_title));
		assertEquals("World Architecture Festival", text(hub, R.id.waf_inside_slogan));
		TypedValue background = new TypedValue();
		// The background resolved from the hub's theme must equal the WAF colour resource, which
		// shows the theme follows the button tapped.
		hub.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		assertEquals(hub.getResources().getColor(R.color.waf_background), background.data);
	}

	@Test
	public void insideEntriesListTheFestivalsBuildingsAndARowOpensItsProfile() {
		ListActivity entries = entries(hub(R.string.btn_inside));
		// There are only two INSIDE entries, fewer than a page, so no load-more footer is added.
		assertEquals(Arrays.asList("Clerkenwell Housing Court", "Poblenou Media Hub"), column(entries, R.id.buildingTitle));
		assertEquals("1.20 miles", column(entries, R.id.buildingDistance).get(0));
		assertEquals(0, entries.getListView().getFooterViewsCount());

		// Row 1 is the second entry, and its profile Intent carries building_id 6.
		shadowOf(entries.getListView()).performItemClick(1);
		Intent profile = nextStarted(entries);
		assertEquals(BuildingProfileActivityV2.class.getName(), profile.getComponent().getClassName());
		assertEquals(6, profile.getIntExtra("building_id", 0));
	}

	@Test
	public void loadMoreAppendsTheNextPageOfEntries() throws Exception {
		// The copies with ids 8 to 20 are added before the hub opens, so the first request already
		// sees them.
		moreEntries(20); // 16 WAF entries in all
		ListActivity entries = entries(hub(R.string.btn_waf));
		ListView list = entries.getListView();
		// A visit to Filters and back must neither reload nor duplicate the first page.
		click(entries, R.id.action_bar_filter); // a look at the filters, and back
		launch(nextStarted(entries));
		waitFor("the entries to settle", () -> !loading(entries));
		// The first page holds 15 entries plus a footer, and in the HeaderViewListAdapter that
		// footer sits at position 15, right after them.
		assertEquals(15, entries.getListAdapter().getCount());
		assertEquals(1, list.getFooterViewsCount());

		((HeaderViewListAdapter) list.getAdapter()).getView(15, null, list).performClick();
		// Clicking the footer fetches the next page, which holds one more entry for 16 in all;
		// with no page after it, the footer is removed.
		waitFor("the second page", () -> entries.getListAdapter().getCount() == 16);
		assertEquals("Hall 20", column(entries, R.id.buildingTitle).get(15));
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void aDistanceFilterKeepsTheEntriesNearTheDevice() {
		ListActivity entries = entries(hub(R.string.btn_waf));
		click(entries, R.id.action_bar_filter);
		Intent toFilters = nextStarted(entries);
		// The result of Filters, with 5 miles picked, is delivered to the entries as Android would
		// deliver it on return.
		FiltersActivity filters = fiveMiles(toFilters);
		filters.onFilterButtonClick(null);
		shadowOf(entries).receiveResult(toFilters, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
		// Only two entries lie within 5 miles of the device.
		waitFor("the filtered entries", () -> entries.getListAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Thames Light Gallery", "Hackney Timber School"), column(entries, R.id.buildingTitle));
	}

	/** After a visit to Filters a failed request is told on the entries, whose loading dialog closes. */
	@Test
	public void afterAVisitToFiltersTheEntriesTellAFailedRequest() throws Exception {
		ActivityController<WAFINSIDEEntriesActivity> shown = entriesShown(hub(R.string.btn_waf));
		ListActivity entries = shown.get();
		click(entries, R.id.action_bar_filter);
		// The entries are stopped while Filters is shown, and the server is stopped before the
		// filter is applied, so the entries' reload fails.
		shown.pause().stop();
		Intent toFilters = nextStarted(entries);
		FiltersActivity filters = fiveMiles(toFilters);
		serverDown();
		filters.onFilterButtonClick(null);
		shown.restart().start();
		// The result arrives between start and resume, the order in which Android returns to an
		// activity, so the error must be raised from that path.
		shadowOf(entries).receiveResult(toFilters, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
		shown.resume();
		waitFor("the error", () -> "Connection to http://api.example refused".equals(alertMessage()));
		// The error dialog must belong to the entries activity, and its loading dialog must be
		// closed.
		assertEquals(entries, ((ContextWrapper) latestAlert().getContext()).getBaseContext());
		assertFalse(loading(entries));
	}

	/** Manual location and no fix yet, so no location is known when the entries open. */
	@Test
	public void withNoKnownLocationEntriesShowNoDistanceAndIgnoreTheDistanceFilter() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_key_auto_location", false).commit();
		// With automatic location off and no device fix, the entries open with no position.
		located = false;
		WAFINSIDEActivity hub = hub(R.string.btn_waf);
		// A distance filter already sits in the shared filters singleton, but with no position all
		// three entries are listed, each with a blank distance.
		FiltersManager.getInstance().addFilter(0, "5"); // chosen on an earlier visit to the entries
		ListActivity entries = entries(hub);
		assertEquals(Arrays.asList("Thames Light Gallery", "Hackney Timber School", "Sagrera Library"),
				column(entries, R.id.buildingTitle));
		assertEquals(Arrays.asList("", "", ""), column(entries, R.id.buildingDistance));
	}

	/** A failed request is told (as in Browse); the feed shows an empty list. */
	@Test
	public void withTheServerDownEntriesTellTheUserAndTheFeedIsEmpty() throws Exception {
		WAFINSIDEActivity hub = hub(R.string.btn_waf);
		serverDown();
		// The entries are opened with the server stopped, and they report the same error as
		// Browse.
		button(hub, hub.getString(R.string.hub_entries)).performClick();
		follow(hub);
		waitFor("the error", () -> "Connection to http://api.example refused".equals(alertMessage()));

		ListActivity feed = feed(hub);
		// The feed's request fails too, and it ends up with an empty adapter rather than none,
		// since feed() waits for an adapter.
		assertEquals(0, feed.getListAdapter().getCount());
	}

	@Test
	public void feedListsTheFestivalsTweetsNewestFirstWithTheirWebAddressesAsLinks() {
		ListActivity feed = feed(hub(R.string.btn_waf));
		assertEquals(Arrays.asList("Crit rooms open at 9:00 on day two, see http://example.org/crits",
				"Early booking closes on Friday.", "Judges for the festival are now confirmed.",
				"Shortlist announced: 300 buildings from 50 countries."), column(feed, R.id.tweet_text));
		assertEquals("Posted on 2012-07-18 09:00:00", column(feed, R.id.tweet_date).get(0));

		// The first row is inflated anew so its spanned text can be checked for URL spans.
		TextView tweet = (TextView) feed.getListAdapter().getView(0, null, feed.getListView()).findViewById(R.id.tweet_text);
		URLSpan[] links = ((Spanned) tweet.getText()).getSpans(0, tweet.length(), URLSpan.class);
		assertEquals(1, links.length);
		// Clicking the single span starts a browser view Intent for the address found in the
		// tweet.
		links[0].onClick(tweet);
		Intent browser = nextStarted(feed);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/crits", browser.getDataString());
	}

	@Test
	public void anInformationPageShowsItsTextAndFollowsLinks() {
		WAFINSIDEActivity hub = hub(R.string.btn_waf);
		button(hub, hub.getString(R.string.hub_judges)).performClick();
		WAFINSIDEWebActivity judges = (WAFINSIDEWebActivity) follow(hub);
		assertEquals("Judges", text(judges, R.id.waf_inside_header_title));
		assertTrue(page(judges).contains("<li>Jane Holloway</li>"));

		WebView view = (WebView) judges.findViewById(R.id.waf_inside_web_view);
		// A link with the button scheme is handled inside the app: the client returns true and
		// another information page is opened.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "button://torbebex.com/waf/speakers"));
		WAFINSIDEWebActivity speakers = (WAFINSIDEWebActivity) follow(judges);
		assertTrue(page(speakers).contains("Tom Reddish on timber schools."));

		// A plain web link opens an outside browser view Intent instead.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/waf");
		Intent browser = nextStarted(judges);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/waf", browser.getDataString());
	}

	/** The feed left while the server holds its fetch: its loading closes, and the fetch no longer fills it. */
	@Test
	public void aFeedLeftWhileLoadingClosesItsDialogAndGetsNoList() {
		WAFINSIDEActivity hub = hub(R.string.btn_waf);
		button(hub, hub.getString(R.string.hub_feed)).performClick();
		ActivityController<WAFINSIDETweetActivity> left;
		// The server class's monitor is held so that, as the comment above says, the feed's fetch
		// cannot finish while the screen is set up, checked and destroyed.
		synchronized (ReplacementServer.class) {
			left = Robolectric.buildActivity(WAFINSIDETweetActivity.class, nextStarted(hub)).setup();
			assertTrue(loading(left.get()));
			left.pause().stop().destroy();
			// Destroying the screen closes its loading dialog even though its fetch is still
			// pending.
			assertFalse(loading(left.get()));
		}
		// The feed opened again gets four tweets once its fetch runs after the held one, while the
		// destroyed screen never gets a list adapter.
		assertEquals(4, feed(hub).getListAdapter().getCount()); // opened again; its fetch runs after the first
		assertEquals(null, left.get().getListAdapter());
	}

	/** A page left while the server still holds it: its loading closes, and the page is not filled. */
	@Test
	public void aPageLeftWhileLoadingClosesItsDialogAndIsNotFilled() {
		WAFINSIDEActivity hub = hub(R.string.btn_waf);
		button(hub, hub.getString(R.string.hub_judges)).performClick();
		ActivityController<WAFINSIDEWebActivity> left;
		// Same pattern for an information page: its load is held until the page has been
		// destroyed.
		synchronized (ReplacementServer.class) {
			left = Robolectric.buildActivity(WAFINSIDEWebActivity.class, nextStarted(hub)).setup();
			assertTrue(loading(left.get()));
			left.pause().stop().destroy();
			assertFalse(loading(left.get()));
		}
		button(hub, hub.getString(R.string.hub_judges)).performClick();
		assertTrue(page((WAFINSIDEWebActivity) follow(hub)).contains("<li>Jane Holloway</li>")); // its load runs after the first
		// The WebView of the page that was left was never given data.
		assertEquals(null, shadowOf((WebView) left.get().findViewById(R.id.waf_inside_web_view)).getLastLoadData());
	}

	/** Browse's featured row button with the given text, tapped: the hub it opens. */
	private WAFINSIDEActivity hub(int festival) {
		// The device is placed at the gallery's position, so entry distances are measured from
		// there unless located is false.
		if (located) {
			deviceAt(51.5076, -0.0994); // at Thames Light Gallery
		}
		BuildingsTabActivity browse = (BuildingsTabActivity) tab(launchToMain(), "buildings");
		ListView list = browse.getListView();
		// More than one row means the festival row and at least one building have been bound.
		waitFor("Browse's list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// Row 0 carries both festival buttons, and the string resource chooses which one is
		// tapped.
		button(list.getAdapter().getView(0, null, list), browse.getString(festival)).performClick();
		return (WAFINSIDEActivity) follow(browse);
	}

	private static ListActivity entries(WAFINSIDEActivity hub) {
		return entriesShown(hub).get();
	}

	/** The entries the hub opened, with their controller to take them through the lifecycle. */
	private static ActivityController<WAFINSIDEEntriesActivity> entriesShown(WAFINSIDEActivity hub) {
		button(hub, hub.getString(R.string.hub_entries)).performClick();
		// Built by hand from the hub's Intent so the controller stays available for lifecycle
		// steps; the wait ends when the list is set and this screen shows no loading dialog.
		ActivityController<WAFINSIDEEntriesActivity> shown = Robolectric.buildActivity(WAFINSIDEEntriesActivity.class,
				nextStarted(hub)).setup();
		waitFor("the entries", () -> shown.get().getListAdapter() != null && !loading(shown.get()));
		return shown;
	}

	/** Whether the screen shows its loading dialog. */
	private static boolean loading(Activity a) {
		// Robolectric keeps every dialog that was shown. This looks for a showing ProgressDialog
		// whose base context is this activity, so dialogs of other screens don't count.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()
				&& ((ContextWrapper) d.getContext()).getBaseContext() == a);
	}

	/** The Filters screen the entries opened, with a distance of 5 miles picked. */
	private static FiltersActivity fiveMiles(Intent toFilters) {
		FiltersActivity filters = (FiltersActivity) launch(toFilters);
		// Row 0 of Filters opens the distance choices, and row 2 of those is 5 miles.
		tap(filters, 0); // Distance
		Intent toDistances = nextStarted(filters);
		ListActivity distances = (ListActivity) launch(toDistances);
		tap(distances, 2); // 5 miles
		// The distance list's result is handed back to Filters, which is returned ready for its
		// filter button.
		shadowOf(filters).receiveResult(toDistances, Activity.RESULT_OK, shadowOf(distances).getResultIntent());
		return filters;
	}

	private static ListActivity feed(WAFINSIDEActivity hub) {
		button(hub, hub.getString(R.string.hub_feed)).performClick();
		ListActivity feed = (ListActivity) follow(hub);
		waitFor("the feed", () -> feed.getListAdapter() != null);
		return feed;
	}

	/** The HTML the page's WebView was given. */
	private static String page(WAFINSIDEWebActivity web) {
		WebView view = (WebView) web.findViewById(R.id.waf_inside_web_view);
		waitFor("the page", () -> shadowOf(view).getLastLoadData() != null);
		// The WebView's load data may be percent-encoded, so it is decoded before the HTML is
		// searched.
		return Uri.decode(shadowOf(view).getLastLoadData().data);
	}

	private static Button button(Activity a, String text) {
		return button(a.getWindow().getDecorView(), text);
	}

	private static Button button(View v, String text) {
		// Searches depth-first by exact text and returns the first matching button in child order,
		// or null if there is none.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	private static void tap(ListActivity list, int position) {
		ListView view = list.getListView();
		// Clicks as the list itself would, with a freshly inflated row view and the row's item id.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getItemIdAtPosition(position));
	}

	private static List<String> column(ListActivity list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			// Rows are inflated from the adapter rather than read from laid-out children, so rows
			// off screen are included too.
			texts.add(((TextView) list.getListAdapter().getView(i, null, list.getListView()).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** The server holds WAF entries 8..upTo as well: copies of Thames Light Gallery. */
	@SuppressWarnings("unchecked")
	private static void moreEntries(int upTo) throws Exception {
		Field f = ReplacementServer.class.getDeclaredField("buildings");
		f.setAccessible(true);
		// The map is changed under the server class's monitor. Each copy is a deep copy of
		// building 1 made through its JSON text, with its own id and the title "Hall" plus that
		// id; moreEntries(20) adds 13 copies, with ids 8 to 20.
		synchronized (ReplacementServer.class) {
			Map<Integer, JSONObject> buildings = (Map<Integer, JSONObject>) f.get(null);
			for (int id = 8; id <= upTo; id++) {
				buildings.put(id, new JSONObject(buildings.get(1).toString()).put("id", id).put("title", "Hall " + id));
			}
		}
	}

	private static void serverDown() throws Exception {
		ReplacementServer.stop();
	}
}
