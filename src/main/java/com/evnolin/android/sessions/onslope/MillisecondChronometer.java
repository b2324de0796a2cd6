/*
 * Shows the time elapsed since resetBase as minutes:seconds:millis in a TextView and refreshes it
 * every 50 ms through a handler that reposts itself while running. getTimeMillis reads the
 * displayed text back into milliseconds.
 */
package com.evnolin.android.sessions.onslope;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Formatter;

public class MillisecondChronometer extends TextView {

	public final static long MILLIS_PER_SECOND = 1000;
	public final static long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;

	/**
	 * Joined with the width codes below, it forms the pattern "%02d:%02d:%03d".
	 */
	protected static final String TIME_FORMAT = "%";

	private static final long UPDATE_FREQUENCY = 50;

	private volatile boolean running;
	private long base;
	private StringBuffer buffer = new StringBuffer( 10 );
	private Formatter formatter = new Formatter( buffer );
	private Handler handler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {

			if( running ) {
				long millis = SystemClock.elapsedRealtime() - base;

				// The elapsed millis are split into minutes, seconds and millis, whatever the time
				// zone. For example, 75250 ms shows "01:15:250", and minutes wrap every hour.
				formatter.format( TIME_FORMAT + "02d:" + TIME_FORMAT + "02d:" + TIME_FORMAT + "03d",
						millis / MILLIS_PER_MINUTE % 60, millis / MILLIS_PER_SECOND % 60, millis % MILLIS_PER_SECOND );
				setText( buffer );
				// The formatter appends to the shared buffer, so it is cleared after each update
				// to keep only the latest text.
				buffer.setLength( 0 );
				sendMessageDelayed( Message.obtain( this ), UPDATE_FREQUENCY );
			}

		}
	};

	public MillisecondChronometer( Context context, AttributeSet as ) {
		super( context, as );
	}

	public void resetBase() {
		base = SystemClock.elapsedRealtime();
	}

	/**
	 * The first message starts the refresh loop. After stop, a message already queued still
	 * arrives but does not repost.
	 */
	public void start() {
		running = true;
		handler.sendEmptyMessage( 0 );
	}

	public void stop() {
		running = false;
	}

	@Override
	public boolean isInEditMode() {

		return false;
	}

	/**
	 * This requires the text to be in the "mm:ss:mmm" form the handler writes; for example,
	 * "01:15:250" gives 250 + 15000 + 60000 = 75250.
	 */
	public long getTimeMillis() {
		String text = (String)this.getText();

		String[] time = text.split( ":",3 );

		long millis = Integer.valueOf( time[2] );

		millis += MILLIS_PER_SECOND * Integer.valueOf( time[1] );

		millis += MILLIS_PER_MINUTE * Integer.valueOf( time[0] );

		return millis;
	}
}
