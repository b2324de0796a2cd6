/*
 * Waits for a GPS lock and then counts down before recording starts. onCreate starts
 * AcquireLockTask, which requests a location and starts GPS on a background thread. Its completion
 * hides the acquiring indicator, shows the counter and starts CountdownTimerTask. When the
 * countdown ends, the recorder starts recording and RecordSessionActivity opens with the sport
 * name. Both tasks are cancelled in onDestroy, and the cancel button only finishes the activity.
 */
package com.evnolin.android.sessions.record;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.logger.RecorderClient;
import com.evnolin.android.utils.EvnolinTitleBar;

public class RecordCountdownActivity extends Activity {

	private Button buttonCancel;
	private TextView textCountdown;
	private RecorderClient recorder;
	private String mSportName;
	private CountdownTimerTask countdownTask;
	private AcquireLockTask lockTask;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(countdownTask != null){
			countdownTask.cancel(true);
		}
		if(lockTask != null){
			lockTask.cancel(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvnolinTitleBar.setTitleBar(this, R.layout.page_recorder_countdown, R.string.recordSessionTitlebar);

		recorder = ((EvnolinApplication)getApplication()).getRecorder();

		getSportFromIntent();

		textCountdown = (TextView) findViewById(R.id.textCountdown);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Created here but executed only from AcquireLockTask.onPostExecute, which keeps the order
		// lock then countdown; an AsyncTask instance can be executed only once.
		countdownTask = new CountdownTimerTask();
		lockTask = new AcquireLockTask();
		lockTask.execute();
	}

	private void getSportFromIntent(){
		Intent intent = getIntent();
		if(intent != null){
			Bundle extras = intent.getExtras();
			if(extras != null && extras.containsKey(RecordSessionActivity.KEY_SPORT_NAME)){
				mSportName = extras.getString(RecordSessionActivity.KEY_SPORT_NAME);
			}
		}
	}

	public class CountdownTimerTask extends AsyncTask<Void, Integer, Void>{

		private static final int ONE_SECOND = 1000;
		/**
		 * Starting at 6 shows 5, 4, 3, 2, 1. Each pass decrements, publishes and then sleeps one
		 * second. The loop stops when the value reaches 1, after about five seconds.
		 */
		private int secondsRemaining = 6;

		@Override
		protected Void doInBackground(Void... params) {

			while(secondsRemaining > 1){
				secondsRemaining --;
				publishProgress(secondsRemaining);
				try{
					Thread.sleep(ONE_SECOND);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
				((EvnolinApplication)getApplication()).getRecorder().startRecording();
				Intent intent = new Intent(RecordCountdownActivity.this, RecordSessionActivity.class);
				intent.putExtra(RecordSessionActivity.KEY_SPORT_NAME, mSportName);
				startActivity(intent);
			}catch(RemoteException e){
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread, so the TextView can be updated here.
			textCountdown.setText(""+values[0]);
		}
	}

	public class AcquireLockTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Both calls run off the UI thread. A RemoteException is printed, and the
				// countdown still follows because onPostExecute runs anyway.
				recorder.requestLocation();
				recorder.startGPS();
			}catch(RemoteException e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			findViewById(R.id.acquiring_gps).setVisibility(View.GONE);
			textCountdown.setVisibility(View.VISIBLE);
			countdownTask.execute();
		}

	}
}
