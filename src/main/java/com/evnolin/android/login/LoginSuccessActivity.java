/*
 * Runs after a successful login. It looks up the stored member id and fetches that member's
 * profile from the application's DataLoggerClient while a loading dialog shows. It then greets the
 * user by first name, or shows a server failure dialog if nothing came back. Continue returns to
 * Evnolin with a flag saying a login was attempted, and the image button hands this activity to
 * FacebookConnect.connect.
 */
package com.evnolin.android.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnolin.android.Evnolin;
import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.factory.DialogFactory;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.ProfileData;
import com.evnolin.android.utils.FacebookConnect;
import com.evnolin.android.utils.EvnolinTitleBar;

import java.util.Date;

public class LoginSuccessActivity extends Activity {
	private Button buttonContinue;
	private ImageButton buttonFacebookConnect;
	private TextView loginMessage;
	private ProfileData profileData;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		EvnolinTitleBar.setTitleBar(this, R.layout.page_login_success, null);

		loginMessage	= (TextView)findViewById(R.id.text_welcome_message);
		buttonContinue = (Button)findViewById(R.id.buttonContinue);
		buttonFacebookConnect = (ImageButton) findViewById(R.id.imageButtonFacebookConnect);

		buttonContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginSuccessActivity.this, Evnolin.class);
				// With CLEAR_TOP, if Evnolin is already in the back stack, the activities above
				// it, including these login screens, are finished.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle b = new Bundle();
				// The receiving activity can read this flag to know it was reached through a
				// login.
				b.putBoolean(Login.LOGIN_ATTEMPTED, true);
				intent.putExtras(b);

				startActivity(intent);				
			}			
		});
		
		buttonFacebookConnect.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				FacebookConnect.connect(LoginSuccessActivity.this);
			}
		});
		
		setWelcomeMessage();	// Fetching data and set welcome message
	}
	
	private void setWelcomeMessage() {
		final String PROFILE = "profile";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String member_Id = prefs.getString(getString(R.string.key_member_id), "");
		
		try {
			// getData is called directly in onCreate, so the fetch runs on the UI thread between
			// showing and dismissing this dialog.
			progress = DialogFactory.showLoadingDialog(this);
			Data temp;
			DataLoggerClient dataLogger =((EvnolinApplication) getApplication()).getDataLogger();
			// The timestamp suffix gives each request a distinct id per millisecond; the query is
			// a name-value pair selecting the member.
			temp = dataLogger.getData( PROFILE + new Date().getTime(), ProfileData.class,
					new String[] { "Member_ID", member_Id }, true, 0);
			progress.dismiss();
			
			// A null result is reported as a server failure instead of leaving the greeting empty.
			if (temp == null) {
				DialogFactory.showServerFailedDialog(this);
			} else {	// when profile data is fetched.			
				profileData = (ProfileData) temp.getParcelable();	
				setWelcomeMessage(profileData.getFirstName());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void setWelcomeMessage(String firstname) {
		// The first name is prefixed directly to the resource text, with no separator added here.
		loginMessage.setText(firstname + getString(R.string.login_success_message));
	}
}
