/*
 * End-to-end tests of the profile, members, brands and gallery screens, run with Robolectric's
 * native graphics and the app's own requests (JsonRequest, Downloader). Each test signs up fresh
 * members, stores one member's credentials and opens the landing screen as that member, then opens
 * screens from the landing grid or directly by intent and checks their header, tabs, feeds and
 * dialogs. The helpers build on Phone: they wait on paged adapters and feed items, render rows to
 * text, tap rows and read the intents those taps record, and confirm alerts by their message. A
 * member must be logged in through landingAs before screens that act as the current member, and
 * every wait runs the main looper so that background answers arrive.
 */
package com.evnolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnolin.android.logger.CommentListData;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.LoggableParcelable;
import com.evnolin.android.logger.MembersFollowersData;
import com.evnolin.android.logger.MembersFollowingData;
import com.evnolin.android.logger.ProfilePhotosData;
import com.evnolin.android.logger.ReviewListBySpotData;
import com.evnolin.android.logger.ReviewListData;
import com.evnolin.android.paginator.Paginated;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.paginator.Paginator;
import com.evnolin.android.pojo.ActivityFeedItem;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.Member;
import com.evnolin.android.sessions.PostOrRecordSession;
import com.evnolin.android.ui.activity.PhotoStrip;
import com.evnolin.android.ui.activity.SessionSummaryActivity;
import com.evnolin.android.ui.tabactivities.BrandProfile;
import com.evnolin.android.ui.tabactivities.Brands;
import com.evnolin.android.ui.tabactivities.Members;
import com.evnolin.android.ui.tabactivities.Profile;
import com.evnolin.android.ui.tabactivities.SpotProfile;
import com.evnolin.android.utils.JsonRequest;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilesTest {

	/**
	 * Every member the tests create gets this password, which is what lets landingAs(Member) log
	 * them in.
	 */
	private static final String PASSWORD = "ride-on";
	/**
	 * Birth dates for sign-up in a US month/day/year, 12-hour pattern; it is used only from the
	 * test thread.
	 */
	private static final SimpleDateFormat SERVER_DATE = new SimpleDateFormat("M/d/yyyy hh:mm:ss aa", Locale.US);
	/**
	 * Positions in the landing grid that openFromLanding clicks to reach the profile, members and
	 * brands screens.
	 */
	private static final int PROFILE = 3, MEMBERS = 4, BRANDS = 5;

	// ------------------------------------------------------------ the phone and the person

	/** A new member, made through the app's sign-up request. */
	private static Member newMember(Activity activity, String birthDate) {
		Phone.Answer made = new Phone.Answer();
		// The nanoTime suffix keeps the user name and the address built from it unique across
		// tests and runs.
		String name = "rider" + System.nanoTime();
		JsonRequest.createMember(activity, "Robin", "Rider", name + "@mail.example", PASSWORD, birthDate, "2", name,
				"95060", "sport-1", made);
		// Blocks until the sign-up answer arrives, and expects that answer to be a Member.
		return (Member) made.await();
	}

	/** The landing screen once the app has logged in with the stored name and password. */
	private static Evnolin landingAs(String name, String password) {
		// commit writes synchronously, so the landing built below already reads these credentials.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("username", name).putString("password", password).commit();
		// A landing made before, with nobody stored, may have opened the login screen once the data
		// logger connected; only what this landing opens counts.
		Phone.waitFor(((EvnolinApplication) RuntimeEnvironment.getApplication()).getDataLogger()::isConnected);
		// Clearing the application's started list drops whatever an earlier landing opened, so the
		// wait below sees only this landing's start.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Evnolin landing = Robolectric.buildActivity(Evnolin.class).setup().get();
		Phone.waitFor(() -> shadowOf(landing).peekNextStartedActivity() != null);
		// Logging in shows up as the landing starting Evnolin again; if any other screen opens,
		// the assertion fails.
		assertEquals(Evnolin.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
		return landing;
	}

	private static Evnolin landingAs(Member member) {
		return landingAs(member.PublicLabel, PASSWORD);
	}

	private static Activity openFromLanding(Evnolin landing, int entry) {
		((GridView) landing.findViewById(R.id.landing_gridview)).performItemClick(null, entry, 0);
		return Phone.next(landing);
	}

	private static <T extends Activity> T open(Class<T> screen, String memberId) {
		// Opening a screen by intent with member_id skips the landing, so the member shown can be
		// anyone, not just the one logged in.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("member_id", memberId);
		T opened = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return opened;
	}

	/** Shows the tab and returns its list or grid. */
	private static AbsListView tab(TabActivity screen, int index) {
		// Idling after switching tabs lets the tab build its content; the tab is expected to hold
		// a view with android.R.id.list.
		screen.getTabHost().setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		return (AbsListView) screen.getTabHost().getCurrentView().findViewById(android.R.id.list);
	}

	/** Waits until a paged list has its first page, and returns its rows as shown. */
	private static String[] rows(AbsListView list) {
		// Fails with ClassCastException if the list isn't paged.
		PaginatedAdapter<?> adapter = (PaginatedAdapter<?>) list.getAdapter();
		// If the paginator isn't loading at the time of the call, this returns at once with
		// whatever rows the adapter has.
		Phone.waitFor(() -> !adapter.getPaginator().isLoading());
		String[] rows = new String[adapter.getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = text(adapter.getView(i, null, list));
		return rows;
	}

	private static int indexOf(String[] rows, String text) {
		for (int i = 0; i < rows.length; i++)
			if (rows[i].contains(text))
				return i;
		// The failure message joins every row with " | ", so the rows on screen can be read in the
		// test output.
		throw new AssertionError(text + " not among " + String.join(" | ", rows));
	}

	/** Waits for the feed item and returns its position in the list. */
	private static int feedItem(AbsListView list, Predicate<ActivityFeedItem> which) {
		// A one-element array lets the lambda hand back the position it finds.
		int[] at = { -1 };
		Phone.waitFor(() -> {
			// Rows of a negative type are the feed's loading and error rows.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// getItem is skipped for loading and error rows.
				Object item = list.getAdapter().getItemViewType(i) < 0 ? null : list.getAdapter().getItem(i);
				if (item instanceof ActivityFeedItem && which.test((ActivityFeedItem) item)) {
					at[0] = i;
					return true;
				}
			}
			return false;
		});
		// waitFor fails the test on timeout, so -1 is never returned.
		return at[0];
	}

	/** The texts a view shows. */
	private static String text(View view) {
		// A view that isn't VISIBLE adds nothing, not even its children's text; each TextView,
		// buttons and edit fields included, adds its text and a newline, so a group of "A" and "B"
		// gives "A\nB\n".
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(text(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	private static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps the list row and returns the screen this asks for, without starting it. */
	private static Intent tap(Activity screen, AbsListView list, int position) {
		// Clicks with no view and an id of 0, then consumes the intent the click recorded, which
		// is null if it started nothing.
		list.performItemClick(null, position, 0);
		return shadowOf(screen).getNextStartedActivity();
	}

	private static void assertOpens(Class<?> screen, String key, String id, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra(key));
	}

	private static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Does the action, waits for the new alert with the message and taps its OK. */
	private static void confirm(Runnable action, String message) {
		// The alert showing before the action is remembered so that only a newer alert object with
		// the message counts, even when the old one said the same thing.
		AlertDialog before = latestAlert();
		action.run();
		// String.valueOf turns a missing message into "null", so that alert never matches.
		Phone.waitFor(() -> latestAlert() != before && message.equals(String.valueOf(shadowOf(latestAlert()).getMessage())));
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the entry of the dialog just shown. */
	private static void choose(String entry) {
		AlertDialog dialog = latestAlert();
		for (int i = 0; i < dialog.getListView().getCount(); i++)
			if (entry.equals(dialog.getListView().getItemAtPosition(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no entry " + entry);
	}

	private static void chooseFromMenu(Activity screen, String title) {
		// A fresh menu filled by the screen's own onCreateOptionsMenu; the item is then clicked by
		// its id.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				shadowOf(screen).clickMenuItem(menu.getItem(i).getItemId());
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** A picture of one colour in the phone's gallery. */
	private static File picture(int colour) throws Exception {
		// An 8 by 8 PNG with a unique name in the cache directory, every pixel one colour, so
		// shownColours can read the colour back from pixel (0,0).
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic" + System.nanoTime() + ".png");
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Answers the "Post Photo" choice the screen shows with a picture from the gallery, and posts it. */
	private static void postPhoto(Activity screen, File picture) {
		choose("Gallery");
		// The pick is answered only after "Gallery" is chosen, because choosing it is what starts
		// the pick request.
		Phone.pickFromGallery(screen, picture);
		AlertDialog sure = latestAlert();
		assertEquals("Are you sure you want to post this photo?", shadowOf(sure).getMessage().toString());
		// The confirmation alert is kept in sure so its OK can be tapped inside confirm, which
		// then waits for the newer "Photo posted" alert.
		confirm(() -> sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick(), "Photo posted");
	}

	/** Writes and posts on the comment or review screen the host started, and hands its result back. */
	private static void post(Activity host, String text, int stars, String message) {
		// The host must already have started the comment or review screen; Phone.next builds it.
		Activity screen = Phone.next(host);
		((EditText) screen.findViewById(R.id.editComment)).setText(text);
		// With 0 stars the rating bar is left alone, since comment screens are posted this way
		// too.
		if (stars > 0)
			((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(stars);
		confirm(() -> screen.findViewById(R.id.buttonPost).performClick(), message);
		// The screen must finish after posting; its result code and intent are then given to the
		// host's onActivityResult, matched by the intent the host started it with.
		assertTrue(screen.isFinishing());
		shadowOf(host).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean isFollowing(Activity context, String who, String whom) throws Exception {
		// The anonymous TypeReference subclass keeps Boolean as the type Jackson reads the answer
		// into; the server is asked directly, not through a screen.
		return Downloader.<Boolean>download(context, new TypeReference<Boolean>() {
		}, "Members/IsFollowing", "Member_ID", who, "DestinationMember_ID", whom);
	}

	private static String yearsAgo(int years, int plusDays) {
		Calendar date = Calendar.getInstance();
		// Setting noon keeps the time away from either midnight. yearsAgo(20, 1) is tomorrow's
		// date 20 years back, so that member is still 19; yearsAgo(30, -1) is yesterday's, so that
		// member has turned 30.
		date.set(Calendar.HOUR_OF_DAY, 12);
		date.add(Calendar.YEAR, -years);
		date.add(Calendar.DAY_OF_MONTH, plusDays);
		return SERVER_DATE.format(date.getTime());
	}

	/**
	 * The platform's managed dialogs: Robolectric's tab activity asks only onCreateDialog(int) for a
	 * dialog to show, where the platform asks onCreateDialog(int, Bundle), as BrandProfile answers.
	 */
	@Implements(TabActivity.class)
	public static class PlatformDialogs extends ShadowTabActivity {
		@RealObject
		private Activity activity;

		@Override
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// The reflector's @Direct call runs Activity's own showDialog(int, Bundle), passing
			// over the shadow, so the platform's managed-dialog path runs with the arguments; only
			// a test that names this shadow in @Config gets it.
			return reflector(Platform.class, activity).showDialog(id, args);
		}

		@ForType(Activity.class)
		interface Platform {
			@Direct
			boolean showDialog(int id, Bundle args);
		}
	}

	// ------------------------------------------------------------ jobs

	@Test
	public void profileFromTheLandingShowsItsHeaderFeedAndTabs() {
		Member me = newMember(Robolectric.buildActivity(Evnolin.class).setup().get(), yearsAgo(30, -1));
		Evnolin landing = landingAs(me);
		String spotName = "Point " + System.nanoTime();
		Phone.Answer spot = new Phone.Answer(), session = new Phone.Answer();
		// Spot, session and brand follow are made in order through the app's requests, each
		// awaited, so all of them exist before the profile opens.
		JsonRequest.createSpot(landing, 36.95, -121.97, spotName, "sport-1", 0, "a reef", spot);
		String spotId = (String) spot.await();
		Date end = new Date();
		JsonRequest.saveSession(landing, new Date(end.getTime() - 3600000), end, spotId, "sport-2",
				"glassy sets", 4, session);
		String sessionId = (String) session.await();
		confirm(() -> JsonRequest.followBrand(landing, "brand-1"), "You are now an Insider");

		Profile profile = (Profile) openFromLanding(landing, PROFILE);
		// The sports line is what this test waits on before it reads the header.
		Phone.waitFor(() -> shown(profile, R.id.text_profile_usersports).length() > 0);
		assertEquals(me.PublicLabel, shown(profile, R.id.profile_username));
		assertEquals("Age 30 from Santa Cruz, CA", shown(profile, R.id.text_profile_userinfo));
		assertEquals("Surf, Skate", shown(profile, R.id.text_profile_usersports));

		// Activity: the post row first, then the feed, whose items open what they tell of.
		AbsListView activity = tab(profile, 0);
		// feedItem waits for each item, so the feed may still be loading when the tab is shown.
		int sessionRow = feedItem(activity, item -> item.ItemType == ActivityFeedItem.SESSION);
		int spotRow = feedItem(activity, item -> item.ItemType == ActivityFeedItem.NEWSPOT);
		// Row 0 is always the post row, ahead of the feed.
		assertTrue(text(activity.getAdapter().getView(0, null, activity)).contains(profile.getString(R.string.postSomething)));
		String sessionText = text(activity.getAdapter().getView(sessionRow, null, activity));
		assertTrue(sessionText, sessionText.contains(me.PublicLabel + " sessioned " + spotName));
		assertTrue(sessionText, sessionText.contains("glassy sets"));
		assertOpens(SessionSummaryActivity.class, "session_id", sessionId, tap(profile, activity, sessionRow));
		assertOpens(SpotProfile.class, "spot_id", spotId, tap(profile, activity, spotRow));

		AbsListView spots = tab(profile, 1);
		String[] spotRows = rows(spots);
		int row = indexOf(spotRows, spotName);
		// A spot row tells both what this member posted there and the totals for all members.
		assertTrue(spotRows[row], spotRows[row].contains("Posted 1 Session\n1 Members posted 1 Sessions"));
		assertOpens(SpotProfile.class, "spot_id", spotId, tap(profile, spots, row));

		AbsListView sessions = tab(profile, 2);
		row = indexOf(rows(sessions), "glassy sets");
		assertOpens(SessionSummaryActivity.class, "session_id", sessionId, tap(profile, sessions, row));

		AbsListView brands = tab(profile, 4);
		rows(brands);
		// The brand followed above is the first row of tab 4.
		assertEquals("brand-1", ((Member) brands.getAdapter().getItem(0)).Member_ID);
		assertOpens(BrandProfile.class, "member_id", "brand-1", tap(profile, brands, 0));
	}

	@Test
	public void followAndUnfollowAnotherMemberFromThePostRow() throws Exception {
		Evnolin start = Robolectric.buildActivity(Evnolin.class).setup().get();
		Member me = newMember(start, yearsAgo(25, 0)), other = newMember(start, yearsAgo(25, 0));
		landingAs(me);
		Profile profile = open(Profile.class, other.Member_ID);
		AbsListView activity = tab(profile, 0);
		// The follow button becomes visible once the follow state has loaded, so the test waits
		// for that before it taps.
		Button[] follow = { null };
		Phone.waitFor(() -> {
			follow[0] = (Button) activity.getAdapter().getView(0, null, activity).findViewById(R.id.buttonFollow);
			return follow[0].getVisibility() == View.VISIBLE;
		});

		// The same button both follows and unfollows; each change is checked against the server
		// through isFollowing, not the screen.
		confirm(() -> follow[0].performClick(), "You are now following this member.");
		assertTrue(isFollowing(profile, me.Member_ID, other.Member_ID));
		confirm(() -> follow[0].performClick(), "You are no longer now following this member.");
		assertFalse(isFollowing(profile, me.Member_ID, other.Member_ID));
	}

	@Test
	public void feedRowsReusedForAnotherSessionOrReviewShowThatOne() throws Exception {
		Evnolin start = Robolectric.buildActivity(Evnolin.class).setup().get();
		Member me = newMember(start, yearsAgo(25, 0)), first = newMember(start, yearsAgo(25, 0)),
				second = newMember(start, yearsAgo(25, 0));
		Evnolin landing = landingAs(me);
		Phone.Answer spot = new Phone.Answer(), calm = new Phone.Answer(), good = new Phone.Answer(),
				one = new Phone.Answer(), two = new Phone.Answer();
		JsonRequest.createSpot(landing, 36.95, -121.97, "Flat " + System.nanoTime(), "sport-1", 0, "", spot);
		Date end = new Date();
		JsonRequest.saveSession(landing, new Date(end.getTime() - 3600000), end, (String) spot.await(), "sport-1", "flat", 0, calm);
		JsonRequest.saveSession(landing, new Date(end.getTime() - 3600000), end, (String) spot.await(), "sport-1", "good", 4, good);
		JsonRequest.postReview(landing, 3, "Member_ID", first.Member_ID, "steady", one);
		JsonRequest.postReview(landing, 4, "Member_ID", second.Member_ID, "stylish", two);
		for (Phone.Answer answer : new Phone.Answer[] { calm, good, one, two })
			answer.await();

		AbsListView activity = tab(open(Profile.class, me.Member_ID), 0);
		// The row rendered for the "flat" session, which has no rating, is passed back as the view
		// to reuse for the "good" session rated 4; the checks below show nothing from the first
		// binding is left on the reused row.
		View row = activity.getAdapter().getView(feedItem(activity, item -> item.session != null && "flat".equals(item.session.Notes)), null, activity);
		activity.getAdapter().getView(feedItem(activity, item -> item.session != null && "good".equals(item.session.Notes)), row, activity);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ratingBar).getVisibility());
		assertEquals(4, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0);

		// the first review's header loads after its row is reused for the second
		row = activity.getAdapter().getView(feedItem(activity, item -> item.review != null && "steady".equals(item.review.Comments)), null, activity);
		activity.getAdapter().getView(feedItem(activity, item -> item.review != null && "stylish".equals(item.review.Comments)), row, activity);
		TextView header = (TextView) row.findViewById(R.id.textHeader);
		// The header reads "Loading..." until the reviewed member's name arrives.
		Phone.waitFor(() -> !"Loading...".equals(header.getText().toString()));
		assertEquals(me.PublicLabel + " reviewed " + second.PublicLabel, header.getText().toString());
	}

	@Test
	public void aBrandOrMemberThatFailsToLoadStillOpensAndAFailedFollowSaysSo() {
		landingAs(newMember(Robolectric.buildActivity(Evnolin.class).setup().get(), yearsAgo(25, 0)));
		for (Class<? extends TabActivity> screen : Arrays.asList(BrandProfile.class, Profile.class)) {
			// An id that matches no member still opens both screens with a follow button, and
			// tapping it must bring up the server-error alert.
			AbsListView activity = tab(open(screen, "no-such-member"), 0);
			Button[] follow = { null };
			Phone.waitFor(() -> (follow[0] = (Button) activity.getAdapter().getView(0, null, activity)
					.findViewById(R.id.buttonFollow)).getVisibility() == View.VISIBLE);
			confirm(() -> follow[0].performClick(), "Problem communicating with server");
		}
	}

	@Test
	public void postACommentOnAnothersProfileAndAnUpdatePhotoOrSessionOnOnesOwn() throws Exception {
		Evnolin start = Robolectric.buildActivity(Evnolin.class).setup().get();
		Member me = newMember(start, yearsAgo(25, 0)), other = newMember(start, yearsAgo(25, 0));
		Evnolin landing = landingAs(me);

		Profile theirs = open(Profile.class, other.Member_ID);
		AbsListView activity = tab(theirs, 0);
		// The post row's button offers a choice; on someone else's profile the comment entry is
		// chosen.
		activity.getAdapter().getView(0, null, activity).findViewById(R.id.buttonPostSomething).performClick();
		choose(theirs.getString(R.string.menuPostComment));
		post(theirs, "nice line today", 0, "Comment posted");
		int row = feedItem(activity, item -> item.comment != null && "nice line today".equals(item.comment.Body));
		// The new feed item carries the id of the member logged in as its poster.
		assertEquals(me.Member_ID, ((ActivityFeedItem) activity.getAdapter().getItem(row)).comment.PostedBy);

		Profile mine = (Profile) openFromLanding(landing, PROFILE);
		AbsListView myActivity = tab(mine, 0);
		View postRow = myActivity.getAdapter().getView(0, null, myActivity);
		postRow.findViewById(R.id.buttonPostSomething).performClick();
		choose(mine.getString(R.string.menuPostUpdate));
		post(mine, "back on the water", 0, "Comment posted");
		feedItem(myActivity, item -> item.comment != null && "back on the water".equals(item.comment.Body));

		// The post row rendered earlier is tapped again; the listener it got when rendered still
		// opens the choice.
		postRow.findViewById(R.id.buttonPostSomething).performClick();
		choose(mine.getString(R.string.menuPostPhoto));
		postPhoto(mine, picture(Color.RED));
		// The phone makes every tab's page when the screen opens, so a fresh screen shows it, and
		// its photo strip, below the post row, opens the photos.
		Profile again = (Profile) openFromLanding(landing, PROFILE);
		// Tab 3 lists the profile's photos: only the one just posted.
		assertEquals(1, rows(tab(again, 3)).length);
		AbsListView strip = tab(again, 0);
		// Row 1 becomes the photo strip once there are photos; clicking it switches the screen to
		// tab 3.
		Phone.waitFor(() -> strip.getAdapter().getCount() > 1 && strip.getAdapter().getItemViewType(1) == PhotoStrip.VIEW_TYPE);
		strip.performItemClick(null, 1, 0);
		assertEquals(3, again.getTabHost().getCurrentTab());

		postRow.findViewById(R.id.buttonPostSomething).performClick();
		choose(mine.getString(R.string.menuPostSession));
		// Only the request for the session screen is checked; nothing is built from it.
		assertEquals(PostOrRecordSession.class.getName(), shadowOf(mine).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void membersListsWhomOneFollowsAndOnesFollowers() {
		Evnolin start = Robolectric.buildActivity(Evnolin.class).setup().get();
		Member me = newMember(start, yearsAgo(25, 0)), followed = newMember(start, yearsAgo(25, 0)),
				follower = newMember(start, yearsAgo(25, 0));
		// The follower logs in first and follows me, then landingAs switches to me, so each follow
		// is made as a different member.
		Evnolin theirs = landingAs(follower);
		confirm(() -> JsonRequest.followMember(theirs, me.Member_ID), "You are now following this member");
		Evnolin landing = landingAs(me);
		confirm(() -> JsonRequest.followMember(landing, followed.Member_ID), "You are now following this member");

		Members members = (Members) openFromLanding(landing, MEMBERS);
		AbsListView following = tab(members, 0);
		String[] rows = rows(following);
		// Each list holds exactly one member, and tapping that row opens their profile.
		assertEquals(1, rows.length);
		assertOpens(Profile.class, "member_id", followed.Member_ID, tap(members, following, indexOf(rows, followed.PublicLabel)));
		AbsListView followers = tab(members, 1);
		rows = rows(followers);
		assertEquals(1, rows.length);
		assertOpens(Profile.class, "member_id", follower.Member_ID, tap(members, followers, indexOf(rows, follower.PublicLabel)));
	}

	/** What the data logger fetches for the type, asked off the main thread as the screens ask it. */
	static LoggableParcelable fetch(DataLoggerClient logger, Class<? extends LoggableParcelable> type, String... params) {
		// A one-element array lets the asking thread hand its answer to the waiting test thread.
		Data[] got = { null };
		Thread asking = new Thread(() -> {
			try {
				// Each call uses a new key, made from the type name and nanoTime, so no two
				// fetches share one.
				got[0] = logger.getData(type.getName() + System.nanoTime(), type, params, true);
			} catch (RemoteException e) {
				throw new IllegalStateException(e);
			}
		});
		// As a daemon, a thread whose call never returns doesn't keep the JVM running.
		asking.setDaemon(true);
		asking.start();
		// Polls while running the main looper; if getData returns null, this waits until waitFor
		// times out.
		Phone.waitFor(() -> got[0] != null);
		return (LoggableParcelable) got[0].getParcelable();
	}

	@Test
	public void theDataLoggerReadsANewMembersAndSpotsEmptyLists() {
		Member me = newMember(Robolectric.buildActivity(Evnolin.class).setup().get(), yearsAgo(25, 0));
		Evnolin landing = landingAs(me);
		Phone.Answer spot = new Phone.Answer();
		JsonRequest.createNonSportSpot(landing, 36.95, -121.97, "Cove " + System.nanoTime(), 0, "a cove", spot);
		// Parameters go in as name and value pairs, one pair for the member and one for the spot.
		String[] mine = { "Member_ID", me.Member_ID }, its = { "Spot_ID", (String) spot.await() };
		DataLoggerClient logger = ((EvnolinApplication) landing.getApplication()).getDataLogger();

		assertEquals(0, ((MembersFollowersData) fetch(logger, MembersFollowersData.class, mine)).getMembersList().size());
		assertEquals(0, ((MembersFollowingData) fetch(logger, MembersFollowingData.class, mine)).getMembersList().size());
		assertEquals(0, ((CommentListData) fetch(logger, CommentListData.class, mine)).getComments().size());
		assertEquals(0, ((ReviewListData) fetch(logger, ReviewListData.class, mine)).getReviews().size());
		assertEquals(0, ((ReviewListBySpotData) fetch(logger, ReviewListBySpotData.class, its)).getReviews().size());
		assertEquals(0, ((ProfilePhotosData) fetch(logger, ProfilePhotosData.class, mine)).getThumbUris().size());
	}

	@Test
	public void brandsListsMyBrandsAndAllBrands() {
		Member me = newMember(Robolectric.buildActivity(Evnolin.class).setup().get(), yearsAgo(25, 0));
		Evnolin landing = landingAs(me);
		// The brand is followed before the brands screen opens, so its "mine" tab has exactly one
		// row.
		confirm(() -> JsonRequest.followBrand(landing, "brand-2"), "You are now an Insider");

		Brands brands = (Brands) openFromLanding(landing, BRANDS);
		AbsListView mine = tab(brands, 0);
		String[] rows = rows(mine);
		assertEquals(1, rows.length);
		assertOpens(BrandProfile.class, "member_id", "brand-2", tap(brands, mine, indexOf(rows, "Summit Snow Co")));
		AbsListView all = tab(brands, 1);
		rows = rows(all);
		indexOf(rows, "Wavecraft Surfboards");
		indexOf(rows, "Summit Snow Co");
		// Every brand shows in the second tab, and a row opens that brand's profile by its member
		// id.
		assertOpens(BrandProfile.class, "member_id", "brand-3", tap(brands, all, indexOf(rows, "Grindline Skate")));
	}

	@Test
	@Config(shadows = PlatformDialogs.class)
	public void brandProfileTakesInsidersReviewsAndCommentsAndItsPhotoStripOpensPhotos() throws Exception {
		// The brand posts a photo from its own profile.
		Evnolin brandsLanding = landingAs("Grindline Skate", "grindline-brand");
		Profile brandsOwn = (Profile) openFromLanding(brandsLanding, PROFILE);
		chooseFromMenu(brandsOwn, "Post photo");
		postPhoto(brandsOwn, picture(Color.BLUE));

		// A member is then signed up and logged in, to visit the brand as a follower.
		Member me = newMember(brandsLanding, yearsAgo(25, 0));
		landingAs(me);
		BrandProfile brand = open(BrandProfile.class, "brand-3");
		Phone.waitFor(() -> shown(brand, R.id.text_profile_userinfo).length() > 0);
		assertEquals("Grindline Skate", shown(brand, R.id.profile_username));
		assertEquals("San Diego, CA", shown(brand, R.id.text_profile_userinfo));

		AbsListView activity = tab(brand, 0);
		// Row 0 holds the follow and post buttons; this one rendered view is used for every tap
		// below.
		View buttons = activity.getAdapter().getView(0, null, activity);
		confirm(() -> buttons.findViewById(R.id.buttonFollow).performClick(), "You are now an Insider");
		buttons.findViewById(R.id.buttonPostSomething).performClick();
		choose(brand.getString(R.string.menuPostComment));
		post(brand, "sick decks", 0, "Comment posted");
		feedItem(activity, item -> item.comment != null && "sick decks".equals(item.comment.Body));
		buttons.findViewById(R.id.buttonPostSomething).performClick();
		choose(brand.getString(R.string.menuPostReview));
		// A review takes a 4-star rating as well as text; its screen answers with "Review posted".
		post(brand, "great wheels", 4, "Review posted");

		// The strip sits just below the button row.
		Phone.waitFor(() -> activity.getAdapter().getCount() > 1
				&& activity.getAdapter().getItemViewType(1) == PhotoStrip.VIEW_TYPE);
		activity.performItemClick(null, 1, 0);
		// Clicking the strip switches to tab 3, the photos.
		assertEquals(3, brand.getTabHost().getCurrentTab());

		// The phone makes every tab's page when the screen opens, so a fresh screen shows the posts.
		BrandProfile again = open(BrandProfile.class, "brand-3");
		indexOf(rows(tab(again, 1)), "sick decks");
		// Tab 1 holds comments and tab 2 reviews; each review row begins with the reviewer's name.
		String[] reviews = rows(tab(again, 2));
		String review = reviews[indexOf(reviews, "great wheels")];
		assertTrue(review, review.startsWith(me.PublicLabel));
		AbsListView insiders = tab(again, 4);
		rows(insiders);
		int mine = -1;
		// The insiders list is searched for the member logged in, whose row must open their
		// profile.
		for (int i = 0; i < insiders.getAdapter().getCount(); i++)
			if (me.Member_ID.equals(((Member) insiders.getAdapter().getItem(i)).Member_ID))
				mine = i;
		assertOpens(Profile.class, "member_id", me.Member_ID, tap(again, insiders, mine));
	}

	@Test
	public void galleryShowsPhotosFullSizeAndLoadsMorePagesAsItScrolls() throws Exception {
		Member me = newMember(Robolectric.buildActivity(Evnolin.class).setup().get(), yearsAgo(25, 0));
		Evnolin landing = landingAs(me);
		Profile profile = (Profile) openFromLanding(landing, PROFILE);
		// 21 photos are posted: one more than a page of 20.
		int[] colours = new int[21];
		for (int i = 0; i < colours.length; i++) {
			// Each colour is distinct and in range: i = 0 gives (0,255,128), i = 20 gives
			// (200,55,128).
			colours[i] = Color.rgb(10 * i, 255 - 10 * i, 128);
			chooseFromMenu(profile, "Post photo");
			postPhoto(profile, picture(colours[i]));
		}

		Profile again = (Profile) openFromLanding(landing, PROFILE);
		AbsListView photos = tab(again, 3);
		// Only the first page of 20 loads at first.
		assertEquals(20, rows(photos).length);
		// Newest first, position 2 is the third newest of the 21, which is colours[18].
		photos.performItemClick(null, 2, 0);
		// Turning the phone makes the viewer anew.
		GalleryViewer gallery = Robolectric.buildActivity(GalleryViewer.class, shadowOf(again).getNextStartedActivity())
				.setup().recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		ImageSwitcher switcher = (ImageSwitcher) gallery.findViewById(R.id.switcher);
		// Newest first: the third photo shown is the third from last posted.
		assertTrue(shownColours(switcher).contains(colours[18]));

		Gallery strip = (Gallery) gallery.findViewById(R.id.switcher_gallery);
		// Showing the thumbnail four from the end asks for the next page.
		Paginator<?> paginator = ((PaginatedAdapter<?>) strip.getAdapter()).getPaginator();
		assertEquals(20, paginator.size());
		strip.getAdapter().getView(16, null, strip);
		// Showing row 16 of 20 asks for the second page, which brings the total to 21.
		Phone.waitFor(() -> paginator.size() == 21);
		// Position 20 is the oldest photo, colours[0].
		strip.performItemClick(null, 20, 0);
		assertTrue(shownColours(switcher).contains(colours[0]));
	}

	@Test
	public void aRefreshWhileAPageIsOnItsWayStartsOverWithTheFreshPageAlone() throws Exception {
		// asked signals that the first load has begun; answer holds every load until both requests
		// are made.
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		AtomicInteger calls = new AtomicInteger();
		// Each load labels its single record by call count, "answer 1" then "answer 2", so the
		// final list shows which load it came from.
		Paginator<String> paginator = new Paginator<>(page -> {
			List<String> records = Arrays.asList("answer " + calls.incrementAndGet());
			asked.countDown();
			answer.await();
			return new Paginated<String>() {
				public Collection<String> getResults() {
					return records;
				}

				public int getTotalRecords() {
					return 1;
				}

				public int getTotalPages() {
					return 1;
				}

				public int getResultsPerPage() {
					return 1;
				}
			};
		}, () -> {});
		paginator.downloadNextPage();
		asked.await();
		// The reset comes while the first load is blocked, and a second load follows; releasing
		// answer lets both finish, and only the fresh page may remain.
		paginator.reset();
		paginator.downloadNextPage();
		answer.countDown();
		Phone.waitFor(() -> calls.get() == 2 && paginator.size() > 0 && !paginator.isLoading());
		assertEquals(Arrays.asList("answer 2"), paginator.getArrayList());
	}

	/** The colours of the pictures the switcher holds: it keeps the one shown and the one before. */
	private static List<Integer> shownColours(ImageSwitcher switcher) {
		List<Integer> colours = new ArrayList<>();
		// Reads pixel (0,0) of each child's bitmap; children showing other kinds of drawable are
		// skipped.
		for (int i = 0; i < switcher.getChildCount(); i++) {
			Drawable shown = ((ImageView) switcher.getChildAt(i)).getDrawable();
			if (shown instanceof BitmapDrawable)
				colours.add(((BitmapDrawable) shown).getBitmap().getPixel(0, 0));
		}
		return colours;
	}

	// ------------------------------------------------------------ rules

	@Test
	public void ownProfileHidesFollowAndShowsEmptyTabsAgeComesFromTheBirthDate() {
		Evnolin start = Robolectric.buildActivity(Evnolin.class).setup().get();
		// Born 40 years ago today makes Age 40; born 20 years ago tomorrow makes Age 19.
		Member me = newMember(start, yearsAgo(40, 0)), young = newMember(start, yearsAgo(20, 1));
		Evnolin landing = landingAs(me);

		Profile mine = (Profile) openFromLanding(landing, PROFILE);
		Phone.waitFor(() -> shown(mine, R.id.text_profile_userinfo).length() > 0);
		assertEquals("Age 40 from Santa Cruz, CA", shown(mine, R.id.text_profile_userinfo));
		AbsListView activity = tab(mine, 0);
		// The feed, loaded after the follow state, is empty: just the post row is left.
		Phone.waitFor(() -> activity.getAdapter().getCount() == 1);
		// On one's own profile the post row hides its follow button.
		assertEquals(View.GONE, activity.getAdapter().getView(0, null, activity).findViewById(R.id.buttonFollow).getVisibility());
		RoboMenu menu = new RoboMenu(mine);
		mine.onCreateOptionsMenu(menu);
		// One's own profile puts "Post update" first in the options menu.
		assertEquals("Post update", menu.getItem(0).getTitle().toString());
		rows(tab(mine, 1));
		// The empty spots tab on one's own profile shows its empty-spots text.
		String empty = text(mine.getTabHost().getCurrentView().findViewById(android.R.id.empty));
		assertTrue(empty, empty.contains(mine.getString(R.string.empty_my_profile_spots)));

		Profile theirs = open(Profile.class, young.Member_ID);
		Phone.waitFor(() -> shown(theirs, R.id.text_profile_userinfo).length() > 0);
		// The birthday is tomorrow.
		assertEquals("Age 19 from Santa Cruz, CA", shown(theirs, R.id.text_profile_userinfo));
		rows(tab(theirs, 1));
		// Another member's empty spots tab shows an empty view with no children.
		assertEquals(0, ((ViewGroup) theirs.getTabHost().getCurrentView().findViewById(android.R.id.empty)).getChildCount());

		Members members = (Members) openFromLanding(landing, MEMBERS);
		// With nobody followed, the following tab has no rows and shows its empty text.
		assertEquals(0, rows(tab(members, 0)).length);
		empty = text(members.getTabHost().getCurrentView().findViewById(android.R.id.empty));
		assertTrue(empty, empty.contains(members.getString(R.string.empty_following)));
	}
}
