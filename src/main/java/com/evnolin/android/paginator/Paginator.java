/*
 * Holds records downloaded page by page through a PageTurner and decides when to fetch the next
 * page. downloadNextPage starts an AsyncTask that asks the PageTurner for page nextPageToDownload
 * off the main thread; the first page's response sets the page count, total records and page size,
 * and each successful page is appended and advances the counter. Observers are notified when a
 * download starts and again when it ends, whether it succeeded or failed. onScroll requests the
 * next page once the visible range reaches the end of the records, unless the last attempt failed,
 * and reset returns everything to page 1.
 */
package com.evnolin.android.paginator;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("unused")
public class Paginator<T> implements AbsListView.OnScrollListener {

    private static final String TAG = Paginator.class.getSimpleName();

    /**
     * The number of records sent per page from the server.
     */
    private int resultsPerPage;

    /**
     * Whether or not a download is in progress.
     */
    private boolean downloadInProgress = false;

    /**
     * Set when the last download threw; it stops scroll-triggered downloads until downloadNextPage
     * is called directly, which clears it.
     */
    private boolean hasServerFailure = false;

    /**
     * The number of items left to download.
     */
    private int numItemsLeftToDownload;


    /**
     * List of notifiables, which will be notified when data is downloaded.
     */
    private final ArrayList<DataChangeNotifier> changeObservers;


    /**
     * Told the totals after page 1 arrives; may be null, in which case nothing is reported.
     */
    private OnTotalRecordsRetrievedListener mOnTotalRecordsRetrievedListener;

    /**
     * Drawable resource for empty.
     */
    private int mEmptyDrawableId;


    /**
     * The next page to download from
     * the server.
     */
    private int nextPageToDownload;

    /**
     * Number of pages left to download.
     */
    private int numPagesLeftToDownload = Integer.MAX_VALUE;

    /**
     * How to grab the next page from the server.
     */
    private PageTurner<T> pageTurner;

    /**
     * The records.
     */
    private ArrayList<T> records;

    /**
     * The download last started.
     */
    private NextPageDownloader nextPageDownloader;

    /**
     * Starts at page 1 with the given observer registered first.
     */
    public Paginator(PageTurner<T> pageTurner, DataChangeNotifier downloadProgressListener) {
        this.pageTurner = pageTurner;
        changeObservers = new ArrayList<>();
        changeObservers.add(downloadProgressListener);
        records = new ArrayList<>();
        nextPageToDownload = 1;
    }

    /**
     * Sets the listener that is told the total number of records
     * once the first page has been downloaded.
     * @param onTotalRecordsRetrievedListener - notifies when the total number of records is known.
     */
    public void setOnTotalRecordsRetrievedListener(OnTotalRecordsRetrievedListener onTotalRecordsRetrievedListener, int drawableId) {
        mOnTotalRecordsRetrievedListener = onTotalRecordsRetrievedListener;
        mEmptyDrawableId = drawableId;
    }


    /**
     * A notifier added twice is kept twice and called twice; removeObserver drops one occurrence.
     */
    public void registerObserver(DataChangeNotifier dataChangeNotifier) {
        changeObservers.add(dataChangeNotifier);
    }

    public void removeObserver(DataChangeNotifier dataChangeNotifier) {
        changeObservers.remove(dataChangeNotifier);
    }

    /**
     * Runs on the main thread from onPostExecute; with 45 total records and 20 per page, the items
     * left go 45 → 25 → 5 → 0, the last step clamped from -15.
     */
    private void addPage(Collection<T> page) {
        records.addAll(page);
        nextPageToDownload++;

        // Decrement number of items left to download
        numItemsLeftToDownload = Math.max(0, numItemsLeftToDownload - resultsPerPage);
        // Counts down the totalPages value from page one; with 3 pages it reaches 0 after the
        // third, making isFullyDownloaded true.
        numPagesLeftToDownload--;
        Log.d(TAG, "Add page:");
        for (T record : page) {
            Log.d(TAG, "added " + record);
        }
    }

    /**
     * Before the first page arrives the count is Integer.MAX_VALUE, so this is false; a reported
     * total of 0 pages gives -1 after page one, which still counts as done.
     */
    public boolean isFullyDownloaded() {
        return numPagesLeftToDownload <= 0;
    }

    public boolean isLoading() {
        return downloadInProgress;
    }

    public boolean hasServerFailure() {
        return hasServerFailure;
    }

    public int getNumItemsLeftToDownload() {
        return numItemsLeftToDownload;
    }

    public int size() {
        return records.size();
    }


    /**
     * Starts at most one download at a time and does nothing once the last page has been added.
     */
    public synchronized void downloadNextPage() {
        Log.d(TAG, "numPagesLeftToDownload: " + numPagesLeftToDownload);
        if (!isFullyDownloaded() && !downloadInProgress) {
            Log.d(TAG, "starting download...");
            // Clearing the failure flag here is what lets the retry button and later scrolling
            // resume.
            hasServerFailure = false;
            downloadInProgress = true;
            nextPageDownloader = new NextPageDownloader();
            // AsyncTask.execute must be called on the main thread; onPreExecute runs before this
            // returns.
            nextPageDownloader.execute();
        } else if (downloadInProgress) {
            Log.d(TAG, "Download already in progress");
        } else {
            Log.d(TAG, "Download already complete");
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible position: first 15 with 6 visible gives 21, which is at least
        // 20 records, so the next page is requested.
        int lastVisibleItem = firstVisibleItem + visibleItemCount;
        // After a failure scrolling does not retry; only a direct downloadNextPage call clears the
        // flag.
        if (!hasServerFailure && lastVisibleItem >= size()) {
            downloadNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    /**
     * Returns the live list, so changes made through it show up in size and get.
     */
    public ArrayList<T> getArrayList() {
        return records;
    }

    public T get(int position) {
        return records.get(position);
    }

    /**
     * Observers are not notified here. A page still downloading is dropped when it arrives.
     */
    public void reset() {
        // cancel(false) lets a running doInBackground finish, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so that page is never added.
        if (nextPageDownloader != null) {
            nextPageDownloader.cancel(false);
        }
        nextPageToDownload = 1;
        records.clear();
        downloadInProgress = false;
        hasServerFailure = false;
        numPagesLeftToDownload = Integer.MAX_VALUE;
    }

    private class NextPageDownloader extends AsyncTask<Void, Void, Collection<T>> {

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "download started...");
            // downloadInProgress is already true, so observers redraw with the loading state.
            notifyDataChanged();
        }

        @Override
        protected Collection<T> doInBackground(Void... params) {
            Collection<T> results ;
            try {
                // Runs on a worker thread; nextPageToDownload is advanced only by addPage on the
                // main thread after this returns.
                Paginated<T> result = pageTurner.downloadNextPage(nextPageToDownload);

                // Only the first page's response sets the totals; later pages' values are ignored.
                if(nextPageToDownload==1) {
                    resultsPerPage = result.getResultsPerPage();
                    numPagesLeftToDownload = result.getTotalPages();
                    numItemsLeftToDownload = result.getTotalRecords();
                    Log.d(TAG, "got pages left: " + numPagesLeftToDownload);
                    Log.d(TAG, "got numItemsLeftToDownload " + numItemsLeftToDownload);
                    Log.d(TAG, "got resultsPerPage " + resultsPerPage);
                }
                results = result.getResults();
            } catch (Throwable e) {
                Log.w("debug", e);
                hasServerFailure = true;
                downloadInProgress = false;
                results = null;
            }
            return results;
        }

        @Override
        protected void onPostExecute(Collection<T> result) {
            if (result != null) {
                // nextPageToDownload is still 1 here because addPage has not run, and the
                // items-left count still equals the total records.
                if (nextPageToDownload==1 && mOnTotalRecordsRetrievedListener != null) {
                    mOnTotalRecordsRetrievedListener.onTotalRecordsRetrieved(numItemsLeftToDownload);
                    // The empty callback fires only when the total is 0 and a nonzero id was
                    // supplied.
                    if(numItemsLeftToDownload==0 && mEmptyDrawableId != 0) {
                        mOnTotalRecordsRetrievedListener.onTotalRecordsEmpty(mEmptyDrawableId);
                    }
                }
                addPage(result);
            }

            // Cleared for both outcomes so observers replace the loading row with the new records
            // or the error row.
            downloadInProgress = false;
            notifyDataChanged();
        }

        private void notifyDataChanged() {
            for (DataChangeNotifier observer : changeObservers) {
                observer.onDataChanged();
            }
        }
    }
}
