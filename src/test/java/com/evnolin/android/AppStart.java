/*
 * A smoke run of the app's launch. It asserts nothing and fails only if a step throws, and it
 * leaves the screen's texts on standard output and its picture on disk.
 */
package com.evnolin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the launcher activity in Robolectric the way the phone would, follows the
 * activities it starts, prints what the top screen shows and saves it as target/screen.png.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity top = Robolectric.buildActivity(Evnolin.class).setup().get();
		// Idling runs the work posted during onCreate, such as starting the next activity, before
		// the chain is followed.
		shadowOf(Looper.getMainLooper()).idle();
		top = Phone.followStartedActivities(top);
		System.out.println("Screen: " + top.getClass().getSimpleName());
		Phone.printTexts(top.getWindow().getDecorView(), "  ");
		Phone.saveScreen(top, new File("target/screen.png"));
	}
}
