/*
 * Runs a map options dialog for choosing all or the member's own spots, a sport filter and a text
 * search of spots. showDialog starts a background fetch of the member's sports, then inflates the
 * layout, and the fetch result fills the sport buttons. Each text change runs a search through the
 * data logger and refills the dropdown; picking a result opens that spot's profile. On OK the
 * chosen sport and spot type go to the callback. spotType, selectedSportIndex and selectedSportId
 * live on the instance, so a later dialog starts from the last choice.
 */
package com.evnolin.android.spots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.MySportsData;
import com.evnolin.android.logger.SearchResultsData;
import com.evnolin.android.logger.SpotData;
import com.evnolin.android.ui.tabactivities.SpotProfile;

import java.util.ArrayList;

public class MapOptions {
    /**
     * Marks "no sport filter"; it is sent to the data logger as an empty string.
     */
    public static final String SPORTS_ALL = "all";

    public static final int MAP_MAP = 0;

    public static final int MAP_SATELLITE = 1;

    public static final int MAP_HYBRID = 2;

    public static final int MAP_LIST = 3;

    /**
     * One shared wrap-content params object for every radio button added here.
     */
    private static final LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
            RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);

    private final DataLoggerClient dataLogger;

    private final LayoutInflater inflater;

    private MapOptionsCallback callback;

    /**
     * Empty string when the preference is not stored.
     */
    final String memberID;

    private int spotType;

    private int selectedSportIndex;

    private String selectedSportId;

    private int mapsAllId;

    private int mapsMyId;

    private AutoCompleteTextView search;

    /**
     * Replaced by each finished search; every adapter it holds is built over searchResults.
     */
    ArrayAdapter<SpotData> searchAdapter;

    /**
     * The one list behind every search adapter, cleared and refilled by each finished search.
     */
    final ArrayList<SpotData> searchResults = new ArrayList<SpotData>();

    private AdapterView.OnItemClickListener searchClickListener;

    private RadioGroup sportsOptions;

    private LinearLayout loading;

    private TextView fail;

    /**
     * Null until the sports fetch succeeds; child i of sportsOptions, for i of 1 or more, maps to
     * entry i - 1.
     */
    private ArrayList<String> sportIds;

    /**
     * Holds only the newest search task; each keystroke starts another and overwrites this.
     */
    AsyncTask<Void, Void, SpotData[]> resultLoader;

    public MapOptions(final Activity activity, SharedPreferences prefs) {
        dataLogger = ((EvnolinApplication)activity.getApplication()).getDataLogger();
        memberID = prefs.getString(activity.getString(R.string.key_member_id), "");
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        spotType = SpotsMap.STATE_ALL;
        selectedSportIndex = 0;
        selectedSportId = SPORTS_ALL;
        // Keeps the activity so a picked result can start the spot profile.
        searchClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dropdown shows what the text filter left of the results, so the spot is
                // read from it.
                activity.startActivity(new Intent(activity, SpotProfile.class).putExtra(
                        SpotProfile.KEY_SPOT_ID, ((SpotData)parent.getItemAtPosition(position)).getSpotId()));
            };
        };
    }

    /**
     * Called once per showDialog, so each dialog gets fresh views and the fields point at the
     * newest ones.
     */
    private final RelativeLayout initializeLayout() {
        final RelativeLayout layout = (RelativeLayout)inflater.inflate(
                R.layout.dialog_map_options, null);
        search = (AutoCompleteTextView)layout.findViewById(R.id.map_search);
        searchAdapter = new ArrayAdapter<SpotData>(layout.getContext(),
                android.R.layout.simple_dropdown_item_1line, searchResults);
        search.setAdapter(searchAdapter);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The data logger call can throw RemoteException, so it runs off the main thread.
                resultLoader = new AsyncTask<Void, Void, SpotData[]>() {
                    @Override
                    protected SpotData[] doInBackground(Void... arg0) {
                        try {
                            // Empty member and sport strings mean no filter. With all spots and
                            // all sports the key is "map__search_" plus the query; otherwise the
                            // member id and sport id are joined in.
                            String member = spotType == SpotsMap.STATE_ALL ? "" : memberID;
                            String sport = selectedSportId.equals(SPORTS_ALL) ? "" : selectedSportId;
                            Data data = dataLogger.getData("map_" + member + sport + "_search_" + search.getText().toString(), SearchResultsData.class,
                                    new String[] {"Query", search.getText().toString(), "Member_ID",
                                            spotType == SpotsMap.STATE_ALL ? "" : memberID, "Sport_ID",
                                            selectedSportId.equals(SPORTS_ALL) ? "" : selectedSportId},
                                    true, 0);
                            // Null data or a RemoteException gives null, which onPostExecute
                            // treats as no results.
                            if(data != null) {
                                return ((SearchResultsData)data.getParcelable()).getSearchResults();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(SpotData[] result) {
                        // Cleared even on failure, so a failed search leaves an empty dropdown
                        // rather than old results.
                        searchResults.clear();
                        if(result != null) {
                            fillList(searchResults, result);
                            searchAdapter = new ArrayAdapter<SpotData>(layout.getContext(),
                                    android.R.layout.simple_dropdown_item_1line, searchResults);
                            searchAdapter.notifyDataSetChanged();
                            search.setAdapter(searchAdapter);
                        }
                        // Shown whether or not results came back.
                        search.showDropDown();
                    }
                };
                resultLoader.execute(new Void[] {});
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        search.setOnItemClickListener(searchClickListener);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field reopens the dropdown if the text has reached the field's
                // threshold and it is closed.
                if(search.getText().toString().length() >= search.getThreshold() && !search.isPopupShowing()) {
                    search.showDropDown();
                }
            }
        });
        RadioGroup spotsType = (RadioGroup)layout.findViewById(R.id.spots_type);
        initializeSpotTypeSelector(spotsType);
        sportsOptions = (RadioGroup)layout.findViewById(R.id.sport_filters);
        sportsOptions.setOnCheckedChangeListener(sportOptionListener);
        // Sport choices stay hidden and the spinner shows until the sports fetch finishes.
        sportsOptions.setVisibility(View.GONE);
        loading = (LinearLayout)layout.findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        fail = (TextView)layout.findViewById(R.id.sport_loading_fail);
        fail.setVisibility(View.GONE);
        return layout;
    }

    /**
     * Appends in array order after any items already in the list; an empty array adds nothing.
     */
    private static final void fillList(ArrayList<SpotData> list, SpotData[] spots) {
        for(int i = 0; i < spots.length; i++) {
            list.add(spots[i]);
        }
    }

    private final void initializeSpotTypeSelector(RadioGroup spotTypeSelector) {
        RadioButton button = new RadioButton(spotTypeSelector.getContext());
        button.setText("All Spots");
        spotTypeSelector.addView(button, layoutParams);
        // The id is read after addView, since RadioGroup gives a button without an id one when it
        // is added.
        mapsAllId = button.getId();
        button = new RadioButton(spotTypeSelector.getContext());
        button.setText("My Spots");
        spotTypeSelector.addView(button, layoutParams);
        mapsMyId = button.getId();
        // Restores the last choice; if spotType is neither value, nothing is checked.
        if(spotType == SpotsMap.STATE_ALL) {
            spotTypeSelector.check(mapsAllId);
        } else if(spotType == SpotsMap.STATE_FAVORITES) {
            spotTypeSelector.check(mapsMyId);
        }
        // Attached after the check, so restoring the saved choice does not pass through the
        // listener.
        spotTypeSelector.setOnCheckedChangeListener(spotTypeListener);
    }

    private final RadioGroup.OnCheckedChangeListener spotTypeListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Ids other than the two buttons leave spotType as it was.
            if(checkedId == mapsAllId) {
                spotType = SpotsMap.STATE_ALL;
            } else if(checkedId == mapsMyId) {
                spotType = SpotsMap.STATE_FAVORITES;
            }
        }
    };

    public void showDialog() {
        // Started before initializeLayout, but onPostExecute is posted to the main thread, so when
        // showDialog is called there it runs only after loading, fail and sportsOptions are set.
        new AsyncTask<Void, Void, MySportsData>() {
            @Override
            protected MySportsData doInBackground(Void... params) {
                try {
                    Data data = dataLogger.getData("my_sports", MySportsData.class,
                            new String[] {"Member_ID", memberID}, true, 0);
                    if(data != null) {
                        return (MySportsData)data.getParcelable();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(MySportsData result) {
                loading.setVisibility(View.GONE);
                if(result == null) {
                    fail.setVisibility(View.VISIBLE);
                } else {
                    // Set before populateSportOptions, whose check call fires sportOptionListener,
                    // which needs sportIds to map the index to an id.
                    sportIds = result.getGuids();
                    populateSportOptions(result);
                    sportsOptions.setVisibility(View.VISIBLE);
                }
                super.onPostExecute(result);
            }
        }.execute(new Void[] {});
        final RelativeLayout layout = initializeLayout();
        new AlertDialog.Builder(layout.getContext())
                .setView(layout)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the label of the selected child. Index 0 is the "All" button.
                        // Before the sports have loaded, or when they failed, there is no child,
                        // and a null label keeps the sport as it was.
                        RadioButton sport = (RadioButton)sportsOptions.getChildAt(selectedSportIndex);
                        // setCallback must have been called before the user presses OK.
                        callback.optionsChanged(selectedSportId,
                                sport == null ? null : sport.getText().toString(), spotType);
                        // Closes the search dropdown, which can still be open over the dialog.
                        search.dismissDropDown();
                    }
                }).setTitle("Spot Search Options").show();
    }

    /**
     * Inserting at 0 while walking backwards keeps list order, then "All" goes first: sports A, B
     * give All, A, B.
     */
    final void populateSportOptions(MySportsData mySports) {
        // Starts from an empty group so only this list's buttons remain.
        sportsOptions.removeAllViews();
        ArrayList<String> sports = mySports.getSports();
        RadioButton button;
        for(int i = sports.size() - 1; i >= 0; i--) {
            button = new RadioButton(sportsOptions.getContext());
            button.setText(sports.get(i));
            sportsOptions.addView(button, 0, layoutParams);
        }
        button = new RadioButton(sportsOptions.getContext());
        button.setText("All");
        sportsOptions.addView(button, 0, layoutParams);
        // Re-checks the saved index, which through the listener also sets selectedSportId.
        sportsOptions.check(sportsOptions.getChildAt(selectedSportIndex).getId());
    }

    private final RadioGroup.OnCheckedChangeListener sportOptionListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(sportIds != null) {
                // Index 0 is "All"; checking child 2 picks sportIds entry 1.
                selectedSportIndex = group.indexOfChild(group.findViewById(checkedId));
                if(selectedSportIndex > 0) {
                    selectedSportId = sportIds.get(selectedSportIndex - 1);
                } else {
                    selectedSportId = SPORTS_ALL;
                }
            } else {
                // Before the sports have loaded, the sport id becomes empty rather than
                // SPORTS_ALL.
                selectedSportId = "";
            }
        }
    };

    public final void setCallback(MapOptionsCallback callback) {
        this.callback = callback;
    }

    /**
     * sportName is null when the dialog had no sports to show, and the sport stays as it was.
     */
    public interface MapOptionsCallback {
        public void optionsChanged(String sportId, String sportName, int spotType);
    }
}
