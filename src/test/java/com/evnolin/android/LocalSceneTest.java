/*
 * Checks the local scene's two activity feeds against the app's server. Spots, sessions and
 * comments created through JsonRequest for a freshly signed-up member appear in the local tab when
 * near the phone's position and in the anywhere tab when farther off. Tapping a row opens the
 * matching spot or session screen. Each test signs a member up and creates its data with stamped
 * names. It then opens the scene from the landing and polls the tab's list until the expected row
 * appears before reading and clicking it.
 */
package com.evnolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnolin.android.localscene.LocalScene;
import com.evnolin.android.pojo.ActivityFeedItem;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.ui.activity.SessionSummaryActivity;
import com.evnolin.android.ui.tabactivities.SpotProfile;
import com.evnolin.android.utils.JsonRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LocalSceneTest {

	/** Where the phone is: on the plains, far from the seeded spots and other tests' places. */
	private static final double LAT = 44.37, LON = -100.35;

	/** Takes the answer of one of the app's requests. */
	/** A new member, signed up through the app's request, on the landing that logged it in at its start. */
	private static Evnolin landingWithNewMember() {
		// The first launch only supplies a context for the sign-up request.
		Evnolin first = Robolectric.buildActivity(Evnolin.class).setup().get();
		String email = "scene" + System.nanoTime() + "@mail.example";
		Phone.Answer member = new Phone.Answer();
		// The local part of the email is passed as the user name, while the stored credentials
		// below use the full email.
		JsonRequest.createMember(first, "Lou", "Plains", email, "scene", "3/4/1980 12:00:00 AM", "1",
				email.substring(0, email.indexOf('@')), "57501", "sport-1", member);
		member.await();
		PreferenceManager.getDefaultSharedPreferences(first).edit().putString("username", email)
				.putString("password", "scene").commit();
		// A second launch logs in with the stored credentials.
		Evnolin landing = Robolectric.buildActivity(Evnolin.class).setup().get();
		// After logging in, the landing brings itself back on top.
		Phone.waitFor(() -> shadowOf(landing).getNextStartedActivity() != null);
		return landing;
	}

	private static String newSpot(Evnolin landing, double lat, double lon, String name) {
		Phone.Answer spot = new Phone.Answer();
		JsonRequest.createSpot(landing, lat, lon, name, "sport-1", 0, "A place to ride", spot);
		// The answer is the new spot's id, the key rowOf matches on.
		return (String) spot.await();
	}

	private static LocalScene localSceneFrom(Evnolin landing) {
		landing.findViewById(R.id.buttonLocalScene).performClick();
		LocalScene scene = (LocalScene) Phone.next(landing);
		// The phone's position is set at LAT, LON once the scene is open.
		Phone.at(LAT, LON);
		return scene;
	}

	/** The row of the feed item of this type at the spot, or -1. */
	private static int rowOf(ListView list, int itemType, String spotId) {
		ListAdapter adapter = list.getAdapter();
		// Both the row's view type and its spot id must match, so a comment and a session at one
		// spot are told apart; the first match wins.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItemViewType(i) == itemType
					&& spotId.equals(((ActivityFeedItem) adapter.getItem(i)).spot.Spot_ID))
				return i;
		return -1;
	}

	/** The tab's feed, once it shows the item. */
	private static ListView feedShowing(LocalScene scene, int tab, int itemType, String spotId) {
		scene.getTabHost().setCurrentTab(tab);
		ListView list = (ListView) scene.getTabHost().getCurrentView().findViewById(android.R.id.list);
		// The feed loads from the server, so the list is polled until the row appears rather than
		// read once.
		Phone.waitFor(() -> rowOf(list, itemType, spotId) >= 0);
		return list;
	}

	private static String shown(ListView list, int row, int id) {
		// A fresh row view from the adapter, with no view to reuse, shows exactly what that row
		// binds.
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static Intent click(LocalScene scene, ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		// The started intent is read off the scene, where the feed's starts are recorded.
		return shadowOf(scene).getNextStartedActivity();
	}

	@Test
	public void localSceneFromTheLandingShowsNearbyActivityLocallyAndFartherAnywhereAndOpensTheSpot() {
		Evnolin landing = landingWithNewMember();
		String stamp = Long.toString(System.nanoTime());
		// 0.05 degrees of latitude north is about 3.5 miles, close enough for the local feed.
		String near = newSpot(landing, LAT + 0.05, LON, "Creek " + stamp);
		// Some 300 miles east: beyond the local feed, within the anywhere feed's radius.
		String far = newSpot(landing, LAT, LON + 6, "Lake " + stamp);

		LocalScene scene = localSceneFrom(landing);
		ListView local = feedShowing(scene, 0, ActivityFeedItem.NEWSPOT, near);
		assertEquals(-1, rowOf(local, ActivityFeedItem.NEWSPOT, far));
		int row = rowOf(local, ActivityFeedItem.NEWSPOT, near);
		assertTrue(shown(local, row, R.id.textHeader).endsWith(" added Creek " + stamp));

		ListView anywhere = feedShowing(scene, 1, ActivityFeedItem.NEWSPOT, far);
		assertTrue(rowOf(anywhere, ActivityFeedItem.NEWSPOT, near) >= 0);

		Intent opened = click(scene, local, row);
		assertEquals(SpotProfile.class.getName(), opened.getComponent().getClassName());
		assertEquals(near, opened.getStringExtra("spot_id"));
	}

	@Test
	public void aSessionItemOpensTheSessionAndACommentItemTheSpotCommentedOn() {
		Evnolin landing = landingWithNewMember();
		String stamp = Long.toString(System.nanoTime());
		String spot = newSpot(landing, LAT, LON - 0.05, "Bend " + stamp);
		Phone.Answer session = new Phone.Answer();
		Date end = new Date();
		// The session runs for the hour (3600000 ms) up to now at the new spot.
		JsonRequest.saveSession(landing, new Date(end.getTime() - 3600000), end, spot, "sport-1", "Glassy " + stamp, 4,
				session);
		String sessionId = (String) session.await();
		Phone.Answer comment = new Phone.Answer();
		JsonRequest.postComment(landing, GuidParameter.Spot, spot, "See you there " + stamp, comment);
		comment.await();

		LocalScene scene = localSceneFrom(landing);
		// Only the comment row is waited for; the session row is then looked up directly and its
		// header and body checked.
		ListView local = feedShowing(scene, 0, ActivityFeedItem.COMMENT, spot);
		int sessionRow = rowOf(local, ActivityFeedItem.SESSION, spot);
		assertTrue(shown(local, sessionRow, R.id.textHeader).endsWith(" sessioned Bend " + stamp));
		assertEquals("Glassy " + stamp, shown(local, sessionRow, R.id.body));
		Intent opened = click(scene, local, sessionRow);
		assertEquals(SessionSummaryActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(sessionId, opened.getStringExtra("session_id"));

		// A comment item at the spot opens the spot it was posted on, not a comment screen.
		int commentRow = rowOf(local, ActivityFeedItem.COMMENT, spot);
		assertEquals("See you there " + stamp, shown(local, commentRow, R.id.body));
		opened = click(scene, local, commentRow);
		assertEquals(SpotProfile.class.getName(), opened.getComponent().getClassName());
		assertEquals(spot, opened.getStringExtra("spot_id"));
	}
}
