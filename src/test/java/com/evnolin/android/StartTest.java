/*
 * Starts the Evnolin landing activity under Robolectric and checks the screen it leaves behind.
 * Its grid must list Spots, Sessions, Hookups, Profile, Members and Brands in that order, no
 * loading dialog may still be showing, and the chain of started activities must end on
 * LoginActivity with its sign-in button visible.
 */
package com.evnolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.evnolin.android.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheSixEntriesAndTheLoginScreenWhenNobodyIsStored() {
		Evnolin landing = Robolectric.buildActivity(Evnolin.class).setup().get();
		// Runs the work queued on the main looper, so anything setup posted to the main thread has
		// run before the checks below.
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = (GridView) landing.findViewById(R.id.landing_gridview);
		assertEquals(6, grid.getAdapter().getCount());
		String[] names = { "Spots", "Sessions", "Hookups", "Profile", "Members", "Brands" };
		for (int i = 0; i < names.length; i++) {
			// A null convertView makes the adapter build a fresh row, so the label read here is
			// what the adapter binds for position i.
			TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.name);
			assertEquals(names[i], name.getText().toString());
		}

		// the landing is left without its loading screen for when the user comes back
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Activity top = Phone.followStartedActivities(landing);
		assertTrue(top instanceof LoginActivity);
		assertTrue(top.findViewById(R.id.buttonSignIn).isShown());
	}
}
