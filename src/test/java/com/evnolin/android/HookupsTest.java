/*
 * Robolectric tests of the Hookups screens against a server holding seeded spots and promotions.
 * hookups opens the screen from the landing grid, and hookupsAt then places the phone with
 * Phone.at. shownList lays out a tab and waits for its paginated list to finish loading. rowOf and
 * rowText find and read rows by promotion id, and clickRow steps to the screen a row opens. clicks
 * reads the server's click count for a spot's promotion, so a test can see the count rise.
 */
package com.evnolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnolin.android.localscene.LocalScene;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.PPC_Promotion;
import com.evnolin.android.ui.activity.HookupLocal;
import com.evnolin.android.ui.tabactivities.Hookups;
import com.evnolin.android.ui.tabactivities.SpotProfile;
import com.evnolin.android.web.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HookupsTest {

	/** The landing's Hookups entry, before the phone has a location fix. */
	private static Hookups hookups() {
		Evnolin landing = Robolectric.buildActivity(Evnolin.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Phone.followStartedActivities(landing);
		GridView grid = (GridView) landing.findViewById(R.id.landing_gridview);
		// Position 2 of the landing grid is the Hookups entry; the click goes through the grid's
		// own listener with a freshly made view.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
		return (Hookups) Phone.next(landing);
	}

	/** The landing's Hookups entry, with the phone at lat, lon once the screen is up. */
	private static Hookups hookupsAt(double lat, double lon) {
		Hookups hookups = hookups();
		// Setting the location after the screen is up gives it its first fix while it is waiting
		// for one.
		Phone.at(lat, lon);
		return hookups;
	}

	/** The list of the tab shown, once its first page has arrived. */
	private static ListView shownList(Hookups hookups, int tab) {
		hookups.getTabHost().setCurrentTab(tab);
		View page = hookups.getTabHost().getCurrentView();
		// The phone's screen lays the page out, which has its list ask for rows.
		page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		page.layout(0, 0, 480, 800);
		ListView list = (ListView) page.findViewById(android.R.id.list);
		PaginatedAdapter<?> adapter = (PaginatedAdapter<?>) list.getAdapter();
		// Waits for both a first item and the end of the download, so rowOf sees every row.
		Phone.waitFor(() -> adapter.getPaginator().size() > 0 && adapter.getPaginator().isFullyDownloaded());
		return list;
	}

	/** The row showing the promotion, or -1. */
	private static int rowOf(ListView list, int promotionId) {
		PaginatedAdapter<?> adapter = (PaginatedAdapter<?>) list.getAdapter();
		// Searches only what the paginator holds, so a promotion on a page not yet loaded gives
		// -1.
		for (int i = 0; i < adapter.getPaginator().size(); i++)
			if (((PPC_Promotion) adapter.getItem(i)).PPC_Promotion_ID == promotionId)
				return i;
		return -1;
	}

	/** Title, name and saving as the row shows them. */
	private static String rowText(ListView list, int row) {
		// The row view is made fresh from the adapter, not taken from the list.
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(R.id.title)).getText() + " | "
				+ ((TextView) view.findViewById(R.id.body)).getText() + " | "
				+ ((TextView) view.findViewById(R.id.textDiscount)).getText();
	}

	private static Activity clickRow(Activity screen, ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		return Phone.next(screen);
	}

	/** The clicks the server has counted on a seeded promotion of the spot. */
	private static int clicks(Activity screen, String spotId, int promotionId) throws Exception {
		// Asks the server for the spot's hookups directly, outside the app's screens.
		Map<?, ?> page = Downloader.download(screen, null, "Hookups/GetHookupsBySpot", "Spot_ID", spotId);
		// equals matches only if the decoded id is an Integer; a Long with the same value would
		// not match.
		for (Object deal : (List<?>) page.get("Results"))
			if (((Map<?, ?>) deal).get("PPC_Promotion_ID").equals(promotionId))
				return (Integer) ((Map<?, ?>) deal).get("TotalClicks");
		// Returns -1 when the promotion is not in the page returned.
		return -1;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void hookupsFromTheLandingListNearbyAndOnlineDealsAndOpenThem() throws Exception {
		Hookups hookups = hookups();
		ListView waiting = (ListView) hookups.getTabHost().getCurrentView().findViewById(android.R.id.list);
		// Before any fix, row 0 is the loading row.
		View loadingRow = waiting.getAdapter().getView(0, null, waiting);
		assertEquals("Waiting for GPS...", ((TextView) loadingRow.findViewById(R.id.textLoading)).getText().toString());
		// At the Pleasure Point surf shop (spot-101)
		Phone.at(36.9585, -121.9703);
		ListView nearby = shownList(hookups, 0);
		assertEquals(0, rowOf(nearby, 1));
		assertEquals("20% off wetsuits | Pleasure Point Surf Shop | 20% OFF", rowText(nearby, 0));

		int before = clicks(hookups, "spot-101", 1);
		HookupLocal deal = (HookupLocal) clickRow(hookups, nearby, 0);
		// The click is counted asynchronously, so the count is polled until it rises by one.
		Phone.waitFor(() -> clicks(hookups, "spot-101", 1) == before + 1);
		// The deal screen's title bar shows the promotion's title.
		assertEquals("20% off wetsuits", text(deal, R.id.titlebarText));

		ListView online = shownList(hookups, 1);
		// Online rows are found by id, because the test does not fix their order.
		int row = rowOf(online, 5);
		assertEquals("15% off boards online | Wavecraft Surfboards | 15% OFF", rowText(online, row));
		int beforeOnline = clicks(hookups, "spot-101", 5);
		WebViewActivity page = (WebViewActivity) clickRow(hookups, online, row);
		String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		// The web view follows the tracking page, which counts the click, on to the hookup's link.
		HttpURLConnection tracking = (HttpURLConnection) new URL(url).openConnection();
		// Not following the redirect keeps the 302 and its Location header readable; this request
		// alone is what counts the click.
		tracking.setInstanceFollowRedirects(false);
		assertEquals(302, tracking.getResponseCode());
		assertEquals("http://www.wavecraft.example/boards", tracking.getHeaderField("Location"));
		assertEquals(beforeOnline + 1, clicks(hookups, "spot-101", 5));
	}

	@Test
	public void aNearbyHookupShowsTheDealAndItsBusinessWhichOpensTheSpotAndDirections() {
		// Near the Seabright Beach Inn (spot-102)
		Hookups hookups = hookupsAt(36.9637, -122.0075);
		ListView nearby = shownList(hookups, 0);
		// Deal 2 is found by id, and the screen it opens shows the deal's own fields at once.
		HookupLocal deal = (HookupLocal) clickRow(hookups, nearby, rowOf(nearby, 2));
		assertEquals("Seabright Beach Inn", text(deal, R.id.textTitle));
		assertEquals("$40 VALUE", text(deal, R.id.textDiscount));
		assertEquals("Two nights Friday to Sunday, $40 off the second night.", text(deal, R.id.textAboutTheHookup));

		// The business details arrive after the deal fields, so the test waits for the name.
		Phone.waitFor(() -> text(deal, R.id.textBusinessName).length() > 0);
		assertEquals("Seabright Beach Inn", text(deal, R.id.textBusinessName));
		assertEquals("410 Seabright Ave, Santa Cruz, CA 95062", text(deal, R.id.textGetTheHookup));
		// The review count and rating come from the server and can change, so only their form is
		// checked.
		assertTrue(text(deal, R.id.textNumReviews).matches("\\d+ Reviews"));
		assertTrue(((RatingBar) deal.findViewById(R.id.ratingBar)).getRating() >= 0);
		assertTrue(text(deal, R.id.textBusinessDescription).length() > 0);

		deal.findViewById(R.id.buttonDirections).performClick();
		Intent directions = shadowOf(deal).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The destination is expected to be the same coordinates the phone was placed at.
		assertEquals(Uri.parse("http://maps.google.com/maps?daddr=36.9637,-122.0075"), directions.getData());

		deal.findViewById(R.id.layoutBusiness).performClick();
		SpotProfile spot = (SpotProfile) Phone.next(deal);
		// The spot screen learns its spot from the spot_id extra.
		assertEquals("spot-102", spot.getIntent().getStringExtra("spot_id"));
		// The business spot's Hookups tab opens the same hookup.
		spot.getTabHost().setCurrentTab(1);
		ListView spotHookups = (ListView) spot.getTabHost().getCurrentView().findViewById(android.R.id.list);
		PaginatedAdapter<?> adapter = (PaginatedAdapter<?>) spotHookups.getAdapter();
		// This list is not laid out here, so the test waits only for a first item.
		Phone.waitFor(() -> adapter.getPaginator().size() > 0);
		HookupLocal again = (HookupLocal) clickRow(spot, spotHookups, rowOf(spotHookups, 2));
		assertEquals("$40 off a weekend stay", text(again, R.id.titlebarText));
	}

	@Test
	public void nearbyHoldsOnlyCloseShopDealsAndOnlineOnlyOnlineDealsWithBothSavingForms() {
		// At South Lake Tahoe: spot-104 holds deal 4, spot-105 the online deal 6.
		Hookups hookups = hookupsAt(38.9399, -119.9772);
		ListView nearby = shownList(hookups, 0);
		assertTrue(rowOf(nearby, 4) >= 0);
		assertEquals("Half-price base grind | Lakeside Board Tune | 50% OFF", rowText(nearby, rowOf(nearby, 4)));
		// Far shop deals and online deals must not appear in the nearby list at this position.
		for (int farOrOnline : new int[] { 1, 2, 3, 5, 6, 7 })
			assertEquals(-1, rowOf(nearby, farOrOnline));

		ListView online = shownList(hookups, 1);
		// Deal 6 shows its saving as a dollar value rather than a percentage.
		assertEquals("Free shipping over $100 | Summit Snow Co | $12 VALUE", rowText(online, rowOf(online, 6)));
		assertTrue(rowOf(online, 5) >= 0);
		// Shop deals 4 and 1 stay out of the online list.
		assertFalse(rowOf(online, 4) >= 0 || rowOf(online, 1) >= 0);
	}

	@Test
	public void hookupsOrTheLocalSceneLeftBeforeAFixStopWaitingForOne() {
		for (Class<? extends Activity> left : Arrays.asList(Hookups.class, LocalScene.class)) {
			// setup runs the screen to resumed, which registers a location listener while there is
			// still no fix.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(left).setup();
			ShadowLocationManager gps = shadowOf((LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE));
			assertFalse(gps.getLocationUpdateListeners().isEmpty());
			// Destroying the screen before a fix must unregister that listener.
			screen.destroy();
			assertTrue(gps.getLocationUpdateListeners().isEmpty());
		}
	}
}
