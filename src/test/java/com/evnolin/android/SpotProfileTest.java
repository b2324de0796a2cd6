/*
 * Drives the spot profile screen under Robolectric against live requests, checking its header, its
 * tabs and what posting from it does. The helpers make a new member and spot through JsonRequest,
 * open SpotProfile with the spot_id extra, and wait for the header name before any assertion.
 * tab() switches the TabHost and hands back that tab's list, which row(), loaded() and emptyText()
 * then read. A post follows a fixed order: the menu item, the started screen, the alert's OK, then
 * finishInto, so the result has reached the profile before its rows are checked. Some tests use
 * the seeded spots spot-101 and spot-103.
 */
package com.evnolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnolin.android.login.Login;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.PPC_Promotion;
import com.evnolin.android.pojo.ResultSet;
import com.evnolin.android.pojo.Review;
import com.evnolin.android.pojo.Spot;
import com.evnolin.android.pojo.SpotActivityDownloader;
import com.evnolin.android.ui.activity.PhotoStrip;
import com.evnolin.android.ui.activity.PostCommentActivity;
import com.evnolin.android.ui.activity.PostReviewActivity;
import com.evnolin.android.ui.activity.SpotProfilePostButtonItem;
import com.evnolin.android.ui.activity.Weather;
import com.evnolin.android.ui.adapter.HookupsBaseAdapter;
import com.evnolin.android.ui.adapter.SessionsAdapter;
import com.evnolin.android.ui.tabactivities.SpotProfile;
import com.evnolin.android.utils.JsonRequest;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The spot profile: opened with the extra spot_id, as the map, the list and the feeds open it. */
@RunWith(RobolectricTestRunner.class)
public class SpotProfileTest {

	/**
	 * Tab indexes in the TabHost's order. The tests show SECOND holding sessions for a plain spot
	 * and hookups for a business spot.
	 */
	private static final int INFO = 0, SECOND = 1, REVIEWS = 2, PHOTOS = 3, MEMBERS = 4;

	/**
	 * A bare activity that is set up and used only as a Context for requests and preferences. It
	 * is never the screen under test.
	 */
	private static final Activity phone() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Signs a new member up and in through the app's own requests; returns its member id. */
	private static String signIn(Activity activity) {
		// nanoTime makes the user name, email and password new on each call, so a repeated run
		// never meets an existing member.
		final String name = "spotter" + System.nanoTime();
		Phone.Answer made = new Phone.Answer();
		JsonRequest.createMember(activity, "Sam", "Spotter", name + "@mail.example", "pass-" + name, "5/5/1990 12:00:00 AM",
				"1", name, "95060", "sport-1", made);
		// A null answer means the sign-up failed. Without a member, the login below could not
		// succeed.
		assertNotNull(made.await());
		// commit() writes the credentials synchronously, so they are stored before the Login below
		// is built and run.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString(activity.getString(R.string.key_username_user_preferences), name)
				.putString(activity.getString(R.string.key_password_user_preferences), "pass-" + name).commit();
		// A one-element array, because the lambda can only capture effectively final locals. The
		// Login callback sets it, and the wait checks it.
		final boolean[] done = { false };
		final Login login = new Login(activity, () -> done[0] = true);
		login.login(false);
		Phone.waitFor(() -> done[0]);
		// 0 is the status this test takes as success. The member id is read from preferences
		// afterwards, with "" if none is stored.
		assertEquals(0, login.getStatus());
		return PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.key_member_id), "");
	}

	/** Signs a new member in, who makes a plain spot (SpotType 0) near Santa Cruz; returns its id. */
	private static String plainSpot(Activity activity, String name) {
		// A new member is signed in first, so every call makes a new member as well as a new spot.
		signIn(activity);
		Phone.Answer id = new Phone.Answer();
		JsonRequest.createSpot(activity, 36.98, -122.02, name, "sport-1", 0, "Sandbar peak", id);
		assertNotNull(id.await());
		// The second await reads the same answer as the first and casts it to the new spot's id.
		return (String) id.await();
	}

	private static SpotProfile open(String spotId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpotProfile.class).putExtra("spot_id", spotId);
		final SpotProfile spot = Robolectric.buildActivity(SpotProfile.class, intent).setup().get();
		// The header name appearing is the sign that the spot has loaded; before it, the other
		// header fields could still be blank.
		Phone.waitFor(() -> text(spot, R.id.profile_username).length() > 0);
		return spot;
	}

	private static String text(Object view, int id) {
		// Takes either an Activity or a View, so one helper reads both the profile header and a
		// row drawn by row().
		View found = view instanceof Activity ? ((Activity) view).findViewById(id) : ((View) view).findViewById(id);
		return ((TextView) found).getText().toString();
	}

	/** The list or grid of a tab, after the tab is chosen. */
	private static AbsListView tab(SpotProfile spot, int index) {
		// The tab is chosen first so that getCurrentView returns its content, where
		// android.R.id.list is looked up.
		spot.getTabHost().setCurrentTab(index);
		return (AbsListView) spot.getTabHost().getCurrentView().findViewById(android.R.id.list);
	}

	/** Waits for the row of the given view type in a composite list, and returns it drawn. */
	private static View row(final AbsListView list, final int viewType) {
		// at[0] stays -1 until a match is found. The assignment inside the return is always >= 0,
		// so the condition turns true at the first position with that view type.
		final ListAdapter adapter = list.getAdapter();
		final int[] at = { -1 };
		Phone.waitFor(() -> {
			for (int i = 0; i < adapter.getCount(); i++)
				if (adapter.getItemViewType(i) == viewType)
					return (at[0] = i) >= 0;
			return false;
		});
		// Draws the row with no recycled view, so the returned View shows the adapter's current
		// item at that position.
		return adapter.getView(at[0], null, list);
	}

	/** Waits for the loaded rows of a paged list (no footer left) and returns how many. */
	private static int loaded(final AbsListView list) {
		final ListAdapter adapter = list.getAdapter();
		// The list counts as loaded when it is empty or its last position has view type 1, the
		// type of a loaded row. With a footer at the end, the wait goes on.
		Phone.waitFor(() -> adapter.getCount() == 0 || adapter.getItemViewType(adapter.getCount() - 1) == 1);
		return adapter.getCount();
	}

	private static String emptyText(AbsListView list) {
		// The empty view is a sibling of the list, found through the list's parent. Its text
		// arrives as a child added later, hence the wait for children.
		final ViewGroup empty = (ViewGroup) ((View) list.getParent()).findViewById(android.R.id.empty);
		Phone.waitFor(() -> empty.getChildCount() > 0);
		return ((TextView) empty.getChildAt(0)).getText().toString();
	}

	/** Taps the options menu item the activity shows with this title. */
	private static void tapMenu(Activity activity, String title) {
		// A fresh RoboMenu filled by the activity itself, then matched by title text. This keeps
		// the test tied to what the person sees.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// contentEquals, because getTitle returns a CharSequence that need not be a String.
			if (title.contentEquals(item.getTitle())) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Waits for the alert with this message, and taps its OK. */
	private static void ok(final String message) {
		final AlertDialog[] shown = { null };
		Phone.waitFor(() -> {
			// Scans every dialog shown so far. Only a showing AlertDialog whose message equals the
			// text counts, so dismissed alerts with the same message are passed over.
			for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof AlertDialog && dialog.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
					return (shown[0] = (AlertDialog) dialog) != null;
			return false;
		});
		shown[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> true);
	}

	/** Hands the result of the screen the spot profile started back to it, as the phone does. */
	private static void finishInto(SpotProfile spot, Activity started) {
		// The request intent ties the result to the startActivityForResult call it answers.
		Intent request = shadowOf(spot).getNextStartedActivityForResult().intent;
		// The started screen must already have called finish, so its result code and data are
		// final.
		assertTrue(started.isFinishing());
		shadowOf(spot).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	private static int backgroundOf(View view) {
		// Compares the resource id the background was made from, which tells the add and my-spot
		// art apart.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static List<String> mySpots(Activity activity, String memberId) throws Exception {
		// Asks the server for the member's spots directly, so the check does not depend on what
		// the profile shows.
		ResultSet<Spot> spots = Downloader.download(activity, new TypeReference<ResultSet<Spot>>() {
		}, "Spots/GetSpotsByMember", 1, 4, "Member_ID", memberId);
		List<String> ids = new ArrayList<String>();
		for (Spot s : spots.getResults())
			ids.add(s.Spot_ID);
		return ids;
	}

	private static File picture(File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// An 8×8 JPEG with the file's own name appended, so the gallery and camera pictures differ
		// in their bytes.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.write(file.getName().getBytes());
		out.close();
		return file;
	}

	@Test
	public void aPlainSpotShowsItsHeaderAndTabs() {
		String name = "Sandbar " + System.nanoTime();
		SpotProfile spot = open(plainSpot(phone(), name));

		assertEquals(name, text(spot, R.id.profile_username));
		assertEquals("Santa Cruz, CA", text(spot, R.id.textLocation));
		// A new spot has no reviews, so its average shows as 0.0.
		assertEquals("0.0", text(spot, R.id.textRatingAverage));
		assertEquals("Surf", text(spot, R.id.text_profile_usersports));

		AbsListView info = tab(spot, INFO);
		View buttons = row(info, SpotProfilePostButtonItem.VIEW_TYPE);
		assertEquals(R.drawable.btn_addspot, backgroundOf(buttons.findViewById(R.id.buttonAdd)));
		// View type 5 is the row that announces who added the spot.
		View newSpot = row(info, 5);
		assertTrue(text(newSpot, R.id.textHeader).endsWith(" added " + name));

		// a plain spot's second tab lists sessions; a new spot's tabs show their empty views
		AbsListView sessions = tab(spot, SECOND);
		assertTrue(sessions.getAdapter() instanceof SessionsAdapter);
		assertEquals(spot.getString(R.string.empty_spot_sessions), emptyText(sessions));
		assertEquals(spot.getString(R.string.empty_spot_reviews), emptyText(tab(spot, REVIEWS)));
		assertEquals(spot.getString(R.string.empty_spot_photos), emptyText(tab(spot, PHOTOS)));
		assertEquals(spot.getString(R.string.empty_spot_members), emptyText(tab(spot, MEMBERS)));
	}

	@Test
	public void aSpotThatFailsToLoadClosesAndSaysSo() {
		// An id with no spot behind it makes the load fail.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpotProfile.class).putExtra("spot_id", "no-such-spot");
		SpotProfile spot = Robolectric.buildActivity(SpotProfile.class, intent).setup().get();
		// The profile finishes itself during setup and reports the failure in a toast.
		assertTrue(spot.isFinishing());
		assertEquals(spot.getString(R.string.server_communication_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theInfoTabShowsTheWeatherOfTheNearestReading() {
		SpotProfile spot = open(plainSpot(phone(), "Lane " + System.nanoTime()));
		// The weather row of a plain spot. The expected values are the readings the server returns
		// for the spot's position.
		View weather = row(tab(spot, INFO), Weather.VIEW_TYPE);
		assertEquals("61", text(weather, R.id.textTempCurrent));
		assertEquals("66\u00b0F", text(weather, R.id.textTempHi));
		assertEquals("52\u00b0F", text(weather, R.id.textTempLo));
		assertEquals("12mph W", text(weather, R.id.textWind));
		assertEquals("72%", text(weather, R.id.textHumidity));
		Bitmap art = ((BitmapDrawable) ((android.widget.ImageView) weather.findViewById(R.id.imageWeather)).getDrawable()).getBitmap();
		assertEquals(R.drawable.partlysunny, shadowOf(art).getCreatedFromResId());
	}

	@Test
	public void aBusinessSpotGetsHookupsAndNoWeather() {
		// spot-101 is a seeded business spot.
		SpotProfile spot = open("spot-101");
		assertEquals("Pleasure Point Surf Shop", text(spot, R.id.profile_username));

		AbsListView info = tab(spot, INFO);
		// Waiting for the type-5 row makes sure the Info list has loaded before the test checks
		// that no weather row is among its rows.
		row(info, 5);
		for (int i = 0; i < info.getAdapter().getCount(); i++)
			assertFalse(info.getAdapter().getItemViewType(i) == Weather.VIEW_TYPE);

		final AbsListView hookups = tab(spot, SECOND);
		assertTrue(hookups.getAdapter() instanceof HookupsBaseAdapter);
		// Two promotions and no footer, so loaded returns 2.
		assertEquals(2, loaded(hookups));
		PPC_Promotion first = (PPC_Promotion) hookups.getAdapter().getItem(0);
		assertEquals("20% off wetsuits", first.Title);
		// A null view at position 0 is enough to reach the list's item-click listener.
		hookups.performItemClick(null, 0, 0);
		Intent hookup = shadowOf(spot).getNextStartedActivity();
		assertEquals("com.evnolin.android.ui.activity.HookupLocal", hookup.getComponent().getClassName());
		assertEquals(1, ((PPC_Promotion) hookup.getSerializableExtra("ppc_promotion")).PPC_Promotion_ID);
	}

	@Test
	public void contactsOpenTheirIntents() {
		SpotProfile spot = open("spot-101");
		// The seeded business spot's phone, web address, email and coordinates each feed one
		// intent.
		spot.findViewById(R.id.contact_row_phone).performClick();
		Intent call = shadowOf(spot).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:831-555-0142", call.getDataString());
		spot.findViewById(R.id.contact_row_web).performClick();
		assertEquals("http://www.pleasurepoint.example", shadowOf(spot).getNextStartedActivity().getDataString());
		spot.findViewById(R.id.contact_row_email).performClick();
		// The email is wrapped in a chooser, so the mail intent itself is read from EXTRA_INTENT.
		Intent mail = shadowOf(spot).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("shop@pleasurepoint.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		spot.findViewById(R.id.contact_row_directions).performClick();
		Intent directions = shadowOf(spot).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertTrue(directions.getDataString().contains("daddr=36.9585,-121.9703"));
	}

	@Test
	public void addToMySpotsFromTheInfoRowAndTheMenu() throws Exception {
		Activity phone = phone();
		String me = signIn(phone);
		// A new member with the seeded spot-103, which therefore starts outside My Spots.
		SpotProfile spot = open("spot-103");
		View add = row(tab(spot, INFO), SpotProfilePostButtonItem.VIEW_TYPE).findViewById(R.id.buttonAdd);
		assertEquals(R.drawable.btn_addspot, backgroundOf(add));

		add.performClick();
		ok("This spot has been added to My Spots.");
		assertEquals(R.drawable.btn_myspot, backgroundOf(add));
		// Checked against the server as well as the button art.
		assertTrue(mySpots(phone, me).contains("spot-103"));

		// the state comes from the server when the spot opens again; a second tap removes it
		add = row(tab(open("spot-103"), INFO), SpotProfilePostButtonItem.VIEW_TYPE).findViewById(R.id.buttonAdd);
		assertEquals(R.drawable.btn_myspot, backgroundOf(add));
		add.performClick();
		ok("This spot has been removed from My Spots.");
		assertEquals(R.drawable.btn_addspot, backgroundOf(add));
		assertFalse(mySpots(phone, me).contains("spot-103"));

		// The menu's confirmation text has no trailing period, and ok() matches the message
		// exactly.
		tapMenu(spot, "Add to my spots");
		ok("This spot has been added to My Spots");
		assertTrue(mySpots(phone, me).contains("spot-103"));
	}

	@Test
	public void reviewTheSpot() {
		String name = "Reef " + System.nanoTime();
		String spotId = plainSpot(phone(), name);
		SpotProfile spot = open(spotId);

		tapMenu(spot, "Post review");
		// Cast to the screen the "Post review" menu item started.
		PostReviewActivity review = (PostReviewActivity) Phone.next(spot);
		((RatingBar) review.findViewById(R.id.ratingBar)).setRating(4);
		((EditText) review.findViewById(R.id.editComment)).setText("Glassy at dawn");
		review.findViewById(R.id.buttonPost).performClick();
		ok("Review posted");
		// The result must reach the profile before its Info list is read for the new review.
		finishInto(spot, review);

		// View type 1 is the review row in the Info list.
		View reviewed = row(tab(spot, INFO), 1);
		assertTrue(text(reviewed, R.id.textHeader).endsWith(" reviewed " + name));
		assertEquals("Glassy at dawn", text(reviewed, R.id.textComment));
		assertEquals(4f, ((RatingBar) reviewed.findViewById(R.id.ratingBar)).getRating(), 0f);

		// A new instance reads the average and the lists from the server, not from the first
		// screen's state.
		SpotProfile again = open(spotId);
		assertEquals("4.0", text(again, R.id.textRatingAverage));
		AbsListView reviews = tab(again, REVIEWS);
		assertEquals(1, loaded(reviews));
		assertEquals("Glassy at dawn", text(reviews.getAdapter().getView(0, null, reviews), R.id.textComment));
		// the reviewer now counts among the spot's members; a member opens its profile
		AbsListView members = tab(again, MEMBERS);
		assertEquals(1, loaded(members));
		members.performItemClick(null, 0, 0);
		Intent profile = shadowOf(again).getNextStartedActivity();
		assertEquals("com.evnolin.android.ui.tabactivities.Profile", profile.getComponent().getClassName());
	}

	@Test
	public void commentOnTheSpotFromTheMenu() throws Exception {
		String name = "Cove " + System.nanoTime();
		SpotProfile spot = open(plainSpot(phone(), name));

		tapMenu(spot, "Post comment");
		PostCommentActivity comment = (PostCommentActivity) Phone.next(spot);
		((EditText) comment.findViewById(R.id.editComment)).setText("Parking is full by eight");
		comment.findViewById(R.id.buttonPost).performClick();
		ok("Comment posted");
		finishInto(spot, comment);

		// View type 12 is the comment row.
		final View commented = row(tab(spot, INFO), 12);
		assertEquals("Parking is full by eight", text(commented, R.id.body));
		// The header's spot name may fill in after the body, so the test waits for it.
		Phone.waitFor(() -> text(commented, R.id.textHeader).endsWith(" @ " + name));

		// the spot's activity, as another member asks for it
		SpotActivityDownloader activity = new SpotActivityDownloader(spot.getIntent().getStringExtra("spot_id"), signIn(phone()));
		activity.download(spot);
		assertTrue(activity.getResults().stream().anyMatch(i -> i.comment != null && "Parking is full by eight".equals(i.comment.Body)));
	}

	@Test
	public void postPhotosFromTheMenuAndThePostDialog() throws Exception {
		String spotId = plainSpot(phone(), "Point " + System.nanoTime());
		SpotProfile spot = open(spotId);

		// the menu: the gallery's picture, after the confirmation
		tapMenu(spot, "Post photo");
		// Picks the first item of the dialog the menu shows before the gallery opens.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Phone.pickFromGallery(spot, picture(new File(spot.getCacheDir(), "gallery.jpg")));
		ok("Are you sure you want to post this photo?");
		ok("Photo posted");

		// the post dialog of the Info row (a plain spot's: Session, Photo, ...); the camera
		row(tab(spot, INFO), SpotProfilePostButtonItem.VIEW_TYPE).findViewById(R.id.buttonPostSomething).performClick();
		// The second item of the Info row's post dialog is Photo, as the comment above lists.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The runnable picks the second item again from the next dialog, which starts the camera.
		Phone.takePicture(spot, () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1),
				picture(new File(spot.getCacheDir(), "camera.jpg")));
		ok("Photo posted");

		SpotProfile again = open(spotId);
		AbsListView photos = tab(again, PHOTOS);
		// One photo from the gallery and one from the camera.
		assertEquals(2, loaded(photos));
		photos.performItemClick(null, 0, 0);
		assertEquals("com.evnolin.android.GalleryViewer", shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// the Info tab's photo strip shows them too, and a tap on it opens the Photos tab
		AbsListView info = tab(again, INFO);
		assertEquals(2, ((ViewGroup) row(info, PhotoStrip.VIEW_TYPE)).getChildCount());
		// Clicks the strip's row wherever it sits in the list, which must switch the host to the
		// Photos tab.
		for (int i = 0; i < info.getAdapter().getCount(); i++)
			if (info.getAdapter().getItemViewType(i) == PhotoStrip.VIEW_TYPE)
				info.performItemClick(null, i, 0);
		assertEquals(PHOTOS, again.getTabHost().getCurrentTab());
	}

	@Test
	public void aLongReviewListLoadsPageByPageAsItScrolls() {
		final Activity phone = phone();
		String spotId = plainSpot(phone, "Long Beach " + System.nanoTime());
		// 23 reviews, with ratings 1 + i % 5. For example, i = 1 gives 2 and i = 4 gives 5, so the
		// ratings cycle 2, 3, 4, 5, 1.
		for (int i = 1; i <= 23; i++) {
			Phone.Answer posted = new Phone.Answer();
			JsonRequest.postReview(phone, 1 + i % 5, "Spot_ID", spotId, "review " + i, posted);
			posted.await();
		}
		SpotProfile spot = open(spotId);
		AbsListView reviews = tab(spot, REVIEWS);
		// The first page holds 20 of the 23, while the count header already shows the total.
		assertEquals(20, loaded(reviews));
		assertEquals("23 Reviews", text((View) reviews.getParent(), R.id.count));

		// the phone lays the list out and the person scrolls to its end
		View page = (View) reviews.getParent();
		// Selects position 0 and then 19, measuring and laying out the page each time, so the list
		// is drawn through its last loaded row.
		for (int i = 0; i < 2; i++) {
			reviews.setSelection(19 * i);
			page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			page.layout(0, 0, 480, 800);
		}
		Phone.waitFor(() -> loaded(reviews) == 23);
		// The list is newest first, so the first review posted ends up at index 22.
		assertEquals("review 1", ((Review) reviews.getAdapter().getItem(22)).Comments);
	}
}
