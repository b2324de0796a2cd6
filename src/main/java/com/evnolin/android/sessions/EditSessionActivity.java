/*
 * Screen for posting a session. The user picks the date, start and end times, sport and spot
 * through dialogs, and enters a comment and a rating. Picked values are kept in fields and shown
 * as hints in the text fields. The post button builds start and end Dates from those fields and
 * sends them, with the spot and sport guids, through JsonRequest.saveSession. When the save
 * returns the new session guid, the photo uploader is given that guid, and the screen closes once
 * the result dialog is dismissed. The starting intent can preset the spot.
 */
package com.evnolin.android.sessions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TimePicker;

import com.evnolin.android.Evnolin;
import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.dialog.SelectSportDialog;
import com.evnolin.android.dialog.SelectSpotDialog;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.SessionData;
import com.evnolin.android.login.Login;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.utils.EvnolinTitleBar;
import com.evnolin.android.utils.JsonRequest;
import com.evnolin.android.utils.PhotoUploader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EditSessionActivity extends Activity {

	private PhotoUploader mPhotoUploader;
	private SessionData session;
	private EditText editComment, editDate, editStartTime, editEndTime, editSport, editSpot, editNotes;
	private RatingBar ratingBar;
	/**
	 * 12-hour time with AM/PM marker, so hour 14 and minute 5 show as "02:05 PM".
	 */
	private SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm aa");
	private SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yy");
	private String mSpotName, mSportName, mSpotGuid, mSportGuid;
	private ImageButton mButtonCamera;
	/**
	 * mMonth is zero-based, as in Calendar and DatePicker; hours run 0 to 23.
	 */
	private int mYear, mMonth, mDay, mHourStart, mHourEnd, mMinuteStart, mMinuteEnd;
	private DataLoggerClient dataLogger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvnolinTitleBar.setTitleBar(this, R.layout.page_edit_session, R.string.postSessionTitlebar);
		// initReferences must run first, because the listeners, initDate and getSpotData all use
		// its views, and PhotoUploader is given the camera button that it finds.
		dataLogger = ((EvnolinApplication)getApplication()).getDataLogger();
		initReferences();
		initListeners();
		initDate();
		getSpotData();
		mPhotoUploader = new PhotoUploader(this, false, mButtonCamera);
	}

	/**
	 * Reads only when the spot name extra is present; the guid comes from the same bundle and is
	 * null if that key is absent.
	 */
	private void getSpotData() {
		Intent it = getIntent();
		if(it != null){
			Bundle data = it.getExtras();
			if(data != null && data.containsKey(PostOrRecordSession.KEY_SPOT_NAME)){
				mSpotName = data.getString(PostOrRecordSession.KEY_SPOT_NAME);
				mSpotGuid = data.getString(PostOrRecordSession.KEY_SPOT_GUID);
				updateSpot();
			}
		}

	}

	private void initReferences(){
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		editComment = (EditText) findViewById(R.id.editPostComment);
		editDate = (EditText) findViewById(R.id.editDate);
		editStartTime = (EditText) findViewById(R.id.editStartTime);
		editEndTime = (EditText) findViewById(R.id.editEndTime);
		editSport = (EditText) findViewById(R.id.editSport);
		editSpot = (EditText) findViewById(R.id.editSpot);
		mButtonCamera = (ImageButton) findViewById(R.id.buttonCamera);
	}

	/**
	 * With the managed-dialog API, the first showDialog call for an id builds the dialog in
	 * onCreateDialog, and later calls reuse that same instance.
	 */
	@SuppressWarnings("deprecation")
	private void initListeners() {

		editDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(EDIT_DATE);
			}
		});

		editStartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(EDIT_START_TIME);
			}
		});

		editEndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(EDIT_END_TIME);
			}
		});

		editSport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(EDIT_SPORT);
			}
		});

		editSpot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(EDIT_SPOT);
			}
		});	

		final Button postSessionButton = (Button) findViewById(R.id.buttonPostSession);
		postSessionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The deprecated Date constructor takes year minus 1900 and a zero-based
					// month. Both times share the picked date, so an end time earlier than the
					// start time is not moved to the next day.
					Date startTime = new Date(mYear - 1900, mMonth, mDay, mHourStart, mMinuteStart);
					Date endTime = new Date(mYear - 1900, mMonth, mDay, mHourEnd, mMinuteEnd);
					// The spot and sport guids stay null unless a selection or the intent supplied
					// them.
					JsonRequest.saveSession(EditSessionActivity.this, 
							startTime, 
							endTime, 
							mSpotGuid, 
							mSportGuid, 
							editComment.getText().toString(), 
							(int)ratingBar.getRating(),
							new JsonRequest.OnUploadCompleteListener() {
								
								@Override
								public void onUploadComplete(Object data) {
									// The callback data is the new session's guid as a String, and
									// the photo upload is keyed on it.
									String retGuid = (String)data;
									mPhotoUploader.setGuidAndUpload(GuidParameter.Session, retGuid);
									EditSessionActivity.this.setResult(RESULT_OK);
								}
								
								@Override
								public void onDialogDismissed() {
									// The screen finishes only after JsonRequest's dialog is
									// dismissed, and any result set on success stays in place.
									EditSessionActivity.this.finish();
								}
							});
				} catch (Exception e) {
					// Any failure while building or sending is only printed, and the screen stays
					// open.
					e.printStackTrace();
				}
			}
		});
	}

	private void showSuccessDialog(){
		new AlertDialog.Builder(this)
				.setMessage("Session posted")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(EditSessionActivity.this, Evnolin.class);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Bundle b = new Bundle();
						b.putBoolean(Login.LOGIN_ATTEMPTED, true);
						it.putExtras(b);
						startActivity(it);
					}
				}).show();
	}

	/**
	 * The date and both times start at the current clock; only the date and end hints are
	 * refreshed here.
	 */
	private void initDate() {
		Calendar cal = Calendar.getInstance();
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		mHourStart = cal.get(Calendar.HOUR_OF_DAY);
		mHourEnd = cal.get(Calendar.HOUR_OF_DAY);
		mMinuteStart = cal.get(Calendar.MINUTE);
		mMinuteEnd = cal.get(Calendar.MINUTE);
		updateDate();
		updateEndTime();
	}

	/**
	 * Each picker listener stores the chosen values and then refreshes the matching hint;
	 * monthOfYear is zero-based.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDate();
		}
	};

	private TimePickerDialog.OnTimeSetListener timeSetListenerStart = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHourStart = hourOfDay;
			mMinuteStart = minute;
			updateStartTime();
		}
	};

	private TimePickerDialog.OnTimeSetListener timeSetListenerEnd = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHourEnd = hourOfDay;
			mMinuteEnd = minute;
			updateEndTime();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case EDIT_START_TIME:
			// The pickers are seeded from the current fields; false selects a 12-hour picker,
			// matching formatTime.
			dialog = new TimePickerDialog(this, timeSetListenerStart, mHourStart, mMinuteStart, false);
			break;
		case EDIT_END_TIME:
			dialog = new TimePickerDialog(this, timeSetListenerEnd, mHourEnd, mMinuteEnd, false);
			break;
		case EDIT_DATE:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;	
		case EDIT_SPOT:
			dialog = new SelectSpotDialog(this, new SelectSpotDialog.OnSpotSelectedListener() {
				@Override
				public void onSpotSelected(String name, String guid) {
					mSpotName = name;
					mSpotGuid = guid;
					updateSpot();
					// The dialog is dismissed, not removed, so the next showDialog reopens the
					// same spot list.
					dismissDialog(EDIT_SPOT);
				}
			});
			break;
		case EDIT_SPORT:
			dialog = new SelectSportDialog(this, new SelectSportDialog.OnSportSelectedListener() {
				@Override
				public void onSportSelected(String name, String guid) {
					mSportName = name;
					mSportGuid = guid;
					updateSport();
					dismissDialog(EDIT_SPORT);
				}
			});
			break;
		}
		return dialog;
	}

	/**
	 * Today's Date only carries the hour and minute, because only the time part is formatted. The
	 * hint is set rather than the text, so the EditText text stays empty.
	 */
	private void updateTime(EditText editText, int hour, int minute){
		Date date = new Date();
		date.setHours(hour);
		date.setMinutes(minute);
		editText.setHint(formatTime.format(date));
	}

	@SuppressWarnings("deprecation")
	protected void updateDate() {
		Date date = new Date(mYear, mMonth, mDay);
		editDate.setHint(formatDate.format(date));
	}

	protected void updateStartTime() {
		updateTime(editStartTime, mHourStart, mMinuteStart);
	}

	@SuppressWarnings("deprecation")
	private void updateEndTime() {
		updateTime(editEndTime, mHourEnd, mMinuteEnd);
	}

	private void updateSport(){
		editSport.setHint(mSportName);
	}

	private void updateSpot(){
		editSpot.setHint(mSpotName);
	}

	/**
	 * These ids pass through showDialog to onCreateDialog's switch and must stay distinct.
	 */
	static final private int EDIT_START_TIME = 0;
	static final private int EDIT_END_TIME = 1;
	static final private int EDIT_DATE = 2;
	static final private int EDIT_SPOT = 3;
	static final private int EDIT_SPORT = 4;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The null check covers results that arrive before onCreate has built the uploader; the
		// uploader handles the results of the requests it started.
		if(mPhotoUploader != null)
			mPhotoUploader.onActivityResult(requestCode, resultCode, data);
	}
}
