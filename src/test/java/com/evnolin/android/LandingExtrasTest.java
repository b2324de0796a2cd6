/*
 * Drives the logged-in landing screen under Robolectric against the app's server. It posts a
 * comment and a gallery photo and reads both back from the member's feed and media. It also covers
 * the options-menu and settings actions, SMS commands that become a message screen and a media
 * player, and the crash report. Most tests start from loggedInLanding, which signs a fresh member
 * up and relaunches so the app logs in with the stored credentials. Server round trips finish off
 * the main thread, so results are polled through Phone.waitFor and waitForDialog, while SMS tests
 * idle the main looper after each broadcast.
 */
package com.evnolin.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnolin.android.SMSListener.SmsActivity;
import com.evnolin.android.SMSListener.SmsIntentReceiver;
import com.evnolin.android.pojo.ActivityFeedDownloader;
import com.evnolin.android.pojo.ActivityFeedItem;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.Media;
import com.evnolin.android.pojo.Member;
import com.evnolin.android.sessions.PostOrRecordSession;
import com.evnolin.android.ui.activity.PostCommentActivity;
import com.evnolin.android.utils.JsonRequest;
import com.evnolin.android.web.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LandingExtrasTest {

	@Test
	public void postSomethingPostsAnUpdateAndAPhotoAndOpensPostASession() throws Exception {
		Evnolin landing = loggedInLanding();
		// member_id is the id the login stored; the feed and media lookups below are keyed by it.
		String me = prefs().getString("member_id", "");

		landing.findViewById(R.id.buttonPostSomething).performClick();
		// Item 1 of the post-something choice opens the comment screen; items 2 then 0 below lead
		// to a gallery pick, and item 0 alone to a session.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Activity post = Phone.next(landing);
		assertTrue(post instanceof PostCommentActivity);
		// System.nanoTime makes the text unique, so a match in the feed can only be this post.
		String words = "Fresh snow on the north face " + System.nanoTime();
		((EditText) post.findViewById(R.id.editComment)).setText(words);
		post.findViewById(R.id.buttonPost).performClick();
		// The confirmation appears only after the server answers; its positive button closes the
		// comment screen, and idling the main looper lets that finish run before isFinishing is
		// checked.
		waitForDialog("Comment posted").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(post.isFinishing());
		// Reads the member's own activity feed back from the server and keeps only comment bodies,
		// so finding the text proves the round trip.
		ActivityFeedDownloader feed = new ActivityFeedDownloader(me, "ActivityFeed/GetActivityFeedByMember",
				GuidParameter.Member.getParamString());
		feed.download(landing);
		List<String> comments = new ArrayList<>();
		for (ActivityFeedItem item : feed.getResults())
			if (item.getActualItemType() == ActivityFeedItem.COMMENT)
				comments.add(item.comment.Body);
		assertTrue(comments.contains(words));

		landing.findViewById(R.id.buttonPostSomething).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The second list's item 0 starts the gallery pick whose result Phone.pickFromGallery
		// hands back.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		byte[] photo = ("photo " + System.nanoTime()).getBytes("UTF-8");
		// A unique file under the card's DCIM folder whose bytes are the text in photo, so the
		// served image can be compared as a string.
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/" + System.nanoTime() + ".jpg");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(photo);
		}
		Phone.pickFromGallery(landing, picture);
		// Confirms the upload on the dialog shown once the picture comes back; the upload then
		// runs in the background until Photo posted appears.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog("Photo posted");
		List<String> mine = new ArrayList<>();
		// Fetches page 1 of the member's media and downloads each full-size file; one of them must
		// hold exactly the bytes written.
		for (Media media : new PhotoAdapter(landing, GuidParameter.Member, me, "Media/GetMediaByMember").downloadNextPage(1).getResults())
			try (InputStream in = new URL(media.getFullUri(landing)).openStream()) {
				mine.add(new String(in.readAllBytes(), "UTF-8"));
			}
		assertTrue(mine.contains(new String(photo, "UTF-8")));

		// A pick given up posts nothing.
		landing.findViewById(R.id.buttonPostSomething).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Hands the pick back as cancelled with no data, as when the person backs out of the
		// gallery.
		shadowOf(landing).receiveResult(shadowOf(landing).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		CountDownLatch uploadsDone = new CountDownLatch(1);
		// A task on the serial executor runs only after every task queued before it, so once it
		// counts down any upload the cancel might have started has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(uploadsDone::countDown);
		uploadsDone.await();
		shadowOf(Looper.getMainLooper()).idle();
		// No new dialog, neither a confirmation nor an error, appeared after the cancelled pick.
		assertSame(choice, ShadowAlertDialog.getLatestAlertDialog());

		landing.findViewById(R.id.buttonPostSomething).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 goes straight to the session screen.
		assertEquals(PostOrRecordSession.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void landingMenuConnectsFacebookTellsAFriendSendsFeedbackAndEditsSports() {
		Evnolin landing = loggedInLanding();

		// Each menu action is checked by what it starts: a dialog for Facebook, a chooser for the
		// share and for the mail, and the web screen for sports.
		shadowOf(landing).clickMenuItem(R.id.menu_facebook_connect);
		waitForDialog("Successfully connected to Facebook");

		shadowOf(landing).clickMenuItem(R.id.menu_tell_a_friend);
		assertTellAFriend(shadowOf(landing).getNextStartedActivity());

		shadowOf(landing).clickMenuItem(R.id.menu_feedback);
		Intent chooser = shadowOf(landing).getNextStartedActivity();
		// The chooser wraps the mail intent; the message/rfc822 type limits the choice to mail
		// apps.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "feedback@app.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(landing.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(landing).clickMenuItem(R.id.menu_edit_sports);
		Activity web = Phone.next(landing);
		assertTrue(web instanceof WebViewActivity);
		// The edit-sports page gets the stored API token as a URL-encoded query parameter, and the
		// token must be non-empty for that check to mean anything.
		String token = prefs().getString("api_token", "");
		assertTrue(token.length() > 0);
		assertEquals(landing.getString(R.string.edit_sports_baseurl) + "?APIToken=" + Uri.encode(token),
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void settingsTellAFriendAndConnectFacebookWithoutTheHiddenScreen() {
		loggedInLanding();
		// Built after loggedInLanding so it opens for the member just signed up; idling lets its
		// setup finish before preferences are looked up.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The hidden and server preference entries must be absent from the shown hierarchy.
		assertNull(settings.findPreference(settings.getString(R.string.pref_hidden)));
		assertNull(settings.findPreference(settings.getString(R.string.key_server_preferences)));

		tap(settings, settings.findPreference(settings.getString(R.string.pref_tell_a_friend_key)));
		assertTellAFriend(shadowOf(settings).getNextStartedActivity());

		tap(settings, settings.findPreference(settings.getString(R.string.pref_facebook_key)));
		waitForDialog("Successfully connected to Facebook");
	}

	@Test
	public void smsCommandsShowTheWordsAndPlayTheUrl() {
		String url = "http://www.app.example/camp/welcome.mp3";
		// Robolectric's MediaInfo(3000, 2000) gives the stream a 3000 ms duration and a 2000 ms
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 2000));
		// Installed before the SMS arrives so every MediaPlayer the app creates is collected.
		List<MediaPlayer> players = playersCreated();

		// The body carries the prefix, then command and argument pairs split by two colons: text
		// shows the words, play streams the url.
		receiveSms("4DKSCamp::text::Lifts open at 9::play::" + url);

		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The receiver only starts the intent; building the activity from it shows what the person
		// would see.
		SmsActivity sms = Robolectric.buildActivity(SmsActivity.class, shown).setup().get();
		assertEquals("Lifts open at 9", ((TextView) sms.findViewById(R.id.content)).getText().toString());
		assertEquals(1, players.size());
		ShadowMediaPlayer player = shadowOf(players.get(0));
		// the stream's host takes two seconds to answer, and the message waits for none of it
		assertEquals(ShadowMediaPlayer.State.PREPARING, player.getState());
		// Advancing the main looper's clock by the two-second preparation delay lets the player
		// prepare and then start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(url), player.getDataSource());
	}

	@Test
	public void smsWithoutThePrefixOrWithoutACommandOrOfAnotherKindDoesNothing() {
		List<MediaPlayer> players = playersCreated();
		Application app = RuntimeEnvironment.getApplication();

		// Three refusals: a body without the full prefix, an unknown command, and a broadcast
		// whose action is not an SMS delivery, passed straight to the receiver.
		receiveSms("Camp::text::Lifts open at 9::play::http://www.app.example/camp/welcome.mp3");
		receiveSms("4DKSCamp::dance::all night");
		Intent other = smsIntent("4DKSCamp::text::Lifts open at 9");
		other.setAction("android.provider.Telephony.WAP_PUSH_RECEIVED");
		new SmsIntentReceiver().onReceive(app, other);

		// Nothing was started and no player was created for any of them.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(players.isEmpty());
	}

	@Test
	public void anUncaughtExceptionPostsTheReportWithItsStackThenTheEarlierHandlerRuns() throws Exception {
		Evnolin landing = Robolectric.buildActivity(Evnolin.class).setup().get();
		shadowOf(landing.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		final List<String> answered = new CopyOnWriteArrayList<>();
		// Each HTTP response is offered to the default ResponseCache through put, so recording the
		// method and URI there shows which requests got answered; get returns null so nothing is
		// served from the cache.
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				return null;
			}

			public CacheRequest put(URI uri, URLConnection connection) {
				answered.add(((HttpURLConnection) connection).getRequestMethod() + " " + uri);
				return null;
			}
		});
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The report is printed as it is posted; standard output is captured with autoflush on so
		// it can be read back.
		System.setOut(new PrintStream(printed, true));
		final IllegalStateException crash = new IllegalStateException("the lift stopped");
		try {
			// The exception escapes an ordinary thread, so it reaches the default
			// uncaught-exception handler; join waits until that handler returns.
			Thread crashing = new Thread(() -> {
				throw crash;
			});
			crashing.start();
			crashing.join();
			// The crash must be in Phone.Runtime.crashes once join returns; the report POST may
			// still be in flight, so it is polled for.
			assertTrue(Phone.Runtime.crashes.contains(crash));
			Phone.waitFor(() -> answered.contains("POST http://www.server.example/API/error_post"));
		} finally {
			System.setOut(out);
			ResponseCache.setDefault(null);
		}
		String posted = printed.toString("UTF-8");
		// The marker "LOOK: data=" is 11 characters, so the substring starts at the encoded
		// report; only its first printed line is taken and URL-decoded.
		String report = Uri.decode(posted.substring(posted.indexOf("LOOK: data=") + 11).split("\n")[0]);
		// Every frame of the thrown exception, in StackTraceElement's own text form, must appear
		// in the decoded report.
		for (StackTraceElement frame : crash.getStackTrace())
			assertTrue(report.contains(frame.toString()));
	}

	/** Signs a new member up on the login screen, then starts the launcher again: the landing screen after its login. */
	private static Evnolin loggedInLanding() {
		// The first launch is followed to whatever screen it ends on so createMember has a
		// context.
		Activity start = Phone.followStartedActivities(Robolectric.buildActivity(Evnolin.class).setup().get());
		Phone.Answer answer = new Phone.Answer();
		// The nanoTime suffix keeps the email, password and user name unique across runs.
		String name = "camper" + System.nanoTime();
		JsonRequest.createMember(start, "Cam", "Per", name + "@mail.example", "pass-" + name, "1/2/1990 12:00:00 AM", "1",
				name, "80435", "sport-1", answer);
		Member created = (Member) answer.await();
		// commit writes synchronously, so the next launch reads these credentials.
		prefs().edit().putString("username", name).putString("password", "pass-" + name).commit();
		final Evnolin launched = Robolectric.buildActivity(Evnolin.class).setup().get();
		// The second launch logs in over the network and then starts its next screen; peek waits
		// for that without consuming it, so followStartedActivities still sees it.
		Phone.waitFor(() -> shadowOf(launched).peekNextStartedActivity() != null);
		Activity top = Phone.followStartedActivities(launched);
		// The login must have stored the new member's id, which the tests then read as member_id.
		assertEquals(created.Member_ID, prefs().getString("member_id", ""));
		return (Evnolin) top;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static AlertDialog waitForDialog(final String message) {
		// String.valueOf turns a null message into the text null, so a dialog without one never
		// matches; the latest dialog is polled because a newer one may replace it.
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void assertTellAFriend(Intent chooser) {
		Application app = RuntimeEnvironment.getApplication();
		// The share goes through a chooser wrapping an ACTION_SEND intent with the app's title and
		// body strings.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.tell_a_friend_title), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.tell_a_friend_body), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A person's tap on the preference's row in the settings list. */
	private static void tap(SettingsActivity settings, Preference preference) {
		ListView list = settings.getListView();
		// Rows are matched by identity; a preference not in the adapter clicks nothing and fails
		// only at the caller's later assertion. Idling afterwards runs what the click posted.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<MediaPlayer> playersCreated() {
		final List<MediaPlayer> players = new ArrayList<>();
		// Robolectric keeps a single create listener, so each call replaces the earlier one; the
		// returned list fills as players are constructed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	/** What the phone broadcasts when a text message arrives: its pdus, as the network delivered it. */
	private static Intent smsIntent(String body) {
		// Builds a deliver PDU through the platform's internal GSM code, as the network would hand
		// it to the phone.
		com.android.internal.telephony.gsm.SmsMessage.SubmitPdu pdu = com.android.internal.telephony.gsm.SmsMessage
				.getDeliverPdu(null, "+15550100", body, System.currentTimeMillis());
		// Each pdus entry is the service-centre address followed by the message; with no address,
		// a single zero length byte goes in front.
		byte[] sc = pdu.encodedScAddress == null ? new byte[] { 0 } : pdu.encodedScAddress;
		byte[] whole = new byte[sc.length + pdu.encodedMessage.length];
		System.arraycopy(sc, 0, whole, 0, sc.length);
		System.arraycopy(pdu.encodedMessage, 0, whole, sc.length, pdu.encodedMessage.length);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { whole });
		// The format 3gpp tells the receiving side to parse the bytes as a GSM PDU.
		sms.putExtra("format", "3gpp");
		return sms;
	}

	private static void receiveSms(String body) {
		RuntimeEnvironment.getApplication().sendBroadcast(smsIntent(body));
		// Idling the main looper delivers the broadcast and runs whatever the receiver posted
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
