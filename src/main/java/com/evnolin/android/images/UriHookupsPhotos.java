/*
 * Makes per-id image URLs from the prefix_hookups string resource, with .jpg appended to each id.
 */
package com.evnolin.android.images;

import android.content.Context;

import com.evnolin.android.R;

public class UriHookupsPhotos extends UriTemplate {

  public UriHookupsPhotos(Context context) {
    super(context);
  }

  @Override
  public int getPrefixStringId() {
    return R.string.prefix_hookups;
  }

  @Override
  public boolean needsJpgSuffix() {
    return true;
  }

}
