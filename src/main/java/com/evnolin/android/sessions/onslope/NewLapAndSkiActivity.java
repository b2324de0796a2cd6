/*
 * Offers the start of a lap for the sport passed in the "sport" extra. A tap on new lap adds a
 * session for that sport through the data logger and then opens the chrono screen. A long press on
 * new lap opens the picture screen, and a long press on the ski button brings NewSessionActivity
 * forward. If the extra is missing, a dialog sends the user back to choose a sport.
 */
package com.evnolin.android.sessions.onslope;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;

import com.evnolin.android.R;
import com.evnolin.android.logger.DataLoggerClient;

import java.text.DecimalFormat;
import java.util.Calendar;

public class NewLapAndSkiActivity extends Activity {

	private DataLoggerClient dataLogger;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );
		dataLogger = new DataLoggerClient( getApplicationContext(), null );

		setContentView( R.layout.page_newlap_ski );

		ImageButton newlap = (ImageButton)findViewById( R.id.newlap );
		newlap.setOnClickListener( mNewLapListener );
		newlap.setOnLongClickListener( mLongNewLapListener );

		ImageButton ski = (ImageButton)findViewById( R.id.ski );
		ski.setOnLongClickListener( mLongChangeSportListener );
		
		// The dialog cannot be cancelled, so its OK button is the only way out. Clearing the top
		// returns to an existing ChangeSportActivity if one is in the task.
		if(getIntent().getStringExtra("sport") == null ) {
			AlertDialog.Builder noSport = new AlertDialog.Builder( this );
			noSport.setCancelable( false )
			.setMessage( "For some reason we didn't get your sport. Please select it again." )
			.setPositiveButton( R.string.Ok, new DialogInterface.OnClickListener() {

				public void onClick( DialogInterface dialog,
						int which ) {
					Intent changeSport = new Intent( NewLapAndSkiActivity.this, ChangeSportActivity.class);
					changeSport.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					startActivity( changeSport );
				}
			} );
			
			noSport.show();
		}
	}

	View.OnClickListener mNewLapListener =
		new View.OnClickListener() {

			public void onClick( View v ) {

				DecimalFormat timeFormat = new DecimalFormat( "00" );

				Calendar now = Calendar.getInstance();

				// The recorder needs a session before the chrono screen starts recording.
				try {
					// The chrono screen opens even when adding the session throws.
					dataLogger.addSession( null, null, getIntent().getStringExtra( "sport" ), null );
				} catch( RemoteException e ) {
					e.printStackTrace();
				}

				NewLapAndSkiActivity.this.startActivity( new Intent( NewLapAndSkiActivity.this,
						ChronoAndEndActivity.class ) );
			}
		};

		View.OnLongClickListener mLongNewLapListener =
			new View.OnLongClickListener() {

				public boolean onLongClick( View v ) {

					Bundle b = new Bundle();
					b.putString( "SRC_ACTIVITY", NewLapAndSkiActivity.class.getSimpleName() );
					NewLapAndSkiActivity.this.startActivity( new Intent( NewLapAndSkiActivity.this,
							PictureAndResumeActivity.class ).putExtras( b ) );
					return true;
				}
			};

			View.OnLongClickListener mLongChangeSportListener =
					new View.OnLongClickListener() {

						public boolean onLongClick( View v ) {

							// Reordering to the front brings an existing NewSessionActivity
							// forward without finishing this activity.
							NewLapAndSkiActivity.this.startActivity( new Intent( NewLapAndSkiActivity.this,
									NewSessionActivity.class ).setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) );
							return true;
						}
					};

}
