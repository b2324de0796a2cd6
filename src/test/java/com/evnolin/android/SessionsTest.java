/*
 * Drives the app's session features end to end under Robolectric: listing, viewing, posting and
 * recording sessions, plus the recorder and data logger services behind recording. Each test signs
 * up a fresh member through JsonRequest, seeds sessions or spots, then works the screens by
 * clicking views and reading what they show. Fake GPS fixes and accelerometer events go in through
 * the shadow location and sensor managers. After each one the main looper is idled, so listeners
 * have run before the assertions. Recorded sessions are found in the data logger's local store by
 * exact start time, so fixes and lookups share one whole-second base from now().
 */
package com.evnolin.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnolin.android.dialog.SelectSportDialog;
import com.evnolin.android.dialog.SelectSpotDialog;
import com.evnolin.android.dialog.SessionSummaryDialog;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.RecorderClient;
import com.evnolin.android.logger.SessionData;
import com.evnolin.android.logger.service.DataLogger;
import com.evnolin.android.logger.service.DataLoggerImpl;
import com.evnolin.android.logger.service.DataLoggerService;
import com.evnolin.android.logger.service.RecorderImpl;
import com.evnolin.android.logger.service.RecorderService;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.paginator.Paginator;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.Session;
import com.evnolin.android.pojo.Spot;
import com.evnolin.android.sessions.EditSessionActivity;
import com.evnolin.android.sessions.MapPlaybackActivity;
import com.evnolin.android.sessions.PostOrRecordSession;
import com.evnolin.android.sessions.SessionsActivity;
import com.evnolin.android.sessions.record.RecordConfirmSportActivity;
import com.evnolin.android.sessions.record.RecordCountdownActivity;
import com.evnolin.android.sessions.record.RecordSessionActivity;
import com.evnolin.android.ui.activity.SessionSummaryActivity;
import com.evnolin.android.ui.tabactivities.Profile;
import com.evnolin.android.ui.tabactivities.SpotProfile;
import com.evnolin.android.ui.widget.TextViewMultilineEllipse;
import com.evnolin.android.utils.JsonRequest;
import com.evnolin.android.utils.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The tests share the application's data logger and recorder clients; the static helpers at the
 * top and bottom build fixes, sensor events, frames and list lookups that several tests reuse.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

	/** Signs a new member up through the app and logs the data logger in as it; returns its name. */
	static String signUpAndLogIn(Activity activity, String sport) throws Exception {
		// nanoTime makes the member name and email unique for each run, so repeated sign-ups don't
		// collide with members made earlier.
		final String name = "rider" + System.nanoTime();
		Phone.Answer member = new Phone.Answer();
		JsonRequest.createMember(activity, "Ann", "Rider", name + "@mail.example", "secret", "1/2/1990", "2",
				name, "95060", sport, member);
		// await blocks until the create-member request answers; logging in before that point could
		// find no such member.
		member.await();
		final DataLoggerClient logger = ((EvnolinApplication) activity.getApplication()).getDataLogger();
		// The client binds to its service asynchronously, and login needs that connection, so this
		// waits for it first.
		Phone.waitFor(logger::isConnected);
		// A login result of 0 is taken as success; any other value fails the test before it goes
		// on acting as this member.
		assertEquals(0, logger.login(name, "secret"));
		return name;
	}

	/** A GPS fix taken at the given time (milliseconds since the epoch). */
	static Location fix(double lat, double lon, float speed, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setTime(time);
		// Elapsed realtime is in nanoseconds, so the milliseconds are scaled by a million: a fix
		// at 10000 ms gets 10,000,000,000 ns, keeping both clocks of the fix in step.
		l.setElapsedRealtimeNanos(time * 1000000L);
		return l;
	}

	/** Now, in whole seconds: the time the test's first fix is taken. */
	static long now() {
		// Integer division drops the sub-second part: 12345 ms becomes 12, then 12000. Tests add
		// whole seconds to this base, and findLocal compares start times with ==, so every fix and
		// lookup must be built from the same call.
		return System.currentTimeMillis() / 1000 * 1000;
	}

	/** The phone's accelerometer: a free fall of about the given length, then a landing. */
	static void jump(long millis) throws InterruptedException {
		// Five readings of 0.5 on z, far below gravity, open the free fall, and the sleep sets its
		// length. Nine readings of 9.8 then mark the landing. A 1500 ms sleep is what the
		// recording test expects to read back as a hang time of 1.5 and one more digit.
		for (int i = 0; i < 5; i++)
			accelerometer(0.5f);
		Thread.sleep(millis);
		for (int i = 0; i < 9; i++)
			accelerometer(9.8f);
	}

	static void accelerometer(float z) {
		// The event carries the default accelerometer, so addSensors must have run first or
		// getDefaultSensor has nothing to give. The timestamp is the real nanoTime, so the sleep
		// in jump shows up as time between events.
		SensorEvent event = SensorEventBuilder.newBuilder()
				.setSensor(sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 0, 0, z }).setTimestamp(System.nanoTime()).build();
		// The shadow delivers the event straight to every registered listener on the calling
		// thread.
		shadowOf(sensorManager()).sendSensorEventToListeners(event);
	}

	static SensorManager sensorManager() {
		return (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	static void addSensors() {
		// Registers accelerometer, magnetic field and orientation sensors in the shadow manager so
		// that code asking for default sensors finds them. Tests that record call this before the
		// recorder starts.
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION })
			shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
	}

	static void simulate(Location location) {
		LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The shadow hands the fix to registered listeners; idling the main looper then runs
		// whatever they posted, so the screen or recorder has reacted before the caller's next
		// line.
		shadowOf(lm).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void landingSessionsListsTheMembersSessionsPageByPageAndOpensOne() throws Exception {
		// The landing screen is started with login_attempted set; the test then logs in on its own
		// through signUpAndLogIn.
		Evnolin landing = Robolectric.buildActivity(Evnolin.class, new Intent().putExtra("login_attempted", true)).setup().get();
		signUpAndLogIn(landing, "sport-1");
		final Phone.Answer[] saved = new Phone.Answer[21];
		for (int i = 0; i < saved.length; i++) {
			// Date's deprecated constructor counts years from 1900 and months from zero. Each pass
			// starts at 9:00 on the next day and lasts 90 minutes, which a row shows as 1.5 hrs.
			Date start = new Date(130, 5, 1 + i, 9, 0);
			saved[i] = new Phone.Answer();
			JsonRequest.saveSession(landing, start, new Date(start.getTime() + 90 * 60000), "spot-101", "sport-1",
					"Day " + (i + 1), 3, saved[i]);
		}
		// All 21 saves are started before any is awaited, and each must then answer with a
		// non-null id.
		for (Phone.Answer answer : saved)
			assertNotNull(answer.await());

		((GridView) landing.findViewById(R.id.landing_gridview)).performItemClick(null, 1, 1);
		// Phone.next returns the activity the landing screen started from the grid click, here the
		// sessions list.
		SessionsActivity sessions = (SessionsActivity) Phone.next(landing);
		ListView list = sessions.getListView();
		final Paginator<?> pages = ((PaginatedAdapter<?>) list.getAdapter()).getPaginator();
		// A first page holds 20 sessions, so saving 21 leaves exactly one for the second page.
		Phone.waitFor(() -> pages.size() == 20 && !pages.isLoading());
		// the member scrolls to the end of the first page, and the next one loads
		list.setSelection(19);
		// Setting the selection alone draws nothing; frame measures and lays out the list so it
		// reaches its last row and the paginator asks for the next page.
		frame(sessions);
		Phone.waitFor(() -> pages.size() > 20 && !pages.isLoading());
		// Newest first: Day 21 starts last and sits at 0, while Day 1, the oldest, is at 20, the
		// only row of the second page.
		assertEquals("Day 21", ((Session) pages.get(0)).Notes);
		assertEquals("Day 1", ((Session) pages.get(20)).Notes);

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Day 21", ((TextView) row.findViewById(R.id.textSessionDescr)).getText().toString());
		String when = ((TextView) row.findViewById(R.id.textSessionLengthAndSport)).getText().toString();
		// 90 minutes over 60 gives 1.5 hrs, and sport-1 shows as Surf.
		assertTrue(when, when.endsWith(" for 1.5 hrs. | Surf"));
		assertEquals(3, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0);
		// A posted session has no recorded data, so its recorded marker stays hidden.
		assertEquals(View.GONE, row.findViewById(R.id.recorded).getVisibility());
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(sessions).getNextStartedActivity();
		assertEquals(SessionSummaryActivity.class.getName(), open.getComponent().getClassName());
		// saved[20] answered with the id of Day 21, the session at row 0 that was clicked.
		assertEquals(saved[20].await(), open.getStringExtra("session_id"));
	}

	@Test
	public void summaryShowsTheSessionAndItsPosterOpensProfileAndSpotAndHasNoMapWithoutARoute() throws Exception {
		Activity post = Robolectric.buildActivity(PostOrRecordSession.class).setup().get();
		String name = signUpAndLogIn(post, "sport-1");
		final Phone.Answer saved = new Phone.Answer();
		// nanoTime makes the notes unique, and the text is long enough to span several lines in
		// the ellipsizing view.
		final String notes = "Head-high lefts all morning, then the wind came up and blew it out. "
				+ "Paddled back in at noon with cold hands and a grin. " + System.nanoTime();
		// Year 113 is counted from 1900 and month 8 from zero; the session runs 150 minutes.
		Date start = new Date(113, 8, 3, 7, 30);
		JsonRequest.saveSession(post, start, new Date(start.getTime() + 150 * 60000), "spot-101", "sport-1", notes, 4, saved);
		final String id = (String) saved.await();
		assertNotNull(id);

		final SessionSummaryActivity summary = Robolectric.buildActivity(SessionSummaryActivity.class,
				new Intent().putExtra("session_id", id)).setup().get();
		final TextView cityState = (TextView) summary.findViewById(R.id.textCityState);
		// The summary loads in the background; the city line filling in shows that the load has
		// ended.
		Phone.waitFor(() -> cityState.getText().length() > 0);
		assertEquals("Santa Cruz, CA", cityState.getText().toString());
		assertEquals("Pleasure Point Surf Shop", ((TextView) summary.findViewById(R.id.textSpotName)).getText().toString());
		assertEquals("Surf Session", ((TextView) summary.findViewById(R.id.textSport)).getText().toString());
		assertEquals("by " + name, ((TextView) summary.findViewById(R.id.textMemberName)).getText().toString());
		// The rating and notes sections show because the session has them. Recorded details and
		// the map button stay hidden because it was posted rather than recorded and has no route.
		assertTrue(summary.findViewById(R.id.layoutConditionsRating).isShown());
		assertEquals(4, ((RatingBar) summary.findViewById(R.id.ratingBar)).getRating(), 0);
		ViewGroup notesLayout = (ViewGroup) summary.findViewById(R.id.layoutNotes);
		assertTrue(notesLayout.isShown());
		assertEquals(notes, ((TextViewMultilineEllipse) notesLayout.getChildAt(0)).getText().toString());
		assertFalse(summary.findViewById(R.id.layoutRecordedDetails).isShown());
		assertFalse(summary.findViewById(R.id.buttonMapIt).isShown());

		// Tapping the poster opens Profile with the member_id found in the default preferences.
		summary.findViewById(R.id.layoutPostedBy).performClick();
		Intent profile = shadowOf(summary).getNextStartedActivity();
		assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
		assertEquals(PreferenceManager.getDefaultSharedPreferences(post).getString("member_id", ""),
				profile.getStringExtra("member_id"));
		// The spot button opens SpotProfile for the spot the session was saved at.
		summary.findViewById(R.id.buttonViewProfile).performClick();
		Intent spot = shadowOf(summary).getNextStartedActivity();
		assertEquals(SpotProfile.class.getName(), spot.getComponent().getClassName());
		assertEquals("spot-101", spot.getStringExtra("spot_id"));
	}

	@Test
	public void summaryLoadsAgainWhenTheScreenComesBackAndSaysWhenTheSessionFailsToLoad() throws Exception {
		Activity post = Robolectric.buildActivity(PostOrRecordSession.class).setup().get();
		signUpAndLogIn(post, "sport-1");
		Phone.Answer saved = new Phone.Answer();
		JsonRequest.saveSession(post, new Date(113, 8, 3, 7, 30), new Date(113, 8, 3, 9, 0), "spot-101", "sport-1", "glassy", 3, saved);
		Intent open = new Intent().putExtra("session_id", (String) saved.await());

		// the member leaves the screen before the session is in, and comes back
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// An executor that drops every task keeps the load started during setup from ever running,
		// so the screen holds no session when it is paused and stopped.
		ActivityController<SessionSummaryActivity> left = Robolectric.buildActivity(SessionSummaryActivity.class, open).setup();
		left.pause().stop();
		// With the executor restored, only a load started again on restart or resume can fill the
		// screen, and the wait below checks that one does.
		ShadowPausedAsyncTask.overrideExecutor(null);
		left.restart().resume();
		final TextView sport = (TextView) left.get().findViewById(R.id.textSport);
		Phone.waitFor(() -> sport.getText().length() > 0);
		assertEquals("Surf Session", sport.getText().toString());
		// once it is in, coming back shows it as it was, without loading it again
		left.pause().stop().restart().resume();
		// The latest dialog is not showing, so coming back once the session is in does not start a
		// new load that shows one.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// a session the server doesn't know
		final SessionSummaryActivity unknown = Robolectric.buildActivity(SessionSummaryActivity.class,
				new Intent().putExtra("session_id", "no-such-session")).setup().get();
		// An unknown id must end in an alert carrying the server communication failure message.
		// The request answers in the background, so the wait polls until that alert appears.
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && unknown.getString(R.string.server_communication_failed)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void postAPastSessionWithAPhotoAndItShowsInTheList() throws Exception {
		PostOrRecordSession post = Robolectric.buildActivity(PostOrRecordSession.class).setup().get();
		signUpAndLogIn(post, "sport-1");
		final Phone.Answer mine = new Phone.Answer();
		final String mySpot = "Home break " + System.nanoTime();
		// The member's own spot gets a unique name; later it must be the only entry on the
		// member's spot tab.
		JsonRequest.createSpot(post, 36.9510, -121.9720, mySpot, "sport-1", 0, "Our reef", mine);
		assertNotNull(mine.await());

		post.findViewById(R.id.buttonPostPastSession).performClick();
		final EditSessionActivity edit = (EditSessionActivity) Phone.next(post);
		edit.findViewById(R.id.editDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 8 shows as 09. The edit fields hold their
		// chosen values as hints, which hint() reads.
		date.updateDate(2031, 8, 3);
		click(date, DialogInterface.BUTTON_POSITIVE);
		assertEquals("09/03/31", hint(edit, R.id.editDate));
		edit.findViewById(R.id.editStartTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 7:30 to 10:00 is what the list later shows as 2.5 hrs.
		time.updateTime(7, 30);
		click(time, DialogInterface.BUTTON_POSITIVE);
		edit.findViewById(R.id.editEndTime).performClick();
		time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(10, 0);
		click(time, DialogInterface.BUTTON_POSITIVE);
		assertEquals("07:30 AM", hint(edit, R.id.editStartTime));
		assertEquals("10:00 AM", hint(edit, R.id.editEndTime));

		edit.findViewById(R.id.editSport).performClick();
		final ListView sports = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		Phone.waitFor(() -> sports.getAdapter().getCount() > 0);
		// The first sport listed for this member is Surf.
		sports.performItemClick(null, 0, 0);
		assertEquals("Surf", hint(edit, R.id.editSport));

		// the spot: nearby spots come first; the member's own are a tap away
		edit.findViewById(R.id.editSpot).performClick();
		Dialog spots = ShadowDialog.getLatestDialog();
		final ListView spotList = (ListView) spots.findViewById(R.id.listview);
		// closed before a fix, the dialog stops waiting for one, and waits again when it opens again
		ShadowLocationManager gps = shadowOf((LocationManager) edit.getSystemService(Context.LOCATION_SERVICE));
		// Dismissing the dialog before any fix arrives must remove its location listener, and
		// opening it again must register a new one.
		spots.dismiss();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		edit.findViewById(R.id.editSpot).performClick();
		assertFalse(gps.getLocationUpdateListeners().isEmpty());
		// The fix lies near the seeded spot, so that spot must come first among the nearby ones.
		simulate(fix(36.9590, -121.9700, 0, now()));
		final Paginator<?> nearby = ((PaginatedAdapter<?>) spotList.getAdapter()).getPaginator();
		Phone.waitFor(() -> nearby.size() > 0 && !nearby.isLoading());
		assertEquals("Pleasure Point Surf Shop", ((Spot) nearby.get(0)).Name);
		((RadioGroup) spots.findViewById(R.id.radioGroup)).check(R.id.radio1);
		// Checking radio1 swaps in a new paginator for the member's own spots, so it is read from
		// the adapter again instead of reusing nearby.
		final Paginator<?> my = ((PaginatedAdapter<?>) spotList.getAdapter()).getPaginator();
		Phone.waitFor(() -> my.size() > 0 && !my.isLoading());
		// This fresh member has exactly one spot, the one created above.
		assertEquals(1, my.size());
		spotList.performItemClick(null, 0, 0);
		assertEquals(mySpot, hint(edit, R.id.editSpot));

		((RatingBar) edit.findViewById(R.id.ratingBar)).setRating(4);
		String words = "Glassy and uncrowded " + System.nanoTime();
		((EditText) edit.findViewById(R.id.editPostComment)).setText(words);
		edit.findViewById(R.id.buttonCamera).performClick();
		// The first item of the photo source dialog is chosen; a picture file is then written and
		// handed to the screen as if picked from the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Unique bytes let the download below prove that it returned this very photo.
		byte[] photo = ("reef photo " + System.nanoTime()).getBytes("UTF-8");
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/" + System.nanoTime() + ".jpg");
		picture.getParentFile().mkdirs();
		Files.write(picture.toPath(), photo);
		Phone.pickFromGallery(edit, picture);

		edit.findViewById(R.id.buttonPostSession).performClick();
		// Posting runs in the background and ends in a Session posted alert; confirming that alert
		// must finish the screen with RESULT_OK.
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Session posted".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		SessionsActivity list = Robolectric.buildActivity(SessionsActivity.class).setup().get();
		ListView rows = list.getListView();
		// row waits for the list's first page, then finds the new post by its unique notes.
		int row = row(rows, words);
		final Session posted = (Session) rows.getAdapter().getItem(row);
		assertEquals(mySpot, posted.SpotName);
		assertEquals("Surf", posted.SportName);
		assertEquals(4, posted.ConditionsRating);
		// The same offsets as the picker: year 131 from 1900 and month 8 from zero, at the chosen
		// start and end times.
		assertEquals(new Date(131, 8, 3, 7, 30), posted.StartDate);
		assertEquals(new Date(131, 8, 3, 10, 0), posted.EndDate);
		String when = ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.textSessionLengthAndSport))
				.getText().toString();
		// 7:30 to 10:00 is 150 minutes, shown as 2.5 hrs.
		assertTrue(when, when.endsWith(" for 2.5 hrs. | Surf"));
		// the photo went up after the session and is mapped to it
		final PhotoAdapter photos = new PhotoAdapter(list, GuidParameter.Session, posted.Session_ID, "Sessions/GetMedia");
		// The photo can land after the session appears, so this polls a one-item page until it
		// holds one result.
		Phone.waitFor(() -> photos.downloadNextPage(1).getResults().size() == 1);
		// The full URI is fetched and must give back exactly the bytes written to the picture
		// file.
		try (InputStream in = new URL(photos.downloadNextPage(1).getResults().iterator().next().getFullUri(list)).openStream()) {
			assertArrayEquals(photo, in.readAllBytes());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mapPlaybackDrawsTheRouteAndMovesAlongItsMarkers() throws Exception {
		// Four points on one latitude, each 0.0001 degrees of longitude east of the last; in E6
		// units they are -119965000, -119964900, -119964800 and -119964700.
		String route = "[{\"lat\":38.944,\"lon\":-119.965},{\"lat\":38.944,\"lon\":-119.9649},"
				+ "{\"lat\":38.944,\"lon\":-119.9648},{\"lat\":38.944,\"lon\":-119.9647}]";
		MapPlaybackActivity playback = Robolectric.buildActivity(MapPlaybackActivity.class,
				new Intent().putExtra("geo_route", route)).setup().get();
		final MapView map = (MapView) playback.findViewById(R.id.map_playback_mapview);
		// Laying the screen out gives the map a size, which its center and projection depend on.
		frame(playback);
		// The map opens centered on the first point at zoom 20.
		assertEquals(-119965000, map.getMapCenter().getLongitudeE6());
		assertEquals(20, map.getZoomLevel());
		// after two seconds the map moves to each marker along the route, half a second apart
		Phone.waitFor(() -> map.getMapCenter().getLongitudeE6() == -119964800);
		// the map moves on the main thread, which the test holds for a while
		Thread.sleep(700);
		// After 700 ms, longer than one step, the center is still on the third point, so nothing
		// moved while the test thread held the looper.
		assertEquals(-119964800, map.getMapCenter().getLongitudeE6());
		Phone.waitFor(() -> map.getMapCenter().getLongitudeE6() == -119964700);

		// The map is drawn into a bitmap of its own size so pixels can be read at projected
		// points.
		Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(drawn));
		// The last point and the second point are projected to screen pixels, and both must carry
		// the same fixed marker color.
		Point last = map.getProjection().toPixels(new GeoPoint(38944000, -119964700), null);
		Point first = map.getProjection().toPixels(new GeoPoint(38944000, -119964900), null);
		assertEquals(0xFF1E90FF, drawn.getPixel(last.x, last.y));
		assertEquals(0xFF1E90FF, drawn.getPixel(first.x, first.y));
		// 20 px left of the midpoint between them lies on the route line, which may fall on that
		// row or the one above, so either pixel may be blue. 40 px below lies off the line and
		// must carry another fixed color.
		int between = (first.x + last.x) / 2 - 20;
		assertTrue(drawn.getPixel(between, last.y) == Color.BLUE || drawn.getPixel(between, last.y - 1) == Color.BLUE);
		assertEquals(0xFFEDE8DC, drawn.getPixel(between, last.y + 40));
	}

	@Test
	public void recordASessionUploadItAndMapIt() throws Exception {
		final long t = now();
		// Sensors are added first because the recorder asks for them when recording starts.
		addSensors();
		Activity post = Robolectric.buildActivity(PostOrRecordSession.class).setup().get();
		signUpAndLogIn(post, "sport-4");

		post.findViewById(R.id.buttonRecordSession).performClick();
		RecordConfirmSportActivity confirm = (RecordConfirmSportActivity) Phone.next(post);

		confirm.findViewById(R.id.editSport).performClick();
		final SelectSportDialog sports = (SelectSportDialog) ShadowDialog.getLatestDialog();
		final ListView sportList = (ListView) sports.findViewById(R.id.listview);
		Phone.waitFor(() -> sportList.getAdapter().getCount() > 0);
		sportList.performItemClick(null, 0, 0);
		// The first sport listed for a sport-4 member is Ski.
		assertEquals("Ski", ((EditText) confirm.findViewById(R.id.editSport)).getHint().toString());

		confirm.findViewById(R.id.editSpot).performClick();
		SelectSpotDialog spots = (SelectSpotDialog) ShadowDialog.getLatestDialog();
		final ListView spotList = (ListView) spots.findViewById(R.id.listview);
		// A fix at the lake feeds the spot dialog; more than one row must appear before the first
		// one is picked.
		simulate(fix(38.9440, -119.9650, 0, t));
		Phone.waitFor(() -> spotList.getAdapter().getCount() > 1);
		spotList.performItemClick(null, 0, 0);
		assertEquals("Lakeside Board Tune", ((EditText) confirm.findViewById(R.id.editSpot)).getHint().toString());

		confirm.findViewById(R.id.buttonStart).performClick();
		final RecordCountdownActivity countdown = (RecordCountdownActivity) Phone.next(confirm);
		// The countdown waits on GPS. Each poll sends a fresh fix a second later until the
		// acquiring message hides, and after that the countdown starts the recording screen by
		// itself.
		Phone.waitFor(() -> {
			simulate(fix(38.9440, -119.9650, 0, t + 1000));
			return countdown.findViewById(R.id.acquiring_gps).getVisibility() == View.GONE;
		});
		Phone.waitFor(() -> shadowOf(countdown).peekNextStartedActivity() != null);
		RecordSessionActivity recording = (RecordSessionActivity) Phone.next(countdown);
		// the countdown's location request leaves no thread of the recorder behind
		Phone.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().startsWith(RecorderImpl.class.getName() + "$")));
		// The recording screen names the chosen sport.
		assertEquals("Ski", ((TextView) recording.findViewById(R.id.msgWillStart)).getText().toString());

		// 100 m apart due north, at 5, 10 and 15 m/s, with a jump of about 1.5 s and one of 0.5 s
		simulate(fix(38.9440, -119.9650, 5, t + 10000));
		// 0.0009 degrees of latitude is about 100 m, so the three fixes span about 200 m over 20
		// s.
		simulate(fix(38.9449, -119.9650, 10, t + 20000));
		simulate(fix(38.9458, -119.9650, 15, t + 30000));
		// The longer jump, about 1.5 s, is what the hang time must reflect.
		jump(1500);
		jump(500);

		recording.findViewById(R.id.buttonEndSession).performClick();
		SessionSummaryDialog summary = (SessionSummaryDialog) ShadowDialog.getLatestDialog();
		// 20 s pass from the first recorded fix at t+10000 to the last at t+30000.
		assertEquals("00:00:20", ((TextView) summary.findViewById(R.id.textDuration)).getText().toString());
		// About 200 m is 0.124 mi, shown as .12mi.
		assertEquals(".12mi", ((TextView) summary.findViewById(R.id.textSessionDistance)).getText().toString());
		// The top speed of 15 m/s is 33.55 mph; the mean of 5, 10 and 15 m/s is 10 m/s, or 22.37
		// mph.
		assertEquals("33.55mph/22.37mph", ((TextView) summary.findViewById(R.id.textMaxAvgSpeed)).getText().toString());
		String hang = ((TextView) summary.findViewById(R.id.textHangTime)).getText().toString();
		assertTrue(hang, hang.matches("1\\.5\\ds"));
		assertEquals("Lakeside Board Tune", ((TextView) summary.findViewById(R.id.textSpotName)).getText().toString());

		// the recorder hands the session to the data logger; Save marks it for upload
		final DataLoggerClient logger = ((EvnolinApplication) post.getApplication()).getDataLogger();
		// Ending the recording hands the session to the data logger, which keeps it locally under
		// its first fix time, t+10000.
		Phone.waitFor(() -> findLocal(logger, t + 10000) != null);
		String words = "Corduroy all morning " + System.nanoTime();
		((EditText) summary.findViewById(R.id.editTextComment)).setText(words);
		((RatingBar) summary.findViewById(R.id.ratingBar)).setRating(5);
		summary.findViewById(R.id.buttonPostSession).performClick();
		AlertDialog posted = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Session posted", shadowOf(posted).getMessage().toString());
		posted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the handler posted by the button, so the recording screen has started the
		// landing screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Evnolin.class.getName(), shadowOf(recording).getNextStartedActivity().getComponent().getClassName());

		// DataLoggerService uploads it with its route within a monitor cycle (20 s)
		Phone.waitFor(() -> findLocal(logger, t + 10000) == null);
		// Only once the local copy is gone is the list opened and the session found by its notes.
		SessionsActivity list = Robolectric.buildActivity(SessionsActivity.class).setup().get();
		final ListView rows = list.getListView();
		int row = row(rows, words);
		TextView notes = (TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.textSessionDescr);
		assertEquals(words, notes.getText().toString());
		rows.performItemClick(null, row, 0);
		final SessionSummaryActivity details = (SessionSummaryActivity) Phone.next(list);
		Phone.waitFor(() -> details.findViewById(R.id.layoutRecordedDetails).isShown());
		// The details screen rounds to one decimal: .124 mi becomes .1 mi and 33.55 mph becomes
		// 33.6 mph.
		assertEquals(".1 mi", ((TextView) details.findViewById(R.id.textDistance)).getText().toString());
		assertEquals("33.6 mph", ((TextView) details.findViewById(R.id.textMaxSpeed)).getText().toString());
		details.findViewById(R.id.buttonMapIt).performClick();
		Intent map = shadowOf(details).getNextStartedActivity();
		assertEquals(MapPlaybackActivity.class.getName(), map.getComponent().getClassName());
		List<com.google.android.maps.GeoPoint> route = Utils.geoRouteToArrayList(map.getStringExtra("geo_route"));
		// The route holds the three fixes sent while recording, the last at the northernmost
		// latitude.
		assertEquals(3, route.size());
		// E6 latitude divided by 1E6 gives degrees, compared within 1E-5.
		assertEquals(38.9458, route.get(2).getLatitudeE6() / 1E6, 1E-5);
	}

	@Test
	public void aFailedUploadIsRetriedAndASessionNeverSavedHoldsUpNoOther() throws Exception {
		addSensors();
		Activity post = Robolectric.buildActivity(PostOrRecordSession.class).setup().get();
		EvnolinApplication app = (EvnolinApplication) post.getApplication();
		final DataLoggerClient logger = app.getDataLogger();
		final RecorderClient recorder = app.getRecorder();
		// No one is logged in yet; both service clients must still be bound before recording.
		Phone.waitFor(() -> logger.isConnected() && recorder.isConnected());

		// two sessions recorded before anyone has logged in: the first is never saved, the second
		// is, but the logger has no server to send it to yet
		final long start = now();
		// The two sessions start 60 s apart, so findLocal can tell them apart by start time.
		Data unsaved = record(logger, recorder, start);
		Data saved = record(logger, recorder, start + 60000);
		String words = "Dawn patrol " + System.nanoTime();
		((SessionData) saved.getParcelable()).setNotes(words);
		logger.finishSession(saved);
		// The sleep outlasts one monitor cycle, so an upload would have been tried; with no login
		// the session stays local and still marked uploadable.
		Thread.sleep(21000);
		assertTrue(findLocal(logger, start + 60000).isUploadable());

		signUpAndLogIn(post, "sport-1");
		// After a member logs in, the finished session leaves the local store, while the
		// unfinished one stays behind as not uploadable, and its file is then removed.
		Phone.waitFor(() -> findLocal(logger, start + 60000) == null);
		assertFalse(findLocal(logger, start).isUploadable());
		new File(DataLoggerImpl.SESSIONS_DIRECTORY + unsaved.getFileName()).delete();
		SessionsActivity list = Robolectric.buildActivity(SessionsActivity.class).setup().get();
		Session uploaded = (Session) list.getListAdapter().getItem(row(list.getListView(), words));
		assertEquals("Pleasure Point Surf Shop", uploaded.SpotName);
		// 100 m, from 0.0009 degrees of latitude, is 0.0621 mi.
		assertEquals(0.0621, uploaded.Distance, 0.001);
	}

	@Test
	public void aRecordedDescentIsKeptInMilesAndReadBackWhenTheDataLoggerStartsAgain() throws Exception {
		addSensors();
		Activity post = Robolectric.buildActivity(PostOrRecordSession.class).setup().get();
		EvnolinApplication app = (EvnolinApplication) post.getApplication();
		final DataLoggerClient logger = app.getDataLogger();
		RecorderClient recorder = app.getRecorder();
		Phone.waitFor(() -> logger.isConnected() && recorder.isConnected());

		// 100 m down in 10 s
		final long start = now();
		// A session is opened in the logger before recording starts, as the recording screens do.
		logger.addSession("Pleasure Point Surf Shop", "spot-101", "Surf", "sport-1");
		recorder.startRecording();
		Location top = fix(36.9585, -121.9703, 3, start), bottom = fix(36.9594, -121.9703, 4, start + 10000);
		// A drop from 140 m to 40 m is 100 m, kept as a descent of -0.0621 mi, negative for
		// downhill.
		top.setAltitude(140);
		bottom.setAltitude(40);
		simulate(top);
		simulate(bottom);
		recorder.endRecording();
		Phone.waitFor(() -> findLocal(logger, start) != null);
		Data recorded = findLocal(logger, start);
		assertEquals(-0.0621, ((SessionData) recorded.getParcelable()).getDescent(), 0.0001);

		// A new service instance, bound afresh, can only know the session by reading it back from
		// the sessions directory.
		DataLogger restarted = (DataLogger) Robolectric.buildService(DataLoggerService.class).create().get().onBind(new Intent());
		Data reloaded = null;
		for (Data data : restarted.getLocalSessions(4))
			if (((SessionData) data.getParcelable()).getStartTime() == start)
				reloaded = data;
		assertEquals(-0.0621, ((SessionData) reloaded.getParcelable()).getDescent(), 0.0001);
		// The session's file must still exist, since delete has to return true.
		assertTrue(new File(DataLoggerImpl.SESSIONS_DIRECTORY + recorded.getFileName()).delete());
	}

	@Test
	public void theDataLoggerReadsASessionFromTheServer() throws Exception {
		Activity post = Robolectric.buildActivity(PostOrRecordSession.class).setup().get();
		signUpAndLogIn(post, "sport-1");
		String words = "Glassy " + System.nanoTime();
		Phone.Answer saved = new Phone.Answer();
		Date end = new Date();
		JsonRequest.saveSession(post, new Date(end.getTime() - 3600000), end, "spot-101", "sport-1", words, 4, saved);
		DataLoggerClient logger = ((EvnolinApplication) post.getApplication()).getDataLogger();
		// ProfilesTest.fetch asks the data logger for the SessionData with this Session_ID; its
		// note and rating must match what was saved.
		SessionData session = (SessionData) ProfilesTest.fetch(logger, SessionData.class, "Session_ID", (String) saved.await());
		assertEquals(words, session.getNote());
		assertEquals(4, session.getConditionsRating());
	}

	@Test
	public void theRecorderServiceStopsInAnyOrderRestartsAndLetsGo() throws Exception {
		addSensors();
		Application app = RuntimeEnvironment.getApplication();
		final DataLoggerClient logger = ((EvnolinApplication) app).getDataLogger();
		final RecorderClient recorder = ((EvnolinApplication) app).getRecorder();
		Phone.waitFor(() -> logger.isConnected() && recorder.isConnected());
		// a second stop, as the finalizer makes, with nothing running
		recorder.stopGPS();
		// the sensors start first, then GPS recording without the warm-up
		logger.addSession("Pleasure Point Surf Shop", "spot-101", "Surf", "sport-1");
		recorder.startSensorRecording();
		recorder.startGPSRecording();
		// endRecording returns the session's data, whose file is deleted; the latest wake lock
		// must no longer be held once recording ends.
		Data data = recorder.endRecording();
		new File(DataLoggerImpl.SESSIONS_DIRECTORY + data.getFileName()).delete();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// the system restarts the sticky service without an intent; the service knows the last fix
		RecorderService service = Robolectric.setupService(RecorderService.class);
		// A null intent with start id 1 stands for the sticky restart; the service must go on to
		// receive location after it.
		service.onStartCommand(null, 0, 1);
		simulate(fix(36.9585, -121.9703, 3, now()));
		// Binding yields the RecorderImpl, whose last location must be the fix just simulated.
		assertEquals(36.9585, ((RecorderImpl) service.onBind(null)).getLastLocation().getLatitude(), 0);

		// clients that let go before their service connects unbind
		int bound = shadowOf(app).getBoundServiceConnections().size();
		// Two new clients disconnected at once, before any connection, must leave the count of
		// bound connections as it was.
		new RecorderClient(app).disconnect(app);
		new DataLoggerClient(app).disconnect(app);
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
	}

	/** Records a 100 m run with the recorder, as the recording screens do, and ends it. */
	static Data record(final DataLoggerClient logger, RecorderClient recorder, final long start) throws Exception {
		// The same calls as the recording screens: open a logger session, start recording, feed
		// two fixes 100 m and 10 s apart, then end.
		logger.addSession("Pleasure Point Surf Shop", "spot-101", "Surf", "sport-1");
		recorder.startRecording();
		simulate(fix(36.9585, -121.9703, 3, start));
		simulate(fix(36.9594, -121.9703, 4, start + 10000));
		Data data = recorder.endRecording();
		// The logger stores the session in the background, so this waits until findLocal sees it.
		Phone.waitFor(() -> findLocal(logger, start) != null);
		return data;
	}

	/** The screen draws a frame: the decor view is measured and laid out at the phone's size. */
	static void frame(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force 480 by 800 whatever the layout params ask for.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// Idling runs work that the layout posted, such as the list's reaction to its scroll
		// position.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(AlertDialog dialog, int button) {
		// The click's handling is posted, so idling is needed for the dialog's listener to run
		// before the caller checks results.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String hint(Activity activity, int id) {
		// The editing screens show chosen values as the field's hint, not its text.
		return ((EditText) activity.findViewById(id)).getHint().toString();
	}

	/** Waits for the list to load and returns the position of the session with these notes. */
	static int row(ListView rows, String notes) {
		final Paginator<?> pages = ((PaginatedAdapter<?>) rows.getAdapter()).getPaginator();
		// Only the rows loaded so far are searched, so a session beyond them ends in the
		// AssertionError below.
		Phone.waitFor(() -> pages.size() > 0 && !pages.isLoading());
		for (int i = 0; i < pages.size(); i++)
			if (notes.equals(((Session) pages.get(i)).Notes))
				return i;
		throw new AssertionError("no session with notes " + notes);
	}

	/** The data logger's local session that started at the given time, or null. */
	static Data findLocal(DataLoggerClient logger, long start) throws Exception {
		// Walks a copy of the local sessions and returns the first whose start time equals start
		// exactly, so start must be the same whole-second value the fixes used.
		for (Data data : new ArrayList<Data>(logger.getLocalSessions(4)))
			if (((SessionData) data.getParcelable()).getStartTime() == start)
				return data;
		return null;
	}
}
