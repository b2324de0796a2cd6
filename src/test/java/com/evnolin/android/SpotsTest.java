/*
 * Tests the Spots feature end to end with Robolectric: the map's pins and their loading, the list
 * and its search, the map options dialog, and the create-a-spot form. Each test makes a fresh
 * member, through signIn, and its spots through the app's own JsonRequest calls, at a position
 * that differs per test instance. openSpots reports a location, taps the landing's first grid
 * entry and follows to SpotsMap, and waitForSpots then blocks until the loading view is hidden and
 * the adapter's thread has stopped. The map helpers find pins by coordinates and send touch
 * events, idling the main looper so the posted work runs. MediaScanner stands in for the media
 * provider the camera path calls.
 */
package com.evnolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.Spot;
import com.evnolin.android.logger.SpotData;
import com.evnolin.android.spots.Spots;
import com.evnolin.android.spots.SpotsMap;
import com.evnolin.android.ui.activity.CreateASpotActivity;
import com.evnolin.android.ui.tabactivities.SpotProfile;
import com.evnolin.android.utils.JsonRequest;
import com.evnolin.android.utils.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Spots: the map, the list, the map options and search, and creating a spot. */
@RunWith(RobolectricTestRunner.class)
public class SpotsTest {

	/**
	 * One password for every member these tests create.
	 */
	private static final String PASSWORD = "spots-pass";
	/**
	 * JUnit makes a new instance for each test, so names and positions taken from nano differ
	 * between tests.
	 */
	private final long nano = System.nanoTime();
	private Evnolin landing;
	/** Spots, which keeps the adapter that loads the map's spots, and the map it opened. */
	private EvnolinTabActivityOld spots;
	/**
	 * The SpotsMap the last followToTheMap reached. Tests also check against it which activity a
	 * pin tap started.
	 */
	private SpotsMap shown;
	/** The sport the member signs up with. */
	private String sport = "sport-1";
	/** The phone's position: a fresh place near Huntington Beach for each test. */
	private double lat = 33.72 + (nano % 1000) / 10000.0, lon = -117.95 + (nano / 1000 % 1000) / 10000.0;

	@Test
	public void mapShowsNearbySpotsAsPinsLoadsTheNewAreaWhenMovedAndAPinOpensItsSpot() throws Exception {
		signIn();
		// Type 1 with no sport, made through the non-sport call.
		spot("Shop " + nano, lat - 0.01, lon + 0.005, 1, null);
		spot("Reef " + nano, lat + 0.01, lon + 0.01, 0, "sport-1");
		// 0.25° of latitude is about 27.8 km north, beyond the area the first load covers.
		String far = spot("Far " + nano, lat + 0.25, lon, 0, "sport-1");
		MapView map = (MapView) openSpots().findViewById(R.id.spots_mapview);

		// a business is blue, any other spot red; a spot past the radius is left out
		assertEquals(R.drawable.pin_blue, pinArt(pin(map, lat - 0.01, lon + 0.005)));
		assertEquals(R.drawable.pin_red, pinArt(pin(map, lat + 0.01, lon + 0.01)));
		assertEquals(null, pin(map, lat + 0.25, lon));

		// dragging the map to the far spot loads the spots around it (the map looks for a move at
		// most once a second, and reports it a second after it settles), and its pin opens it
		Point target = map.getProjection().toPixels(new GeoPoint((int) ((lat + 0.25) * 1E6), (int) (lon * 1E6)), null);
		// The map checks for a move at most once a second, so a second passes before the drag.
		Thread.sleep(1100);
		// Drags by the far spot's pixel offset from the map centre, which brings it to the centre.
		// For example, a target 40 px right of centre moves the finger from x = 200 to 160.
		drag(map, 200, 300, 200 - (target.x - map.getWidth() / 2), 300 - (target.y - map.getHeight() / 2));
		Thread.sleep(1100);
		// Advances the paused main looper past the delay after the map settles, so the new area is
		// reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		waitForSpots();
		OverlayItem farPin = pin(map, lat + 0.25, lon);
		assertNotNull(farPin);
		// The first area's spot is out of the new load.
		assertEquals(null, pin(map, lat + 0.01, lon + 0.01));
		Point at = map.getProjection().toPixels(farPin.getPoint(), null);
		// Taps half the marker's height above the pin's point, inside the drawn art rather than at
		// its anchor.
		tap(map, at.x, at.y - farPin.getMarker(0).getIntrinsicHeight() / 2);
		assertSpotProfile(far, shown);
	}

	@Test
	public void listShowsTheLoadedSpotsInRowsWithTheirMilesASearchNarrowsThemAndARowOpensItsSpot() throws Exception {
		signIn();
		String reef = spot("Reef " + nano + " Alpha", lat + 0.03, lon + 0.04, 0, "sport-1");
		spot("Shop " + nano, lat - 0.02, lon, 1, null);
		SpotsMap map = openSpots();
		map.findViewById(R.id.display_type_list).performClick();
		ListView list = (ListView) map.findViewById(R.id.spots_list);
		// The header is the row count, followed by " Spots | Filter: all".
		assertEquals(list.getCount() + " Spots | Filter: all", text(map, R.id.spots_list_num_filter));
		int row = -1;
		// Finds the reef's row by spot id. row stays -1 if it is absent, and getView then fails.
		for (int i = 0; i < list.getCount(); i++)
			if (reef.equals(((SpotData) list.getItemAtPosition(i)).getSpotId()))
				row = i;
		View view = list.getAdapter().getView(row, null, list);
		assertEquals("Reef " + nano + " Alpha", text(view, R.id.spot_name));
		assertEquals("Surf | Huntington Beach, CA", text(view, R.id.spot_sport_location));
		// A new spot has no members and no sessions yet.
		assertEquals("0 Members posted 0 Sessions", text(view, R.id.spot_activity));
		// the distance from the phone, in miles
		float[] meters = new float[1];
		Location.distanceBetween(lat, lon, lat + 0.03, lon + 0.04, meters);
		// meters / 1609.344 gives miles, within 0.01. Here about 3.34 km north and 3.70 km east
		// makes roughly 4.98 km, about 3.10 mi.
		assertEquals(meters[0] / 1609.344, Double.parseDouble(text(view, R.id.spot_distance).replace(" mi", "")), 0.01);

		// the search box narrows the rows to the names it begins, or to none
		final AutoCompleteTextView search = (AutoCompleteTextView) map.findViewById(R.id.spots_list_search);
		// Only this test's reef begins with "Reef <nano>", so exactly one spot is offered.
		search.setText("Reef " + nano);
		Phone.waitFor(() -> search.getAdapter().getCount() == 1);
		assertEquals(reef, ((SpotData) search.getAdapter().getItem(0)).getSpotId());
		search.setText("Nothing " + nano);
		Phone.waitFor(() -> search.getAdapter().getCount() == 0);

		list.performItemClick(view, row, row);
		assertSpotProfile(reef, map);
	}

	@Test
	public void mapOptionsSearchOpensASpotAndOkShowsTheChosenSportOrMySpotsOnly() throws Exception {
		// beside the seeded Pleasure Point Surf Shop (spot-101, surf) and Seabright Beach Inn (spot-102, no sport)
		lat = 36.9635;
		lon = -121.9703;
		signIn();
		spot("Point " + nano, lat + 0.004, lon + 0.004, 0, "sport-1");
		SpotsMap map = openSpots();
		MapView mapView = (MapView) map.findViewById(R.id.spots_mapview);
		// The seeded business spot and the seeded spot with no sport, both within the loaded area.
		assertNotNull(pin(mapView, 36.9585, -121.9703));
		assertNotNull(pin(mapView, 36.9637, -122.0075));

		// the live search finds nothing for a name no spot has, and opens the spot it finds
		AlertDialog options = openOptions(map);
		AutoCompleteTextView search = (AutoCompleteTextView) options.findViewById(R.id.map_search);
		// search() waits for a new adapter, so an answer with no spots is told apart from one not
		// yet in.
		assertEquals(0, search(search, "Nothing " + nano));
		int found = search(search, "Pleasure Point");
		int shop = -1;
		for (int i = 0; i < found; i++)
			if ("spot-101".equals(((SpotData) search.getAdapter().getItem(i)).getSpotId()))
				shop = i;
		// Choosing the row and completing it must open that spot's profile.
		search.setListSelection(shop);
		search.performCompletion();
		assertSpotProfile("spot-101", map);

		// OK reloads the map with the member's sport: a spot without it is left out
		RadioGroup sports = (RadioGroup) options.findViewById(R.id.sport_filters);
		// Child 1 of the sport filters is the member's sport.
		assertEquals("Surf", ((RadioButton) sports.getChildAt(1)).getText().toString());
		sports.getChildAt(1).performClick();
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForSpots();
		assertNotNull(pin(mapView, 36.9585, -121.9703));
		assertNotNull(pin(mapView, lat + 0.004, lon + 0.004));
		// The seeded spot with no sport drops out once the filter is Surf.
		assertEquals(null, pin(mapView, 36.9637, -122.0075));

		// and with My Spots only the member's own
		options = openOptions(map);
		((RadioGroup) options.findViewById(R.id.spots_type)).getChildAt(1).performClick();
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForSpots();
		assertNotNull(pin(mapView, lat + 0.004, lon + 0.004));
		// The seeded business spot is not the member's own, so it goes.
		assertEquals(null, pin(mapView, 36.9585, -121.9703));
	}

	@Test
	public void addSpotPlacesAPinATapMovesAndTheFormSavesTheSpotWithItsPhotoThenItShowsOnTheMap() throws Exception {
		signIn();
		SpotsMap map = openSpots();
		MapView mapView = (MapView) map.findViewById(R.id.spots_mapview);
		// The add-spot item shows the new-spot pin and the make-spot button that
		// movePinAndMakeSpot needs.
		shadowOf(map).clickMenuItem(R.id.spots_map_add_spot);
		GeoPoint pinned = movePinAndMakeSpot(map);

		final CreateASpotActivity form = (CreateASpotActivity) Phone.next(map);
		final Spinner sports = (Spinner) form.findViewById(R.id.editSport);
		// The form fills its sports spinner later, and a selection before that would not stick.
		Phone.waitFor(() -> sports.getAdapter() != null);
		((EditText) form.findViewById(R.id.editSpotName)).setText("Cove " + nano);
		((EditText) form.findViewById(R.id.editDescription)).setText("Sandy, and a reef at low tide");
		((Spinner) form.findViewById(R.id.spinSpotType)).setSelection(0);
		sports.setSelection(0);
		// the photo: the camera writes its picture where the form asks
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		form.findViewById(R.id.buttonCamera).performClick();
		// Item 1 of the photo dialog is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		byte[] photo = ("photo of the cove " + nano).getBytes();
		// Writes the bytes where the form's EXTRA_OUTPUT points, as a camera would, before
		// RESULT_OK is handed back.
		FileOutputStream out = new FileOutputStream(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		out.write(photo);
		out.close();
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);

		form.findViewById(R.id.buttonCreateSpot).performClick();
		Phone.waitFor(() -> "Spot created".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the OK click posted, which starts the new spot's profile.
		shadowOf(Looper.getMainLooper()).idle();
		Intent profile = shadowOf(form).getNextStartedActivity();
		String id = profile.getStringExtra("spot_id");
		assertSpotProfile(id, profile);
		assertTrue(form.isFinishing());

		Spot saved = Downloader.download(form, new TypeReference<Spot>() {
		}, "Spots/GetSpot", "Spot_ID", id);
		assertEquals("Cove " + nano, saved.Name);
		assertEquals("Sandy, and a reef at low tide", saved.Description);
		assertEquals(0, saved.SpotType);
		assertEquals("Surf", saved.Sports);
		// Microdegrees to degrees, within 1E-5°, about a metre.
		assertEquals(pinned.getLatitudeE6() / 1E6, saved.Lat, 1E-5);
		assertEquals(pinned.getLongitudeE6() / 1E6, saved.Lon, 1E-5);
		final URL image = new URL(Utils.getSpotUrl(form, id, R.string.size_thumb_small));
		// The server's small thumbnail must hold the exact bytes written. It is polled because the
		// upload can land after "Spot created".
		Phone.waitFor(() -> Arrays.equals(photo, read(image)));

		mapView = (MapView) openSpots().findViewById(R.id.spots_mapview);
		assertNotNull(pin(mapView, pinned.getLatitudeE6() / 1E6, pinned.getLongitudeE6() / 1E6));
	}

	@Test
	public void spotPickersCreateButtonOpensTheMapWithAPinThatStaysWhenTheSpotsLoad() throws Exception {
		signIn();
		// A fix is reported before Spots starts, so the pin can sit at the phone's own position.
		locate();
		// as SelectSpotDialog's create button does
		landing.startActivity(new Intent(landing, Spots.class).putExtra("addspot", true));
		SpotsMap map = followToTheMap();
		assertNotNull(pin((MapView) map.findViewById(R.id.spots_mapview), lat, lon));
		movePinAndMakeSpot(map);
		// movePinAndMakeSpot only peeks, so the form's intent is still the next started activity.
		assertEquals(CreateASpotActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void beforeAFixTheMapShowsOnlyTheSpotsAZoomElevenMapWould() throws Exception {
		signIn();
		// A spot near 0, 0, where the map waits without a fix.
		spot("Null Island " + nano, 0.01, 0.01, 0, "sport-1");
		((GridView) landing.findViewById(R.id.landing_gridview)).performItemClick(null, 0, 0);
		MapView mapView = (MapView) followToTheMap().findViewById(R.id.spots_mapview);
		// the map waits at its widest, over 0, 0, where one spot is near
		assertNotNull(pin(mapView, 0.01, 0.01));
		int pins = 0;
		for (Overlay overlay : mapView.getOverlays())
			if (overlay instanceof ItemizedOverlay<?>)
				pins += ((ItemizedOverlay<?>) overlay).size();
		// Counts every pin in every itemized overlay; only the Null Island spot may be among them.
		assertEquals(1, pins);
	}

	@Test
	public void mapOptionsWorkWhileALookupIsStillOut() throws Exception {
		lat = 36.9635;
		lon = -121.9703;
		signIn();
		String point = spot("Reef" + nano + " Point", lat + 0.004, lon + 0.004, 0, "sport-1");
		spot("Backreef" + nano, lat + 0.005, lon + 0.004, 0, "sport-1");
		SpotsMap map = openSpots();
		MapView mapView = (MapView) map.findViewById(R.id.spots_mapview);
		AlertDialog options = openOptions(map);
		AutoCompleteTextView search = (AutoCompleteTextView) options.findViewById(R.id.map_search);
		// Both of the member's spot names contain the query, letter case aside.
		assertEquals(2, search(search, "reef" + nano));
		// typing on narrows what the last answer offered, and a tap opens the spot it shows
		List<Runnable> held = new ArrayList<>();
		// held::add queues AsyncTask work without running it, so no new lookup answers while the
		// text changes.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// The trailing space leaves only "Reef<nano> Point" of the last answer's two spots.
		search.setText("reef" + nano + " ");
		Phone.waitFor(() -> search.getAdapter().getCount() == 1);
		search.performClick();
		search.setListSelection(0);
		search.performCompletion();
		assertSpotProfile(point, map);

		// OK before the sports are in still applies My Spots
		map.findViewById(R.id.map_control_options).performClick();
		options = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) options.findViewById(R.id.spots_type)).getChildAt(1).performClick();
		// Restores the default executor, so the reload that OK starts runs.
		ShadowPausedAsyncTask.overrideExecutor(null);
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForSpots();
		assertNotNull(pin(mapView, lat + 0.004, lon + 0.004));
		assertEquals(null, pin(mapView, 36.9585, -121.9703));
		map.findViewById(R.id.display_type_list).performClick();
		// The list header still reads "Filter: all" after the My Spots reload.
		assertTrue(text(map, R.id.spots_list_num_filter).endsWith(" Spots | Filter: all"));
	}

	@Test
	public void backTakesThePendingPinOffTheMapAndATapThenPlacesNone() throws Exception {
		signIn();
		SpotsMap map = openSpots();
		MapView mapView = (MapView) map.findViewById(R.id.spots_mapview);
		shadowOf(map).clickMenuItem(R.id.spots_map_add_spot);
		// Back leaves add-spot mode and hides the make-spot button.
		map.onBackPressed();
		assertEquals(View.GONE, map.findViewById(R.id.spots_map_btn_make_spot).getVisibility());
		// The same offset as movePinAndMakeSpot, where a tap would place the pin if add-spot mode
		// were still on.
		int x = mapView.getWidth() / 2 + 60, y = mapView.getHeight() / 2 - 80;
		GeoPoint point = mapView.getProjection().fromPixels(x, y);
		tap(mapView, x, y);
		assertEquals(null, pin(mapView, point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6));
	}

	@Test
	public void aMemberWithNoSportsMakesASpotWithoutOneAndASaveThatFailsKeepsTheForm() throws Exception {
		// An empty sport makes a member with no sports.
		sport = "";
		signIn();
		// The form is opened directly, with lat and lon in microdegrees as the map passes them.
		CreateASpotActivity form = Robolectric.buildActivity(CreateASpotActivity.class,
				new Intent().putExtra("lat", (int) (lat * 1E6)).putExtra("lon", (int) (lon * 1E6))).setup().get();
		Phone.waitFor(() -> ((Spinner) form.findViewById(R.id.spinSpotType)).getAdapter() != null);
		// a spot needs a name
		createAndConfirm(form, "Problem communicating with server");
		assertEquals(false, form.isFinishing());
		assertEquals(null, shadowOf(form).getNextStartedActivity());
		((EditText) form.findViewById(R.id.editSpotName)).setText("Cove " + nano);
		createAndConfirm(form, "Spot created");
		Spot saved = Downloader.download(form, new TypeReference<Spot>() {
		}, "Spots/GetSpot", "Spot_ID", shadowOf(form).getNextStartedActivity().getStringExtra("spot_id"));
		assertEquals("Cove " + nano, saved.Name);
		assertEquals(0, saved.SpotType);
	}

	// ---------------------------------------------------------------- the phone and the app

	private static void createAndConfirm(CreateASpotActivity form, String message) {
		// Remembered so that an earlier alert with the same message does not satisfy the wait.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		form.findViewById(R.id.buttonCreateSpot).performClick();
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the OK click posted before the caller checks for finishing or started
		// activities.
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * The phone's media scanner: the platform hands it the file a camera request names, for apps
	 * of this age, and it answers with the file's address.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Answers with the file's Uri under EXTRA_STREAM, built from the path the caller
			// passed.
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			// true marks the provider as loaded. The other methods below return empty answers.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A new member made through the app's sign-up call, logged in through the data logger. */
	private void signIn() throws Exception {
		// A new landing per sign-in. Idling lets the screen's start-up work run.
		landing = Robolectric.buildActivity(Evnolin.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		final String name = "spotter" + nano;
		Phone.Answer made = new Phone.Answer();
		JsonRequest.createMember(landing, "Sam", "Spotter", name + "@mail.example", PASSWORD, "1/15/1990 12:00:00 AM", "1",
				name, "92648", sport, made);
		assertNotNull(made.await());
		// 0 is the result taken as a successful login.
		assertEquals(0, ((EvnolinApplication) landing.getApplication()).getDataLogger().login(name, PASSWORD));
		// the login screen the landing opened while nobody was stored
		while (shadowOf(landing).getNextStartedActivity() != null)
			;
	}

	/** Saves a spot of the member through the app's call and returns its id. */
	private String spot(String name, double lat, double lon, int type, String sport) {
		Phone.Answer id = new Phone.Answer();
		// A null sport uses the non-sport call, which takes no sport argument.
		if (sport == null)
			JsonRequest.createNonSportSpot(landing, lat, lon, name, type, "", id);
		else
			JsonRequest.createSpot(landing, lat, lon, name, sport, type, "", id);
		assertNotNull(id.await());
		return (String) id.await();
	}

	/** The phone reports where it is. */
	private void locate() {
		LocationManager locations = (LocationManager) landing.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The fix carries the current time, so it is a fresh one.
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
	}

	/** The phone reports where it is, then the landing's Spots entry is tapped; returns the map. */
	private SpotsMap openSpots() {
		locate();
		GridView grid = (GridView) landing.findViewById(R.id.landing_gridview);
		// Position 0 of the landing grid is the Spots entry.
		grid.performItemClick(null, 0, 0);
		return followToTheMap();
	}

	/** Spots opens the map straight away; returns it once its spots are in. */
	private SpotsMap followToTheMap() {
		// Two hops: the landing starts Spots, and Spots starts the map.
		spots = (EvnolinTabActivityOld) Phone.next(landing);
		shown = (SpotsMap) Phone.next(spots);
		waitForSpots();
		return shown;
	}

	private void waitForSpots() {
		final View loading = shown.findViewById(R.id.spots_map_loading);
		// Both conditions must hold: the loading view hidden and the adapter's download thread
		// stopped.
		Phone.waitFor(() -> loading.getVisibility() != View.VISIBLE && !spots.getAdapter().isThreadRunning());
	}

	/** The pin shown at the point, or null. */
	private static OverlayItem pin(MapView map, double lat, double lon) {
		for (Overlay overlay : map.getOverlays()) {
			if (!(overlay instanceof ItemizedOverlay<?>))
				continue;
			ItemizedOverlay<?> pins = (ItemizedOverlay<?>) overlay;
			for (int i = 0; i < pins.size(); i++) {
				OverlayItem item = pins.getItem(i);
				// Matches within 20 microdegrees, about 2 m, on each axis. For example, a pin at
				// 33.7650 matches lat 33.76501.
				if (Math.abs(item.getPoint().getLatitudeE6() - lat * 1E6) < 20 && Math.abs(item.getPoint().getLongitudeE6() - lon * 1E6) < 20)
					return item;
			}
		}
		return null;
	}

	private int pinArt(OverlayItem pin) {
		// Drawables loaded from one resource share their ConstantState, so identity tells which
		// pin art the marker uses. Anything else gives 0.
		Drawable.ConstantState art = pin.getMarker(0).getConstantState();
		for (int id : new int[] { R.drawable.pin_blue, R.drawable.pin_red })
			if (landing.getResources().getDrawable(id).getConstantState() == art)
				return id;
		return 0;
	}

	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down, then an up 50 ms later at the same point, makes a tap. Idling runs the handlers
		// it posted.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drag(View view, float x, float y, float toX, float toY) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// One move straight to the end point, then the up there.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, toX, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * With the new-spot pin shown, a tap elsewhere on the map moves it there, and the make-spot
	 * button opens the form for that point, which it returns.
	 */
	private static GeoPoint movePinAndMakeSpot(SpotsMap map) {
		MapView mapView = (MapView) map.findViewById(R.id.spots_mapview);
		View make = map.findViewById(R.id.spots_map_btn_make_spot);
		assertEquals(View.VISIBLE, make.getVisibility());
		// 60 px right of and 80 px above the centre, away from the pin that add-spot mode first
		// shows.
		int x = mapView.getWidth() / 2 + 60, y = mapView.getHeight() / 2 - 80;
		GeoPoint point = mapView.getProjection().fromPixels(x, y);
		tap(mapView, x, y);
		assertNotNull(pin(mapView, point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6));
		make.performClick();
		// peek leaves the intent queued, so callers can still take it with getNextStartedActivity
		// or Phone.next.
		Intent create = shadowOf(map).peekNextStartedActivity();
		// The form gets the tapped point's microdegrees exactly.
		assertEquals(point.getLatitudeE6(), create.getIntExtra("lat", 0));
		assertEquals(point.getLongitudeE6(), create.getIntExtra("lon", 0));
		return point;
	}

	private static AlertDialog openOptions(SpotsMap map) {
		map.findViewById(R.id.map_control_options).performClick();
		final AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// The options are used only once the sport filters are visible.
		Phone.waitFor(() -> options.findViewById(R.id.sport_filters).getVisibility() == View.VISIBLE);
		return options;
	}

	/** Types the query and returns how many spots the search offers once its answer is in. */
	private static int search(final AutoCompleteTextView search, String query) {
		// Waits for a new adapter instance rather than a count, so an answer with the same count
		// as before still ends the wait.
		final ListAdapter before = search.getAdapter();
		search.setText(query);
		Phone.waitFor(() -> search.getAdapter() != before);
		return search.getAdapter().getCount();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// Searches the window's decor view, which holds every view of the activity.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static byte[] read(URL url) {
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		} catch (java.io.IOException e) {
			// null on failure never equals the photo bytes, so a wait built on it keeps polling.
			return null;
		}
	}

	private static void assertSpotProfile(String spotId, Activity from) {
		assertSpotProfile(spotId, shadowOf(from).getNextStartedActivity());
	}

	private static void assertSpotProfile(String spotId, Intent started) {
		// The component is checked by class name, together with the spot_id extra.
		assertEquals(SpotProfile.class.getName(), started.getComponent().getClassName());
		assertEquals(spotId, started.getStringExtra("spot_id"));
	}
}
