/*
 * Robolectric tests of the account flows against a server. They cover two-page sign-up with a
 * headshot upload, the sign-up field checks, login answers, auto-login, logout and preference
 * forwarding between services. Each test makes fresh members through JsonRequest.createMember with
 * unique e-mails, so tests don't depend on one another; the locked account is the exception, as
 * the server must already hold it. Tests drive real views with performClick and use the Phone
 * helpers to wait on replies and step to the next started activity. SharedPreferences are read
 * directly to check what the app stored.
 */
package com.evnolin.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnolin.android.logger.service.DataLoggerService;
import com.evnolin.android.login.LoginActivity;
import com.evnolin.android.login.LoginSuccessActivity;
import com.evnolin.android.login.LoginUnder13Activity;
import com.evnolin.android.login.SignupActivity;
import com.evnolin.android.login.SignupActivity2;
import com.evnolin.android.preferencenotifier.PreferencesNotifierService;
import com.evnolin.android.utils.JsonRequest;
import com.evnolin.android.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Locale.US pins the AM/PM markers to the server's form. One test switches the default locale
	 * to Japan, and a formatter using the default locale would then produce other markers.
	 */
	private static final SimpleDateFormat SERVER_DATE = new SimpleDateFormat("M/d/yyyy hh:mm:ss aa", Locale.US);

	private static LoginActivity startAtLogin() {
		// With no stored login, the landing hands off to the login screen. Idling the main looper
		// runs the posted work that starts it.
		Evnolin landing = Robolectric.buildActivity(Evnolin.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The cast fails unless the chain of started activities ends on LoginActivity.
		return (LoginActivity) Phone.followStartedActivities(landing);
	}

	/** Makes a member through the app's own sign-up request; returns its display name. */
	private static String createMember(Activity activity, String firstName, String email, String password,
			String birthDate) {
		Phone.Answer member = new Phone.Answer();
		// The display name is the part of the address before '@': an address starting rider123@
		// gives rider123.
		String displayName = email.substring(0, email.indexOf('@'));
		JsonRequest.createMember(activity, firstName, "Rider", email, password, birthDate, "2", displayName, "95060",
				"sport-1", member);
		// Blocks until the sign-up reply arrives, so the member exists before the caller logs in.
		member.await();
		return displayName;
	}

	private static String uniqueEmail() {
		// nanoTime makes each address new, so sign-up never meets an account left by an earlier
		// run.
		return "rider" + System.nanoTime() + "@mail.example";
	}

	/** Logs in on the login screen; returns the screen it opens, or null after an error message. */
	private static Activity logInAt(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.editEmail)).setText(name);
		((EditText) login.findViewById(R.id.editPassword)).setText(password);
		login.findViewById(R.id.buttonSignIn).performClick();
		// The sign-in click shows a progress dialog, taken here as the latest alert. Its closing
		// marks the end of the server round trip.
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		Phone.waitFor(() -> !progress.isShowing());
		return Phone.next(login);
	}

	/** The message of the last alert shown, or null. */
	private static String latestAlertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}

	/** The alert being shown with the given message, or null. */
	private static AlertDialog shownAlert(String message) {
		// Searches every shown dialog, not only the latest one, because the latest may be a
		// different dialog. A null message becomes "null", so it never matches a real message.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
				return (AlertDialog) dialog;
		return null;
	}

	@Test
	public void signUpFromTheStartCreatesTheMemberUploadsTheHeadshotAndLogsIn() throws Exception {
		LoginActivity login = startAtLogin();
		login.findViewById(R.id.buttonSignUp).performClick();
		SignupActivity page1 = (SignupActivity) Phone.next(login);

		String email = uniqueEmail();
		((EditText) page1.findViewById(R.id.editEmail)).setText(email);
		((EditText) page1.findViewById(R.id.editPasswordCreate)).setText("secret1");
		((EditText) page1.findViewById(R.id.editPasswordConfirm)).setText("secret1");
		page1.findViewById(R.id.buttonPickDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's month is zero-based, as in Calendar.
		picker.updateDate(1991, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the date-set callback before Next reads the chosen date.
		shadowOf(Looper.getMainLooper()).idle();
		page1.findViewById(R.id.buttonNext).performClick();
		// Page 2 starts only after an asynchronous step, so the test waits for the started intent.
		Phone.waitFor(() -> shadowOf(page1).peekNextStartedActivity() != null);
		SignupActivity2 page2 = (SignupActivity2) Phone.next(page1);

		Spinner sports = (Spinner) page2.findViewById(R.id.spinnerSport);
		// The sports adapter is null at first and is set later, so the test waits for it before
		// reading item 0.
		Phone.waitFor(() -> sports.getAdapter() != null);
		assertEquals("Surf", sports.getAdapter().getItem(0).toString());
		sports.setSelection(2);
		String displayName = "ann" + System.nanoTime();
		((EditText) page2.findViewById(R.id.editFirst)).setText("Ann");
		((EditText) page2.findViewById(R.id.editLast)).setText("Lee");
		((EditText) page2.findViewById(R.id.editDisplayName)).setText(displayName);
		((EditText) page2.findViewById(R.id.editZip)).setText("95060");

		// The headshot, picked from the phone's gallery.
		page2.findViewById(R.id.imageProfilePic).performClick();
		// Item 0 of the picture dialog is the gallery; item 1, used at the camera step below, is
		// taking a picture.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "headshot.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The file's exact bytes are kept to compare with what the server serves back at the end.
		byte[] jpeg = Files.readAllBytes(photo.toPath());
		Phone.pickFromGallery(page2, photo);
		// A picture not taken after all leaves the picked one.
		Phone.takePicture(page2, () -> {
			page2.findViewById(R.id.imageProfilePic).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		}, null);

		page2.findViewById(R.id.buttonSignUp).performClick();
		Phone.waitFor(() -> shownAlert("Account created!") != null);
		// Accepting the confirmation alert moves on to the welcome screen.
		shownAlert("Account created!").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> shadowOf(page2).peekNextStartedActivity() != null);
		LoginSuccessActivity welcome = (LoginSuccessActivity) Phone.next(page2);
		assertEquals("Ann, welcome back!",
				((TextView) welcome.findViewById(R.id.text_welcome_message)).getText().toString());

		// The server keeps the headshot under the new member's id and serves it back.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(welcome);
		// The stored username is the display name typed on page 2, not the e-mail.
		assertEquals(displayName, prefs.getString("username", ""));
		String memberId = prefs.getString(welcome.getString(R.string.key_member_id), "");
		InputStream in = new URL(Utils.getHeadshotUrl(welcome, memberId, R.string.size_headshot)).openStream();
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			served.write(b);
		in.close();
		// Byte equality shows that the upload sent the picked file unchanged.
		assertArrayEquals(jpeg, served.toByteArray());
	}

	@Test
	public void signUpChecksItsFieldsAndATakenEmail() {
		// Only page 1 is built; no landing or login runs.
		SignupActivity page1 = Robolectric.buildActivity(SignupActivity.class).setup().get();
		EditText email = (EditText) page1.findViewById(R.id.editEmail);
		((EditText) page1.findViewById(R.id.editPasswordCreate)).setText("one");
		((EditText) page1.findViewById(R.id.editPasswordConfirm)).setText("two");
		email.setText(uniqueEmail());
		page1.findViewById(R.id.buttonNext).performClick();
		// The e-mail is valid here, so the mismatch is the only fault to report.
		assertEquals(page1.getString(R.string.signupPasswordMismatch), latestAlertMessage());

		((EditText) page1.findViewById(R.id.editPasswordConfirm)).setText("one");
		// The passwords now match and the e-mail is empty, which isolates the e-mail check.
		email.setText("");
		page1.findViewById(R.id.buttonNext).performClick();
		assertEquals(page1.getString(R.string.signupInvalidEmail), latestAlertMessage());

		// With the passwords and e-mail valid, the missing birth date is the only fault left to
		// report.
		email.setText(uniqueEmail());
		page1.findViewById(R.id.buttonNext).performClick();
		assertEquals(page1.getString(R.string.signupNoBirthdateSet), latestAlertMessage());

		String taken = uniqueEmail();
		// A member is made with this address first, so the server reports the address as taken.
		createMember(page1, "Robin", taken, "one", "1/2/1985 12:00:00 AM");
		email.setText(taken);
		page1.findViewById(R.id.buttonPickDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Accepting the picker unchanged sets its preset date, which is enough to pass the birth
		// date check.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// on a phone set to Japanese, whose AM/PM markers are not the server's
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		try {
			page1.findViewById(R.id.buttonNext).performClick();
			Phone.waitFor(() -> shownAlert(page1.getString(R.string.signupEmailTaken)) != null);
		} finally {
			// Restored in finally, so a failed wait doesn't leave later tests running under the
			// Japanese default.
			Locale.setDefault(before);
		}
		// No page 2 was started after the taken-email answer.
		assertNull(shadowOf(page1).getNextStartedActivity());
	}

	@Test
	public void logInGreetsTheMemberByFirstName() {
		LoginActivity login = startAtLogin();
		String email = uniqueEmail();
		createMember(login, "Robin", email, "pass1", "3/4/1980 12:00:00 AM");

		Activity next = logInAt(login, email, "pass1");
		assertTrue(next instanceof LoginSuccessActivity);
		// The greeting uses the first name given at creation, not the e-mail.
		assertEquals("Robin, welcome back!",
				((TextView) next.findViewById(R.id.text_welcome_message)).getText().toString());
	}

	@Test
	public void loginAnswersWrongPasswordLockedAndUnder13() {
		LoginActivity login = startAtLogin();
		String email = uniqueEmail();
		createMember(login, "Robin", email, "right", "3/4/1980 12:00:00 AM");

		// A wrong password gives no next screen, only the invalid-login alert.
		assertNull(logInAt(login, email, "wrong"));
		assertEquals(login.getString(R.string.invalid_login), latestAlertMessage());

		// The test does not make this account; the server must already hold it, locked.
		assertNull(logInAt(login, "lockedrider", "locked-pass"));
		assertEquals(login.getString(R.string.account_locked), latestAlertMessage());

		Calendar tenYearsAgo = Calendar.getInstance();
		// Going back ten years gives a birth date well under 13, formatted below in the server's
		// pattern.
		tenYearsAgo.add(Calendar.YEAR, -10);
		// Two under-13 members in turn on the same phone each see their own name.
		for (String firstName : new String[] { "Robin", "Kim" }) {
			String child = uniqueEmail();
			createMember(login, firstName, child, "kid", SERVER_DATE.format(tenYearsAgo.getTime()));
			Activity next = logInAt(login, child, "kid");
			assertTrue(next instanceof LoginUnder13Activity);
			// The message is the first name followed by the resource text, so a name left over
			// from the previous child would fail here.
			assertEquals(firstName + login.getString(R.string.login_under13_message),
					((TextView) next.findViewById(R.id.textUnder13Message)).getText().toString());
		}
		// A profile the server can't give leaves the page with its message.
		PreferenceManager.getDefaultSharedPreferences(login).edit()
				.putString(login.getString(R.string.key_member_id), "no-such-member").commit();
		// Started directly with a member id the server does not know, so its profile request
		// fails.
		Robolectric.buildActivity(LoginUnder13Activity.class).setup();
		assertEquals(login.getString(R.string.server_communication_failed), latestAlertMessage());
	}

	@Test
	public void autoLoginKeepsTheLandingOnSuccessAndTheLoginScreenOnFailure() {
		Application app = RuntimeEnvironment.getApplication();
		SignupActivity anyScreen = Robolectric.buildActivity(SignupActivity.class).setup().get();
		String email = uniqueEmail();
		createMember(anyScreen, "Robin", email, "auto", "3/4/1980 12:00:00 AM");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		// The landing uses these stored credentials to log in by itself.
		prefs.edit().putString("username", email).putString("password", "auto").commit();
		Evnolin landing = Robolectric.buildActivity(Evnolin.class).setup().get();
		Phone.waitFor(() -> shadowOf(landing).peekNextStartedActivity() != null);
		Intent relaunch = shadowOf(landing).getNextStartedActivity();
		// On success, the landing starts itself again with the login_attempted flag set and stores
		// a token.
		assertEquals(Evnolin.class.getName(), relaunch.getComponent().getClassName());
		assertTrue(relaunch.getBooleanExtra("login_attempted", false));
		assertTrue(prefs.getString(app.getString(R.string.key_api_token), "").length() > 0);

		prefs.edit().putString("password", "not-it").commit();
		Evnolin again = Robolectric.buildActivity(Evnolin.class).setup().get();
		Phone.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		// A failed auto-login opens the login screen instead.
		assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing more is started after idling, so the failure leads to that one screen only.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void logOutFromTheLandingMenuClearsTheMemberAndShowsTheLoginScreen() {
		LoginActivity login = startAtLogin();
		String email = uniqueEmail();
		createMember(login, "Robin", email, "bye", "3/4/1980 12:00:00 AM");
		Activity welcome = logInAt(login, email, "bye");
		welcome.findViewById(R.id.buttonContinue).performClick();
		Evnolin landing = (Evnolin) Phone.next(welcome);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(landing);
		assertTrue(prefs.getString(landing.getString(R.string.key_member_id), "").length() > 0);
		shadowOf(landing).clickMenuItem(R.id.menu_logout);
		// The default "x" tells a key set to empty apart from a missing key: logout must write ""
		// for the member id, token and password, not remove them.
		assertEquals("", prefs.getString(landing.getString(R.string.key_member_id), "x"));
		assertEquals("", prefs.getString(landing.getString(R.string.key_api_token), "x"));
		assertEquals("", prefs.getString("password", "x"));
		// Logging out also starts the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aChangedPreferenceReachesTheServicesThatRegistered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		// The phone starts the notifier once and hands it the registrations the services sent.
		ServiceController<PreferencesNotifierService> notifier = Robolectric.buildService(PreferencesNotifierService.class).create();
		ServiceController<DataLoggerService> logger = Robolectric.buildService(DataLoggerService.class).create();
		// The binder is kept so the service's field can be read after the update.
		Object binder = logger.get().onBind(new Intent());
		boolean registered = false;
		// Drains every service start the app queued and hands each registration meant for the
		// notifier to it by hand.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			if (PreferencesNotifierService.class.getName().equals(started.getAction())) {
				registered |= DataLoggerService.class.getName().equals(
						started.getStringExtra(PreferencesNotifierService.EXTRA_REGISTER_SERVICE));
				notifier.withIntent(started).startCommand(0, 0);
			}
		}
		assertTrue(registered);

		// The commit makes the notifier queue a start for DataLoggerService, which the loop below
		// picks up.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "newname").commit();
		Intent forwarded = null;
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
			if (DataLoggerService.class.getName().equals(started.getAction()))
				forwarded = started;
		logger.withIntent(forwarded).startCommand(0, 0);
		// Reading the binder's private username field by reflection shows that the new value
		// reached the running service.
		Field username = binder.getClass().getDeclaredField("username");
		username.setAccessible(true);
		assertEquals("newname", username.get(binder));
	}
}
