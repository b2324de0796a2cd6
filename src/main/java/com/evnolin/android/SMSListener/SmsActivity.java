/*
 * A one-screen dialog: it puts the intent's text in the content view when created, and its close
 * button ends the activity.
 */
package com.evnolin.android.SMSListener;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evnolin.android.R;

/**
 * Shows the text of a received command message (the "content" extra) until it is closed.
 */
public class SmsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sms);

		((TextView) findViewById(R.id.content)).setText(getIntent().getStringExtra("content"));
		findViewById(R.id.dialogClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set; finishing only removes this screen.
				finish();
			}
		});
	}
}
