package com.evnolin.android.logger.service;

import android.location.Location;
import com.evnolin.android.logger.Data;

interface Recorder {
	void setSession(in Data session);
	Data finishRecording();
	void startGPS();
	void startGPSRecording();
	void stopGPS();
	void startSensorRecording();
	void stopSensorRecording();
	boolean hasGpsLock();
	Location getLastLocation();
	Location requestCurrentLocation();
	void cancelCurrentLocationRequest();
	boolean isGPSEnabled();
}
