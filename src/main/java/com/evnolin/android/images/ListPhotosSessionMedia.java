/*
 * Builds session media image URLs for a list of media ids, using the media prefix resource and
 * adding no .jpg suffix to each id before size parameters are added.
 */
package com.evnolin.android.images;

import android.content.Context;
import android.util.Log;

import com.evnolin.android.R;

import java.util.ArrayList;

public class ListPhotosSessionMedia extends ImageUriListTemplate {
  private static String TAG = ListPhotosSessionMedia.class.getSimpleName();

  public ListPhotosSessionMedia(Context context, ArrayList<String> mediaIds) {
    super(context, mediaIds);
    Log.d(TAG, "constructor");
  }

  @Override
  public int getPrefixStringId() {
    return R.string.media_prefix;
  }

  @Override
  public boolean needsJpgSuffix() {
    return false;
  }
}
