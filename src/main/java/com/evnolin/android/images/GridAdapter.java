/*
 * Backs a grid of images whose URL list is fetched on a background thread, which the constructor
 * starts. Until the list arrives getCount is zero; when it does, the adapter stores it, redraws
 * the grid and calls the owner's completion callback.
 */
package com.evnolin.android.images;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.utils.CachedImageDownloader;

import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {
  /**
   * Supplied by the owner: downloadUrls runs on a background thread, and onLoadingComplete runs on
   * the UI thread after the list is in place.
   */
  public interface DownloadUrlsAction {
    ArrayList<String> downloadUrls();

    void onLoadingComplete();
  }

  private ArrayList<String> urls;
  private Activity activity;
  private DownloadUrlsAction downloadAction;
  private CachedImageDownloader imageDownloader;
  private DataLoggerClient dataLogger;

  public GridAdapter(Activity activity, DownloadUrlsAction downloadAction) {
    this.activity = activity;
    this.downloadAction = downloadAction;
    EvnolinApplication app = (EvnolinApplication) activity.getApplication();
    this.imageDownloader = app.getImageDownloader();
    this.dataLogger = app.getDataLogger();
    new DownloadUrlsTask().execute();
  }

  @Override
  public Object getItem(int arg0) {
    return null;
  }

  @Override
  public long getItemId(int arg0) {
    return 0;
  }

  @Override
  public int getCount() {
    // Zero while urls is null, both before the fetch finishes and after a fetch that threw.
    return urls == null ? 0 : urls.size();
  }

  @Override
  public View getView(int arg0, View arg1, ViewGroup arg2) {
    View view = arg1;
    ImageView image;
    // A recycled cell is reused as it is and only gets a new download; otherwise a fresh ImageView
    // is created.
    if (view == null) {
      image = new ImageView(activity.getApplicationContext());
      view = image;
    } else {
      image = (ImageView) view;
    }
    imageDownloader.download(this.urls.get(arg0), image);
    return view;
  }

  public class DownloadUrlsTask extends AsyncTask<Void, Void, ArrayList<String>> {

    @Override
    protected ArrayList<String> doInBackground(Void... arg0) {
      ArrayList<String> downloadedUrls = null;
      try {
        downloadedUrls = downloadAction.downloadUrls();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return downloadedUrls;
    }

    @Override
    protected void onPostExecute(ArrayList<String> urls) {
      // If downloadUrls threw, urls is null here, the grid stays empty and onLoadingComplete is
      // still called.
      GridAdapter.this.urls = urls;
      GridAdapter.this.notifyDataSetChanged();
      GridAdapter.this.downloadAction.onLoadingComplete();
    }
  }
}
