/*
 * Shows one session's details: spot, sport, member, time, notes, rating, recorded distance and
 * speeds, and a photo gallery. onCreate reads the session id, starts RetrieveSessionTask and sets
 * up a paged photo adapter for the gallery. The task shows the loading dialog, downloads the
 * session in the background, then fills the views through updateUI and starts a second download
 * for the member's city and state. onStop cancels an unfinished task and onRestart starts a new
 * one, so a load cut off by the screen stopping runs again when the screen returns.
 */
package com.evnolin.android.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnolin.android.PhotoAdapter;
import com.evnolin.android.R;
import com.evnolin.android.SessionTime;
import com.evnolin.android.factory.DialogFactory;
import com.evnolin.android.images.UriHeadshotPhotos;
import com.evnolin.android.paginator.OnTotalRecordsRetrievedListener;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.Member;
import com.evnolin.android.pojo.Session;
import com.evnolin.android.sessions.MapPlaybackActivity;
import com.evnolin.android.ui.tabactivities.Profile;
import com.evnolin.android.ui.tabactivities.SpotProfile;
import com.evnolin.android.ui.tabmanagement.HeaderDownloadTask;
import com.evnolin.android.ui.tabmanagement.EvnolinActivity;
import com.evnolin.android.ui.widget.TextViewMultilineEllipse;
import com.evnolin.android.utils.DateFormatter;
import com.evnolin.android.utils.TextFormatter;
import com.evnolin.android.utils.Utils;

import java.text.DecimalFormat;

import org.codehaus.jackson.type.TypeReference;

public class SessionSummaryActivity extends EvnolinActivity {
    private static final String TAG = SessionSummaryActivity.class.getSimpleName();
    public static final String KEY_SESSION_ID = "session_id";
    private String sessionId;
    private Session mSession;
    /**
     * Kept so that onStop can cancel an unfinished load and onRestart can tell that it was
     * cancelled.
     */
    private AsyncTask<Void, Void, Void> mRetrieveSessionTask;
    static final int DIALOG_LOADING = 0;
    /**
     * One decimal place with no forced leading digit: 12.34 becomes "12.3" and 0.5 becomes ".5".
     */
    private static final DecimalFormat formatter = new DecimalFormat("#.0");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session id must be in the intent extras; the session download and the gallery both
        // use it.
        sessionId = getIntent().getExtras().getString(KEY_SESSION_ID);
        // execute runs onPreExecute at once on the UI thread, so the loading dialog is up before
        // the gallery is built.
        mRetrieveSessionTask = new RetrieveSessionTask().execute();

        Gallery gridview = (Gallery) findViewById(R.id.gridview);
        // The gallery pages the photos of this session from Sessions/GetMedia, keyed by the
        // session guid.
        PhotoAdapter photoAdapter = new PhotoAdapter(this, GuidParameter.Session, sessionId, "Sessions/GetMedia") {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A gallery gives no list scroll callbacks, so drawing the item four from the end
                // feeds the adapter's scroll handler a window that reaches the last loaded item:
                // with 20 loaded, position 16 passes first 16, 4 visible and 20 total.
                if (position == getPaginator().size() - 4) {
                    onScroll(null, position, 4, getPaginator().size());
                }
                return super.getView(position, convertView, parent);
            }
        };
        photoAdapter.setOnTotalRecordsRetrievedListener(new OnTotalRecordsRetrievedListener() {
			public void onTotalRecordsRetrieved(int records)
			{
				// The photo section stays hidden unless the server reports at least one record.
				if(records > 0)
				{
					findViewById(R.id.layoutPhotos).setVisibility(View.VISIBLE);
				}
			}

			public void onTotalRecordsEmpty(int emptyResource) { }
		});
        gridview.setAdapter(photoAdapter);
        gridview.setOnItemClickListener(photoAdapter);
        // The first page of photos is requested only after the adapter, its listeners and the
        // click handler are in place.
        photoAdapter.startDownloading();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels the session download, while it is still on its way, when the screen stops.
        // cancel(true) may interrupt the background thread.
        if (mRetrieveSessionTask != null && mRetrieveSessionTask.getStatus() != AsyncTask.Status.FINISHED) {
            mRetrieveSessionTask.cancel(true);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A session download that onStop cancelled starts again, behind the loading dialog it left.
        if (mRetrieveSessionTask.isCancelled()) {
            mRetrieveSessionTask = new RetrieveSessionTask().execute();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id) {
            case DIALOG_LOADING:
                // The loading dialog can be cancelled, and cancelling it closes the whole screen
                // instead of leaving it without session data.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage("Loading...");
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                break;
            default:
                // Any other id has no dialog here.
                dialog = null;
        }
        return dialog;
    }

    private class RetrieveSessionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts, and dismissed in
            // onPostExecute.
            showDialog(DIALOG_LOADING);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                TypeReference<Session> typeRefSession = new TypeReference<Session>() { };

                // Errors are printed and swallowed here, and onPostExecute still runs afterwards,
                // with mSession left null.
                mSession = Downloader.download(
                        SessionSummaryActivity.this, typeRefSession,
                        "Sessions/GetSession", 4,
                        new String[]{"Session_ID", sessionId});
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed before the views are filled in. A session that failed to
            // load leaves nothing to fill, and the failure is shown.
            dismissDialog(DIALOG_LOADING);
            if (mSession == null) {
                DialogFactory.showServerFailedDialog(SessionSummaryActivity.this);
                return;
            }
            updateUI();

            try {
                // This second download runs only after the session has loaded, because it needs
                // the session's Member_ID.
                HeaderDownloadTask<Member> headerDownloadTask = new HeaderDownloadTask<Member>() {
                    @Override
                    protected Member downloadHeaderData() throws Exception {
                        return Downloader.download(
                                SessionSummaryActivity.this, new TypeReference<Member>() { },
                                "Members/GetMember", 2, new String[]{"Member_ID", mSession.Member_ID});
                    }

                    @Override
                    protected void onHeaderDataDownloaded(Member result) {
                        TextView textCityState = (TextView) findViewById(R.id.textCityState);
                        // Only the member's city and state are used from this download.
                        String formattedText = TextFormatter.getFormattedLocation(result.City, result.State);
                        textCityState.setText(formattedText);
                    }
                };

                headerDownloadTask.execute(null);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread after a successful load; every view it fills reads from the loaded
     * mSession.
     */
    private void updateUI() {
    	TextView duration = (TextView) findViewById(R.id.textTime);
        final TextView spotName = (TextView)findViewById(R.id.textSpotName);
        final TextView sportName = (TextView)findViewById(R.id.textSport);
        final RatingBar ratingBar = (RatingBar)findViewById(R.id.ratingBar);

        TextView textMemberName = (TextView)findViewById(R.id.textMemberName);
        ImageView imagePostedBy = (ImageView)findViewById(R.id.iconPostedBy);
        ImageView imageSpot = (ImageView)findViewById(R.id.imageSpot);

        // Tapping the poster opens that member's profile, and the view-profile button opens the
        // spot's profile.
        findViewById(R.id.layoutPostedBy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(SessionSummaryActivity.this, Profile.class);
                i.putExtra(Profile.KEY_MEMBER_ID, mSession.Member_ID);
                startActivity(i);
            }
        });
        findViewById(R.id.buttonViewProfile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(SessionSummaryActivity.this, SpotProfile.class);
                i.putExtra(SpotProfile.KEY_SPOT_ID, mSession.Spot_ID);
                startActivity(i);
            }
        });

        // The notes block stays hidden for empty notes; otherwise a multiline ellipsizing view is
        // added with at most three lines and a "More" marker.
        if(mSession.Notes.length() > 0) {
			LinearLayout layoutNotes = (LinearLayout)findViewById(R.id.layoutNotes);
			layoutNotes.setVisibility(View.VISIBLE);

    		TextViewMultilineEllipse textNotes = new TextViewMultilineEllipse(this);
    		textNotes.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		textNotes.setEllipsis("... ");
    		textNotes.setEllipsisMore("More");
    		textNotes.setMaxLines(3);
    		textNotes.setText(mSession.Notes);
    		textNotes.setPadding(0, 5, 0, 0);
    		// An alpha of 00 makes the background fully transparent.
    		textNotes.setBackgroundColor(0x00FFFFFF);
    		textNotes.setTextSizeInDp(this, 15);
    		layoutNotes.addView(textNotes);
        }

        UriHeadshotPhotos uriBuilder = new UriHeadshotPhotos(this);
        // Both images load by URI through the shared image downloader: the member's thumbnail and
        // a headshot-size spot image.
        mImageDownloader.download(uriBuilder.getThumb(mSession.Member_ID), imagePostedBy);
        mImageDownloader.download(Utils.getSpotUrl(this, mSession.Spot_ID, R.string.size_headshot), imageSpot);

        // Fixed text surrounds the server values: "by " goes before the poster label and "
        // Session" after the sport.
        textMemberName.setText("by " + mSession.MemberPublicLabel);
        duration.setText(DateFormatter.getFormattedDateTimeSessionDetails(mSession.StartDate, mSession.EndDate));
        // A zero rating leaves the conditions section hidden instead of showing empty stars.
        if(mSession.ConditionsRating > 0)
        {
            findViewById(R.id.layoutConditionsRating).setVisibility(View.VISIBLE);
        	ratingBar.setRating(mSession.ConditionsRating);
        }

        spotName.setText(mSession.SpotName);
        sportName.setText(mSession.SportName + " Session");

        displayRecordedDetailsIfAvailable();
    }

    private void displayRecordedDetailsIfAvailable() {
        // Recorded details appear only when a distance was stored. The duration comes from the
        // start and end dates, and the speeds use the one-decimal formatter.
        if(mSession.Distance > 0) {
            TextView textDuration = (TextView) findViewById(R.id.textDuration);
            TextView textDistance = (TextView) findViewById(R.id.textDistance);
            TextView textMaxSpeed = (TextView) findViewById(R.id.textMaxSpeed);
            TextView textAvgSpeed = (TextView) findViewById(R.id.textAvgSpeed);
            View buttonMapIt = findViewById(R.id.buttonMapIt);

            // The map button gets its handler only when the recorded section is shown.
            buttonMapIt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showGeoRouteOnMap();
                }
            });

            findViewById(R.id.layoutRecordedDetails).setVisibility(View.VISIBLE);

            SessionTime time = new SessionTime(mSession.StartDate, mSession.EndDate);
            textDuration.setText(time.getDurationString());
            textDistance.setText(formatter.format(mSession.Distance) + " mi");
            textMaxSpeed.setText(formatter.format(mSession.MaxSpeed) + " mph");
            textAvgSpeed.setText(formatter.format(mSession.AverageSpeed) + " mph");
        }
    }

    private void showGeoRouteOnMap() {
        Intent mapPlaybackIntent = new Intent(this, MapPlaybackActivity.class);
        // The route goes to the playback screen as an intent extra.
        mapPlaybackIntent.putExtra(MapPlaybackActivity.KEY_GEO_ROUTE, mSession.GeoRoute);
        startActivity(mapPlaybackIntent);
    }

    @Override
    public String getTitleText() {
        return "Session Details";
    }

    @Override
    public int getLayoutId() {
        return R.layout.page_session_summary_new;
    }
}
