/*
 * Shows the summary of a finished session, lets the user add notes and a conditions rating, and on
 * save writes them back into the given session data before running the caller's runnable. Views
 * are looked up and filled once when the dialog is built; the distance, speed and hang-time rows
 * are made visible only when the session has a positive distance.
 */
package com.evnolin.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnolin.android.R;
import com.evnolin.android.SessionTime;
import com.evnolin.android.logger.SessionData;

import java.text.DecimalFormat;

public class SessionSummaryDialog extends Dialog
{
	private final SessionData sessionData;

	EditText editNotes;
	TextView duration;
	TextView spotName;
	TextView sportName;
	TextView sessionDate;
	RatingBar ratingBar;
	TextView sessionDistance;
	TextView maxAvgSpeed;
	TextView hangTime;

	/**
	 * Always prints two decimals and omits a zero integer part: 3.5 gives "3.50" and 0.25 gives
	 * ".25".
	 */
	private static final DecimalFormat formatter = new DecimalFormat("#.00");

	public SessionSummaryDialog(Activity parent, SessionData sessionData, final Runnable runnable)
	{
		super(parent);
		this.sessionData = sessionData;

		setContentView(R.layout.session_summary_dialog);
		setTitle(R.string.dialogSessionSummary);

		populateViews();

		final Button saveBtn = (Button) findViewById(R.id.buttonPostSession);
		saveBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The session is updated before the runnable runs, so the runnable sees the
				// entered notes and rating.
				updateSessionFromUI();
				dismiss();
				runnable.run();
			}
		});
	}

	private void updateSessionFromUI()
	{
		sessionData.setNotes(editNotes.getText().toString());
		// The cast drops any fraction, so a rating of 3.5 is stored as 3.
		sessionData.setConditionsRating((int) ratingBar.getRating());
	}

	private void populateViews()
	{
		editNotes = (EditText) findViewById(R.id.editTextComment);
		duration = (TextView) findViewById(R.id.textDuration);
		spotName = (TextView) findViewById(R.id.textSpotName);
		sessionDate = (TextView) findViewById(R.id.textSessionDate);
		sportName = (TextView) findViewById(R.id.textSport);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		sessionDistance = (TextView) findViewById(R.id.textSessionDistance);
		maxAvgSpeed = (TextView) findViewById(R.id.textMaxAvgSpeed);
		hangTime = (TextView) findViewById(R.id.textHangTime);

		// Duration text comes from the session's start and end dates.
		SessionTime time = new SessionTime(sessionData.getStartDate(), sessionData.getEndDate());
		duration.setText(time.getDurationString());
		ratingBar.setRating(sessionData.getConditionsRating());

		spotName.setText(sessionData.getSpot());
		sportName.setText(sessionData.getSport());

		// Display session info if we have distance
		if (sessionData.getDistance() > 0) {
			// With zero or negative distance these rows keep whatever visibility the layout gives
			// them.
			sessionDistance.setVisibility(View.VISIBLE);
			maxAvgSpeed.setVisibility(View.VISIBLE);
			hangTime.setVisibility(View.VISIBLE);

			sessionDistance.setText(formatter.format(sessionData.getDistance()) + "mi");
			// For example a max of 20 and an average of 12.5 show as "20.00mph/12.50mph".
			maxAvgSpeed.setText(formatter.format(sessionData.getMaxSpeed()) + "mph/" +
					formatter.format(sessionData.getAvgSpeed()) + "mph");
			// The recorder keeps the hang time in milliseconds.
			hangTime.setText(formatter.format(sessionData.getHangtime() / 1000) + "s");
		}

	}

}
