package com.evnolin.android.logger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evnolin.android.logger.service.EvnolinServerApi;
import com.evnolin.android.logger.service.Recorder;
import com.evnolin.android.logger.service.RecorderService;

/**
 * Wraps a bound connection to the recorder service. Every call is forwarded over the binder, so
 * callers must wait until isConnected() returns true.
 */
public class RecorderClient {

	private static final String TAG = EvnolinServerApi.class.getSimpleName();
	
	private Recorder recorderService;
	private boolean bound;

	public RecorderClient(Context context) {
		// Binding is asynchronous. recorderService stays null until onServiceConnected runs, so
		// calls made right after construction throw "Service Disconnected".
		bound = context.bindService(new Intent(RecorderService.class.getName()).setPackage(context.getPackageName()), connection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection connection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes isConnected() false, so later calls fail with a
			// RuntimeException instead of reaching a dead binder.
			recorderService = null;
			Log.i(TAG, "Recorder Service Disconnected");
		}

		/** Obtains the Recorder object to be used to control the recording service */
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			Log.i(TAG, "Recorder Service Connected");
			// asInterface wraps the binder so that calls on recorderService go to the service.
			recorderService = Recorder.Stub.asInterface(serviceBinder);
		}
	};

	/** Unbinds from the recorder service. */
	public void disconnect(Context context) {
		// Unbinds while bound, also before the service has connected or after it died.
		if (bound) {
			context.unbindService(connection);
			bound = false;
		}
	}

	/** Checks whether or not the client is connected to the recorder service. */
	public boolean isConnected() {
		return recorderService != null;
	}

	/** Turns on the gps for the recorder service, so we can start getting reliable information from it once requested. */
	public void startGPS() throws RemoteException {
		// Every guarded method below throws an unchecked RuntimeException when there is no service
		// reference, not a RemoteException.
		if (!isConnected()) {
			throw new RuntimeException("Service Disconnected");
		}
		recorderService.startGPS();
	}

	/** Turns off the gps for the recorder service, so we can stop logging location information. */
	public void stopGPS() throws RemoteException {
		if (!isConnected()) {
			throw new RuntimeException("Service Disconnected");
		}
		recorderService.stopGPS();
	}

	/** Stops the sensors for the recorder service, so we can stop logging sensor information. */
	public void stopSensorRecording() throws RemoteException {
		if (!isConnected()) {
			throw new RuntimeException("Service Disconnected");
		}
		recorderService.stopSensorRecording();
	}
	
	/** Starts gps recording in the recorder service. */
	public void startGPSRecording() throws RemoteException {
		if (!isConnected()) {
			throw new RuntimeException("Service Disconnected");
		}
		recorderService.startGPSRecording();
	}

	/** Starts sensor recording in the recorder service. */
	public void startSensorRecording() throws RemoteException {
		if (!isConnected()) {
			throw new RuntimeException("Service Disconnected");
		}
		recorderService.startSensorRecording();
	}

	/** Preps a new session for data recording. */
	public void setSession(Data session) throws RemoteException {
		recorderService.setSession(session);
	}

	/** Starts both gps and sensor recording */
	public void startRecording() throws RemoteException {
		if (!isConnected()) {
			throw new RuntimeException("Service Disconnected");
		}
		// GPS recording starts before sensor recording. If the first remote call throws, sensor
		// recording is not started.
		recorderService.startGPSRecording();
		recorderService.startSensorRecording();
	}

	/** Checks if the phone has locked on to gps satellites or not. */
	public boolean hasGpsLock() {
		if (!isConnected()) {
			throw new RuntimeException("Service Disconnected");
		}
		// Returns false both when there is no lock and when the remote call fails. A
		// RemoteException is printed, not thrown.
		boolean hasGpsLock = false;
		try {
			hasGpsLock = recorderService.hasGpsLock();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return hasGpsLock;
	}

	/** Stops data recording, and returns the session object */
	public Data endRecording() throws RemoteException {
		if (!isConnected()) {
			throw new RuntimeException("Service Disconnected");
		}
		// GPS and sensors are stopped before finishRecording is asked for the session. A
		// RemoteException from either stop skips finishRecording.
		recorderService.stopGPS();
		recorderService.stopSensorRecording();

		return recorderService.finishRecording();
	}

	Location getLastLocation() throws RemoteException {
		if (!isConnected()) {
			throw new RuntimeException("Service Disconnected");
		}
		return recorderService.getLastLocation();
	}

	public Location requestLocation() throws RemoteException {
		if (!isConnected()) {
			throw new RuntimeException("Service Disconnected");
		}
		return recorderService.requestCurrentLocation();
	}

	public void cancelLocationRequest() throws RemoteException {
		if (!isConnected()) {
			throw new RuntimeException("Service Disconnected");
		}
		recorderService.cancelCurrentLocationRequest();
	}

	public boolean isGPSEnabled() throws RemoteException {
		if (!isConnected()) {
			throw new RuntimeException("Service Disconnected");
		} else {
			return recorderService.isGPSEnabled();
		}
	}
	
}
