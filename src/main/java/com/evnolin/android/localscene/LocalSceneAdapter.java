/*
 * Adapts a Feed of activity items for a list, forwarding counts, types, ids and views to it and
 * opening the matching screen when an item is clicked. The feed is built for the adapter's
 * coordinates and local flag; each location change replaces it with a new one and refreshes it.
 * Positions the feed does not contain get an ignored view type, id 0 and no view.
 */
package com.evnolin.android.localscene;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evnolin.android.pojo.ActivityFeedItem;
import com.evnolin.android.ui.activity.Feed;
import com.evnolin.android.ui.activity.SessionSummaryActivity;
import com.evnolin.android.ui.adapter.RefreshableBaseAdapter;
import com.evnolin.android.ui.tabactivities.Profile;
import com.evnolin.android.ui.tabactivities.SpotProfile;

public class LocalSceneAdapter extends RefreshableBaseAdapter implements
    AdapterView.OnItemClickListener {
  private static final String TAG = LocalSceneAdapter.class.getSimpleName();
  private Activity mActivity;
  private Feed mFeed;
  private boolean mIsLocal;
  /**
   * Package-private and 0.0 until the first onLocationChanged, so the constructor's feed is built
   * with those values.
   */
  double lat;
  double lon;

  public LocalSceneAdapter(Activity activity, boolean isLocal) {
    super();
    this.mIsLocal = isLocal;
    this.mActivity = activity;
    mFeed = new Feed(this, activity, this.lat, this.lon, isLocal);
    refresh();
  }

  /**
   * IGNORE_ITEM_VIEW_TYPE tells the list not to recycle views for positions outside the feed.
   */
  @Override
  public int getItemViewType(int position) {
    int viewType;
    if (mFeed.contains(position)) {
      viewType = mFeed.getItemViewType(position);
    } else {
      viewType = IGNORE_ITEM_VIEW_TYPE;
    }
    return viewType;
  }

  public int getCount() {
    return mFeed.getCount();
  }

  @Override
  public Object getItem(int position) {
    return mFeed.getItem(position);
  }

  @Override
  public long getItemId(int position) {
    return mFeed.contains(position) ? mFeed.getItemId(position) : 0;
  }

  @Override
  public int getViewTypeCount() {
    return mFeed.getViewTypeCount();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = null;
    if (mFeed.contains(position)) {
      view = mFeed.getView(position, convertView, parent);
    }
    return view;
  }

  public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
    if (mFeed.contains(position)) {
      final ActivityFeedItem data = mFeed.getItem(position);
      this.onItemClick(position, data);
    }
  }

  /**
   * Dispatch by item type: a session opens its summary, media opens the member's profile on tab 3,
   * a new spot opens that spot, and a comment opens the spot it was made on; other types do
   * nothing.
   */
  public void onItemClick(int position, ActivityFeedItem data) {
    // Any throwable from reading the item's fields or starting an activity is caught and dropped,
    // so a failed click opens nothing.
    try {
      int itemType = data.getActualItemType();
      Log.d("ItemType", "itemType: " + itemType);
      switch (itemType) {
        case ActivityFeedItem.SESSION:
          Intent newIntent = new Intent(mActivity, SessionSummaryActivity.class);
          newIntent.putExtra(SessionSummaryActivity.KEY_SESSION_ID, data.session.Session_ID);
          mActivity.startActivity(newIntent);
          break;
        case ActivityFeedItem.MEDIA:
          String memberId = data.member.Member_ID;
          Intent toProfileIntent = new Intent(mActivity, Profile.class);
          toProfileIntent.putExtra(Profile.KEY_MEMBER_ID, memberId);
          toProfileIntent.putExtra(Profile.INITIAL_TAB, 3);
          mActivity.startActivity(toProfileIntent);
          break;
        case ActivityFeedItem.NEWSPOT:
          Intent spotIntent = new Intent(mActivity, SpotProfile.class);
          spotIntent.putExtra(SpotProfile.KEY_SPOT_ID, data.spot.Spot_ID);
          mActivity.startActivity(spotIntent);
          break;
        case ActivityFeedItem.COMMENT:
          Intent commentSpotIntent = new Intent(mActivity, SpotProfile.class);
          commentSpotIntent.putExtra(SpotProfile.KEY_SPOT_ID, data.comment.Spot_ID);
          mActivity.startActivity(commentSpotIntent);
          break;
        default:
          break;
      }
    } catch (Throwable e) {
    }
  }

  public void onLocationChanged(double latitude, double longitude) {
    this.lat = latitude;
    this.lon = longitude;
    // The feed is replaced, not updated, so every later call goes to one built with the new
    // coordinates and mIsLocal, which is then refreshed.
    mFeed = new Feed(this, mActivity, this.lat, this.lon, mIsLocal);
    refresh();

  }

  @Override
  public void refresh() {
    mFeed.refresh();
  }

  @Override
  public void notifyDataSetChanged() {
    // Each data change rewinds the feed's start position to 0 before the list is told to redraw.
    mFeed.setStartPosition(0);
    super.notifyDataSetChanged();
  }

  @Override
  public boolean isEmpty() {
    return (mFeed.getCount() == 0);
  }
}
