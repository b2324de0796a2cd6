/*
 * Loads the signed-in member's sessions in the background through the application's data logger.
 * It groups them with SessionGroup and shows them in an expandable list. A group holding one
 * session is drawn with the plain session row and cannot expand; larger groups get a summary
 * header whose children are the individual sessions. The grouping is null until the download task
 * finishes, and the count methods treat that as an empty list. Clicks on a session row, a child or
 * a single-session group open the session summary screen for that session's id.
 */
package com.evnolin.android.sessions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.SessionTime;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.SessionData;
import com.evnolin.android.logger.SessionListData;
import com.evnolin.android.ui.activity.SessionSummaryActivity;
import com.evnolin.android.utils.CachedImageDownloader;
import com.evnolin.android.utils.Utils;

import java.util.ArrayList;

class SessionAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener {

	private Activity							context;
	private CachedImageDownloader 				imageDownloader;

	private SessionGroup						sessionsGroup;

	private SharedPreferences 					prefs;
	private DataLoggerClient					dataLogger;

	/**
	 * Fetches the member's session list off the UI thread, then builds a new grouping on the UI
	 * thread and asks the list to redraw.
	 */
	public class SessionsDownloaderTask extends AsyncTask<Void, Void, ArrayList<SessionData>> {
		@Override
		protected ArrayList<SessionData> doInBackground(Void... params) {

			Data data;
			try {
				String member_id = prefs.getString(context.getString(R.string.key_member_id), "");
				// The member id both names the requested data key and is sent as the Member_ID
				// parameter.
				data = dataLogger.getData(member_id + "_sessions",
						SessionListData.class, new String[] { "Member_ID", member_id }, true, 2);

				if (data != null) {
					SessionListData sessionsList = (SessionListData) data.getParcelable();
					return sessionsList.getSessionsList(); 
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// Null here covers both a failed remote call and a missing result; onPostExecute turns
			// either into an empty grouping.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<SessionData> sessions) {
			// No data yet means an empty list rather than a crash
			sessionsGroup = new SessionGroup(sessions != null ? sessions : new ArrayList<SessionData>());
			notifyDataSetChanged();
		}
	}

	public SessionAdapter(Activity context) {
		super();
		this.context = context;

		EvnolinApplication app = (EvnolinApplication) context.getApplication();
		dataLogger = app.getDataLogger();
		imageDownloader = app.getImageDownloader();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Starts loading at once, so the list shows zero groups until the task posts its result.
		downloadSessionsList();
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// Position 0 serves two cases: it renders a single-session group as its only session, and
		// it picks the first session, whose name, date, sport and thumbnail summarize a larger
		// group.
		final int childPosition = 0;

		View returnView;
		
		// A group with a single session is shown as that session
		if(getChildrenCount(groupPosition) <= 1){
			returnView = getChildView(groupPosition, childPosition, true, convertView, parent);
		}
		else {
			returnView = convertView;
			if (returnView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				returnView = vi.inflate(R.layout.listitem_sessionsgroup, null);
			}

			SessionData sessionData = sessionsGroup.get(groupPosition, childPosition);
	        if (sessionData != null) {
				try {

					final TextView spotname = (TextView) returnView.findViewById(R.id.textSpotName);
					final TextView sessionLengthAndSport = (TextView) returnView.findViewById(R.id.textSessionLengthAndSport);
					ImageView image = (ImageView) returnView.findViewById(R.id.imageSpot);
					
					spotname.setText(sessionData.getName());

					SessionTime startEndSessionTime = new SessionTime(sessionData.getStartDate(), sessionData.getEndDate());
					// The header reads, for example, "3 Recorded Sessions" followed by the first
					// session's date and sport.
					sessionLengthAndSport.setText(sessionsGroup.getNumSessions(groupPosition) + " Recorded Sessions " + startEndSessionTime.getDate() + " | " + sessionData.getSport());

					imageDownloader.download(Utils.getSpotUrl(context, sessionData.getSpotId(), R.string.size_thumb_small), image);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return returnView;
	}

	@Override
	public int getGroupTypeCount() {
		// Single-session groups and larger groups use different row layouts, so the list recycles
		// each row only for a group of its own kind.
		return 2;
	}

	@Override
	public int getGroupType(int groupPosition) {
		// Must agree with the branch in getGroupView: type 0 uses the session row layout and type
		// 1 the group header layout, so a recycled convertView always has the layout its type
		// needs.
		return getChildrenCount(groupPosition) <= 1 ? 0 : 1;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A single-session group reports zero children, so it cannot expand and is shown only as
		// its row; for example, group sizes 1 and 4 give 0 and 4.
		return (sessionsGroup != null && sessionsGroup.getNumSessions(groupPosition) != 1) ? sessionsGroup.getNumSessions(groupPosition) : 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final View v;
		// Reuses the recycled row when one is given; when getGroupView calls this, it passes a
		// type-0 view, which already has this layout.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.listitem_profile_sessions, null);
		} else {
			v = convertView;
		}

		SessionData sessionData = sessionsGroup.get(groupPosition, childPosition);
		if (sessionData != null) {
			try {
				final TextView notes = (TextView) v.findViewById(R.id.textSessionDescr);
				final TextView spotname = (TextView) v.findViewById(R.id.textSpotName);
				final TextView sessionLengthAndSport = (TextView) v.findViewById(R.id.textSessionLengthAndSport);
				ImageView image = (ImageView) v.findViewById(R.id.imageSpot);

				RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
				ratingBar.setRating(sessionData.getConditionsRating());
				String text = sessionData.getNote();
				notes.setText(text);
				spotname.setText(sessionData.getName());

				SessionTime startEndSessionTime = new SessionTime(sessionData.getStartDate(), sessionData.getEndDate());
				sessionLengthAndSport.setText(startEndSessionTime.getStartDate() + " for " + startEndSessionTime.getHoursString() + " | " + sessionData.getSport());

				imageDownloader.download(Utils.getSpotUrl(context, sessionData.getSpotId(), R.string.size_thumb_small), image);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The listener is replaced on every bind, so a recycled row opens the session now at its
		// position, not the one it first showed.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SessionSummaryActivity.class);
				intent.putExtra(SessionSummaryActivity.KEY_SESSION_ID, sessionsGroup.get(groupPosition, childPosition).getSessionId());
				context.startActivity(intent);
			}
		});

		return v;
	}

	/**
	 * Each call starts a new task, and whichever task finishes last sets the grouping that is
	 * shown.
	 */
	public void downloadSessionsList(){
		SessionsDownloaderTask task = new SessionsDownloaderTask();
		task.execute();
	}


	@Override
	public int getGroupCount() {
		// Stays zero until the first download completes, so the list asks for no rows while the
		// grouping is null.
		return (sessionsGroup == null) ? 0 : sessionsGroup.getNumGroups();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Opens the summary for the tapped child and returns true to consume the click.
		Log.d("click", "groupPosition: " + groupPosition + ", childPosition: " + childPosition);

		Intent intent = new Intent(context, SessionSummaryActivity.class);
		intent.putExtra(SessionSummaryActivity.KEY_SESSION_ID, sessionsGroup.get(groupPosition, childPosition).getSessionId());
		context.startActivity(intent);

		return true;
	}

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false lets the list apply its default expand or collapse handling to the
        // group.
        boolean handle = false;
        if(getChildrenCount(groupPosition) == 1){
            Log.d("click", "groupPosition: " + groupPosition + ", handle: true");
			Intent intent = new Intent(context, SessionSummaryActivity.class);
			intent.putExtra(SessionSummaryActivity.KEY_SESSION_ID, sessionsGroup.get(groupPosition, 0).getSessionId());
			context.startActivity(intent);
            handle = true;
        }
        else{
            Log.d("click", "groupPosition: " + groupPosition + ", handle: false");
        }
        return handle;
    }
}
