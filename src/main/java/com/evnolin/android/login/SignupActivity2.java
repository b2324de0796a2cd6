/*
 * Second signup page: it takes email, birthday and gender from the first page's extras and the
 * password from default shared preferences, and collects names, display name, zip code, sport and
 * headshot. It then creates the member through JsonRequest.createMember and logs in.
 * PopulateSportsSpinnerTask downloads the sports to fill the spinner, and the spinner position
 * indexes that same mSports list when the sport ID is read. After creation, onUploadComplete
 * uploads the headshot under the new member's ID. Closing the confirmation dialog calls login,
 * which runs the shared Login task, and onLoginStatusReceived routes its status to a next activity
 * or to an error dialog.
 */
package com.evnolin.android.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnolin.android.R;
import com.evnolin.android.factory.DialogFactory;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.Member;
import com.evnolin.android.pojo.Sport;
import com.evnolin.android.utils.EvnolinTitleBar;
import com.evnolin.android.utils.JsonRequest;
import com.evnolin.android.utils.PhotoUploader;

import java.util.ArrayList;

public class SignupActivity2 extends Activity
{
	private static final String TAG = SignupActivity2.class.getSimpleName();
	private EditText editFirst;
	private EditText editLast;
	private EditText editDisplayName;
	private EditText editZip;
	private TextView tosMessage;
	private Spinner spinnerSports;
	private ImageView imageHeadshot;
	private Button buttonSignUp;
	private SharedPreferences prefs;
	private Resources resources;
	private String email;
	private String birthday;
	private String gender;
	/**
	 * Stays null until the sports download succeeds, and is also the backing list of the spinner
	 * adapter.
	 */
	private ArrayList<Sport> mSports;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	private PhotoUploader mPhotoUploader;
	private Login loginTask;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		EvnolinTitleBar.removeTitleBar(this, R.layout.page_signup_2);
		
		Bundle bundle = getIntent().getExtras();
		email = bundle.getString(SignupActivity.KEY_EMAIL);
		birthday = bundle.getString(SignupActivity.KEY_BIRTHDAY);
		gender = bundle.getString(SignupActivity.KEY_GENDER);
		Log.d(TAG, "got: " + email + birthday + gender);

		// The download starts before the views below are looked up. onPostExecute still finds
		// spinnerSports set, because it runs on the UI thread after onCreate has returned.
		populateSportsSpinner();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		resources = getResources();
		editFirst = (EditText) findViewById(R.id.editFirst);
		editLast = (EditText) findViewById(R.id.editLast);
		editDisplayName = (EditText) findViewById(R.id.editDisplayName);
		editZip = (EditText) findViewById(R.id.editZip);
		tosMessage = (TextView) findViewById(R.id.textTOS);
		spinnerSports = (Spinner) findViewById(R.id.spinnerSport);
		imageHeadshot = (ImageView) findViewById(R.id.imageProfilePic);

		// The uploader is given the headshot view, and onActivityResult forwards results to it.
		this.mPhotoUploader = new PhotoUploader(this, true, imageHeadshot);

		buttonSignUp = (Button) findViewById(R.id.buttonSignUp);

		tosMessage.setMovementMethod(LinkMovementMethod.getInstance());

		buttonSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				createNewMember();
			}
		});


		// Built once and reused by every login call; the callback reads the task's status and
		// hands it to onLoginStatusReceived.
		loginTask = new Login(SignupActivity2.this, new Runnable() {

			@Override
			public void run() {
				onLoginStatusReceived(loginTask.getStatus());
			}
		});
	}


	private void populateSportsSpinner() {
		new PopulateSportsSpinnerTask().execute();
	}

	private void createNewMember()
	{
		final String first = editFirst.getText().toString();
		final String last = editLast.getText().toString();
		final String displayName = editDisplayName.getText().toString();
		final String zipCode = editZip.getText().toString();
		final String sport = this.getSelectedSportGuid();
		// This password was written by the first page's storeCredentials, with "" as the fallback
		// if the preference is absent.
		final String password = prefs
				.getString(resources.getString(R.string.key_password_user_preferences), "");
		JsonRequest.createMember(this, first,
				last, email, password, birthday,
				gender, displayName, zipCode, sport,
				new JsonRequest.OnUploadCompleteListener() {
			
			@Override
			public void onDialogDismissed() {
				// The login uses the display name as the username, not the email.
				SignupActivity2.this.login(displayName, password);				
			}

			@Override
			public void onUploadComplete(Object data) {
				// The upload result is cast to Member, and its Member_ID ties the headshot upload
				// to the account just created.
				Member member = (Member) data;
				String memberId = member.Member_ID;
				SignupActivity2.this.mPhotoUploader.uploadHeadshot(memberId);
			}
		});
	}

	// Handles the status returned by the login task
	private void onLoginStatusReceived(int status)
	{
		// Status 0 goes to LoginSuccessActivity and 2 to LoginUnder13Activity. Status 1 shows the
		// invalid-login message, 3 the locked-account message, and any other value the server
		// failure message.
		if(status == 0)
		{
			Intent i = new Intent(this, LoginSuccessActivity.class);
			startActivity(i);
		}
		else if(status == 2)
		{
			Intent i = new Intent(this, LoginUnder13Activity.class);
			startActivity(i);
		}
		else
		{
			int messageResource;

			if(status == 1)
			{
				messageResource = R.string.invalid_login;
			}
			else if(status == 3)
			{
				messageResource = R.string.account_locked;
			}
			else
			{
				messageResource = R.string.server_communication_failed;
			}
			showErrorMessage(messageResource);
		}
	}

	private void showErrorMessage(int messageResource)
	{
		 // The dialog cannot be cancelled, so the user must press OK; the OK handler does nothing
		 // beyond the dialog closing.
		 AlertDialog.Builder loginFailAlertBuilder = new AlertDialog.Builder(this);
		 loginFailAlertBuilder.setMessage(messageResource)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener()
		    		   {
		    	   			@Override
		           			public void onClick(DialogInterface dialog, int id)
		    				{
		    				}
		    			});

		 AlertDialog loginFailAlert = loginFailAlertBuilder.create();
		 loginFailAlert.show();
	}

	private void login(String displayname, String password)
	{
		// Before the login runs, this overwrites the username preference, which held the email
		// from the first page, with the display name. commit writes synchronously.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(resources
				.getString(R.string.key_username_user_preferences),
				displayname);
		editor.putString(resources
				.getString(R.string.key_password_user_preferences),
				password);
		editor.commit();
		loginTask.login(true);
	}

	private String getSelectedSportGuid()
	{
		// Without the sports list (its download failed) no sport is sent.
		return mSports == null ? "" : mSports.get(spinnerSports.getSelectedItemPosition()).Sport_ID;
	}

	private class PopulateSportsSpinnerTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown before the download starts and dismissed in
			// onPostExecute whether or not the download succeeded.
			SignupActivity2.this.progressDialog = ProgressDialog.show(SignupActivity2.this, "Sports list", getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try
			{
				// Any exception, including network or parse failures, becomes false and leaves
				// mSports null.
				SignupActivity2.this.mSports = Downloader.download(SignupActivity2.this, "Sports/GetAllSports", 0, Sport.class);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			SignupActivity2.this.progressDialog.dismiss();
			if(result.equals(false))
			{
				// The spinner then has no adapter, and getSelectedSportGuid sends an empty sport.
				DialogFactory.showServerFailedDialog(SignupActivity2.this);
			}
			else
			{
				// The adapter shows each Sport through its toString and keeps the order of
				// mSports, which getSelectedSportGuid relies on to map a position to a Sport_ID.
				ArrayAdapter<Sport> spinnerArrayAdapter = new ArrayAdapter<Sport>(SignupActivity2.this, android.R.layout.simple_spinner_item, SignupActivity2.this.mSports);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				SignupActivity2.this.spinnerSports.setAdapter(spinnerArrayAdapter);
			}
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Every activity result is passed to the PhotoUploader with its request code
			// unfiltered.
			if(this.mPhotoUploader != null)
			{
				this.mPhotoUploader.onActivityResult(requestCode, resultCode, data);
			}
	}
}
