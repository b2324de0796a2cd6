/*
 * Lists sessions for one GUID, page by page. downloadNextPage fetches each page of Session objects
 * from the configured API method. setMainView binds each session to a row showing notes, label,
 * start time, duration, sport, conditions rating, a recorded marker and a spot thumbnail. Tapping
 * a row opens the session summary for that session's id.
 */
package com.evnolin.android.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.SessionTime;
import com.evnolin.android.paginator.Paginated;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.ResultSet;
import com.evnolin.android.pojo.Session;
import com.evnolin.android.ui.activity.SessionSummaryActivity;
import com.evnolin.android.utils.CachedImageDownloader;
import com.evnolin.android.utils.DateFormatter;
import com.evnolin.android.utils.Utils;

import org.codehaus.jackson.type.TypeReference;

/**
 * @see {@link PaginatedAdapter}
 * 
 */
public class SessionsAdapter extends PaginatedAdapter<Session> {

	private CachedImageDownloader mImageDownloader;
	private final Activity mActivity;
	private final GuidParameter mGuidParameter;
	private final String mGuid;
	/**
	 * Not final, because the four-argument constructor overwrites the default set by the
	 * three-argument one.
	 */
	private String mApiMethod;
	
	public SessionsAdapter(Activity activity, GuidParameter guidParameter, String guid, String apiMethod) {
		// Delegates first, so the default Sessions/GetSessionsByMember is set and then replaced by
		// apiMethod.
		this(activity, guidParameter, guid);
		mApiMethod = apiMethod;
	}
	
	public SessionsAdapter(Activity activity, GuidParameter guidParameter, String guid) {
		super(activity.getApplicationContext(), R.layout.listitem_profile_sessions);
		EvnolinApplication app = (EvnolinApplication) activity.getApplication();
		mImageDownloader = app.getImageDownloader();
		mActivity = activity;
		mGuidParameter = guidParameter;
		mGuid = guid;
		mApiMethod = "Sessions/GetSessionsByMember";
	}

	@Override
	public void onItemClick(int position, Session data) {
		Intent intent = new Intent(mActivity, SessionSummaryActivity.class);
		intent.putExtra(SessionSummaryActivity.KEY_SESSION_ID, data.Session_ID);
		mActivity.startActivity(intent);
	}

	@Override
	public View setMainView(int position, View inflatedView, ViewGroup parent,
			Session data) {
		final TextView sessionDescr = (TextView) inflatedView
				.findViewById(R.id.textSessionDescr);
		final TextView spotname = (TextView) inflatedView
				.findViewById(R.id.textSpotName);
		final TextView textConditions = (TextView) inflatedView
				.findViewById(R.id.textConditions);
		final TextView sessionLengthAndSport = (TextView) inflatedView
				.findViewById(R.id.textSessionLengthAndSport);
		final RatingBar ratingBarConditions = (RatingBar) inflatedView
				.findViewById(R.id.ratingBar);
		final ImageView image = (ImageView) inflatedView
				.findViewById(R.id.imageSpot);
		
		sessionDescr.setText(data.Notes);
		spotname.setText(data.MemberPublicLabel);
		// SessionTime derives the duration text from StartDate and EndDate. The line reads as the
		// formatted start, then "for", the hours string, a bar and the sport name.
		SessionTime sessionTime = new SessionTime(data.StartDate, data.EndDate);
		sessionLengthAndSport.setText(
		        DateFormatter.getFormattedDateTime(data.StartDate) + " for "
				+ sessionTime.getHoursString() + " | "
				+ data.SportName);
		int conditionsRating = data.ConditionsRating;
		// Conditions appear only for a positive rating: 4 shows four stars, while 0 hides both the
		// label and the bar. Both branches set visibility, so the result never depends on the
		// view's earlier state.
		if(conditionsRating > 0) {
			textConditions.setVisibility(View.VISIBLE);
			ratingBarConditions.setVisibility(View.VISIBLE);
			ratingBarConditions.setRating(data.ConditionsRating);
		} else {
			textConditions.setVisibility(View.GONE);
			ratingBarConditions.setVisibility(View.GONE);
		}

		// The recorded marker appears only when Distance is positive.
		if (data.Distance > 0) {
			inflatedView.findViewById(R.id.recorded).setVisibility(View.VISIBLE);
		} else {
			inflatedView.findViewById(R.id.recorded).setVisibility(View.GONE);
		}
		// The spot thumbnail URL is built with the small thumbnail size resource.
		mImageDownloader.download(
				Utils.getSpotUrl(mActivity, data.Spot_ID,
				R.string.size_thumb_small), image);

		return inflatedView;
	}
	
    /* (non-Javadoc)
     * @see com.evnolin.android.paginator.PaginatedAdapter#downloadNextPage(int)
     */
	@Override
    public Paginated<Session> downloadNextPage(int nextPageNumber) throws Exception {
        // The anonymous TypeReference subclass keeps the generic ResultSet<Session> type for
        // Jackson. The request passes the page number and a parameter pair made of the GUID
        // parameter's name string and the GUID. Any exception from the download reaches the
        // caller.
        return Downloader.download(mActivity,
        new TypeReference<ResultSet<Session>>() {},
        mApiMethod, nextPageNumber, 3,
	                               new String[] {mGuidParameter.getParamString(), mGuid});
	}

}
