package com.evnolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnolin.android.dialog.SelectSportDialog;
import com.evnolin.android.dialog.SelectSpotDialog;
import com.evnolin.android.dialog.SessionSummaryDialog;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.SessionData;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.paginator.Paginator;
import com.evnolin.android.pojo.Session;
import com.evnolin.android.sessions.MapPlaybackActivity;
import com.evnolin.android.sessions.PostOrRecordSession;
import com.evnolin.android.sessions.SessionsActivity;
import com.evnolin.android.sessions.record.RecordConfirmSportActivity;
import com.evnolin.android.sessions.record.RecordCountdownActivity;
import com.evnolin.android.sessions.record.RecordSessionActivity;
import com.evnolin.android.ui.activity.SessionSummaryActivity;
import com.evnolin.android.utils.JsonRequest;
import com.evnolin.android.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

	/** Signs a new member up through the app and logs the data logger in as it; returns its name. */
	static String signUpAndLogIn(Activity activity, String sport) throws Exception {
		final String name = "rider" + System.nanoTime();
		final Object[] member = new Object[1];
		JsonRequest.createMember(activity, "Ann", "Rider", name + "@mail.example", "secret", "1/2/1990", "2",
				name, "95060", sport, new JsonRequest.OnUploadCompleteListener() {
					public void onUploadComplete(Object returned) {
						member[0] = returned;
					}

					public void onDialogDismissed() {
					}
				});
		Phone.waitFor(() -> member[0] != null);
		final DataLoggerClient logger = ((EvnolinApplication) activity.getApplication()).getDataLogger();
		Phone.waitFor(logger::isConnected);
		assertEquals(0, logger.login(name, "secret"));
		return name;
	}

	static Location fix(double lat, double lon, float speed, long second) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setTime(1700000000000L + second * 1000);
		l.setElapsedRealtimeNanos(second * 1000000000L);
		return l;
	}

	/** The phone's accelerometer: a free fall of about the given length, then a landing. */
	static void jump(long millis) throws InterruptedException {
		for (int i = 0; i < 5; i++)
			accelerometer(0.5f);
		Thread.sleep(millis);
		for (int i = 0; i < 9; i++)
			accelerometer(9.8f);
	}

	static void accelerometer(float z) {
		SensorEvent event = SensorEventBuilder.newBuilder()
				.setSensor(sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 0, 0, z }).setTimestamp(System.nanoTime()).build();
		shadowOf(sensorManager()).sendSensorEventToListeners(event);
	}

	static SensorManager sensorManager() {
		return (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	static void addSensors() {
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION })
			shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
	}

	static void simulate(Location location) {
		LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordASessionUploadItAndMapIt() throws Exception {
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
		assertEquals("Ski", ((EditText) confirm.findViewById(R.id.editSport)).getHint().toString());

		confirm.findViewById(R.id.editSpot).performClick();
		SelectSpotDialog spots = (SelectSpotDialog) ShadowDialog.getLatestDialog();
		final ListView spotList = (ListView) spots.findViewById(R.id.listview);
		simulate(fix(38.9440, -119.9650, 0, 0));
		Phone.waitFor(() -> spotList.getAdapter().getCount() > 1);
		spotList.performItemClick(null, 0, 0);
		assertEquals("Lakeside Board Tune", ((EditText) confirm.findViewById(R.id.editSpot)).getHint().toString());

		confirm.findViewById(R.id.buttonStart).performClick();
		final RecordCountdownActivity countdown = (RecordCountdownActivity) Phone.next(confirm);
		Phone.waitFor(() -> {
			simulate(fix(38.9440, -119.9650, 0, 1));
			return countdown.findViewById(R.id.acquiring_gps).getVisibility() == View.GONE;
		});
		Phone.waitFor(() -> shadowOf(countdown).peekNextStartedActivity() != null);
		RecordSessionActivity recording = (RecordSessionActivity) Phone.next(countdown);
		assertEquals("Ski", ((TextView) recording.findViewById(R.id.msgWillStart)).getText().toString());

		// 100 m apart due north, at 5, 10 and 15 m/s, with a jump of about 1.5 s and one of 0.5 s
		simulate(fix(38.9440, -119.9650, 5, 10));
		simulate(fix(38.9449, -119.9650, 10, 20));
		simulate(fix(38.9458, -119.9650, 15, 30));
		jump(1500);
		jump(500);

		recording.findViewById(R.id.buttonEndSession).performClick();
		SessionSummaryDialog summary = (SessionSummaryDialog) ShadowDialog.getLatestDialog();
		assertEquals("00:00:20", ((TextView) summary.findViewById(R.id.textDuration)).getText().toString());
		assertEquals(".12mi", ((TextView) summary.findViewById(R.id.textSessionDistance)).getText().toString());
		assertEquals("33.55mph/22.37mph", ((TextView) summary.findViewById(R.id.textMaxAvgSpeed)).getText().toString());
		String hang = ((TextView) summary.findViewById(R.id.textHangTime)).getText().toString();
		assertTrue(hang, hang.matches("1\\.5\\ds"));
		assertEquals("Lakeside Board Tune", ((TextView) summary.findViewById(R.id.textSpotName)).getText().toString());

		// the recorder hands the session to the data logger; Save marks it for upload
		final DataLoggerClient logger = ((EvnolinApplication) post.getApplication()).getDataLogger();
		Phone.waitFor(() -> findLocal(logger, 1700000010000L) != null);
		((EditText) summary.findViewById(R.id.editTextComment)).setText("Corduroy all morning");
		((RatingBar) summary.findViewById(R.id.ratingBar)).setRating(5);
		summary.findViewById(R.id.buttonPostSession).performClick();
		AlertDialog posted = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Session posted", shadowOf(posted).getMessage().toString());
		posted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Evnolin.class.getName(), shadowOf(recording).getNextStartedActivity().getComponent().getClassName());

		// DataLoggerService uploads it with its route within a monitor cycle (20 s)
		Phone.waitFor(() -> findLocal(logger, 1700000010000L) == null);
		SessionsActivity list = Robolectric.buildActivity(SessionsActivity.class).setup().get();
		final ListView rows = list.getListView();
		int row = row(rows, "Corduroy all morning");
		TextView notes = (TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.textSessionDescr);
		assertEquals("Corduroy all morning", notes.getText().toString());
		rows.performItemClick(null, row, 0);
		final SessionSummaryActivity details = (SessionSummaryActivity) Phone.next(list);
		Phone.waitFor(() -> details.findViewById(R.id.layoutRecordedDetails).isShown());
		assertEquals(".1 mi", ((TextView) details.findViewById(R.id.textDistance)).getText().toString());
		assertEquals("33.6 mph", ((TextView) details.findViewById(R.id.textMaxSpeed)).getText().toString());
		details.findViewById(R.id.buttonMapIt).performClick();
		Intent map = shadowOf(details).getNextStartedActivity();
		assertEquals(MapPlaybackActivity.class.getName(), map.getComponent().getClassName());
		List<com.google.android.maps.GeoPoint> route = Utils.geoRouteToArrayList(map.getStringExtra("geo_route"));
		assertEquals(3, route.size());
		assertEquals(38.9458, route.get(2).getLatitudeE6() / 1E6, 1E-5);
	}

	/** Waits for the list to load and returns the position of the session with these notes. */
	static int row(ListView rows, String notes) {
		final Paginator<?> pages = ((PaginatedAdapter<?>) rows.getAdapter()).getPaginator();
		Phone.waitFor(() -> pages.size() > 0 && !pages.isLoading());
		for (int i = 0; i < pages.size(); i++)
			if (notes.equals(((Session) pages.get(i)).Notes))
				return i;
		throw new AssertionError("no session with notes " + notes);
	}

	/** The data logger's local session that started at the given time, or null. */
	static Data findLocal(DataLoggerClient logger, long start) throws Exception {
		for (Data data : new ArrayList<Data>(logger.getLocalSessions(4)))
			if (((SessionData) data.getParcelable()).getStartTime() == start)
				return data;
		return null;
	}
}
