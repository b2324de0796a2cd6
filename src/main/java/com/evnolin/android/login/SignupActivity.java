/*
 * Collects the first signup page (email, a matching pair of passwords, gender and birthday),
 * checks it locally, then asks the server whether the email already belongs to a member before
 * moving on. The Next button runs checkFields, and only a SUCCESS result starts CheckUsernameTask,
 * whose onPostExecute on the UI thread either shows an alert or calls startPage2. startPage2
 * writes the username and password to default shared preferences. It then passes email, gender and
 * birthday to SignupActivity2 as extras under the KEY_ constants. The birthday stays null until
 * the date picker reports a date, which blocks validation.
 */
package com.evnolin.android.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.evnolin.android.R;
import com.evnolin.android.factory.DialogFactory;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.Member;
import com.evnolin.android.utils.EvnolinTitleBar;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;

public class SignupActivity extends Activity
{
	private static final String TAG = SignupActivity.class.getSimpleName();

	/**
	 * These extra keys are read back by SignupActivity2 through the same constants, so changing
	 * the string on one side only would lose the value.
	 */
	public static final String KEY_EMAIL = "email";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_BIRTHDAY = "dob";

	private SharedPreferences prefs;
	private Resources resources;
	private EditText email;
	private EditText passwordCreate;
	private EditText passwordConfirm;
	private Button buttonNext;
	private Button buttonPickDate;
	private RadioGroup radioGroupGender;
	/**
	 * This formatted date string is set only by onDateSetListener, and null means no date was
	 * picked yet, which checkFields reports as NOBIRTHDAY.
	 */
	private String birthday = null;
	private DatePickerDialog.OnDateSetListener onDateSetListener;

	/**
	 * These are the result codes of checkFields, separate from the codes of CheckUsernameTask,
	 * whose own SUCCESS shadows this one inside that class.
	 */
	private static final int PASSWORD_MISMATCH = 1;
	private static final int SUCCESS = 0;
	private static final int NOUSERNAME = 2;
	private static final int NOBIRTHDAY = 3;

	private static final int DIALOG_CHECKING_CREDENTIALS = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		EvnolinTitleBar.removeTitleBar(this, R.layout.page_signup_1);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		resources = getResources();
		email = (EditText) findViewById(R.id.editEmail);
		passwordCreate = (EditText) findViewById(R.id.editPasswordCreate);
		passwordConfirm = (EditText) findViewById(R.id.editPasswordConfirm);
		buttonNext = (Button) findViewById(R.id.buttonNext);
		buttonPickDate = (Button) findViewById(R.id.buttonPickDate);
		radioGroupGender = (RadioGroup) findViewById(R.id.radioGroupGender);
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				storeFieldsValidAndCheckUsername();
			}
		});
		
		onDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker arg0, int year, int month, int day)
			{
				SimpleDateFormat df = new SimpleDateFormat(
						"M/d/yyyy hh:mm:ss aa", Locale.US);
				// The (int, int, int) constructor of java.sql.Date takes years since 1900 and a
				// zero-based month, which matches DatePicker's month. Keeping the dialog's default
				// gives new Date(90, 0, 1), formatted as "1/1/1990 12:00:00 AM" because hh renders
				// midnight as 12.
				birthday = df.format(new Date(year-1900, month, day));
				Log.d(TAG, "set birthday: " + birthday);

			}
		};
		buttonPickDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				// The dialog opens at January 1, 1990 (month 0) every time; an earlier pick is not
				// used as the starting date.
				new DatePickerDialog(SignupActivity.this, onDateSetListener,
						1990, 0, 1).show();
			}
		});
	}

	/**
	 * 
	 * @return 1 for male, 2 for female, -1 if there is no gender selector
	 */
	private String getSelectedGender()
	{
		// Any state other than the male button checked, including nothing checked, yields "2";
		// "-1" comes only when the layout has no radioGroupGender.
		String selectedId = "-1";
		if (radioGroupGender == null) {
			return "-1";
		} else if(radioGroupGender.getCheckedRadioButtonId() == R.id.radioMale) {
			selectedId = "1";
		} else {
			selectedId = "2";
		}
		return selectedId;
	}

	private String getFormattedBirthday() {
		return birthday;
	}
	
	private void startPage2()
	{
		// The password is stored before leaving so that SignupActivity2 can read it from
		// preferences; it is not sent in the intent.
		storeCredentials();
		Intent i = new Intent(this, SignupActivity2.class);
		i.putExtra(KEY_EMAIL, email.getText().toString());
		i.putExtra(KEY_GENDER, getSelectedGender());
		i.putExtra(KEY_BIRTHDAY, getFormattedBirthday());
		startActivity(i);
	}

	private String getPassword()
	{
		// Returns null on a mismatch, which is how checkFields detects one. Two empty fields
		// compare equal, so an empty password yields "" and passes.
		return (passwordCreate.getText().toString().equals(passwordConfirm.getText().toString()))
				? passwordCreate.getText().toString()
				: null;
	}

	private String getUsername()
	{
		return email.getText().toString();
	}

	private int checkFields()
	{
		// The checks run in a fixed order and only the first failure is reported, so a mismatched
		// password hides an empty email and a missing birthday.
		return (getPassword() == null)
				? PASSWORD_MISMATCH
				: (getUsername().length() <= 0)
						? NOUSERNAME
						: (birthday == null)
								? NOBIRTHDAY
								: SUCCESS;
	}

	private void storeFieldsValidAndCheckUsername()
	{
		switch (checkFields())
		{
			case PASSWORD_MISMATCH:
				DialogFactory.showAlertDialog(this, R.string.signupPasswordMismatch);
				break;
			case NOUSERNAME:
				DialogFactory.showAlertDialog(this, R.string.signupInvalidEmail);
				break;
			case NOBIRTHDAY:
				DialogFactory.showAlertDialog(this, R.string.signupNoBirthdateSet);
				break;
			case SUCCESS:
				// Only a form that passed all local checks reaches the network check.
				checkUsernameExistsAndContinue();
				break;
		}
	}

	private void storeCredentials()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(resources.getString(R.string.key_username_user_preferences),
				getUsername());
		// This is only reached after checkFields succeeded, so getPassword is not null here.
		editor.putString(resources.getString(R.string.key_password_user_preferences),
				getPassword());
		editor.commit();
	}

	private void checkUsernameExistsAndContinue()
	{
		new CheckUsernameTask().execute(getUsername());
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_CHECKING_CREDENTIALS:
				// This is a managed dialog, created for its id by showDialog and closed by
				// dismissDialog in CheckUsernameTask.onPostExecute; any other id returns null.
				dialog = ProgressDialog.show(SignupActivity.this, "",
				"Checking if username exists. Please wait...", true);
				break;
		}

		return dialog;
	}

	private class CheckUsernameTask extends AsyncTask<String, Void, Integer>
	{
		public static final int SUCCESS = 0;
		public static final int USERNAMETAKEN = 1;
		public static final int SERVER_FAILURE = -1;

		@Override
		protected void onPreExecute()
		{
			showDialog(DIALOG_CHECKING_CREDENTIALS);
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			try
			{
				Member data = Downloader.download(SignupActivity.this,
						new TypeReference<Member>() {},
						"Members/GetMemberByEmailAddress", 0,
						"EmailAddress", params[0]);
				// Any Member found for the address counts as taken, and a null result is read as
				// the email being free.
				return (data != null) ? USERNAMETAKEN : SUCCESS;
			}
			catch (JsonParseException e)
			{
				e.printStackTrace();
			}
			catch (JsonMappingException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// This is reached only after one of the caught exceptions; other exception types are
			// not caught here.
			return SERVER_FAILURE;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			dismissDialog(DIALOG_CHECKING_CREDENTIALS);
			switch (result)
			{
				case USERNAMETAKEN:
					DialogFactory.showAlertDialog(SignupActivity.this, R.string.signupEmailTaken);
					break;
				case SUCCESS:
					// startPage2 runs on the UI thread here, after the progress dialog has been
					// dismissed.
					startPage2();
					break;
				case SERVER_FAILURE:
					DialogFactory.showAlertDialog(SignupActivity.this, R.string.server_communication_failed);
					break;
			}

		}

	}
}
