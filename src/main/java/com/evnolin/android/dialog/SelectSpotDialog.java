/*
 * Shows a dialog for picking a spot from one of two paged lists, nearby spots or the member's own
 * spots, and reports the picked spot's name and id to the caller. Both lists are paginated
 * adapters sharing row layout, distance display and click handling through a common base. They
 * differ only in the server query sent for each next page. A radio group swaps which adapter
 * drives the list view, and a location retriever hands each fix to both adapters at once. The
 * dialog's start and stop callbacks stop and resume waiting for a fix.
 */
package com.evnolin.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evnolin.android.R;
import com.evnolin.android.paginator.Paginated;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.ResultSet;
import com.evnolin.android.pojo.Spot;
import com.evnolin.android.spots.Spots;
import com.evnolin.android.utils.LocationRetriever;

import org.codehaus.jackson.type.TypeReference;

public class SelectSpotDialog extends Dialog {

    private Activity mContext;
    private PaginatedAdapter<Spot> mNearbySpotsAdapter;
    private PaginatedAdapter<Spot> mMySpotsAdapter;
    private ListView mListView;
    private final OnSpotSelectedListener mOnSpotSelectedListener;
    private final LocationRetriever mLocationRetriever;
    /**
     * True from onStop until the next onStart; it starts false, so the first onStart does not
     * restart the retriever.
     */
    private boolean mStopped;

    public interface OnSpotSelectedListener {
        public void onSpotSelected(String name, String spotId);
    }

    public SelectSpotDialog(Activity parent, OnSpotSelectedListener onSpotSelectedListener) {
        super(parent);
        mContext = parent;
        mOnSpotSelectedListener = onSpotSelectedListener;

        setContentView(R.layout.dialog_select_spot);
        setTitle(R.string.dialogSelectSpot);

        mListView = (ListView) findViewById(R.id.listview);

        mLocationRetriever = new LocationRetriever(mContext, new LocationRetriever.OnLocationRetrievedListener() {
            @Override
            public void onLocationRetrieved(final Location location) {
                // A null fix is ignored; both adapters get the same fix, so switching lists keeps
                // distances measured from one point.
                if (location != null) {
                    mNearbySpotsAdapter.setGpsReady(location);
                    mMySpotsAdapter.setGpsReady(location);
                }
            }
        });

        RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // radio1 selects the member's spots; any other checked id selects the nearby list.
                if (checkedId == R.id.radio1) {
                    setAdapter(false);
                } else {
                    setAdapter(true);
                }
            }
        });

        Button buttonCreateASpot = (Button) findViewById(R.id.buttonCreateASpot);
        buttonCreateASpot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go to spots, add spot via intent.
                Intent intent = new Intent(mContext, Spots.class);
                // The dialog itself stays open while the spots screen runs.
                intent.putExtra("addspot", true);
                mContext.startActivity(intent);
            }
        });

        initListView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A dialog closed before the fix came waits for one again when it shows again.
        if (mStopped && mNearbySpotsAdapter.getLocation() == null) {
            mLocationRetriever.start();
        }
        mStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing the dialog, or leaving its screen, stops waiting for a fix.
        mLocationRetriever.stop();
        mStopped = true;
    }

    private void initListView() {
        mNearbySpotsAdapter = new NearbySpotAdapter();
        mMySpotsAdapter = new MySpotsAdapter();
        // The nearby list is the one shown first.
        setAdapter(true);
    }

    /**
     * Scroll listener, click listener and adapter are switched together so paging, taps and rows
     * all come from the same list; leaving one on the other adapter would load pages or report
     * clicks for the hidden list.
     */
    private void setAdapter(boolean nearby) {
        if (nearby) {
            mListView.setOnScrollListener(mNearbySpotsAdapter);
            mListView.setOnItemClickListener(mNearbySpotsAdapter);
            mListView.setAdapter(mNearbySpotsAdapter);
        } else {
            mListView.setOnScrollListener(mMySpotsAdapter);
            mListView.setOnItemClickListener(mMySpotsAdapter);
            mListView.setAdapter(mMySpotsAdapter);
        }
    }

    private abstract class SpotBaseAdapter extends PaginatedAdapter<Spot> {

        public SpotBaseAdapter() {
            super(mContext, R.layout.listitem_spots_select_dialog);
        }

        @Override
        protected boolean needsGps() {
            // Both lists report needing a location, as both queries send the current coordinates.
            return true;
        }

        @Override
        public View setMainView(final int position, final View inflatedView, final ViewGroup parent,
                final Spot data) {
            TextView textName = (TextView) inflatedView.findViewById(R.id.textName);
            textName.setText(data.Name);

            TextView textDistance = (TextView) inflatedView.findViewById(R.id.textDistance);
            // Measured from the adapter's current location; for example 3.46 miles becomes "3.5
            // mi", and because %.1f follows the default locale the separator may print as a comma.
            float distanceInMiles = data.distanceInMilesFrom(getLocation());
            String formattedDistance = String.format("%.1f mi", distanceInMiles);
            textDistance.setText(formattedDistance);

            return inflatedView;
        }

        @Override
        protected int getLoadingLayout() {
            return R.layout.loading_layout_dialog;
        }

        @Override
        public void onItemClick(final int position, final Spot data) {
            // Only the display name and id go to the caller; dismissing the dialog is left to the
            // listener.
            mOnSpotSelectedListener.onSpotSelected(data.Name, data.Spot_ID);
        }

    }

    private class NearbySpotAdapter extends SpotBaseAdapter {

        @Override
        public Paginated<Spot> downloadNextPage(final int nextPageNumber) throws Exception {
            // Requests page nextPageNumber of spots within radius 25 of the current fix, with
            // query parameters given as alternating name and value strings.
            return Downloader.download(
                    mContext,
                    new TypeReference<ResultSet<Spot>>() {
                    },
                    "Spots/GetSpots",
                    nextPageNumber,
                    0,
                    new String[] {
                            "CenterLAT", Double.toString(getLatitude()),
                            "CenterLON", Double.toString(getLongitude()),
                            "Radius", "25" });
        }

    }

    private class MySpotsAdapter extends SpotBaseAdapter {

        @Override
        public Paginated<Spot> downloadNextPage(final int nextPageNumber) throws Exception {
            // Same shape as the nearby query but against the member's spots, with an extra true
            // flag, coordinates named Lat and Lon, and a fixed SortBy value.
            return Downloader.download(mContext, new TypeReference<ResultSet<Spot>>() {
            }, "Spots/GetSpotsByMember", nextPageNumber, 0, true, new String[] {
                    "Lat", Double.toString(getLatitude()),
                    "Lon", Double.toString(getLongitude()),
                    "SortBy", "5" });
        }

    }
}
