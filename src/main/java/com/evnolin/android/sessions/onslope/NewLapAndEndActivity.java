/*
 * Shown after a lap ends and reads the units preference into labels and conversion factors. A tap
 * on new lap opens a fresh session for the sport of the ended lap and returns to the chrono
 * screen. A long press on new lap opens the picture screen, and a long press on end goes back to
 * the main Evnolin activity. Back does not return to the chrono screen but goes to
 * NewSessionActivity with "continue" set.
 */
package com.evnolin.android.sessions.onslope;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.evnolin.android.Evnolin;
import com.evnolin.android.R;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.SessionData;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;

public class NewLapAndEndActivity extends Activity {

	/**
	 * "#.00" always gives two decimals, so 3.5 becomes "3.50"; "00" turns 7 into "07", and "000"
	 * turns 5 into "005".
	 */
	private final static DecimalFormat dataFormatter = new DecimalFormat( "#.00" );
	private final static DecimalFormat timeFormatter = new DecimalFormat( "00" );
	final static DecimalFormat milliFormatter = new DecimalFormat( "000" );
	
	private final static FieldPosition MINUTE = new FieldPosition( DateFormat.Field.MINUTE);
	private final static FieldPosition SECOND = new FieldPosition( DateFormat.Field.SECOND);
	private final static FieldPosition MILLISECOND = new FieldPosition( DateFormat.Field.MILLISECOND );
	
	private DataLoggerClient dataLogger;
	
	private String speedUnits;
	private String distUnits;
	private String descUnits;
	private float descConversion;
	private float speedConversion;
	private float distConversion;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );
		setContentView( R.layout.page_newlap_end );

		ImageButton newlap = (ImageButton)findViewById( R.id.newlap );
		newlap.setOnClickListener( mNewLapListener );
		newlap.setOnLongClickListener( mLongNewLapListener );

		ImageButton end = (ImageButton)findViewById( R.id.end );
		end.setOnLongClickListener( mLongEndListener );
		
		dataLogger = new DataLoggerClient( getApplicationContext(), null );
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		
		// An unset preference counts as "mph".
		this.speedUnits = pref.getString( "units", "mph" );
		
		if( speedUnits.equals( "mph" ) ) {
			
			// The factors convert metric values: 10 m/s times 2.237 is 22.37 mph, 1000 m times
			// .000621 is 0.621 mi, and 1 m/s times 3.281 is 3.281 ft/s.
			speedConversion = 2.237f;
			
			distUnits = "mi";
			distConversion = .000621f;
			
			descUnits = "fps";
			descConversion =  3.281f;
			
		} else {
			
			// Any other units value keeps the metric factors of 1 and uses the preference string
			// itself as the descent label.
			speedConversion = 1f;
			
			distUnits = "m";
			distConversion = 1f;
			
			descUnits = speedUnits;
			descConversion = 1f;
			
		}
		
		Intent parentIntent = getIntent();
		// Reads the lap that ChronoAndEndActivity passed under its RECORDING key; it is null if no
		// lap was ended there.
		SessionData results = parentIntent.getParcelableExtra( ChronoAndEndActivity.RECORDING );
	}
	
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		
		// Clearing the top removes the activities above NewSessionActivity, and returning true
		// consumes the back press so this screen is not just closed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("LOOK: caught back, adding continue");
			startActivity(new Intent( NewLapAndEndActivity.this, NewSessionActivity.class )
				.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ).putExtra("continue", true));
			return true;
		} else {
			return super.onKeyDown( keyCode, event );
		}
	}

	View.OnClickListener mNewLapListener =
			new View.OnClickListener() {

				public void onClick( View v ) {

					// The next lap records into a new session of the ended lap's sport. A lap
					// ended before recording leaves its unused session to the next one.
					SessionData lap = getIntent().getParcelableExtra( ChronoAndEndActivity.RECORDING );
					try {
						// With no lap extra, no session is added, but the chrono screen still
						// opens.
						if( lap != null ) {
							dataLogger.addSession( null, null, lap.getSport(), null );
						}
					} catch( RemoteException e ) {
						e.printStackTrace();
					}

					// Reuses a ChronoAndEndActivity already in the task or creates one; in both
					// cases its onStart begins a new countdown.
					Intent chronoIntent = new Intent( NewLapAndEndActivity.this,ChronoAndEndActivity.class )
						.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					startActivity( chronoIntent );
				}
			};

	View.OnLongClickListener mLongNewLapListener =
			new View.OnLongClickListener() {

				public boolean onLongClick( View v ) {

					Bundle b = new Bundle();
					// Passes NewLapAndSkiActivity's simple name as the source, the same value that
					// NewLapAndSkiActivity sends.
					b.putString( "SRC_ACTIVITY", NewLapAndSkiActivity.class.getSimpleName() );
					NewLapAndEndActivity.this.startActivity( new Intent( NewLapAndEndActivity.this,
							PictureAndResumeActivity.class ).putExtras( b ) );
					return true;
				}
			};

	View.OnLongClickListener mLongEndListener =
			new View.OnLongClickListener() {

				public boolean onLongClick( View v ) {

					// Clearing the top finishes the activities above Evnolin, and finish removes
					// this one as well.
					startActivity( new Intent( NewLapAndEndActivity.this,
							Evnolin.class ).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP) );
					finish();
					return true;
				}
			};

}
