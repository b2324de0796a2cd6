/*
 * Shows a dialog listing the member's sports, fetched in the background from the data logger, and
 * reports a tapped sport's name and guid to the caller's listener. The constructor builds the
 * views, reads shared preferences and the application's data logger, then creates the adapter,
 * which starts a download task. That task's result replaces the adapter's list on the UI thread.
 * Until a list arrives the adapter counts zero rows, so the empty view shows. A second button
 * opens the sport-editing page with the stored API token.
 */
package com.evnolin.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.MySportsData;
import com.evnolin.android.logger.MySportsData.Sport;
import com.evnolin.android.utils.Utils;

import java.util.ArrayList;

public class SelectSportDialog extends Dialog
{

	private ListView listView;
	public SportAdapter adapter;
	public Sport selectedSport;

	/** accessed by multiple threads */
	private Activity context;
	private SharedPreferences prefs;
	/**
	 * Taken from the application in the constructor; the download task calls it off the UI thread.
	 */
	private DataLoggerClient dataLogger;

	public interface OnSportSelectedListener
	{
		public void onSportSelected(String name, String guid);
	}

	public SelectSportDialog(Activity parent, final OnSportSelectedListener listener)
	{
		super(parent);
		context = parent;
		setContentView(R.layout.dialog_select_sport);
		setTitle(R.string.dialogSelectSport);

		listView = (ListView) findViewById(R.id.listview);

		// Supplies the member id for the download query and the API token for the manage button; a
		// missing key falls back to an empty string in both places.
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		final EvnolinApplication application = (EvnolinApplication) parent.getApplication();
		dataLogger = application.getDataLogger();

		populateListView();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The dialog is not dismissed here, so closing it after a pick is left to the
				// listener.
				Sport sport = adapter.getItem(position);
				listener.onSportSelected(sport.getName(), sport.getGuid());
			}
		});

		final Button manageSportsBtn = (Button) findViewById(R.id.buttonManageSports);
		manageSportsBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Utils.loadEditSportsPage(context, prefs.getString(context.getString(R.string.key_api_token), ""));
			}
		});
	}

	private void populateListView()
	{
		// The list passed in is null, so the adapter has no rows until the download finishes.
		adapter = new SportAdapter(context, R.layout.listitem_sports_select_dialog, null);
		// The task's onPostExecute runs on the UI thread, so when the dialog is built there the
		// adapter is attached below before any result arrives.
		adapter.downloadSportsList();
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setAdapter(adapter);
	}

	private class SportAdapter extends ArrayAdapter<Sport>
	{

		/**
		 * Set only by the download task; the overrides below read this field, not the base
		 * adapter's storage.
		 */
		ArrayList<Sport> items;

		public SportAdapter(Context context, int textViewResourceId, ArrayList<Sport> items)
		{
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				// No row to reuse, so a new one is inflated; otherwise the recycled row is
				// refilled.
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listitem_sports_select_dialog, null);
			}

			Sport sport = items.get(position);
			if (sport != null)
			{
				TextView textName = (TextView) v.findViewById(R.id.textName);
				textName.setText(sport.getName());
			}

			return v;
		}

		@Override
		public Sport getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public int getCount()
		{
			// A null list, before the download or after a failed one, gives zero rows, which lets
			// the empty view show.
			return (items == null ? 0 : items.size());
		}

		public void downloadSportsList()
		{
			new SportsDownloaderTask().execute();
		}

		public class SportsDownloaderTask extends AsyncTask<Void, Void, ArrayList<MySportsData.Sport>>
		{
			@Override
			protected ArrayList<MySportsData.Sport> doInBackground(Void... params)
			{
				try
				{
					// Asks the logger for the "my_sports" data filtered by the stored member id,
					// sent as a name then value pair.
					Data d = dataLogger.getData("my_sports", MySportsData.class, new String[] {
							"Member_ID",
							prefs.getString(context.getString(R.string.key_member_id), "") }, true, 0); // throws

					// No data gives a null list, which the adapter treats as empty.
					if (d != null)
					{
						MySportsData sportsList = (MySportsData) d.getParcelable();
						return sportsList.getSportObjects();
					}

					return null;
				}
				catch (RemoteException e)
				{
					// A failed remote call is logged and treated the same as no data.
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(ArrayList<Sport> sports)
			{
				// Runs on the UI thread, so the list is swapped and the view refreshed without
				// racing getView; a null result leaves zero rows.
				items = sports;
				adapter.notifyDataSetChanged();
			}
		}

	}
}
