/*
 * Watches the default shared preferences and, on each change, starts every registered service with
 * the changed key and, when there is one, its value as extras. Other components add or remove a
 * service name through the static helpers, which deliver the name to onStart through startService.
 * The names live only in an in-memory set created in onCreate, so they are lost when this service
 * is destroyed.
 */
package com.evnolin.android.preferencenotifier;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashSet;

/**
 * Forwards shared preference changes to the registered services.
 * 
 */
public class PreferencesNotifierService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences prefs;
	/**
	 * Each extra key is the class name plus a suffix, which keeps it apart from extras used by
	 * other components.
	 */
	public static final String EXTRA_REGISTER_SERVICE = PreferencesNotifierService.class
			.getName()
			+ "REGISTER_SERVICE";
	public static final String EXTRA_UNREGISTER_SERVICE = PreferencesNotifierService.class
			.getName()
			+ "UNREGISTER_SERVICE";
	public static final String EXTRA_PREFERENCE_NAME = PreferencesNotifierService.class
			.getName()
			+ "PREFERENCE_NAME";
	public static final String EXTRA_PREFERENCE_VALUE = PreferencesNotifierService.class
			.getName()
			+ "PREFERENCE_VALUE";
	private HashSet<String> services;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only by start intents.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			// One intent may carry both extras; the add is done before the remove.
			if (intent.hasExtra(EXTRA_REGISTER_SERVICE)) {
				// The set keeps each name once, so registering the same name twice still gives one
				// start per change.
				services.add(intent.getExtras().getString(
						EXTRA_REGISTER_SERVICE));
			}
			if (intent.hasExtra(EXTRA_UNREGISTER_SERVICE)) {
				services.remove(intent.getExtras().getSerializable(
						EXTRA_UNREGISTER_SERVICE));
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The listener is registered here and removed in onDestroy, so changes are forwarded only
		// while the service exists.
		prefs.registerOnSharedPreferenceChangeListener(this);
		services = new HashSet<String>();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Run our registered services. 
		Log.e("PreferencesNotifier", key + " changed");
		for (String s : services) {
			// The registered name becomes an intent action limited to this app's package, so only
			// this app's services that declare that action are started.
			Intent i = new Intent(s).setPackage(getPackageName());
			i.putExtra(EXTRA_PREFERENCE_NAME, key);
			// getAll builds the whole map, and the value is read once for each registered service.
			Object o = (sharedPreferences.getAll().get(key));
			// a removed preference has no value
			if (o != null) {
				Class<?> c = o.getClass();
				// Classes are compared exactly; any other value type, such as a string set, is
				// sent with the name only.
				if (c.equals(String.class)) {
					i.putExtra(EXTRA_PREFERENCE_VALUE, (String) o);
				} else if (c.equals(Boolean.class)) {
					i.putExtra(EXTRA_PREFERENCE_VALUE, ((Boolean) o).booleanValue());
				} else if (c.equals(Float.class)) {
					i.putExtra(EXTRA_PREFERENCE_VALUE, ((Float) o).floatValue());
				} else if (c.equals(Integer.class)) {
					i.putExtra(EXTRA_PREFERENCE_VALUE, ((Integer) o).intValue());
				} else if (c.equals(Long.class)) {
					i.putExtra(EXTRA_PREFERENCE_VALUE, ((Long) o).longValue());
				}
			}

			// The service is started even when no value was attached, so receivers see a removed
			// key as a name without EXTRA_PREFERENCE_VALUE.
			this.startService(i);

		}
	}
	
	/**
	 * registers a service with the given name to the notifier.
	 * 
	 * @param ctx
	 * @param serviceName
	 */
	public static void registerService(Context ctx, String serviceName) {
		// The action is this class's name, so the manifest entry must declare it. If the notifier
		// is not running, onCreate runs before onStart, so the set exists before the name is
		// added.
		Intent i = new Intent(PreferencesNotifierService.class.getName()).setPackage(ctx.getPackageName());
		i.putExtra(EXTRA_REGISTER_SERVICE, serviceName);
		ctx.startService(i);
	}
	/**
	 * unregisters a service with the given name from the notifier.
	 * @param ctx
	 * @param serviceName
	 */
	public static void unregisterService(Context ctx, String serviceName) {
		Intent i = new Intent(PreferencesNotifierService.class.getName()).setPackage(ctx.getPackageName());
		i.putExtra(EXTRA_UNREGISTER_SERVICE, serviceName);
		ctx.startService(i);
	}
}
