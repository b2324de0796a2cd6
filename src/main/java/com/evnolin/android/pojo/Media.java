/*
 * Media record whose relative paths are turned into full image addresses for gallery display. Both
 * getters build on the image_asset_prefix resource string.
 */
package com.evnolin.android.pojo;

import android.content.Context;

import com.evnolin.android.R;
import com.evnolin.android.paginator.GalleryViewable;
import com.evnolin.android.utils.Utils;

public class Media implements GalleryViewable{
	public String Media_ID;
	public String ThumbnailURI; //2013\/0827\/SPOT-THUMB-FRONT.jpg",
	public String URI;//2013\/0827\/SPOT-THUMB-FRONT.jpg"
	
	public String toString(){
		return "Media [Media_ID=" + Media_ID + ", ThumbnailURI=" + ThumbnailURI + ", URI=" + URI + "]";
	}

	@Override
	public String getFullUri(Context context) {
		// The last argument is false for the full image and true for the thumbnail.
		return Utils.buildUri(context, R.string.image_asset_prefix, URI, false);
	}

	@Override
	public String getThumbUri(Context context) {
		return Utils.buildUri(context, R.string.image_asset_prefix, ThumbnailURI, true);
	}
}
