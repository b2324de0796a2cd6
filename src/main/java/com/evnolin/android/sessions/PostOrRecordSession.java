/*
 * Offers a choice between posting a past session and recording a new one. Any spot name and guid
 * from the launching intent are passed on to whichever screen the user picks. Both screens are
 * started for a result under the same Session request code. When any result comes back, this
 * screen closes itself, and it reports RESULT_OK to its own caller only when the child returned it
 * for that code.
 */
package com.evnolin.android.sessions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evnolin.android.R;
import com.evnolin.android.sessions.record.RecordConfirmSportActivity;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivity;
import com.evnolin.android.utils.EvnolinTitleBar;

public class PostOrRecordSession extends Activity {

	public static final String KEY_SPOT_NAME = "spot_name";
	public static final String KEY_SPOT_GUID = "spot_guid";
	private String 				mSpotName = null;
	private String 				mSpotGuid = null;
	
	private Button postPastSession;
	private Button recordSession;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Runs before the click listeners are attached, so both buttons forward the spot fields
		// read here.
		getSpotData();
		
		EvnolinTitleBar.setTitleBar(this, R.layout.page_post_or_record_session, "Post a Session");
		
		postPastSession = (Button) findViewById(R.id.buttonPostPastSession);
		recordSession = (Button) findViewById(R.id.buttonRecordSession);
		
		
		postPastSession.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent(PostOrRecordSession.this, EditSessionActivity.class);
				// The guid is forwarded only together with a name, matching getSpotData, which
				// reads both only when the name key is present.
				if(mSpotName !=null){
					intent.putExtra(KEY_SPOT_NAME, mSpotName);
					intent.putExtra(KEY_SPOT_GUID, mSpotGuid);
				}
				startActivityForResult(intent, EvnolinTabActivity.ActivityResult.Session.ordinal());
			}
		});
		
		recordSession.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent(PostOrRecordSession.this, RecordConfirmSportActivity.class);
				if(mSpotName !=null){
					intent.putExtra(KEY_SPOT_NAME, mSpotName);
					intent.putExtra(KEY_SPOT_GUID, mSpotGuid);
				}
				startActivityForResult(intent, EvnolinTabActivity.ActivityResult.Session.ordinal());
				
			}
		});
		
		
	}
	
	private void getSpotData(){
		Intent intent = getIntent();
		if(intent != null){
			Bundle extras = intent.getExtras();
			// Only the name key decides; the guid is read even when its key is absent, in which
			// case it stays null.
			if(extras != null && extras.containsKey(KEY_SPOT_NAME)){
				mSpotName = extras.getString(KEY_SPOT_NAME);
				mSpotGuid = extras.getString(KEY_SPOT_GUID);
			}
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ( resultCode == RESULT_OK && requestCode == EvnolinTabActivity.ActivityResult.Session.ordinal()) {
			setResult(RESULT_OK);
		}
		// Closes on every result, whether the child succeeded, was cancelled or used another code,
		// so the user never comes back to this chooser.
		finish();
		
	}
	
	

}
