package com.evnolin.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evnolin.android.paginator.Paginated;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.Media;
import com.evnolin.android.pojo.ResultSet;
import com.evnolin.android.utils.CachedImageDownloader;
import com.evnolin.android.utils.Utils;

import org.codehaus.jackson.type.TypeReference;

public class PhotoAdapter extends PaginatedAdapter<Media>
{
	/*
	 * Paged grid of photo thumbnails; each page of Media is downloaded through the given API method.
	 * 
	 * Arguments:
	 * 		guid: unique id for the item the media is attached to.
	 * 
	 * 		guidParameterName: the name of the guid parameter for the api.
	 * 
	 * 		apiMethod: API method name to download media.
	 */
    private final Activity mActivity;
	private final String mGuid;
	private CachedImageDownloader mImageDownloader;
	private final String mApiMethod;
	private final GuidParameter mGuidParameter;
	
	public PhotoAdapter(Activity aActivity, GuidParameter guidParameterName, String guid, String apiMethod) 
	{
		super(aActivity, R.layout.gridview_item_photo);
		this.mActivity = aActivity;
		this.mGuidParameter = guidParameterName;
		this.mGuid = guid;
		this.mApiMethod = apiMethod;
		
        EvnolinApplication app = (EvnolinApplication)mActivity.getApplication();
		
		mImageDownloader = app.getImageDownloader();		
	}
	@Override
	public void onItemClick(int position, Media data) {
		EvnolinApplication app = (EvnolinApplication)mActivity.getApplication();
		app.startGallery(mActivity, position, getPaginator());
	}

	@Override
	public View setMainView(int position, View inflatedView, ViewGroup parent, Media data) 
	{
		final ImageView imageView = (ImageView) inflatedView;
		String uri = Utils.buildUri(mActivity, R.string.image_asset_prefix, data.ThumbnailURI, R.string.size_thumb);
		mImageDownloader.download(uri, imageView);
		return imageView;
	}
	@Override
	protected String getStringLoading() {
		return "Loading";
	}
	@Override
	protected String getStringWaitingForGps() {
		return "GPS...";
	}
	@Override
	public Paginated<Media> downloadNextPage(int nextPageNumber) throws Exception {
		final TypeReference<ResultSet<Media>> idListRef = new TypeReference<ResultSet<Media>>() {};
        return Downloader.download(
        		mActivity, idListRef, mApiMethod, nextPageNumber, 0, mGuidParameter.getParamString(), mGuid, "MediaType", "0");
	}
}
