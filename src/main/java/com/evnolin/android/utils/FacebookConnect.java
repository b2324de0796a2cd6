/*
 * Links the user's Facebook account. It creates a Facebook client from the app id resource and
 * first issues a logout through AsyncFacebookRunner. It then opens the authorize dialog for a
 * fixed permission list. On success it hands the access token to JsonRequest.map2Facebook, which
 * maps it to the stored member id. Every failure or cancel is only logged, so the caller gets no
 * result.
 */
package com.evnolin.android.utils;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.evnolin.android.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookConnect
{
	private static final String TAG = FacebookConnect.class.getSimpleName();

	public static void connect(final Activity activity)
	{
		final Facebook facebook = new Facebook(activity.getString(R.string.facebook_app_id));
		AsyncFacebookRunner asyncFacebookRunner = new AsyncFacebookRunner(facebook);
		try
		{
			// facebook.logout(activity) is evaluated here, on the calling thread, before the
			// runner starts. Its returned string becomes the request argument.
			asyncFacebookRunner.request(facebook.logout(activity), new AsyncFacebookRunner.RequestListener()
			{
				@Override
				public void onMalformedURLException(MalformedURLException e, Object obj)
				{
					Log.w(TAG, e);
				}

				@Override
				public void onIOException(IOException e, Object obj)
				{
					Log.w(TAG, e);
				}

				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object obj)
				{
					Log.w(TAG, e);
				}

				@Override
				public void onFacebookError(FacebookError e, Object obj)
				{
					Log.w(TAG, e);
				}

				@Override
				public void onComplete(String response, Object obj)
				{
					Log.d(TAG, "response: " + response);
				}
			});
		}
		catch (MalformedURLException e)
		{
			// These checked exceptions come from the synchronous logout call. They are printed,
			// and authorization below still goes ahead.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// The permission strings are requested together in one authorize dialog.
		facebook.authorize(activity, new String[] { "offline_access", "publish_stream", "user_interests", "user_birthday", "email" }, -1, new Facebook.DialogListener()
		{
			@Override
			public void onFacebookError(FacebookError e)
			{
				Log.w(TAG, e);
			}

			@Override
			public void onError(DialogError e)
			{
				Log.w(TAG, e);
			}

			@Override
			public void onComplete(Bundle values)
			{
				String accessToken = facebook.getAccessToken();
				Log.d(TAG, "facebook.getAccessToken(): received");
				// A null callback means no listener gets the result, but map2Facebook still shows
				// its success or failure dialog.
				JsonRequest.map2Facebook(activity, accessToken, null);
			}

			@Override
			public void onCancel()
			{
				Log.d(TAG, "cancelled");
			}
		});
	}
}
