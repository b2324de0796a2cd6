/*
 * Creates the app's shared data logger, image downloader and recorder client, and exposes them to
 * activities. It also hands a paginator to GalleryViewer through a one-shot field, clears the
 * image cache on low memory and disconnects both clients on termination.
 */
package com.evnolin.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.RecorderClient;
import com.evnolin.android.paginator.GalleryViewable;
import com.evnolin.android.paginator.Paginator;
import com.evnolin.android.utils.CachedImageDownloader;

public class EvnolinApplication extends Application {

  private DataLoggerClient mDataLogger;
  private RecorderClient recorder;
  private Paginator<? extends GalleryViewable> mPaginator;
  private CachedImageDownloader mImageDownloader;
  
  @Override
  public void onCreate() {
    // Created first because the image downloader is built on top of it, with the loading drawable
    // as its placeholder.
    mDataLogger = new DataLoggerClient(getApplicationContext());
    mImageDownloader = new CachedImageDownloader(mDataLogger, BitmapFactory.decodeResource(getResources(),
            R.drawable.loading));
    recorder = new RecorderClient(getApplicationContext());
    super.onCreate();
  }
  
  public void startGallery(Activity activity, int scrollTo, Paginator<? extends GalleryViewable> paginator){
    // The paginator travels through this field rather than through the intent, and GalleryViewer
    // collects it with getPaginator.
    mPaginator = paginator;
    Intent intent = new Intent(activity, GalleryViewer.class);
    intent.putExtra(GalleryViewer.KEY_SCROLL_TO, scrollTo);
    activity.startActivity(intent);
  }
  
  /** getPaginator
   * <p/> 
   * Description: Retrieves the current stored pagination and clears it <br/> 
   * 	
   * @return {@link Paginator} - The currently stored (and now cleared) paginator 
   */ 
  public Paginator<? extends GalleryViewable> getPaginator(){
    Paginator<? extends GalleryViewable> paginator = mPaginator;
    mPaginator = null;
    return paginator;
  }
  
  @Override
  public void onLowMemory() {
    super.onLowMemory();
    // Frees the shared image cache, so later downloads refetch their images.
    mImageDownloader.clearCache();
  }
  
	@Override
	public void onTerminate() {
	  // Both clients are disconnected with the same application context they were built with.
	  recorder.disconnect(getApplicationContext());
	  mDataLogger.disconnect(getApplicationContext());
		super.onTerminate();
	}
	
	public final DataLoggerClient getDataLogger(){
	  return mDataLogger;
	}

	public final RecorderClient getRecorder(){
	  return recorder;
	}
	public CachedImageDownloader getImageDownloader() {
	  return mImageDownloader;
	}
}
