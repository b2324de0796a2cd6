/*
 * Makes per-id headshot image URLs from the headshot prefix resource, with .jpg appended to each
 * id.
 */
package com.evnolin.android.images;

import android.content.Context;

import com.evnolin.android.R;

public class UriHeadshotPhotos extends UriTemplate {

  public UriHeadshotPhotos(Context context) {
    super(context);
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
