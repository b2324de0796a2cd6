/*
 * Drives app screens under Robolectric the way a phone would: it turns the intents an activity
 * records into real activities, feeds location fixes, and answers gallery picks and camera
 * captures with a stub media-store provider that reports a given file. Nearly every helper ends by
 * idling the main looper, so callbacks posted there have run before the caller looks at the
 * screen. waitFor is the shared polling loop that Answer and the tests build on. Runtime puts a
 * crash-recording uncaught-exception handler in place at each test's application setup and
 * collects the throwables in one static list.
 */
package com.evnolin.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnolin.android.utils.JsonRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

/** The phone's part in the tests and the start: starting activities, waiting, looking at screens. */
public class Phone {

	/** Creates the activity that top started last, as the phone would, or returns null. */
	public static Activity next(Activity top) {
		// getNextStartedActivity consumes the recorded intent, so each call moves on to the next
		// one; null means nothing more was started, which is what ends followStartedActivities.
		Intent next = shadowOf(top).getNextStartedActivity();
		if (next == null)
			return null;
		try {
			// The activity is built from the intent itself so it sees the intent's extras, and
			// setup takes it through create, start and resume; a component class that can't be
			// loaded surfaces as IllegalStateException.
			Activity started = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return started;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Follows every activity the top one starts, and returns the one left on top. */
	public static Activity followStartedActivities(Activity top) {
		Activity next;
		// Each step consumes one intent from the current top and moves to the activity it built;
		// for example, if A starts B and B starts C, C is returned.
		while ((next = next(top)) != null)
			top = next;
		return top;
	}

	/** The answer to one of the app's server requests (JsonRequest), waited for on the main looper. */
	public static class Answer implements JsonRequest.OnUploadCompleteListener {
		/**
		 * Written by the callback on the main looper and read by await inside waitFor, which runs
		 * that looper on the same thread.
		 */
		private Object value;
		private boolean done;

		public void onUploadComplete(Object answer) {
			value = answer;
			done = true;
		}

		public void onDialogDismissed() {
		}

		/**
		 * Returns once onUploadComplete has run, even with a null answer, or fails the test after
		 * waitFor's 30 seconds.
		 */
		public Object await() {
			waitFor(() -> done);
			return value;
		}
	}

	/** Runs the main looper until the condition holds: background tasks post their results there. */
	public static void waitFor(Callable<Boolean> condition) {
		// The 30000 ms deadline is wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 30000;
		try {
			while (System.currentTimeMillis() < end) {
				// Idling before each check lets results that were already posted count without a
				// sleep.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				// The 20 ms pause gives background threads time to post their results.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Reached only when the deadline passes without the condition ever holding.
		fail("timed out waiting");
	}

	/** The phone's location providers report a fix at lat, lon. */
	public static void at(double lat, double lon) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Both the GPS and the network provider get the same fix, so a screen sees it whichever of
		// the two it listens to.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lon);
			fix.setTime(System.currentTimeMillis());
			shadowOf(manager).simulateLocation(fix);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The phone's gallery: answers the pick the activity started last with the given picture,
	 * which the gallery's provider lists under MediaStore's DATA column.
	 */
	public static void pickFromGallery(Activity activity, final File picture) {
		// The pick request also sits in the plain started-activity list; consuming it there too
		// keeps a later next() from trying to build the gallery.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).getNextStartedActivity();
		// Each call registers a provider for this picture under the same authority, taking the
		// place of an earlier one.
		ShadowContentResolver.registerProviderInternal("phone.gallery", mediaStore(picture));
		// The app resolves the content URI through the provider, whose query returns the picture's
		// absolute path whatever the URI says.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://phone.gallery/images/" + picture.getName())));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The phone's camera: runs the tap that opens it, takes the given picture where the capture
	 * intent asks for it, and answers the capture; without a picture the user gives up.
	 */
	public static void takePicture(Activity activity, Runnable tap, File picture) throws IOException {
		// the platform has the media store scan a file output before the camera starts
		ContentProvider media = mediaStore(picture);
		// attachInfo gives the provider its context and authority before it is registered for
		// MediaStore's authority.
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		media.attachInfo(activity, info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		// The tap must start the capture for a result; otherwise getNextStartedActivityForResult
		// returns null and reading its intent throws.
		tap.run();
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).getNextStartedActivity();
		// The picture is written to the path the app named in EXTRA_OUTPUT, replacing a file that
		// may already be there.
		if (picture != null)
			Files.copy(picture.toPath(), new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		// No data intent is sent either way: the app finds the picture at its output path.
		shadowOf(activity).receiveResult(capture, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's media store, which lists the given picture under its DATA column. */
	private static ContentProvider mediaStore(final File picture) {
		// Every query returns one row whose DATA column holds the picture's absolute path,
		// whatever the URI, projection or selection; inserts, deletes and updates change nothing.
		return new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				cursor.addRow(new Object[] { picture.getAbsolutePath() });
				return cursor;
			}

			// Reports image/jpeg for every URI.
			public String getType(Uri uri) {
				return "image/jpeg";
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}

			// scanning a file gives its content address, which keeps the file's path
			public Bundle call(String method, String arg, Bundle extras) {
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).path(arg).build());
				return out;
			}
		};
	}

	/**
	 * Prints depth first each visible TextView's text, or its hint when the text is empty; a view
	 * that isn't VISIBLE hides its whole subtree. The indent is passed down unchanged, so the
	 * output isn't nested.
	 */
	public static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i), indent);
		}
	}

	public static void saveScreen(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out at exactly 480 by 800 first gives the views a size; without it
		// the drawing would be empty.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * The phone's runtime (META-INF/services names it to Robolectric): each test starts, as each app
	 * process does, with a default uncaught-exception handler in place. It notes the crash and prints
	 * it, instead of ending the process.
	 */
	public static class Runtime implements TestEnvironmentLifecyclePlugin {

		/**
		 * Static and copy-on-write because the handler may run on any thread; nothing here clears
		 * it, so it gathers crashes from every test in the JVM.
		 */
		public static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

		@Override
		public void onSetupApplicationState() {
			// Set again at each test's setup, replacing whatever handler was there before; it
			// prints the thread header and stack trace much as the JVM's default does.
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
				crashes.add(e);
				System.err.print("Exception in thread \"" + thread.getName() + "\" ");
				e.printStackTrace();
			});
		}
	}
}
