/*
 * Shows the new-session screen after checking that the GPS provider is on, and offers to open the
 * system location settings when it is off. The menu button brings the home activity forward, and
 * the new-session button opens ChangeSportActivity. The options menu is rebuilt from the settings
 * resource each time it is about to show, and picking the item whose order is 1 opens
 * SettingsActivity. A DataLoggerClient is created at start-up and kept in a field.
 */
package com.evnolin.android.sessions.onslope;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.evnolin.android.Evnolin;
import com.evnolin.android.R;
import com.evnolin.android.SettingsActivity;
import com.evnolin.android.logger.DataLoggerClient;

public class NewSessionActivity extends Activity {
	boolean firstRun;
	DataLoggerClient dataLogger ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_new_session);
		// The client receives the application context rather than this activity.
		dataLogger = new DataLoggerClient(this.getApplicationContext(), null);
		firstRun = true;

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked, and the check runs on every onCreate, so a recreated
		// activity asks again while GPS stays off.
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder gpsAlertBuilder = new AlertDialog.Builder(this);
			gpsAlertBuilder
					.setMessage(R.string.gps_disabled)
					.setNegativeButton(R.string.Cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									// Opens the system location-source settings; when the user
									// leaves that screen, this activity is shown again.
									startActivityForResult(intent, 0);
								}

							});
			gpsAlertBuilder.show();
		}

		ImageButton homeMenuButton = (ImageButton) findViewById(R.id.menu);
		homeMenuButton.setOnClickListener(mMenuListener);

		ImageButton imgButton = (ImageButton) findViewById(R.id.newsession);
		imgButton.setBackgroundResource(R.drawable.newsession);
		imgButton.setOnClickListener(mNewSessionListener);

	}

	View.OnClickListener mMenuListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Go to home screen
			firstRun = false;
			// REORDER_TO_FRONT brings an existing home instance forward instead of stacking a new
			// one on top of this screen.
			startActivity(new Intent(NewSessionActivity.this, Evnolin.class)
					.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
	};
	View.OnClickListener mNewSessionListener = new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(NewSessionActivity.this,
					ChangeSportActivity.class));
		}
	};
	View.OnClickListener mContinueSessionListener = new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(NewSessionActivity.this,
					NewLapAndEndActivity.class));
		}
	};

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		// onPrepareOptionsMenu runs every time the menu is about to show, so without the clear the
		// settings entries would be inflated again and pile up.
		menu.clear();
		new MenuInflater(getApplication()).inflate(R.menu.settings, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// applyMenuChoice always returns false, so the superclass handler still runs after the
    	// settings screen has been started.
    	return applyMenuChoice(item) || super.onOptionsItemSelected(item);
    }

    protected boolean applyMenuChoice(MenuItem item)
    {
    	// Items are matched by their order value from the menu resource, not by id, so changing
    	// the order in the settings menu changes which item opens settings.
    	int nPosition = item.getOrder();
    	switch(nPosition)
    	{
    	case 1: //Settings
    		startActivity(new Intent(this, SettingsActivity.class));
    		break;
    	}
    	return false;
    }

}
