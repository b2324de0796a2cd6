/*
 * Builds one DataLoggerImpl from the default shared preferences on the first bind and returns it
 * as the binder to every client. Later preference changes arrive as start intents naming a key,
 * and are applied to that same logger instance.
 */
package com.evnolin.android.logger.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.evnolin.android.logger.RecorderClient;
import com.evnolin.android.preferencenotifier.PreferencesNotifierService;
import com.evnolin.android.utils.PhotoUploader;

public class DataLoggerService extends Service {

	// Interface this service implements
	private DataLoggerImpl binder = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Preference changes reach onStart through the notifier.
		PreferencesNotifierService.registerService(this, DataLoggerService.class.getName());
	}
	
	/**
	 * Return the communication channel to the service.
	 * @param intent the intent used to bind to this service
	 * @return the communication channel 
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Only the first bind builds the logger. Its constructor creates the data directories,
		// reloads saved files and starts the monitor thread, so later binds reuse it rather than
		// repeat that work.
		if(binder == null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			binder = new DataLoggerImpl(
					preferences.getBoolean("write2SDCard", true),
					preferences.getString("username", ""),
					preferences.getString("password", ""),
					preferences.getString("server", ""),
					preferences.getBoolean("uploadable", false),
					preferences,
					getResources(),
					new RecorderClient(this),
					new PhotoUploader(this));
		}		
		return binder;
	}
	
	@Override
	public void onStart (Intent intent, int startId) {
		super.onStart(intent, startId);
		// A notification that arrives before the first bind is ignored, because there is no logger
		// yet to update.
		if(intent != null &&
				intent.hasExtra(PreferencesNotifierService.EXTRA_PREFERENCE_NAME) &&
				binder != null) {
			String key = intent.getStringExtra(PreferencesNotifierService.EXTRA_PREFERENCE_NAME);
			// Only these four keys are handled; any other key is ignored.
			if(key.equals("username")) {
				String value = intent.getStringExtra(PreferencesNotifierService.EXTRA_PREFERENCE_VALUE);
				binder.setUsername(value);
			} else if(key.equals("password")) {
				String value = intent.getStringExtra(PreferencesNotifierService.EXTRA_PREFERENCE_VALUE);
				binder.setPassword(value);
			} else if(key.equals("server")) {
				String value = intent.getStringExtra(PreferencesNotifierService.EXTRA_PREFERENCE_VALUE);
				binder.setBaseUrl(value);
			} else if(key.equals("uploadable")) {
				boolean value = intent.getBooleanExtra(PreferencesNotifierService.EXTRA_PREFERENCE_VALUE, false);
				binder.setUploadable(value);
			}
		}
	}
}
