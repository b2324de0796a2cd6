/*
 * Runs a login off the UI thread through the application's DataLoggerClient, using the username
 * and password stored in default preferences. It can show a cancelable progress dialog. When the
 * task finishes it stores the resulting status and runs the caller's Runnable on the UI thread,
 * and the caller reads getStatus from inside it. The login is retried when it reports success but
 * leaves an empty token or member id in the preferences.
 */
package com.evnolin.android.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.logger.DataLoggerClient;

public class Login {
	private Context context;
	private int status = -1;	// Status unknown until login completes/ fails
	private DataLoggerClient dataLogger;
	private SharedPreferences prefs;
	private Resources resources;

	private Runnable runner;
	private ProgressDialog progress;
	private static final String TAG = Login.class.getSimpleName();

	public static final String LOGIN_ATTEMPTED= "login_attempted";

	public Login(Activity activity, Runnable runner) {
		this.context = activity;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		this.resources = activity.getResources();
		this.runner = runner;
		EvnolinApplication app = (EvnolinApplication) activity.getApplication();
		this.dataLogger = app.getDataLogger();
	}

	public void login(boolean showProgressDialog) {
		if (showProgressDialog) {
			progress = new ProgressDialog(context);
			progress.setMessage("Logging in...");
			progress.setCancelable(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel();
				}				
			});
			progress.show();
		}
		// A new task is created on each call because an AsyncTask instance can execute only once.
		mLoginTask = new LoginTask();
		mLoginTask.execute();
	}
	
	public void cancel() {
		if(mLoginTask != null){
			// A cancelled AsyncTask skips onPostExecute, so after a cancel the runner is not run
			// and the status is not updated.
			mLoginTask.cancel(true);
		}
	}

	private LoginTask mLoginTask;

	private class LoginTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int status = -1;
			try {
				int retryCount = 0;
				// The loop runs while the attempt succeeded but the preferences are still empty.
				// retryCount is checked after each increment, so it stops after at most four
				// calls: after the fourth call the count is 4 and the test fails.
				do
				{
					String username = prefs.getString(resources.getString(R.string.key_username_user_preferences), "");
					String password = prefs.getString(resources.getString(R.string.key_password_user_preferences), "");
					status = dataLogger.login(username, password);
					retryCount++;
				}while(retryCount <= 3 && status == 0 && arePreferencesCorrupted());
			} catch (Exception e) {
				// may happen if authentication request fails
				e.printStackTrace();
				// Any exception, including a failed authentication request, is reported as -1.
				status = -1;
			}
			return status;
			
		}

		@Override
		protected void onPostExecute(Integer status) {
			Log.d(TAG, "status: " + status);
			onLoginStatusReceived(status);
		}
	}

	private void onLoginStatusReceived(int loginStatus) {
		status = loginStatus;
		if (progress != null) {
			// Exceptions from dismiss are ignored, so the runner still runs.
			try {
				progress.dismiss();
			} catch (Exception e) {
				
			}
		}
		runner.run();
	}
	
	public int getStatus() {
		return status;
	}
	
	// A successful login can still leave an empty api token or member id
	// in the preferences; in that case the login is retried.
	private boolean arePreferencesCorrupted()
	{
		boolean result = false;
		// Preferences are fetched again so that values written during the login are seen.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String id = prefs.getString(resources.getString(R.string.key_api_token), "");
		String member_id = prefs.getString(resources.getString(R.string.key_member_id), "");
		if((id != null && id.length() == 0) || (member_id != null && member_id.length() == 0))
		{
			Log.w(TAG, "*** Corrupted member id or api token preference. Retrying login" );
			result = true;
		}
		
		return result;
		
	}
}
