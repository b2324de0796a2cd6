/*
 * Turns a collection of media ids into image URLs, built once in the constructor as prefix plus id
 * plus an optional .jpg. They are extended on request with query parameters for a cropped
 * thumbnail or a full-size image. Subclasses choose the prefix resource and the suffix; the size
 * values come from string resources read through the given context.
 */
package com.evnolin.android.images;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.evnolin.android.R;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ImageUriListTemplate {
  private String mPrefix;

  private String mSizeThumb;

  private String mSizeFull;

  private ArrayList<String> mUris;

  private static final String TAG = ImageUriListTemplate.class.getSimpleName();

  /**
   * getStringReferences calls the overridable getters during construction, before subclass fields
   * are set, so overrides must return values that do not depend on them.
   */
  public ImageUriListTemplate(Context context, Collection<String> mediaIds) {
    getStringReferences(context);
    mUris = new ArrayList<String>();
    // build uri without querystring parameters
    for (String mediaId : mediaIds) {
      StringBuilder uri = new StringBuilder(mPrefix);
      uri.append(mediaId);
      uri.append(needsJpgSuffix() ? ".jpg" : "");
      mUris.add(uri.toString());
      Log.d(TAG, "Raw: " + uri);
    }
  }

  /**
   * Example: prefix P/ and id 7 with the suffix give P/7.jpg?crop=true&size= followed by the
   * thumbnail size string; an index outside 0 to size() minus 1 throws from the list.
   */
  public String getThumb(int index) {
    Uri.Builder builder = new Uri.Builder();
    builder.encodedPath(mUris.get(index));
    builder.appendQueryParameter("crop", "true");
    builder.appendQueryParameter("size", mSizeThumb);
    Log.d(TAG, "thumb: " + builder);
    return builder.toString();
  }

  public String getFullSized(int index) {
    Uri.Builder builder = new Uri.Builder();
    builder.encodedPath(mUris.get(index));
    builder.appendQueryParameter("size", mSizeFull);
    return builder.toString();
  }

  public int size() {
    return mUris.size();
  }

  private void getStringReferences(Context context) {
    mPrefix = context.getString(getPrefixStringId());
    mSizeThumb = context.getString(getThumbSizeStringId());
    mSizeFull = context.getString(getFullSizeStringId());
  }

  public abstract int getPrefixStringId();

  public abstract boolean needsJpgSuffix();

  public ArrayList<String> getThumbUriArray() {
    ArrayList<String> thumbs = new ArrayList<String>();
    for (int i = 0; i < size(); i++) {
      thumbs.add(getThumb(i));
    }
    return thumbs;
  }

  protected int getThumbSizeStringId() {
    return R.string.size_thumb;
  }

  protected int getFullSizeStringId() {
    return R.string.size_full;
  }
}
