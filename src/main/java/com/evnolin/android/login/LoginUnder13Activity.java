/*
 * Runs when the login status is 2. It creates its own DataLoggerClient and, once that client runs
 * the given callback, fetches the member's profile by the stored member id. It then shows the
 * first name followed by the under-13 message, or a server failure dialog.
 */
package com.evnolin.android.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evnolin.android.R;
import com.evnolin.android.factory.DialogFactory;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.ProfileData;
import com.evnolin.android.utils.EvnolinTitleBar;

public class LoginUnder13Activity extends Activity {
	private DataLoggerClient dataLogger;
	private ProfileData profileData;
	TextView message;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvnolinTitleBar.removeTitleBar(this, R.layout.page_login_under13);

		// The profile fetch happens only when the client invokes this runnable, not directly in
		// onCreate.
		dataLogger = new DataLoggerClient(this, new Runnable() {
			@Override
			public void run() {
				setMessage();
			}
		});

		// message is assigned after the client is built, so setMessage works only if the callback
		// comes after this line.
		message			= (TextView) findViewById(R.id.textUnder13Message);
	}

	private void setMessage() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginUnder13Activity.this);
			String memberId = prefs.getString(this.getResources().getString(R.string.key_member_id), "");
			final String PROFILE = "profile";
			// The query has the same form as LoginSuccessActivity's, and the timestamp suffix
			// makes each request id distinct.
			Data temp = dataLogger.getData(PROFILE + new java.util.Date().getTime(), ProfileData.class, new String[] {"Member_ID", memberId}, true, 
					0);
			if (temp == null) {
				DialogFactory.showServerFailedDialog(this);
			} else {
				profileData = (ProfileData) temp.getParcelable();
				setMessage(profileData.getFirstName());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}	
	}	

	private void setMessage(String firstname) {
		message.setText(firstname + getResources().getString(R.string.login_under13_message));
	}
}
