/*
 * Shows the sign-in screen and prefills email and password from the default preferences. Signing
 * in first saves the typed values, because Login reads the credentials back from those
 * preferences. The status is then mapped to the next screen or an error: 0 opens
 * LoginSuccessActivity, 2 opens LoginUnder13Activity, 1 and 3 show their specific messages, and
 * anything else, including -1, shows a communication failure. A second back press within two
 * seconds moves the task to the back.
 */
package com.evnolin.android.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evnolin.android.R;
import com.evnolin.android.ui.tabmanagement.EvnolinActivity;

import java.util.Date;

public class LoginActivity extends EvnolinActivity {

	private static final long MAX_INTERVAL= 2000;	//The amount of elapsed time (in milli seconds) beyond which the second back button event will not be treated as double click

	private Button buttonSignIn;
	private Button buttonSignUp;

	private EditText email;
	private EditText password;
	private SharedPreferences prefs;
	private Resources resources;
	/**
	 * -1 means no earlier back press has been recorded.
	 */
	private long mLastPressed= -1;

	private Login loginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		resources = getResources();

		email = (EditText)findViewById(R.id.editEmail);
		password = (EditText)findViewById(R.id.editPassword);
		buttonSignIn = (Button)findViewById(R.id.buttonSignIn);
		buttonSignUp = (Button)findViewById(R.id.buttonSignUp);

		populateLoginFields();

		// Login calls this runnable when its task finishes, so getStatus already holds that task's
		// result.
		loginTask = new Login(this, new Runnable() {
			@Override
			public void run() {
				onLoginStatusReceived(loginTask.getStatus());
			}
		});

		buttonSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		buttonSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, SignupActivity.class));
			}
		});

		// Any editor action on the password field, such as the keyboard's done key, starts a login
		// and consumes the event.
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {		
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				login();
				return true;
			}
		});
	}

	/*
	 * Moves task to back on double clicking back button to close the app.
	 */
	@Override
	public void onBackPressed() {
		boolean pressedTwice= false;
		long currentTimestamp = new Date().getTime();

		// For example, a press at 10000 ms followed by one at 11500 ms gives an interval of 1500,
		// which is within the limit, so the task goes back. A follow-up at 12500 ms instead gives
		// 2500, so the toast shows again and that press becomes the new reference.
		if (mLastPressed >= 0) {
			long interval = currentTimestamp - mLastPressed;
			Log.d("debug","difference: "+interval);
			pressedTwice = (interval <= MAX_INTERVAL);
		}

		if (pressedTwice) {
			moveTaskToBack(true);
			
		} else {
			mLastPressed = currentTimestamp;
			Toast.makeText(this, "Press back again to close the app", Toast.LENGTH_SHORT).show();
		}
	}

	private void populateLoginFields() {
		email.setText(prefs.getString(resources.getString(R.string.key_username_user_preferences), ""));
		password.setText(prefs.getString(resources.getString(R.string.key_password_user_preferences), ""));
	}

	
	private void login() {
		// commit writes synchronously, so the background task reads these values and not older
		// ones.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString( resources.getString(R.string.key_username_user_preferences), getEmail());
		editor.putString( resources.getString(R.string.key_password_user_preferences), getPassword());
		editor.commit();

		loginTask.login(true);
	}
	

	private void onLoginStatusReceived(int loginStatus) {

		if (loginStatus == 0) {
			startActivity(new Intent(this, LoginSuccessActivity.class));
		} else if(loginStatus == 2) {
			startActivity(new Intent(this, LoginUnder13Activity.class));
		} else {
			int messageResource;
			
			if(loginStatus == 1) {
				messageResource = R.string.invalid_login;
			} else if(loginStatus == 3) {
				messageResource = R.string.account_locked;
			} else {
				messageResource = R.string.server_communication_failed;
			}
			
			showErrorMessage(messageResource);
		}
	}

	private void showErrorMessage(int messageId)
	{
		// The dialog cannot be dismissed with back; the OK button only closes it.
		AlertDialog.Builder loginFailAlertBuilder = new AlertDialog.Builder(this);
		loginFailAlertBuilder.setMessage(messageId)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = loginFailAlertBuilder.create();
		alert.show();
	}

	private String getEmail(){
		return email.getText().toString();
	}

	private String getPassword(){
		return password.getText().toString();
	}
	
	@Override
	public String getTitleText() {
		return null;
	}

	@Override
	public int getLayoutId() {
		// The views looked up in onCreate must exist in this layout.
		return R.layout.page_login;
	}
   
}
