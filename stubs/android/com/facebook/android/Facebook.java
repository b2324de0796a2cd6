// Stand-in for the old Facebook Android SDK's Facebook: a made-up sign-in that opens no dialog and reaches no server.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicInteger;

public class Facebook {

	private static final AtomicInteger signIns = new AtomicInteger();

	private final String appId;
	private volatile String userId;
	private volatile String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Signs in at once as a made-up user, numbered by the sign-ins this process has made, and
	 * completes the listener on the main thread. The token reads "<app id>-<user id>|<check>".
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		// The activity, permissions and activityCode are ignored here, while the SDK uses them to
		// open its sign-in dialog or app.
		userId = Integer.toString(signIns.incrementAndGet());
		accessToken = appId + "-" + userId + "|" + Integer.toHexString((appId + userId).hashCode());
		final Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "0");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * Ends the session and returns "true", or "false" when there was none.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		boolean signedIn = accessToken != null;
		accessToken = null;
		userId = null;
		return Boolean.toString(signedIn);
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * The signed-in user's id, or null when signed out.
	 */
	String getUserId() {
		return userId;
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
