/*
 * Runs one lap on the slope: every time the screen becomes visible, a background countdown waits
 * for the recorder connection, starts the GPS, then waits for a GPS lock or for the user to bypass
 * it, and finally counts down from five. When the count ends, the millisecond chronometer starts
 * and the recorder records either GPS or sensor data. A compass-calibration popup pauses the count
 * while orientation accuracy is low, and a shake detected by the accelerometer closes it. A long
 * press on end stops recording and hands the lap to NewLapAndEndActivity. The static recorder flag
 * is shared by every instance and can be read through getGPSRecorderStarted.
 */
package com.evnolin.android.sessions.onslope;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnolin.android.R;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.RecorderClient;
import com.evnolin.android.logger.SessionData;

public class ChronoAndEndActivity extends Activity {

	private final static int ONE_SECOND = 1000;
	/**
	 * With the value 5, the screen shows six ticks, "-00:05" down to "-00:00", one per second once
	 * the GPS is locked.
	 */
	private final static int COUNTDOWN_DURATION = 5;

	final static String RECORDING = "session";

	/**
	 * Set in onPostExecute and cleared in stopDataLogger; the stop paths end a recording only
	 * while it is true.
	 */
	private static boolean bGPSRecorderStarted = false;

	private TextView mCountdownField;
	private MillisecondChronometer mChronometer;
	private ImageButton context_button;
	private ImageButton end_button;

	private RecorderClient recorderService;
	private DataLoggerClient dataLoggerService;

	private int secondsLeft;
	private SessionData currentSession;
	private SessionData sessionData;

	private AsyncTask<Object, String, Object> mCountDownTimer;

	/**
	 * True while the calibration popup is shown; the countdown loop keeps sleeping but neither
	 * shows nor decrements the count while it is set.
	 */
	boolean calibrating;
	private AlertDialog accuracyPopup;
	private AlertDialog.Builder accuracyPopupBuilder;
	SensorEventListener orientationAccuracyListener;
	SensorManager sensorManager;
	SensorEventListener shakeListener;
	Vibrator vibrator;

	private boolean bypassGPS;
	private Handler bypassGPSHandler;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.page_chrono_and_end );

		findViewById(R.id.countdown).setVisibility(View.GONE);
		
        // Tapping the countdown button restarts the count at its full duration.
        findViewById (R.id.countdown).setOnClickListener (new View.OnClickListener () {

            public void onClick (View v) {
            	secondsLeft = COUNTDOWN_DURATION;
            }
        });
		
        vibrator = (Vibrator) this.getSystemService( VIBRATOR_SERVICE );
        
		accuracyPopup = null;
		// The builder is kept so that a fresh dialog can be shown each time accuracy drops.
		// Cancelling it, by back or by the shake listener, stops shake detection and lifts the
		// calibration pause.
		accuracyPopupBuilder = new AlertDialog.Builder(this)
	       .setTitle(R.string.calibration_popup_title)
	       .setMessage(R.string.calibration_popup_message)
	       .setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	   public void onCancel(DialogInterface dialog) {
	    		   sensorManager.unregisterListener(shakeListener);
	    		   calibrating = false;
	    	   }
	    	   
	       });
	        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			calibrating = false;
			orientationAccuracyListener = new SensorEventListener() {
				
				public void onSensorChanged(SensorEvent event) {}
				
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					System.out.println("Accuracy changed to " + accuracy);
					// LOW and UNRELIABLE fall below MEDIUM and show the popup, MEDIUM and HIGH
					// exceed LOW and close it with a short vibration, and the null checks keep
					// this to at most one popup at a time.
					if(accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && accuracyPopup == null) {
						accuracyPopup = accuracyPopupBuilder.show();
						calibrating = true;
					} else if(accuracy > SensorManager.SENSOR_STATUS_ACCURACY_LOW && accuracyPopup != null) {
						vibrator.vibrate( 300 );
						accuracyPopup.dismiss();
						calibrating = false;
						accuracyPopup = null;
					}
				}
			};
		// Only onAccuracyChanged of this listener does any work; the delay setting just controls
		// how often events arrive.
		sensorManager.registerListener(
				orientationAccuracyListener,
				sensorManager.getSensorList(
						Sensor.TYPE_ORIENTATION).get(0),
				SensorManager.SENSOR_DELAY_GAME );

		// Detects a shake by comparing the sum of the three accelerometer readings at least 100 ms
		// apart. The speed is the change in that sum times 100 divided by the gap in ms: a change
		// of 30 over 100 ms gives 30, which is above 25 and counts as a shake, while a change of 3
		// gives 3.
		shakeListener = new SensorEventListener() {
			
			private long lastTimestamp = -1;
			private int last_x, last_y, last_z;
			
			private static final int TIMESTAMP_THRESHOLD = 100; // In ms
			private static final int SPEED_THRESHOLD = 25;

			public void onSensorChanged(SensorEvent event) {
				
				//find speed
				
				int timeDiff = (int) (event.timestamp - lastTimestamp) / 1000000;
				
				// The first event only sets the baseline, and no speed is computed from it.
				if (lastTimestamp == -1) {
					lastTimestamp = event.timestamp;
					// Only the sum of the three values is used, so which index goes into which
					// field has no effect on the speed.
					last_x = (int) event.values[1];
					last_y = (int) event.values[2];
					last_z = (int) event.values[0];
				} else if (timeDiff >= TIMESTAMP_THRESHOLD) {
					
					int x = (int) event.values[1];
					int y = (int) event.values[2];
					int z = (int) event.values[0];
					
					float speed = Math.abs(x + y + z - last_x - last_y - last_z) * 100 / timeDiff;
					
					if(speed > SPEED_THRESHOLD) {
						
						// A shake closes the popup only while one is shown. Cancelling it runs the
						// builder's cancel listener, which also unregisters this listener.
						if(accuracyPopup != null) {
							sensorManager.unregisterListener(orientationAccuracyListener);
							accuracyPopup.cancel();
						}
						
					}
					
					// The baseline moves only after a compared sample, so events closer together
					// than 100 ms are measured against the older reading.
					lastTimestamp = event.timestamp;
					last_x = x;
					last_y = y;
					last_z = z;

				}
				
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
			
		};
		sensorManager.registerListener(
				shakeListener, 
				sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0),
				SensorManager.SENSOR_DELAY_GAME );
        
		bypassGPS = false;
		// Built on the main thread in onCreate, so handleMessage runs there even though the
		// countdown thread sends the message; it swaps the bypass button for the countdown button.
		bypassGPSHandler = new Handler(new Handler.Callback () {
			public boolean handleMessage (Message msg) {
				System.out.println("LOOK: gps has been locked");
				findViewById(R.id.countdown).setVisibility(View.VISIBLE);
				findViewById(R.id.bypass_gps).setVisibility(View.GONE);
				return true;
			}
		});
		
		mCountdownField = (TextView) findViewById( R.id.countdownfield );
		mChronometer = (MillisecondChronometer) findViewById( R.id.chronometer );
		mChronometer.setVisibility( View.GONE );

		context_button = (ImageButton) findViewById( R.id.countdown );
		context_button.setOnLongClickListener( mLongChronoListener );

		ImageButton bypassButton = (ImageButton) findViewById( R.id.bypass_gps );
		bypassButton.setOnClickListener( new View.OnClickListener() {

			public void onClick( View v ) {

				new AlertDialog.Builder( ChronoAndEndActivity.this )
						.setMessage( R.string.on_the_slope_bypass_warning )
						.setPositiveButton( R.string.Ok,
								new DialogInterface.OnClickListener() {

									public void onClick( DialogInterface dialog,
											int which ) {
										// If hasGpsLock or stopGPS throws, bypassGPS stays false
										// and the countdown keeps waiting for a lock.
										try {
											if( !recorderService.hasGpsLock() ) {
												recorderService.stopGPS();
											}
											// Lets the countdown loop go on without a lock and
											// makes onPostExecute choose sensor-only recording.
											bypassGPS = true;
										} catch( RemoteException e ) {
											e.printStackTrace();
										}
									}
								} )
						.setNegativeButton( R.string.Cancel,
								new DialogInterface.OnClickListener() {

									public void onClick( DialogInterface dialog,
											int which ) {

									}
								} ).show();

			}
		} );

		// A long press on the bypass button acts like a long press on the countdown button and
		// opens the picture screen.
		bypassButton.setOnLongClickListener( mLongChronoListener );

		end_button = (ImageButton) findViewById( R.id.end );
		end_button.setOnLongClickListener( mLongEndListener );

		recorderService = new RecorderClient( getApplicationContext() );
		dataLoggerService = new DataLoggerClient( getApplicationContext(), null );

		mCountdownField.setTextColor( Color.WHITE );

	}

	public static boolean getGPSRecorderStarted() {
		return bGPSRecorderStarted;
	}

	/**
	 * The countdown starts anew on every onStart, including when this activity is brought back to
	 * the front.
	 */
	protected void onStart() {
		startDataLogger();

		super.onStart();
	}

	protected void onStop() {
		
		// Stopping the activity ends the countdown, and a recording is ended only if onPostExecute
		// had started one.
		mCountDownTimer.cancel(true);
		
		if( bGPSRecorderStarted ) {

			stopDataLogger();
		}

		super.onStop();
	}

	protected void onDestroy() {
		// The calibration listeners are dropped here when the countdown never finished.
		sensorManager.unregisterListener( orientationAccuracyListener );
		sensorManager.unregisterListener( shakeListener );

		super.onDestroy();
	}

	private void startDataLogger() {
		mChronometer.setVisibility( View.GONE );
		mCountdownField.setVisibility( View.VISIBLE );

		// A new task is built on each call because an AsyncTask runs only once. Progress and
		// result callbacks run on the main thread, and doInBackground runs on a worker thread.
		mCountDownTimer = new AsyncTask<Object, String, Object>() {

			volatile boolean finished = false;
			// Local to this run: the first connected pass calls startGPS, and later passes wait
			// for a lock.
			private boolean startedPreRecord;

			@Override
			protected Object doInBackground( Object... params ) {

				// Reset inside the task so that each run starts a full count and forgets any
				// earlier bypass.
				secondsLeft = COUNTDOWN_DURATION;
				bypassGPS = false;

				// A cancel ends the loop too, so that onCancelled runs and the next countdown can start.
				while( !finished && !isCancelled() ) {
					if( !recorderService.isConnected() ) {
						System.out.println( "Not connected to gps." );
						publishProgress( "Please wait..." );
					} else {
						if( !startedPreRecord ) {
							try {
								System.out.println("Starting pre record");
								recorderService.startGPS();
								startedPreRecord = true;
							} catch( RemoteException e1 ) {
								e1.printStackTrace();
							}
						} else if( !recorderService.hasGpsLock() && !bypassGPS ) {
							publishProgress( "Acquiring GPS" );
						} else {
							// The message is sent only while the bypass button is still showing,
							// so the swap is requested until the handler hides it.
							if(findViewById(R.id.bypass_gps).isShown()) {
								Message change = bypassGPSHandler.obtainMessage();
								change.sendToTarget();
							}
							System.out.println("Locked");
							if(!calibrating) {
								// For example, with secondsLeft 3 this shows "-00:03", and the
								// value drops to 2 for the next pass.
								publishProgress( "-00:0" + secondsLeft-- );
							}
							// After the "-00:00" pass, secondsLeft is -1, so the loop ends and the
							// calibration listeners are dropped because recording is about to
							// begin.
							if( secondsLeft < 0 ) {
								finished = true;
								vibrator.vibrate( 500 );
								sensorManager.unregisterListener(orientationAccuracyListener);
								sensorManager.unregisterListener(shakeListener);
							}
						}
					}
					// Every pass waits a second, the waits for the recorder and the GPS lock too.
					if( !finished ) {
						try {
							Thread.sleep( ONE_SECOND );
						} catch( InterruptedException e ) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}

			@Override
			protected void onCancelled() {
				// Runs once the loop has seen the cancel. Anything started by startGPS is then ended.
				finished = true;
				try {
					recorderService.endRecording();
				} catch( RemoteException e ) {
					e.printStackTrace();
				}
				return;
			}

			@Override
			protected void onPostExecute( Object result ) {

				mCountdownField.setVisibility( View.GONE );
				mChronometer.setVisibility( View.VISIBLE );
				context_button.setVisibility( View.GONE );

				mCountdownField.setText( "" );
				mChronometer.resetBase();
				mChronometer.start();

				try {
					// Set before the remote call, so the flag is true even if that call throws.
					bGPSRecorderStarted = true;
					if( !bypassGPS ) {
						// GPS recording follows a lock, and sensor-only recording follows a
						// confirmed bypass.
						recorderService.startRecording();
					} else {
						recorderService.startSensorRecording();
					}
				} catch( RemoteException e ) {
					e.printStackTrace();
				}

				return;
			}

			@Override
			protected void onProgressUpdate( String... values ) {
				// Each publishProgress call passes one string.
				mCountdownField.setText( values[0] );
			}
		};

		mCountDownTimer.execute();
	}

	private void stopDataLogger() {
		mChronometer.stop();
		bGPSRecorderStarted = false;
		try {
			Data lap = recorderService.endRecording();
			// The lap's parcelable is kept in sessionData so that the end listener can pass it to
			// NewLapAndEndActivity.
			sessionData = (SessionData)lap.getParcelable();
			// Handed on as finished, so the data logger uploads the lap on its next pass.
			dataLoggerService.finishSession(lap);
		} catch( RemoteException e1 ) {
			e1.printStackTrace();
		}
	}

	/**
	 * Shared by the countdown and bypass buttons: it stops the countdown and opens
	 * PictureAndResumeActivity, naming this class as the source.
	 */
	View.OnLongClickListener mLongChronoListener =
		new View.OnLongClickListener() {

			public boolean onLongClick( View v ) {
				
				mCountDownTimer.cancel(true);

				Bundle b = new Bundle();
				b.putString( "SRC_ACTIVITY",
						ChronoAndEndActivity.class.getSimpleName() );
				ChronoAndEndActivity.this.startActivity( new Intent(
						ChronoAndEndActivity.this,
						PictureAndResumeActivity.class ).putExtras( b ) );
				return true;
			}
		};

	View.OnLongClickListener mLongEndListener = new View.OnLongClickListener() {

		public boolean onLongClick( View v ) {

			mCountDownTimer.cancel(true);
			if( bGPSRecorderStarted ) {
				stopDataLogger();
				bGPSRecorderStarted = false;
			}

			Intent next = new Intent(ChronoAndEndActivity.this, NewLapAndEndActivity.class);
			
			// sessionData holds the last lap ended by this instance, or null if none was ended.
			next.putExtra(RECORDING, sessionData);

			startActivity(next);
			// Finishing means that back from the next screen does not return to this countdown.
			finish();
			return true;
		}
	};

}
