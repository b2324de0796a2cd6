/*
 * Shows a running chronometer and the sport name while a session records. Ending the session opens
 * a managed dialog whose creation stops the chronometer, ends recording and reads the returned
 * data as SessionData for a summary dialog. Saving from the summary hands the data to the data
 * logger. It then shows a confirmation that returns to the home activity with the login-attempted
 * flag set.
 */
package com.evnolin.android.sessions.record;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.evnolin.android.Evnolin;
import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.dialog.SessionSummaryDialog;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.SessionData;
import com.evnolin.android.login.Login;
import com.evnolin.android.utils.EvnolinTitleBar;

public class RecordSessionActivity extends Activity {

	private Chronometer mChronometer;
	private Button buttonEndSession;
	private DataLoggerClient dataLogger;
	private static final int EDIT_SESSION = 0;
	private SessionData sessionData;
	/**
	 * Intent extra key that the confirm and countdown screens also use to pass the chosen sport
	 * name along.
	 */
	public static final String KEY_SPORT_NAME = "sport_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvnolinTitleBar.setTitleBar(this, R.layout.page_recorder_main, R.string.recordSessionTitlebar);

		EvnolinApplication app = (EvnolinApplication)getApplication();
		dataLogger = app.getDataLogger();


		buttonEndSession = (Button) findViewById(R.id.buttonEndSession);
		buttonEndSession.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(EDIT_SESSION);
			}
		});

		setSportFromIntent();

		// Start chronometer
		mChronometer = (Chronometer)findViewById(R.id.chronometer);
		mChronometer.start();
	}

	private void setSportFromIntent(){
		Intent intent = getIntent();
		if(intent != null){
			Bundle extras = intent.getExtras();
			if(extras != null && extras.containsKey(KEY_SPORT_NAME)){
				String sportName = extras.getString(KEY_SPORT_NAME);
				// The sport name replaces the text of the msgWillStart view.
				TextView textSportName = (TextView) findViewById(R.id.msgWillStart);
				textSportName.setText(sportName);
			}
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {

		switch(id){
		case EDIT_SESSION:
			// Recording ends inside dialog creation. Managed dialogs are built once per id, so a
			// second tap reuses the first summary and does not call endRecording again.
			mChronometer.stop();
			try {
				final Data data = ((EvnolinApplication)getApplication()).getRecorder().endRecording();
				System.out.println("LOOK: got data "+data.getIdentifier() );
				// The summary relies on the returned data's parcelable being a SessionData.
				sessionData = (SessionData)(data.getParcelable());
				return new SessionSummaryDialog(this, sessionData, new Runnable(){

					public void run() {
						// called when user saves session
						try {	
							// The final data object captured above is what gets finished, the same
							// instance whose parcelable fed the summary.
							dataLogger.finishSession(data);
							showSuccessDialog();
						} catch ( RemoteException e ) {
							e.printStackTrace();
						}
					}
				});

			} catch ( RemoteException e ) {
				e.printStackTrace();
			}
		}	
		// Reached when endRecording throws or the id is unknown, leaving no summary dialog.
		return null;
	}

	private void showSuccessDialog(){
		new AlertDialog.Builder(this).setMessage("Session posted").setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(RecordSessionActivity.this, Evnolin.class);
				// CLEAR_TOP removes the recording screens above an existing home instance, and the
				// LOGIN_ATTEMPTED extra is sent as true for the home screen to read.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle extras = new Bundle();
				extras.putBoolean(Login.LOGIN_ATTEMPTED, true);
				intent.putExtras(extras);
				startActivity(intent);
			}
		}).show();
	}
}
