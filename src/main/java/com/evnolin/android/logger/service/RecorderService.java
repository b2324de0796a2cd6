/*
 * Android service that hosts the recorder and hands it to bound clients. onCreate builds a
 * RecorderImpl from the location and sensor managers, the service thread's looper and the stored
 * preferences, and onBind returns that object. onStart passes later preference changes on to it.
 * The recorder calls back into setServiceForeground as its running count leaves or returns to
 * zero.
 */
package com.evnolin.android.logger.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.evnolin.android.R;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.preferencenotifier.PreferencesNotifierService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RecorderService extends Service {
	
	private static final int NOTIFICATION_ID = 125;
	/**
	 * Created once in onCreate, and stays null if the constructor threw, in which case onBind
	 * returns null.
	 */
	private RecorderImpl binder;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// Preference changes arrive as intents. "accellog" toggles sensor debug files and
		// "orientfilter" toggles filtering. The defaults match those read in onCreate. A restart
		// by the system brings no intent.
		if (intent == null) {
			return;
		}
		if (intent.hasExtra(PreferencesNotifierService.EXTRA_PREFERENCE_NAME) 
				&& intent.getStringExtra(PreferencesNotifierService.EXTRA_PREFERENCE_NAME).equals("accellog")) {
			binder.setLogging(intent.getBooleanExtra(PreferencesNotifierService.EXTRA_PREFERENCE_VALUE, false));
		} else if (intent.hasExtra(PreferencesNotifierService.EXTRA_PREFERENCE_NAME) 
				&& intent.getStringExtra(PreferencesNotifierService.EXTRA_PREFERENCE_NAME).equals("orientfilter")) {
			binder.setFiltering(intent.getBooleanExtra(PreferencesNotifierService.EXTRA_PREFERENCE_VALUE, true));
		}
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Preference changes reach onStart through the notifier.
		PreferencesNotifierService.registerService(this, RecorderService.class.getName());
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			System.out.println("LOOK: accel = " + prefs.getBoolean("accellog", false));
			// Looper.myLooper is the looper of the thread running onCreate, so GPS callbacks for
			// recording arrive on that thread.
			binder = new RecorderImpl(
					(LocationManager) getSystemService(Context.LOCATION_SERVICE), 
					(SensorManager) getSystemService(Context.SENSOR_SERVICE), 
					Looper.myLooper(),
					this,
					prefs.getBoolean("accellog", false),
					prefs.getBoolean("orientfilter", true),
					new DataLoggerClient(this));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void setServiceForeground(boolean isForeground) {
		// The notification is built on every call but used only when going to the foreground or
		// posting the fallback.
		Notification notification = new Notification(R.drawable.icon, "Evnolin Recording",
				System.currentTimeMillis());
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_recording);
		notification.contentIntent = PendingIntent.getBroadcast(this, 214, new Intent(), 0);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		try {
			if (isForeground) {
				// Looking up startForeground and stopForeground by reflection lets the code run
				// where they are missing, falling back below; stopForeground(true) also removes
				// the notification.
				Method mSetForeground = RecorderService.class.getMethod("startForeground", new Class[] { Integer.TYPE, Notification.class });
				mSetForeground.invoke(this, NOTIFICATION_ID, notification);
			} else {
				Method mSetForeground = RecorderService.class.getMethod("stopForeground", new Class[] { Boolean.TYPE });
				mSetForeground.invoke(this, true);
			}
		} catch (NoSuchMethodException e) {
			// Fall back to a plain notification when the foreground API is missing
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (isForeground) {
				nm.notify(NOTIFICATION_ID, notification);
			} else {
				nm.cancel(NOTIFICATION_ID);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	
}
