/*
 * Sends one server action off the UI thread and reports back on it. Each static helper builds a
 * JsonRequest and executes it once. The inner AsyncTask calls Downloader.download with the action
 * and a varargs list of alternating parameter names and values, storing the result in
 * mReturnValue. Then onPostExecute, on the UI thread, hands that result to the optional listener
 * and, when a success message was given, shows a success or error dialog. The specific helpers
 * read the member id from default shared preferences, falling back to "" when none is stored.
 */
package com.evnolin.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.evnolin.android.R;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.Member;

import java.util.Date;

import org.codehaus.jackson.type.TypeReference;

public class JsonRequest
{
	/*
	 * Interfaces
	 */
	public interface OnUploadCompleteListener
	{
		/**
		 * @param returnedObject If the upload returns an object (e.g. Member), it is
		 *           passed in through the callback function.
		 */
		public void onUploadComplete(Object returnedObject); // could be Member, Spot, etc.

		/**
		 * Called when the user presses OK on the result dialog. That happens only for requests
		 * with a non-null success message.
		 */
		public void onDialogDismissed();
	}

	/*
	 * Members
	 */
	private final Context mContext;
	private final String mSuccessMessage;
	private final String mRetrieveAction;
	private final String[] mParams;
	private final OnUploadCompleteListener mOnUploadCompleteListener;
	/**
	 * Null for the untyped overloads; it is passed straight to Downloader.download along with the
	 * action.
	 */
	private TypeReference<?> mTypeReference = null;
	/**
	 * Written in doInBackground on a worker thread and read in onPostExecute. AsyncTask runs these
	 * in that order. It stays null when the download throws.
	 */
	private Object mReturnValue;

	/*
	 * Private constructor
	 */
	private JsonRequest(Context context, TypeReference<?> typeReference, OnUploadCompleteListener onUploadCompleteListener, String successMessage, String retrieveAction, String... params)
	{
		mContext = context;
		mTypeReference = typeReference;
		mOnUploadCompleteListener = onUploadCompleteListener;
		mSuccessMessage = successMessage;
		mRetrieveAction = retrieveAction;
		mParams = params;
	}

	/*
	 * Private execute function
	 */
	private void execute()
	{
		// Each JsonRequest starts exactly one Request task, and that task reads this instance's
		// fields.
		new Request().execute();
	}

	/*
	 * Static helper functions
	 */
	public static void makeRequest(Context context, OnUploadCompleteListener onUploadCompleteListener, String successMessage, String retrieveAction, String... params)
	{
		// No type reference, so Downloader receives null for the result type.
		new JsonRequest(context, null, onUploadCompleteListener, successMessage, retrieveAction, params).execute();
	}

	public static void makeRequest(Context context, TypeReference<?> typeReference, OnUploadCompleteListener onUploadCompleteListener, String successMessage, String retrieveAction, String... params)
	{
		new JsonRequest(context, typeReference, onUploadCompleteListener, successMessage, retrieveAction, params).execute();
	}

	public static void makeRequest(Context context, String successMessage, String retrieveAction, String... params)
	{
		// Neither a type nor a listener: the only visible effect is the dialog.
		new JsonRequest(context, null, null, successMessage, retrieveAction, params).execute();
	}

	public static void makeSilentRequest(Context context, String retrieveAction, String... params)
	{
		// With no message and no listener, nothing is shown and a failure is only printed.
		new JsonRequest(context, null, null, null, retrieveAction, params).execute();
	}

	/*
	 * Inner class for making request in thread
	 */
	private class Request extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... voidArgs)
		{
			boolean success = false;
			try
			{
				// mParams alternates names and values, e.g. "Member_ID", id, "Spot_ID", guid.
				mReturnValue = Downloader.download(mContext, mTypeReference, mRetrieveAction, mParams);
				success = true;
			}
			catch (Exception e)
			{
				// Any exception counts as failure, and mReturnValue keeps its prior value, null.
				e.printStackTrace();
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			if (mOnUploadCompleteListener != null)
			{
				// The listener is called on failure too, with null in that case, so callers must
				// handle a null result.
				mOnUploadCompleteListener.onUploadComplete(mReturnValue);
			}

			if (mSuccessMessage != null)
			{
				// The title and body of the dialog depend on the outcome; the success text is the
				// caller's message.
				if (success) showDialog(mContext, "Success", mSuccessMessage);
				else showDialog(mContext, "Oops", "Problem communicating with server");
			}
		}
	}

	/*
	 * Private Helper Functions
	 */
	private void showDialog(Context context, String title, String body)
	{
		// The dialog needs a Context that can show windows, so it relies on the Context passed to
		// makeRequest.
		new AlertDialog.Builder(context).setTitle(title).setMessage(body).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(android.content.DialogInterface dialog, int which)
			{
				// The listener can be reached twice per request: once with the result and once
				// here on dismissal.
				if (mOnUploadCompleteListener != null) mOnUploadCompleteListener.onDialogDismissed();
			}
		}).show();
	}

	/*
	 * Static helper functions that create specific JsonRequests
	 */
	public static void followMember(Context context, String destinationMemberId)
	{
		// An absent member id becomes "", and the request is still sent with that empty value.
		String myMemberId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_member_id), "");
		makeRequest(context, "You are now following this member", "Members/FollowMember", "Member_ID", myMemberId, "DestinationMember_ID", destinationMemberId);
	}

	public static void unfollowBrand(Context context, String destinationMemberId)
	{
		String myMemberId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_member_id), "");
		// Same server action as following, with an extra "Direction" "1" parameter; the follow
		// helpers send no Direction.
		makeRequest(context, "You are no longer an Insider", "Members/FollowMember", "Member_ID", myMemberId, "DestinationMember_ID", destinationMemberId, "Direction", "1");
	}

	public static void followBrand(Context context, String destinationMemberId)
	{
		String myMemberId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_member_id), "");
		makeRequest(context, "You are now an Insider", "Members/FollowMember", "Member_ID", myMemberId, "DestinationMember_ID", destinationMemberId);
	}
	
	public static void addSpotToFavorites(Context context, String spotGuid)
	{
		String myMemberId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_member_id), "");
		makeRequest(context, "This spot has been added to My Spots", "Spots/MarkFavorite", "Member_ID", myMemberId, "Spot_ID", spotGuid, "isFavorite", "true");
	}

	public static void postComment(Context context, GuidParameter guidParameter, String guid, String commentBody, JsonRequest.OnUploadCompleteListener callBack)
	{
		String myMemberId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_member_id), "");
		// The guid's parameter name comes from guidParameter.getParamString(), so one helper
		// covers comments on different kinds of items.
		makeRequest(context, callBack, "Comment posted", "Comments/SaveComment", guidParameter.getParamString(), guid, "PostedBy", myMemberId, "Body", commentBody);
	}
	
	public static void postReview(Context context, int rating, String guidParameter, String guid, String commentBody, JsonRequest.OnUploadCompleteListener callBack)
	{
		String myMemberId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_member_id), "");
		// Here guidParameter is already the raw parameter name string, unlike postComment.
		makeRequest(context, callBack, "Review posted", "Reviews/SaveReview", "Rating", Integer.toString(rating), "Review.PostedBy", myMemberId, guidParameter, guid, "Comments", commentBody);
	}
	
	public static void createMember(Context context, String first, String last, String email, String password, String birthday, String gender, String username, String zipCode, String sport, JsonRequest.OnUploadCompleteListener callBack)
	{
		// The empty anonymous subclass keeps Member as the generic type at runtime, so Downloader
		// is given Member as the result type.
		JsonRequest.makeRequest(context, new TypeReference<Member>()
		{
		}, callBack, "Account created!", "Members/CreateMember", "FirstName", first, "LastName", last, "EmailAddress", email, "Password", password, "BirthDate", birthday, "Gender", gender, "DisplayName", username, "PostalCode", zipCode, "DefaultSport", sport);
	}

	public static void createNonSportSpot(Context context, double lat, double lon, String spotName, int spotType, String description, JsonRequest.OnUploadCompleteListener onUploadCompleteListener)
	{
		String myMemberId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_member_id), "");

		// The spot result type is String, so the listener gets whatever Downloader produces for
		// that type.
		makeRequest(context, new TypeReference<String>()
		{
		}, onUploadCompleteListener, "Spot created", "Spots/SaveSpot", "Spot.CreatedBy", myMemberId, "Spot.Name", spotName, "Spot.Description", description, "Spot.Lat", Double.toString(lat), "Spot.Lon", Double.toString(lon), "Spot.SpotType", Integer.toString(spotType));
	}

	public static void createSpot(Context context, double lat, double lon, String spotName, String sportGuid, int spotType, String description, JsonRequest.OnUploadCompleteListener onUploadCompleteListener)
	{
		String myMemberId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_member_id), "");

		// The same as createNonSportSpot plus a leading "Sport_ID" parameter.
		makeRequest(context, new TypeReference<String>()
		{
		}, onUploadCompleteListener, "Spot created", "Spots/SaveSpot", "Sport_ID", sportGuid, "Spot.CreatedBy", myMemberId, "Spot.Name", spotName, "Spot.Description", description, "Spot.Lat", Double.toString(lat), "Spot.Lon", Double.toString(lon), "Spot.SpotType", Integer.toString(spotType));
	}

	public static void map2Facebook(Activity context, String accessToken, JsonRequest.OnUploadCompleteListener callBack)
	{
		String myMemberId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_member_id), "");

		// The Facebook id sits between the first '-' and the following '|' of the token
		String facebookId = accessToken.substring(accessToken.indexOf('-') + 1);
		// For a token "abc-12345|xyz", the first substring gives "12345|xyz" and this gives
		// "12345". With no '|', indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException; with no '-', the first step keeps the whole token.
		facebookId = facebookId.substring(0, facebookId.indexOf('|'));

		// The token is sent with an "access_token=" prefix in its value.
		makeRequest(context, callBack, "Successfully connected to Facebook", "FaceBook/MapMember2Facebook", "AccessToken", "access_token=" + accessToken, "Facebook_ID", facebookId, "Member_ID", myMemberId);
	}
	
	public static void saveSession(Activity activity, Date startDate, Date endDate, String spot_id, String sport_id, String notes, int rating, JsonRequest.OnUploadCompleteListener callBack)
	{
		String myMemberId = PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.key_member_id), "");

		// Both dates go through TextFormatter.getServerFormattedDate, and the rating is sent as
		// its decimal string.
		makeRequest(activity, callBack, "Session posted", "Sessions/SaveSession", "Member_ID", myMemberId, "StartDate", TextFormatter.getServerFormattedDate(startDate), "EndDate", TextFormatter.getServerFormattedDate(endDate), "Spot_ID", spot_id, "Sport_ID", sport_id, "Notes", notes, "ConditionsRating", Integer.toString(rating));

	}
	
	public static void trackClick(Context context, int hookupId)
	{
		String myMemberId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_member_id), "");
		// Sent silently: no dialog and no callback, so a failed click track goes unnoticed by the
		// user.
		makeSilentRequest(context, "Hookups/TrackClick", "Member_ID", myMemberId, "Promotion_ID", Integer.toString(hookupId));
	}
}
