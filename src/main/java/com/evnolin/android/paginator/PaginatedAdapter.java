/*
 * A list adapter that shows the records held by a Paginator, plus one extra trailing row for the
 * loading or network-error state. Subclasses bind record rows in setMainView and, when the first
 * constructor is used, also serve as the PageTurner that fetches each page. Either constructor
 * registers an observer that calls notifyDataSetChanged whenever the Paginator starts or finishes
 * a download. Scroll events and startDownloading reach the Paginator only when canStartDownload
 * holds, so a subclass that needs GPS shows a waiting row until setGpsReady supplies a location.
 * Clicks on real records are routed to the abstract onItemClick(position, item).
 */
package com.evnolin.android.paginator;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnolin.android.R;

/**
 * A component that can fetch data from the server with pleasantries.
 *
 * @param <T> - the type of record
 */
@SuppressWarnings("unused")
public abstract class PaginatedAdapter<T> extends BaseAdapter implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PageTurner<T> {
    /**
     * View type ids returned by getItemViewType; they must stay within 0..2 because
     * getViewTypeCount reports 3 and ListView keeps recycled views per type.
     */
    private static final int VIEWTYPE_NETWORK_ERROR = 0;
    private static final int VIEWTYPE_NORMAL = 1;
    private static final int VIEWTYPE_LOADING = 2;
    private static final String TAG = PaginatedAdapter.class.getSimpleName();
    /**
     * Records currently downloaded.
     */
    private Paginator<T> mPaginator;
    /**
     * Most recent location.
     */
    private Location mLocation;


    /**
     * The layout inflater.
     */
    private LayoutInflater mInflater;

    /**
     * Whether or not the app is waiting for GPS.
     */
    private boolean mWaitingForGps = false;
    /**
     * Layout resource inflated for each normal record row.
     */
    private final int mainViewId;


    /**
     * Builds its own Paginator with this adapter as the PageTurner; needsGps is called here, so an
     * override must not rely on subclass fields, which are not yet initialized.
     */
    public PaginatedAdapter(Context context, int mainViewId) {
        // The stored inflater is built from the application context instead of the Activity.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        if (needsGps()) {
            mWaitingForGps = true;
        }
        mInflater = LayoutInflater.from(context);
        this.mainViewId = mainViewId;

        // The observer forwards every Paginator change, both download start and finish, to the
        // list.
        mPaginator = new Paginator<>(this, new DataChangeNotifier() {
            @Override
            public void onDataChanged() {
                notifyDataSetChanged();
            }
        });


    }

    /**
     * Uses an existing Paginator, which downloads through whatever PageTurner it was built with;
     * this observer is added alongside any already registered.
     */
    public PaginatedAdapter(Context context, int mainViewId, Paginator<T> paginator) {
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        if (needsGps()) {
            mWaitingForGps = true;
        }
        mInflater = LayoutInflater.from(context);
        this.mainViewId = mainViewId;

        paginator.registerObserver(new DataChangeNotifier() {
            @Override
            public void onDataChanged() {
                notifyDataSetChanged();
            }
        });

        mPaginator = paginator;


    }

    public Paginator<T> getPaginator() {
        return mPaginator;
    }

    /**
     * True while waiting for GPS or while a page download runs; this decides whether getCount adds
     * the trailing row.
     */
    private boolean isLoading() {
        return mWaitingForGps || mPaginator.isLoading();
    }

    @Override
    public int getItemViewType(int position) {
        Log.d(TAG, "loading? " + isLoading());
        // Position equal to the record count is the trailing row: error if the last download
        // failed, otherwise loading; with 20 records, positions 0–19 are normal and 20 is the
        // extra row.
        return position == mPaginator.size() ? mPaginator.hasServerFailure() ? VIEWTYPE_NETWORK_ERROR : VIEWTYPE_LOADING : VIEWTYPE_NORMAL;
    }

    @Override
    public int getCount() {
        // With 20 records and a download running this returns 21; while waiting for GPS with no
        // records it returns 1, and that single row shows the GPS waiting text.
        return (isLoading() || mPaginator.hasServerFailure()) ? mPaginator.size() + 1 : mPaginator.size();
    }

    /**
     * Explicit trigger for the first page; it does nothing while waiting for GPS or when
     * readyToDownload returns false.
     */
    public void startDownloading() {
        if (canStartDownload()) {
            mPaginator.downloadNextPage();
        }
    }

    @Override
    public Object getItem(int position) {
        // There is no record at the trailing position, so ArrayList.get throws there.
        return mPaginator.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three VIEWTYPE constants.
        return 3;
    }

    private View inflateMainView(ViewGroup parent) {
        return mInflater.inflate(mainViewId, parent, false);
    }

    /**
     * Can be overridden.
     */
    protected int getLoadingLayout() {
        return R.layout.paginator_loading;
    }

    private View inflateLoadingView(ViewGroup parent) {
        return mInflater.inflate(getLoadingLayout(), parent, false);
    }


    private View inflateErrorView(ViewGroup parent) {
        View v = mInflater.inflate(R.layout.paginator_error, parent, false);
        // Retry calls the Paginator directly, skipping canStartDownload; downloadNextPage clears
        // the failure flag first.
        v.findViewById(R.id.buttonRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaginatedAdapter.this.mPaginator.downloadNextPage();
            }
        });
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView only returns a recycled view of the same type, so a non-null convertView
        // already has the matching layout.
        switch (getItemViewType(position)) {
            case VIEWTYPE_NETWORK_ERROR:
                if (convertView == null) {
                    convertView = inflateErrorView(parent);
                }
                // Error rows need no per-position binding.
                break;
            case VIEWTYPE_NORMAL:
                if (convertView == null) {
                    convertView = inflateMainView(parent);
                }
                // Recycled record rows are rebound every time; the return value of setMainView is
                // ignored, so it must update convertView itself.
                setMainView(position, convertView, parent, mPaginator.get(position));
                break;
            case VIEWTYPE_LOADING:
                if (convertView == null) {
                    convertView = inflateLoadingView(parent);
                }
                // The text is set each time because the GPS state can change between calls.
                setLoadingView(convertView, parent);
                break;
        }

        return convertView;
    }


    /*
    ** Sets the main (not loading) data for the row.
     */
    abstract public View setMainView(int position, View convertView, ViewGroup parent, T record);

    /**
     * Called only for positions that hold a record; the AdapterView overload filters out the
     * trailing row.
     */
    abstract public void onItemClick(int position, T item);

    /**
     * Resource id reported when no records are found; 0 for none.
     */
    protected int getEmptyLayoutId() {
        // Passed to the Paginator by setOnTotalRecordsRetrievedListener; 0 suppresses the
        // onTotalRecordsEmpty call.
        return 0;
    }

    private void setLoadingView(View convertView, ViewGroup parent) {
        // A custom loading layout may lack this view, in which case no text is set.
        TextView textLoading = (TextView) convertView.findViewById(R.id.textLoading);
        if (textLoading != null) {
            if (mWaitingForGps) {
                textLoading.setText(getStringWaitingForGps());
            } else {
                textLoading.setText(getStringLoading());
            }
        }
    }


    protected String getStringLoading() {
        return "Loading...";
    }

    protected String getStringWaitingForGps() {
        return "Waiting for GPS...";
    }


    /**
     * Read only in the constructors; true blocks every download until setGpsReady is called.
     */
    protected boolean needsGps() {
        return false;
    }


    /**
     * Clears the GPS wait and redraws, but starts no download itself; the next scroll or
     * startDownloading does that.
     */
    public void setGpsReady(Location l) {
        mLocation = l;
        mWaitingForGps = false;
        notifyDataSetChanged();
    }

    /**
     * Sets the listener that is told the total number of records
     * once the first page has been downloaded.
     *
     * @param onTotalRecordsRetrievedListener - notifies when the total number of returned records are known.
     */
    public void setOnTotalRecordsRetrievedListener(OnTotalRecordsRetrievedListener onTotalRecordsRetrievedListener) {
        // getEmptyLayoutId is read at this call, so its value at that moment is the one the
        // Paginator keeps.
        mPaginator.setOnTotalRecordsRetrievedListener(onTotalRecordsRetrievedListener, getEmptyLayoutId());
    }

    public Location getLocation() {
        return mLocation;
    }

    /**
     * Valid only after setGpsReady has stored a non-null Location.
     */
    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }


    /**
     * Hook for subclasses to hold back downloads until they have what a request needs.
     */
    protected boolean readyToDownload() {
        return true;
    }

    private boolean canStartDownload() {
        return !mWaitingForGps && readyToDownload();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scroll-triggered loading is gated the same way as startDownloading.
        if (canStartDownload()) {
            mPaginator.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mPaginator.onScrollStateChanged(view, scrollState);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click on the trailing loading or error row, whose position equals the record count, is
        // ignored.
        if (position < mPaginator.size()) {
            onItemClick(position, mPaginator.get(position));
        }
    }

}
