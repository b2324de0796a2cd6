/*
 * Records a session from GPS fixes and motion sensors for a bound client, and answers one-off
 * location queries. GPS counts as one running source in numRunningSensors and sensor recording as
 * two. When the count leaves zero both wake locks and the foreground notification are taken, and
 * when it returns to zero they are released. Location fixes, accelerometer free-fall spans and
 * orientation rotation counts go into the SessionData given by setSession, which must come before
 * any recording starts. finishRecording stamps the end, hands the session to the data logger and
 * returns a copy.
 */
package com.evnolin.android.logger.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.SessionData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;

/**
 * Serves as the remote interface and also as its own location and sensor listener; GPS callbacks
 * run on the looper given to the constructor.
 */
public class RecorderImpl extends Recorder.Stub implements
		LocationListener, SensorEventListener {

	private final LocationManager locationManager;
	private final SensorManager sensorManager;
	private final Looper looper;
	private final RecorderService recorderService;
	/**
	 * Set by the first fix to either GPS listener and cleared only by stopGPS, so it tells whether
	 * a fix has arrived since GPS started.
	 */
	private boolean hasGpsLock;
	public final static String DEBUG_DIRECTORY = "/sdcard/evnolin";

	/**
	 * Minimum distance in meters and, below, minimum interval in milliseconds between GPS updates,
	 * in the units requestLocationUpdates takes.
	 */
	private static final int GPS_DISTANCE = 1;
	private static final int GPS_INTERVAL = 1000;

	/**
	 * True while a GPS listener is registered, whether that is the placeholder nullListener or
	 * this object.
	 */
	private boolean gpsUpdating;
	private boolean sensorsRecording;
	private final PowerManager.WakeLock partialWakeLock;
	private final PowerManager.WakeLock dimWakeLock;
	private SessionData currentSession;
	private Data sessionData;
	private final DataLoggerClient dataLogger;
	private FreeFallDetector freeFallDetector;
	private RotationDetector rotationDetector;
	/**
	 * When true, sensor events are also written as text lines to the two writers below, which
	 * exist only after startSensorRecording has opened them.
	 */
	private boolean sensorLogging;
	private PrintWriter accelDebug, orientDebug;

	// FreeFall
	private boolean hanging;
	/**
	 * Wall-clock milliseconds of the accelerometer sample where the current free fall began; it is
	 * only meaningful while hanging is true.
	 */
	private long lastHangStart;

	// / for sync location request
	protected Location lastLocation;
	private LocationListener currentLocationListener;

	/**
	 * Reference count of running sources: 0 is idle, 1 is GPS only, 2 is sensors only, 3 is both.
	 */
	private int numRunningSensors;
	
	/**
	 * Used twice per requestCurrentLocation, first to wait for the helper looper and then to wait
	 * for a fix; cancelCurrentLocationRequest also releases it.
	 */
	private Semaphore lock;
	private Looper syncLooper;

	/**
	 * Constructor
	 * 
	 * @param dataLogger
	 * @param sensorManager
	 */
	public RecorderImpl(LocationManager locationManager,
			SensorManager sensorManager, Looper looper,
			RecorderService gpsRecorderService, boolean accelLog,
			boolean orientationfilter, DataLoggerClient dataLogger)
			throws RemoteException {
		this.dataLogger = dataLogger;
		this.locationManager = locationManager;
		this.sensorManager = sensorManager;
		this.looper = looper;
		this.recorderService = gpsRecorderService;
		this.freeFallDetector = new FreeFallDetector();
		this.rotationDetector = new RotationDetector();
		// accelLog seeds sensorLogging, while the orientationfilter argument is not kept.
		this.sensorLogging = accelLog;
		this.lastLocation = null;
		this.numRunningSensors = 0;

		PowerManager pm = (PowerManager) gpsRecorderService
				.getSystemService(Context.POWER_SERVICE);
		// The wake locks are only created here; they are acquired when numRunningSensors leaves
		// zero, and the dim lock also keeps the screen on.
		dimWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"GpsRecorderService1");
		partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"GpsRecorderService2");
	}

	public void setLogging(boolean accelerometerLogging) {
		this.sensorLogging = accelerometerLogging;
	}

	public void setFiltering(boolean orientationFiltering) {

	}

	/**
	 * The payload must be a SessionData or the cast throws; the Data wrapper is kept to pass to
	 * the logger and for its identifier.
	 */
	@Override
	public void setSession(Data session) throws RemoteException {
		sessionData = session;
		currentSession = (SessionData) session.getParcelable();
	}

	@Override
	public Data finishRecording() throws RemoteException {
		// Without a prior setSession there is nothing to finish and null is returned.
		if (currentSession != null) {
			currentSession.setRotations(rotationDetector.getRotations());
			currentSession.setEndTime(System.currentTimeMillis());
			currentSession.finish();
			// Handed on before returning, so a finishSession of the returned session that
			// follows is not overwritten by this unfinished copy.
			dataLogger.setSession(sessionData);

			return new Data(currentSession, sessionData.getIdentifier(), "", 0,
					false, 3);
		}
		return null;
	}

	/**
	 * Starts GPS without recording: fixes reach nullListener, which only sets hasGpsLock and
	 * stores nothing. A repeated call changes nothing because gpsUpdating guards both the
	 * registration and the count.
	 */
	@Override
	public void startGPS() {
		if (numRunningSensors == 0) {
			dimWakeLock.acquire();
			partialWakeLock.acquire();
			recorderService.setServiceForeground(true);
		}

		if (!gpsUpdating) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, GPS_INTERVAL, GPS_DISTANCE,
					nullListener, looper);
			gpsUpdating = true;
			numRunningSensors++;
		}
	}

	@Override
	public void startGPSRecording() {
		System.out.println("LOOK: Making RecorderImpl the listener");
		// Registered on every call, so each fix from here on is added to the session through
		// onLocationChanged.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				GPS_INTERVAL, GPS_DISTANCE, this, looper);

		hanging = false;

		// If startGPS already counted GPS, only the nullListener is dropped and the count stays;
		// otherwise GPS is counted here and takes the locks if nothing else was running.
		if (!gpsUpdating) {
			if (numRunningSensors == 0) {
				dimWakeLock.acquire();
				partialWakeLock.acquire();
				recorderService.setServiceForeground(true);
			}
			gpsUpdating = true;
			numRunningSensors++;
		} else
			locationManager.removeUpdates(nullListener);

		// The start time is stamped only when GPS is the sole source. For example, sensors first
		// gives 2 and GPS then gives 3, so the time set by startSensorRecording stands.
		if (numRunningSensors == 1)
			currentSession.setStartTime(System.currentTimeMillis());	
	}

	@Override
	public void stopGPS() throws RemoteException {
		System.out.println("LOOK: stopping GPS");
		// Both listeners are removed because either may be registered; a second call does nothing
		// since gpsUpdating is already false.
		if (gpsUpdating) {
			System.out.println("LOOK: removing from updates");
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(nullListener);
			hasGpsLock = false;
			gpsUpdating = false;
			numRunningSensors--;
			if (numRunningSensors == 0) {
				recorderService.setServiceForeground(false);
				dimWakeLock.release();
				partialWakeLock.release();
			}
		}
	}

	@Override
	public void startSensorRecording() {
		// Counts as two sources, and stamps the start time only when nothing else was running.
		if (!sensorsRecording) {
			if (numRunningSensors == 0) {
				recorderService.setServiceForeground(true);
				currentSession.setStartTime(System.currentTimeMillis());
				dimWakeLock.acquire();
				partialWakeLock.acquire();
			}

			System.out.println("LOOK: sensor logging? " + sensorLogging);
			if (sensorLogging) {
				// Paths take the form /sdcard/evnolin/accel_ and /sdcard/evnolin/orient_ followed by
				// the formatTime stamp.
				String accel_filepath = new StringBuffer(DEBUG_DIRECTORY)
						.append("/accel_")
						.append(formatTime(System.currentTimeMillis()))
						.toString();
				String orient_filepath = new StringBuffer(DEBUG_DIRECTORY)
						.append("/orient_")
						.append(formatTime(System.currentTimeMillis()))
						.toString();

				// mkdir creates only the last directory level and its result is not checked; a
				// missing directory shows up as FileNotFoundException below.
				File dir = new File(DEBUG_DIRECTORY);
				if (!dir.isDirectory()) {
					dir.mkdir();
				}

				System.out.println("LOOK: about to make some debug files");
				try {
					this.accelDebug = new PrintWriter(accel_filepath);
					this.orientDebug = new PrintWriter(orient_filepath);
					System.out.println("LOOK: orientDebug = " + orientDebug);
					currentSession.setAccelFilePath(accel_filepath);
					currentSession.setOrientFilePath(orient_filepath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// Without its files the recorder stops logging, until the setting turns it on again.
					sensorLogging = false;
				}
			}

			// The rotation count restarts with each recording. When logging is off or the files
			// failed, the detector gets whichever orientDebug value is current.
			rotationDetector.reset();
			System.out.println("LOOK AGAIN: " + orientDebug);
			rotationDetector.setPrintWriter(orientDebug);
			// Each sensor type uses the first sensor listed, so a device without one throws here.
			sensorManager.registerListener(this, sensorManager.getSensorList(
					Sensor.TYPE_MAGNETIC_FIELD).get(0), SensorManager.SENSOR_DELAY_FASTEST);
			sensorManager.registerListener(this, sensorManager.getSensorList(
					Sensor.TYPE_ACCELEROMETER).get(0), SensorManager.SENSOR_DELAY_FASTEST);
			sensorManager.registerListener(this, sensorManager.getSensorList(
					Sensor.TYPE_ORIENTATION).get(0), SensorManager.SENSOR_DELAY_FASTEST);
			sensorsRecording = true;
			numRunningSensors += 2;
		}
	}

	@Override
	public void stopSensorRecording() {
		// Unregistering without a sensor argument removes this listener from all three sensors.
		// The count then drops by two, and at zero the notification and both wake locks are
		// released.
		if (sensorsRecording) {
			if (sensorLogging) {
				accelDebug.close();
				orientDebug.close();
			}

			if (sensorLogging) {
				orientDebug.close();
				accelDebug.close();
			}

			sensorManager.unregisterListener(this);
			sensorsRecording = false;
			numRunningSensors -= 2;
			if (numRunningSensors == 0) {
				recorderService.setServiceForeground(false);
				dimWakeLock.release();
				partialWakeLock.release();
			}
		}
	}

	/**
	 * The stamp comes from a fresh Date in local time with the zone offset appended.
	 */
	public static final String formatTime(long currentTimeMillis) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss_Z");
		Date currentTime = new Date();
		
		return formatter.format(currentTime);
	}

	/**
	 * @return the hasGpsLock
	 */
	@Override
	public boolean hasGpsLock() {
		return hasGpsLock;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Every fix is appended, so currentSession must be set before startGPSRecording.
		currentSession.addLocation(location);
		Log.i("GPS", "locationChange");
		hasGpsLock = true;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Magnetic field events are registered but match neither branch. Accelerometer rows are
		// written as timestamp,x,y,z using the event's nanosecond timestamp.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (sensorLogging
					&& event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				accelDebug.println(new StringBuilder(
						String.valueOf(event.timestamp)).append(",")
						.append(event.values[0]).append(",")
						.append(event.values[1]).append(",")
						.append(event.values[2]).toString());
			}

			boolean falling = freeFallDetector.update(event);

			// A hang is measured from its first falling sample to its first non-falling one. For
			// example, a start at 10000 ms and an end at 10450 ms passes 450 to setMaxHangtime,
			// once per hang.
			if (falling && !hanging) {
				hanging = true;
				lastHangStart = System.currentTimeMillis();
				Log.v("FREEFALL", "START");
			}
			if (!falling && hanging) {
				hanging = false;
				long hangTime = System.currentTimeMillis() - lastHangStart;
				Log.v("FREEFALL", "END");
				Log.v("FREEFALL", Long.toString(hangTime));
				currentSession.setMaxHangtime(hangTime);
			}
		} else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			if (sensorLogging) {
				orientDebug.println(new StringBuilder(
						String.valueOf(event.timestamp)).append(",")
						.append(event.values[0]).append(",")
						.append(event.values[1]).append(",")
						.append(event.values[2]).toString());
			}
			// Only orientation events reach the rotation detector, which reads their first value.
			rotationDetector.orientationChanged(event);
		}

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public Location getLastLocation() {
		// Returns the system's cached GPS fix, which may be null or stale, without starting the
		// provider.
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
	

	/**
	 * Blocks the calling thread until one GPS fix arrives or cancelCurrentLocationRequest runs,
	 * then returns that fix or null.
	 */
	@Override
	public Location requestCurrentLocation() throws RemoteException {
		lastLocation = null;

		Log.e("!!!!!!!!!!!!!!", "requestCurrentLocation start");

		// The semaphore starts with zero permits, so the first acquire waits until the helper
		// thread has set syncLooper; without that wait, requestLocationUpdates could receive a
		// null looper.
		lock = new Semaphore(0);

		new Thread() {
			public void run() {
				Looper.prepare();
				syncLooper = Looper.myLooper();
				lock.release();
				Looper.loop();
			}
		}.start();
		
		Log.e("!!!!!!!!!!!!!!", "requestCurrentLocation get looper");

		try {
			lock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		currentLocationListener = new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				
			}
			
			@Override
			public void onProviderEnabled(String provider) {
				
			}
			
			@Override
			public void onProviderDisabled(String provider) {
				
			}
			
			@Override
			public void onLocationChanged(Location location) {
				
				// Unregistering after the first fix means only one location is taken, and the
				// release wakes the second acquire.
				locationManager.removeUpdates(this);
				
				lastLocation = location;
				lock.release();
			}
		};

		Log.e("!!!!!!!!!!!!!!", "requestCurrentLocation got looper");

		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				GPS_INTERVAL, GPS_DISTANCE, currentLocationListener,
				syncLooper);

		Log.e("!!!!!!!!!!!!!!", "requestCurrentLocation updates requested");

		try {
			// Ends on the fix, or on a release from cancelCurrentLocationRequest, in which case
			// lastLocation is still null.
			lock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Log.e("!!!!!!!!!!!!!!", "requestCurrentLocation got location");
		// The helper thread has served its one request.
		syncLooper.quit();

		return lastLocation;
		
	}
	@Override
	public void cancelCurrentLocationRequest() {
		if (currentLocationListener != null) {
			locationManager.removeUpdates(currentLocationListener);
		}
		if (lock != null) {
			lock.release();
		}
	}
	
	@Override
	public boolean isGPSEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	@Override
	protected void finalize() throws Throwable {
		Log.e("GPSRecorder", "GPSRecorder Finalize");
		stopGPS();
		stopSensorRecording();
		super.finalize();
	}

	/**
	 * Placeholder GPS listener for startGPS: it keeps the provider running and flags hasGpsLock
	 * but stores no location.
	 */
	private final LocationListener nullListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			hasGpsLock = true;
		}
	};
}
