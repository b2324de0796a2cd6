/*
 * Shows up to six photo thumbnails for one item as a single row inside a larger list, with the
 * count, view-type and view methods an adapter has. A paginator fetches media pages through the
 * download callback, and its change callback makes the owning adapter redraw. getCount turns the
 * paginator's contents into zero or one row, and setStartPosition places that row at a list
 * position that contains and getView measure against.
 */
package com.evnolin.android.ui.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.paginator.DataChangeNotifier;
import com.evnolin.android.paginator.PageTurner;
import com.evnolin.android.paginator.Paginated;
import com.evnolin.android.paginator.Paginator;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.Media;
import com.evnolin.android.pojo.ResultSet;
import com.evnolin.android.utils.CachedImageDownloader;
import com.evnolin.android.utils.Utils;

import org.codehaus.jackson.type.TypeReference;

public class PhotoStrip {
	public static final int VIEW_TYPE=14;
	private int mStartPosition;
	private BaseAdapter mAdapter;
	private Paginator<Media> mPhotoPaginator;
	private Activity mActivity;
	private String mApiMethod;
	private String mGuid;
	private GuidParameter mGuidParameter;
	private LayoutInflater mInflater;
    private CachedImageDownloader mImageDownloader;

	public PhotoStrip(BaseAdapter adapter, Activity activity, String guid, GuidParameter guidParameterName, String apiMethod) {
		super();
		mAdapter = adapter;
		mActivity = activity;
		mGuid = guid;
		mGuidParameter = guidParameterName;
		mApiMethod = apiMethod;
		mInflater = LayoutInflater.from(activity);
		EvnolinApplication app = (EvnolinApplication) mActivity.getApplication();
		mImageDownloader = app.getImageDownloader();
		// Each page request names the API method and the page number, and sends the guid under the
		// parameter name from mGuidParameter along with a fixed media-type pair.
		mPhotoPaginator = new Paginator<Media>(
				new PageTurner<Media>() {
					public Paginated<Media> downloadNextPage(int nextPageNumber) throws Exception {
						TypeReference<ResultSet<Media>> typeRefResultSet = new TypeReference<ResultSet<Media>>() { };
						return Downloader.download(
								mActivity,
								typeRefResultSet,
								mApiMethod,
								nextPageNumber,
								0,
								new String[] {mGuidParameter.getParamString(), mGuid, "MediaType", "0"});
					}
				},
				new DataChangeNotifier() {
					public void onDataChanged() {
						// getCount depends on the paginator size, so redrawing the owning list
						// lets the strip row appear once photos arrive.
						mAdapter.notifyDataSetChanged();
					}
				});
	}
	
	public boolean isEmpty() {
		return mPhotoPaginator.size() == 0;
	}
	
    public void fillView(View viewToFill) {
  	  ViewGroup group = (ViewGroup)viewToFill;
  	  // The view may be a recycled one that still holds thumbnails, so its old children are
  	  // removed before new ones are added.
  	  group.removeAllViews();

  	  // Ten loaded photos give six thumbnails, two give two, and none gives an empty row.
  	  int num = Math.min(6, mPhotoPaginator.size());
  	  for(int i=0; i<num; i++) {
  		  LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  		  lp.setMargins(8, 6, 3, 12);
  		  ImageView iv = new ImageView(mActivity);
  		  iv.setLayoutParams(lp);
  		  Media media = mPhotoPaginator.get(i);

  		  String mediaUri = Utils.buildUri(mActivity, R.string.image_asset_prefix, media.ThumbnailURI, R.string.size_thumb);
  		  mImageDownloader.download(mediaUri, iv);
  		  group.addView(iv);
  	  }
    }
    
	public int getItemViewType() {
		return VIEW_TYPE;
	}
	
	public void refresh() {
		// The reset comes first and a page is then requested; the strip shows the result once the
		// change callback fires.
		mPhotoPaginator.reset();
		mPhotoPaginator.downloadNextPage();
	}

	private int normalizePosition(int position) {
		return position-mStartPosition;
	}
	/**
	 * True when the position minus the start is under getCount: with the row at 5, position 5
	 * gives 0 and true, and position 6 gives 1 and false.
	 */
	public boolean contains(int position) {
		int val = normalizePosition(position);
		return getCount() > val;
	}

	public int getItemViewType(int position) {
		return VIEW_TYPE;
	}

	public int getCount() {
		return (mPhotoPaginator.size() > 0) ? 1 : 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Outside this row the given view comes back unchanged, possibly null.
		if(contains(position)) {
	        if (convertView == null)
	            convertView = mInflater.inflate(R.layout.listitem_photo_strip, parent, false);
	        fillView(convertView);
		}
        return convertView;
    }
    
    public int setStartPosition(int startPosition) {
    	mStartPosition = startPosition;
    	// Returns the position after this row: start 5 gives 6 with photos and 5 without, so an
    	// empty strip takes no place.
    	return mStartPosition + getCount();
    }
}
