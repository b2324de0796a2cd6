/*
 * Builds an image URL for one media id at a time: prefix plus id plus an optional .jpg, then
 * either crop and thumbnail size or the full size as query parameters. Prefix and size strings are
 * read once from resources in the constructor; subclasses pick the prefix and the suffix.
 */
package com.evnolin.android.images;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.evnolin.android.R;

public abstract class UriTemplate {
  private String mPrefix;

  private String mSizeThumb;

  private String mSizeFull;

  private static final String TAG = UriTemplate.class.getSimpleName();

  /**
   * Calls the overridable getters while the superclass is still being constructed, so overrides
   * must not rely on subclass fields.
   */
  public UriTemplate(Context context) {
    getStringReferences(context);
  }

  private String getWithoutParameters(String mediaId) {
    StringBuilder uri = new StringBuilder(mPrefix);
    uri.append(mediaId);
    uri.append(needsJpgSuffix() ? ".jpg" : "");
    Log.d(TAG, "Raw: " + uri);
    return uri.toString();
  }

  public String getThumb(String mediaId) {
    Uri.Builder builder = new Uri.Builder();
    builder.encodedPath(this.getWithoutParameters(mediaId));
    builder.appendQueryParameter("crop", "true");
    builder.appendQueryParameter("size", mSizeThumb);
    Log.d(TAG, "thumb: " + builder);
    return builder.toString();
  }

  public String getFullSized(String mediaId) {
    Uri.Builder builder = new Uri.Builder();
    builder.encodedPath(this.getWithoutParameters(mediaId));
    // No crop parameter here, unlike getThumb, so only the size is sent.
    builder.appendQueryParameter("size", mSizeFull);
    return builder.toString();
  }

  private void getStringReferences(Context context) {
    mPrefix = context.getString(getPrefixStringId());
    mSizeThumb = context.getString(getThumbSizeStringId());
    mSizeFull = context.getString(getFullSizeStringId());
  }

  public abstract int getPrefixStringId();

  public abstract boolean needsJpgSuffix();

  protected int getThumbSizeStringId() {
    return R.string.size_thumb;
  }

  protected int getFullSizeStringId() {
    return R.string.size_full;
  }
}
