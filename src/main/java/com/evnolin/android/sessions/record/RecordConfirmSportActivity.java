/*
 * Lets the user confirm spot and sport before recording, then registers the session with the data
 * logger and opens the countdown screen. The spot may arrive preset in the launch intent under
 * PostOrRecordSession keys. Tapping either text field opens a selection dialog that replaces the
 * value. The chosen names and guids live in four fields shared by the dialog callbacks and the
 * start button, and each name is shown as its field's hint. At start-up the recorder is asked
 * whether GPS is on, and a settings dialog is offered if it is off.
 */
package com.evnolin.android.sessions.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.dialog.SelectSportDialog;
import com.evnolin.android.dialog.SelectSpotDialog;
import com.evnolin.android.sessions.PostOrRecordSession;
import com.evnolin.android.utils.EvnolinTitleBar;
import com.evnolin.android.utils.Utils;

public class RecordConfirmSportActivity extends Activity {
	
	private static final int EDIT_SPOT = 0;
	private static final int EDIT_SPORT = 1;
	
	private Button buttonStart;
	private EditText editSport;
	private EditText editSpot;
	
	private String mSpotName;
	private String mSportName;
	private String mSportGuid;
	private String mSpotGuid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvnolinTitleBar.setTitleBar(this, R.layout.page_recorder_confirm, R.string.recordSessionTitlebar);
		
		buttonStart = (Button) findViewById(R.id.buttonStart);
		editSport = (EditText) findViewById(R.id.editSport);
		editSpot = (EditText) findViewById(R.id.editSpot);
		
		try{
			System.out.println("LOOK: GPS Enabled: " + ((EvnolinApplication)getApplication()).getRecorder().isGPSEnabled());
			// If the recorder throws a RemoteException, it is only printed and the screen carries
			// on without the GPS prompt.
			if(!((EvnolinApplication)getApplication()).getRecorder().isGPSEnabled()){
				Utils.showGPSSettingsDialog(this);
			}
		}catch(RemoteException e){
			e.printStackTrace();
		}
		initListeners();
		
		getSpotData();
	}
	
	private void getSpotData(){
		Intent intent = getIntent();
		if(intent != null){
			Bundle extras = intent.getExtras();
			// The guid is read only when the name key is present; if the guid key is missing,
			// getString yields null.
			if(extras != null && extras.containsKey(PostOrRecordSession.KEY_SPOT_NAME)){
				mSpotName = extras.getString(PostOrRecordSession.KEY_SPOT_NAME);
				mSpotGuid = extras.getString(PostOrRecordSession.KEY_SPOT_GUID);
				updateSpot();
			}
		}
	}

	private void initListeners(){
		buttonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					((EvnolinApplication)getApplication()).getDataLogger().addSession(mSpotName, mSpotGuid, mSportName, mSportGuid);
					Intent intent = new Intent(RecordConfirmSportActivity.this, RecordCountdownActivity.class);
					// Only the sport name travels on to the countdown screen, which forwards it to
					// the recording screen for display.
					intent.putExtra(RecordSessionActivity.KEY_SPORT_NAME, mSportName);
					startActivity(intent);
				}catch(RemoteException e){
					e.printStackTrace();
				}
			}
		});
		
		editSport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(EDIT_SPORT);	
			}
		});
		
		editSpot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(EDIT_SPOT);
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case EDIT_SPOT:
			dialog = new SelectSpotDialog(this, new SelectSpotDialog.OnSpotSelectedListener() {
				public void onSpotSelected(String spotName, String spotGuid) {
					mSpotName = spotName;
					mSpotGuid = spotGuid;
					updateSpot();
					dismissDialog(EDIT_SPOT);
				}
			});
			break;
		case EDIT_SPORT:
			dialog = new SelectSportDialog(this, new SelectSportDialog.OnSportSelectedListener() {
				public void onSportSelected(String sportName, String sportGuid) {
					mSportName = sportName;
					mSportGuid = sportGuid;
					updateSport();
					dismissDialog(EDIT_SPORT);
				}
			});
			break;
		}
		return dialog;
	}

	private void updateSport(){
		// Setting the hint rather than the text leaves the field empty, so the chosen name appears
		// as placeholder text.
		editSport.setHint(mSportName);
	}
	
	private void updateSpot(){
		editSpot.setHint(mSpotName);
	}

}
