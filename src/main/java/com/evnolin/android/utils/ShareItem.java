/*
 * Two static helpers that each build an ACTION_SEND intent and start it through the system
 * chooser. One sends plain text; the other sends a feedback e-mail whose recipients, subject and
 * body come from resources.
 */
package com.evnolin.android.utils;

import android.app.Activity;
import android.content.Intent;

import com.evnolin.android.R;

public class ShareItem {

	/**
	 * Lets the user pick an app to send the text with; the title is the subject and the
	 * chooser's title.
	 */
	public static void shareItem(Activity activity, String title, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	/**
	 * Opens an e-mail to the feedback addresses, with the feedback subject and skeleton text.
	 */
	public static void emailFeedback(Activity activity) {
		String subject = activity.getString(R.string.feedback_subject);
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle e-mail.
		intent.setType("message/rfc822");
		// EXTRA_EMAIL takes an array of recipients, which is why a string-array resource is used.
		intent.putExtra(Intent.EXTRA_EMAIL, activity.getResources().getStringArray(R.array.feedback_email_list));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.feedback_skeleton));
		activity.startActivity(Intent.createChooser(intent, subject));
	}
}
