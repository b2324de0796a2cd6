/*
 * Shows a paginator as a horizontal thumbnail strip above a full-size ImageSwitcher. The paginator
 * comes from the previous instance across configuration changes, otherwise from the application's
 * one-shot handoff. Thumbnails load through the shared CachedImageDownloader. Tapping a thumbnail,
 * or the start position from the intent, streams that item's full image from its URL into the
 * switcher, with a placeholder on failure.
 */
package com.evnolin.android;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.paginator.GalleryViewable;
import com.evnolin.android.paginator.Paginated;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.paginator.Paginator;
import com.evnolin.android.utils.CachedImageDownloader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Full-screen viewer for a paginator handed over by EvnolinApplication.startGallery. The Gallery
 * shows thumbnails and drives the ImageSwitcher. Tapping or opening at a position loads that
 * item's full image.
 */
public class GalleryViewer extends Activity implements ViewSwitcher.ViewFactory {

  private Paginator<? extends GalleryViewable> mPaginator;
  /**
   * Found by the same id as mSwitcher, so both fields refer to one view.
   */
  private ImageSwitcher imageSwitcher;
  private CachedImageDownloader mImageDownloader;
  private Activity mActivity;
  private DataLoggerClient mDataLogger;
  private ImageSwitcherAdapter mAdapter;
  private ImageSwitcher mSwitcher;
  private Gallery gallery;
  public static final String KEY_SCROLL_TO = "scroll_to";
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mActivity = this;
    EvnolinApplication theApp = (EvnolinApplication) getApplication();
    mImageDownloader = theApp.getImageDownloader();
    mDataLogger = theApp.getDataLogger();
    // getPaginator clears the application's copy, so this activity becomes the only holder. A
    // second call would return null, so a viewer made anew (e.g. on rotation) keeps the old one's.
    mPaginator = (Paginator<? extends GalleryViewable>) getLastNonConfigurationInstance();
    if(mPaginator == null){
      mPaginator = theApp.getPaginator();
    }
    requestWindowFeature(Window.FEATURE_NO_TITLE);  
    // The raw cast lets the wildcard paginator fit the adapter's Paginator<GalleryViewable>
    // parameter.
    mAdapter = new ImageSwitcherAdapter((Paginator) mPaginator);
    setContentView(R.layout.imageswitcher);
    mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
    // The switcher calls makeView to build the child ImageViews it alternates between.
    mSwitcher.setFactory(this);
    mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, 
            android.R.anim.fade_in));
    mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, 
            android.R.anim.fade_out));
    gallery = (Gallery) findViewById(R.id.switcher_gallery);
    gallery.setAdapter(mAdapter);
    imageSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
    imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(mActivity,
            android.R.anim.fade_in));
    imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(mActivity,
            android.R.anim.fade_out));
    gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        loadImage(position);          
      }

    });
    // Position 1 is used when the intent carries no KEY_SCROLL_TO.
    int scrollTo = 1;
    if(getIntent()!=null){
      Bundle extras = getIntent().getExtras();
      if(extras.containsKey(KEY_SCROLL_TO)){
        scrollTo = extras.getInt(KEY_SCROLL_TO);
      }
    }
    scrollTo(scrollTo);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return mPaginator;
  }

  private void scrollTo(int position){
    // Selects the thumbnail with animation, then loads that position's full image.
    gallery.setSelection(position, true);
    loadImage(position);
  }
  
  private void loadImage(int position){
    // Out-of-range positions do nothing, so the default 1 on a one-item paginator shows no image.
    if(position < mPaginator.size()){
      try {
        // The item's full-size image is read straight from its URL stream, and "steam" is only the
        // source name given to the drawable.
        imageSwitcher.setImageDrawable(Drawable.createFromStream(
            new URL(mPaginator.get(position).getFullUri(GalleryViewer.this)).openConnection().getInputStream(), 
            "steam"));
      }  catch (MalformedURLException e) {
        // A bad URL and a failed read both fall back to the noheadshot image.
        imageSwitcher.setImageResource(R.drawable.noheadshot);
        e.printStackTrace();
      } catch (IOException e) {
        imageSwitcher.setImageResource(R.drawable.noheadshot);
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Each switcher child fills the frame, and FIT_CENTER keeps the image's aspect ratio.
   */
  public View makeView() {
    ImageView i = new ImageView(mActivity);
    i.setBackgroundResource(R.color.evnolin_background);
    i.setScaleType(ImageView.ScaleType.FIT_CENTER);
    i.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT)); 
    return i;
  }
  
  private class ImageSwitcherAdapter extends PaginatedAdapter<GalleryViewable>{

    public ImageSwitcherAdapter(Paginator<GalleryViewable> paginator) {
      super(GalleryViewer.this, R.layout.gridview_item_photo, paginator);
    }

    @Override
    public void onItemClick(int position, GalleryViewable data) {

    }

    @Override
    protected int getLoadingLayout() {
      return R.layout.paginator_loading_small_white;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Reaching the fourth-from-last item calls the base onScroll with a 4-item window at the
      // end. With 20 items, position 16 passes (16, 4, 20), so first plus visible equals the
      // total.
      if(position == (GalleryViewer.this.mPaginator.size()-4)){
        onScroll(null, position, 4, GalleryViewer.this.mPaginator.size());
      }
      return super.getView(position, convertView, parent);
    }

    @Override
    public Paginated<GalleryViewable> downloadNextPage(int nextPage)
            throws Exception {
      return null;
    }

    @Override
    public View setMainView(int position, View inflatedView, ViewGroup parent,
            GalleryViewable data) {
      // The thumbnail is fetched by position from the paginator into the row's ImageView through
      // the shared cache, and the data argument is not used.
      mImageDownloader.download(GalleryViewer.this.mPaginator.get(position).getThumbUri(mActivity), 
          (ImageView) inflatedView);
      return inflatedView;
    }
    
    
    
  }
  
}
