/*
 * Builds headshot image URLs for a list of media ids, using the headshot prefix resource and
 * appending .jpg to each id before thumbnail or full-size parameters are added.
 */
package com.evnolin.android.images;

import android.content.Context;
import android.util.Log;

import com.evnolin.android.R;

import java.util.ArrayList;

public class ListPhotosHeadshot extends ImageUriListTemplate {
  private static String TAG = ListPhotosHeadshot.class.getSimpleName();

  public ListPhotosHeadshot(Context context, ArrayList<String> mediaIds) {
    super(context, mediaIds);
    Log.d(TAG, "constructor");
  }

  @Override
  public int getPrefixStringId() {
    return R.string.headshot_prefix;
  }

  @Override
  public boolean needsJpgSuffix() {
    return true;
  }
}
