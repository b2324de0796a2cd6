/*
 * Walks the on-slope recording flow under Robolectric. It goes from the app's launcher entry
 * through sport choice and the GPS-acquiring chrono screen with its countdown into laps. The data
 * logger keeps each lap's SessionData on the card and later sends it to the server. GPS fixes,
 * compass accuracy and accelerometer readings are fed in through SessionsTest helpers, and each
 * step is awaited with Phone.waitFor because the screens react on timers and the logger works
 * asynchronously. Other tests cover the GPS bypass, letting go of GPS and sensors when the chrono
 * screen is left, the chronometer's text in another time zone, and the start screen's menu.
 */
package com.evnolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.SessionData;
import com.evnolin.android.logger.service.DataLoggerImpl;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.sessions.onslope.ChangeSportActivity;
import com.evnolin.android.sessions.onslope.ChronoAndEndActivity;
import com.evnolin.android.sessions.onslope.MillisecondChronometer;
import com.evnolin.android.sessions.onslope.NewLapAndEndActivity;
import com.evnolin.android.sessions.onslope.NewLapAndSkiActivity;
import com.evnolin.android.sessions.onslope.NewSessionActivity;
import com.evnolin.android.sessions.onslope.PictureAndResumeActivity;
import com.evnolin.android.utils.Utils;
import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OnSlopeTest {

	/** From the launcher entry to the chrono screen, with the sport at the given button. */
	private static ChronoAndEndActivity startALap(int sport, String name) {
		// Sensors are registered before any screen that listens to them is created.
		SessionsTest.addSensors();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		List<String> entries = new ArrayList<String>();
		// Built but not set up: it only provides the package manager and the package name for the
		// launcher query.
		Activity any = Robolectric.buildActivity(Evnolin.class).get();
		for (ResolveInfo entry : any.getPackageManager().queryIntentActivities(launcher.setPackage(any.getPackageName()), 0))
			entries.add(entry.activityInfo.name);
		// NewSessionActivity must be among the app's launcher entries; the list goes into the
		// failure message.
		assertTrue(entries.toString(), entries.contains(NewSessionActivity.class.getName()));

		NewSessionActivity start = Robolectric.buildActivity(NewSessionActivity.class,
				launcher.setClassName(any, NewSessionActivity.class.getName())).setup().get();
		start.findViewById(R.id.newsession).performClick();
		ChangeSportActivity sports = (ChangeSportActivity) Phone.next(start);
		LinearLayout buttons = (LinearLayout) sports.findViewById(R.id.linear_layout);
		// The sport screen holds exactly three buttons; sport is an index into them and name its
		// label.
		assertEquals(3, buttons.getChildCount());
		Button button = (Button) buttons.getChildAt(sport);
		assertEquals(name, button.getText().toString());
		button.performClick();
		NewLapAndSkiActivity ski = (NewLapAndSkiActivity) Phone.next(sports);
		// A lap is started only once the application's data logger reports it is connected.
		Phone.waitFor(() -> ((EvnolinApplication) ski.getApplication()).getDataLogger().isConnected());
		ski.findViewById(R.id.newlap).performClick();
		final ChronoAndEndActivity chrono = (ChronoAndEndActivity) Phone.next(ski);
		// The chrono screen shows Acquiring GPS until a fix arrives or GPS is bypassed.
		Phone.waitFor(() -> "Acquiring GPS".equals(countdown(chrono)));
		return chrono;
	}

	private static String countdown(Activity chrono) {
		return ((TextView) chrono.findViewById(R.id.countdownfield)).getText().toString();
	}

	/** Waits out the countdown: recording starts once the chronometer shows. */
	private static void countDown(final ChronoAndEndActivity chrono) {
		// The countdown passes -00:05 before the chronometer replaces it.
		Phone.waitFor(() -> "-00:05".equals(countdown(chrono)));
		Phone.waitFor(() -> chrono.findViewById(R.id.chronometer).isShown());
		assertFalse(chrono.findViewById(R.id.countdown).isShown());
	}

	/**
	 * The session the recorder handed the data logger, by its sport and start. The test takes its
	 * file off the phone's card, so that a lap left unsent is not carried into another test.
	 */
	private static SessionData handedOver(final DataLoggerClient logger, final String sport, final long after) {
		final Data[] found = new Data[1];
		Phone.waitFor(() -> {
			// A snapshot of the logger's local sessions is searched; the last one with this sport
			// starting at or after the bound wins.
			for (Data data : new ArrayList<Data>(logger.getLocalSessions(4))) {
				SessionData session = (SessionData) data.getParcelable();
				if (sport.equals(session.getSport()) && session.getStartTime() >= after)
					found[0] = data;
			}
			// The wait ends only once a match is found and its file is deleted, so a failed delete
			// keeps polling.
			return found[0] != null && new File(DataLoggerImpl.SESSIONS_DIRECTORY + found[0].getFileName()).delete();
		});
		return (SessionData) found[0].getParcelable();
	}

	@Test
	public void fromTheLauncherThroughALapWithAGpsLock() throws Exception {
		// Signs up and logs in with sport-1, using a built but not set-up screen as context.
		SessionsTest.signUpAndLogIn(Robolectric.buildActivity(NewSessionActivity.class).get(), "sport-1");
		final ChronoAndEndActivity chrono = startALap(0, "Ski");
		DataLoggerClient logger = ((EvnolinApplication) chrono.getApplication()).getDataLogger();

		// the compass reports a poor accuracy: the calibration popup holds the countdown
		SensorManager sensors = SessionsTest.sensorManager();
		// Reports low accuracy straight to every registered listener, as the sensor manager would.
		for (SensorEventListener listener : shadowOf(sensors).getListeners())
			listener.onAccuracyChanged(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		AlertDialog calibration = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Calibrate the compass", shadowOf(calibration).getTitle().toString());

		// Fixes are timed from SessionsTest.now(); this first one, at speed 0, gives the lock that
		// shows the countdown and hides the bypass button.
		long t = SessionsTest.now();
		SessionsTest.simulate(SessionsTest.fix(46.5000, 7.9800, 0, t));
		Phone.waitFor(() -> chrono.findViewById(R.id.countdown).isShown());
		assertFalse(chrono.findViewById(R.id.bypass_gps).isShown());
		// A second and a half later, with the looper idled, the text is still Acquiring GPS,
		// because the open calibration popup keeps the countdown from starting.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Acquiring GPS", countdown(chrono));
		// a shake dismisses the popup and the countdown runs
		SessionsTest.accelerometer(0);
		Thread.sleep(150);
		SessionsTest.accelerometer(60);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(calibration.isShowing());
		countDown(chrono);

		// Two moving fixes, 10 and 20 seconds after the lock, the second at 12, become the lap's
		// recording.
		SessionsTest.simulate(SessionsTest.fix(46.5000, 7.9800, 8, t + 10000));
		SessionsTest.simulate(SessionsTest.fix(46.4991, 7.9800, 12, t + 20000));
		chrono.findViewById(R.id.end).performLongClick();
		// peek leaves the started intent for Phone.next below; it carries the session as a
		// parcelable.
		Intent end = shadowOf(chrono).peekNextStartedActivity();
		assertNotNull(end.getParcelableExtra("session"));
		SessionData session = handedOver(logger, "Ski", t);
		assertEquals(2, session.getRecording().size());
		// The top speed 12 scaled by 2.2369363 is about 26.84, within 0.01.
		assertEquals(12 * 2.2369363f, session.getMaxSpeed(), 0.01);

		NewLapAndEndActivity lapOrEnd = (NewLapAndEndActivity) Phone.next(chrono);
		assertTrue(chrono.isFinishing());

		// new lap on the lap/end screen records a second lap into a session of its own
		lapOrEnd.findViewById(R.id.newlap).performClick();
		final ChronoAndEndActivity second = (ChronoAndEndActivity) Phone.next(lapOrEnd);
		Phone.waitFor(() -> {
			// The fix is re-sent on every poll until the second chrono screen shows its countdown.
			SessionsTest.simulate(SessionsTest.fix(46.4991, 7.9800, 0, t + 30000));
			return second.findViewById(R.id.countdown).isShown();
		});
		countDown(second);
		for (int i = 1; i <= 3; i++)
			SessionsTest.simulate(SessionsTest.fix(46.4991 - i * 0.0009, 7.9800, 10, t + 30000 + i * 10000));
		second.findViewById(R.id.end).performLongClick();
		// The bound t+40000 leaves out the first lap, whose fixes began at t.
		final SessionData lap = handedOver(logger, "Ski", t + 40000);
		assertEquals(3, lap.getRecording().size());
		// The first lap still has its two points, so the second lap went into a separate session.
		assertEquals(2, session.getRecording().size());
		lapOrEnd = (NewLapAndEndActivity) Phone.next(second);

		// the data logger sends both laps to the server, each with its own points
		Phone.waitFor(() -> !"".equals(session.getSessionId()) && !"".equals(lap.getSessionId()));
		assertEquals(2, route(chrono, session).size());
		List<GeoPoint> points = route(chrono, lap);
		assertEquals(3, points.size());
		// The third point is 46.4991 − 3 × 0.0009 = 46.4964, read back from microdegrees.
		assertEquals(46.4964, points.get(2).getLatitudeE6() / 1E6, 1E-5);

		// a long press on new lap goes to the picture screen, which takes a picture and resumes
		lapOrEnd.findViewById(R.id.newlap).performLongClick();
		PictureAndResumeActivity picture = (PictureAndResumeActivity) Phone.next(lapOrEnd);
		picture.findViewById(R.id.picture).performClick();
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(picture).getNextStartedActivity().getAction());
		picture.findViewById(R.id.resume).performClick();
		assertEquals(NewLapAndSkiActivity.class.getName(), shadowOf(picture).getNextStartedActivity().getComponent().getClassName());
		// a long press on end ends the session on the home screen
		lapOrEnd.findViewById(R.id.end).performLongClick();
		assertEquals(Evnolin.class.getName(), shadowOf(lapOrEnd).getNextStartedActivity().getComponent().getClassName());
		assertTrue(lapOrEnd.isFinishing());
	}

	/** The route the server keeps for a session the data logger sent. */
	private static List<GeoPoint> route(Activity activity, SessionData sent) throws Exception {
		// Fetches the session by id; its GeoRoute string is parsed into points.
		Map<?, ?> session = Downloader.download(activity, null, "Sessions/GetSession", "Session_ID", sent.getSessionId());
		return Utils.geoRouteToArrayList((String) session.get("GeoRoute"));
	}

	@Test
	public void withoutAGpsLockTheBypassRecordsTheSensorsOnly() throws Exception {
		// Taken before the lap starts, as the lower bound for picking the handed-over session.
		long before = System.currentTimeMillis();
		final ChronoAndEndActivity chrono = startALap(1, "Snowboard");
		DataLoggerClient logger = ((EvnolinApplication) chrono.getApplication()).getDataLogger();

		chrono.findViewById(R.id.bypass_gps).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the warning starts the countdown without a GPS fix.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> chrono.findViewById(R.id.countdown).isShown());
		assertFalse(chrono.findViewById(R.id.bypass_gps).isShown());
		countDown(chrono);

		SessionsTest.jump(1000);
		chrono.findViewById(R.id.end).performLongClick();
		SessionData session = handedOver(logger, "Snowboard", before);
		// No fixes were sent, so the recording is empty, while the sensors alone give a hangtime
		// of at least 1000 after the jump.
		assertEquals(0, session.getRecording().size());
		assertTrue(session.getHangtime() >= 1000);
		assertEquals(NewLapAndEndActivity.class.getName(), shadowOf(chrono).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingTheChronoBeforeAGpsLockLetsGoOfTheGpsAndTheSensors() {
		SessionsTest.addSensors();
		ActivityController<ChronoAndEndActivity> screen = Robolectric.buildActivity(ChronoAndEndActivity.class).setup();
		Phone.waitFor(() -> "Acquiring GPS".equals(countdown(screen.get())));
		// The screen is paused, stopped and destroyed before any fix arrives.
		screen.pause().stop().destroy();
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// GPS requests are removed asynchronously, so they are polled for; the sensor listeners
		// must already be gone.
		Phone.waitFor(() -> shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(shadowOf(SessionsTest.sensorManager()).getListeners().isEmpty());
	}

	@Test
	public void theChronometerShowsTheTimeSinceItsStartInAnyTimeZone() {
		TimeZone zone = TimeZone.getDefault();
		// Kolkata's half-hour offset would show in the text if the chronometer formatted
		// wall-clock time; finally restores the default zone for other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			MillisecondChronometer chronometer = new MillisecondChronometer(RuntimeEnvironment.getApplication(), null);
			chronometer.resetBase();
			chronometer.start();
			// 75250 ms is 1 minute, 15 seconds and 250 ms, so the text reads 01:15:250.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(75250));
			assertEquals("01:15:250", chronometer.getText().toString());
			assertEquals(75250, chronometer.getTimeMillis());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void theSettingsMenuOpensTheSettings() {
		NewSessionActivity start = Robolectric.buildActivity(NewSessionActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(start);
		// The empty RoboMenu is filled by onPrepareOptionsMenu alone, and selecting its settings
		// item starts SettingsActivity.
		start.onPrepareOptionsMenu(menu);
		start.onOptionsItemSelected(menu.findItem(R.id.settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		// The on-screen menu button goes to the landing screen instead.
		start.findViewById(R.id.menu).performClick();
		assertEquals(Evnolin.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
