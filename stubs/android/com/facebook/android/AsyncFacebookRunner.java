// Stand-in for the old Facebook Android SDK's AsyncFacebookRunner: answers a request on a background thread from the stand-in session alone.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * The stand-in knows only who is signed in when the request is made: the listener gets that
	 * user's id as JSON, or a FacebookError when no one is signed in.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		final String userId = facebook.getUserId();
		new Thread("facebookRequest") {
			@Override
			public void run() {
				// graphPath is never sent anywhere, whereas the SDK fetches it from the Graph API
				// and can report IO or URL errors, which this stub never raises.
				if (userId == null) {
					listener.onFacebookError(new FacebookError("no one is signed in to request " + graphPath), null);
				} else {
					listener.onComplete("{\"id\":\"" + userId + "\"}", null);
				}
			}
		}.start();
	}

	public static interface RequestListener {

		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
