/*
 * Builds a spot's profile list from four section adapters and exposes them as one ListView
 * adapter: post button, photo strip, weather and activity feed. Each section covers a range of
 * global positions. Adapter calls ask the sections in that order and forward to the first one
 * containing the position. notifyDataSetChanged chains start positions through the sections before
 * the list redraws, and refresh reloads all four. Clicks either switch the hosting SpotProfile to
 * tab index 3 for the photo strip, or open session and member pages for feed items.
 */
package com.evnolin.android.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evnolin.android.pojo.ActivityFeedItem;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.Spot;
import com.evnolin.android.ui.activity.Feed;
import com.evnolin.android.ui.activity.PhotoStrip;
import com.evnolin.android.ui.activity.SessionSummaryActivity;
import com.evnolin.android.ui.activity.SpotProfilePostButtonItem;
import com.evnolin.android.ui.activity.Weather;
import com.evnolin.android.ui.tabactivities.Profile;
import com.evnolin.android.ui.tabactivities.SpotProfile;

/**
 * An adapter for spot profile page that holds shared items
 * 
 */
public class SpotProfileActivityAdapter extends RefreshableBaseAdapter 
											 implements AdapterView.OnItemClickListener {
    
    private final static String TAG = ProfileActivityAdapter.class.getSimpleName();
    
    private Activity mActivity;
    
    
    private Weather mWeather;
    private Feed mFeed;
    private PhotoStrip mPhotoStrip;
    private SpotProfilePostButtonItem mPostButtonItem;
    
    /**
     * Supplies the name, type and coordinates used when the sections are built.
     */
    private Spot mSpot;
    private String mSpotId;
    private boolean mIsFavorite;
    
    public SpotProfileActivityAdapter(Activity activity, Spot spot, GuidParameter guidParameterName,
    		float latitude, float longitude, boolean isFavorite,
    		String apiMethod) {
        Log.d(TAG, "Initializing UserActivityAdapter");
        
        mActivity = activity;
        mSpotId = spot.Spot_ID;
        mSpot = spot;
        mIsFavorite = isFavorite;
        
        
        // The post button receives the spot and its favourite flag. The photo strip always queries
        // Spots/GetMedia, and the feed uses the passed apiMethod with the spot's name and the Spot
        // feed type.
        mPostButtonItem = new SpotProfilePostButtonItem(mActivity, spot, mIsFavorite);
        
        mPhotoStrip = new PhotoStrip(this, mActivity, spot.Spot_ID, 
        		guidParameterName, "Spots/GetMedia");
        
        mFeed = new Feed(this, mActivity, spot.Spot_ID, guidParameterName, 
        		apiMethod, mSpot.Name, Feed.FeedType.Spot);
        boolean show = true;
        if(mSpot.SpotType == 1) {	// no weather for spot type 1
        	show = false;
        }
        // Weather is created for every spot from the spot's own Lat and Lon. show is false only
        // for SpotType 1, so a type 2 spot, for example, passes true.
        mWeather = new Weather(this, mActivity, mSpot.Lat, mSpot.Lon, show);
        
        // refresh all contained adapters
        refresh();
    }

    
    @Override
    public int getItemViewType (int position) {
        // IGNORE_ITEM_VIEW_TYPE is kept when no section claims the position, so the list does not
        // recycle that row.
        int viewType = IGNORE_ITEM_VIEW_TYPE;
        if (mPostButtonItem.contains(position)) {
            viewType = mPostButtonItem.getItemViewType(position);
        }
        else if (mPhotoStrip.contains(position)) {
            viewType = mPhotoStrip.getItemViewType(position);
        }
        else if (mWeather.contains(position)) {
            viewType = mWeather.getItemViewType(position);
        }
        else if (mFeed.contains(position)) {
            viewType = mFeed.getItemViewType(position);
        }
        
        return viewType;
    }

    /**
     * Accumulate internal adapters
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // For example, sections of 1, 1, 1 and 15 rows give 18.
        return mPostButtonItem.getCount() +
                    mPhotoStrip.getCount() +
                    mWeather.getCount() +
                    mFeed.getCount();
    }

    /**
     * Find internal adapter for requested position
     * and pass a call to it 
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // A position not claimed by the first three sections is passed straight to the feed.
        return mPostButtonItem.contains(position) ? mPostButtonItem.getItem(position) :
            mPhotoStrip.contains(position) ? mPhotoStrip.getItem(position) :
            mWeather.contains(position) ? mWeather.getItem(position) :
            mFeed.getItem(position);
    }

    /**
     * Find internal adapter for requested position
     * and pass a call to it
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Falls back to 0 when no section contains the position.
        return mPostButtonItem.contains(position) ? mPostButtonItem.getItemId(position) :
            mPhotoStrip.contains(position) ?  mPhotoStrip.getItemId(position) :
            mWeather.contains(position) ? mWeather.getItemId(position) :
            mFeed.contains(position) ? mFeed.getItemId(position) :
            0;
    }

    /**
     * total supported view types
     */
    
    @Override
    public int getViewTypeCount() {
        // The sum of the sections' view-type counts. Android requires every value from
        // getItemViewType to be at least 0 and below this total.
        return mPostButtonItem.getViewTypeCount() + 
        					mPhotoStrip.getViewTypeCount() +
        					mWeather.getViewTypeCount() +
        					mFeed.getViewTypeCount();
    }
    
    /**
     * Find internal adapter for requested position
     * and pass a call to it
     * 
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (mPostButtonItem.contains(position)) {
            view = mPostButtonItem.getView(position, convertView, parent);
        }
        else if (mPhotoStrip.contains(position)) {
            view = mPhotoStrip.getView(position, convertView, parent);
        }
        else if (mWeather.contains(position)) {
            view = mWeather.getView(position, convertView, parent);
        }
        else if (mFeed.contains(position)) {
            view = mFeed.getView(position, convertView, parent);
        }
        return view;
    }

    /**
     * 
     * Find internal adapter for requested position
     * and pass a call to it
     * 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mPostButtonItem.contains(position)) {
			// do nothing
		} else if (mPhotoStrip.contains(position)) {
			// Tapping the photo strip switches the hosting SpotProfile to tab index 3; the cast
			// needs the adapter's activity to be a SpotProfile.
			SpotProfile profileActivity = (SpotProfile) mActivity;
			if (profileActivity != null) {
				profileActivity.getTabHost().setCurrentTab(3);
			}

		} else if (mWeather.contains(position)) {
			// do nothing
		} else if (mFeed.contains(position)) {
			onFeedItemClick(position, mFeed.getItem(position));
		}
	}
	
	private void onFeedItemClick(int position, ActivityFeedItem data) {
	    // Anything thrown inside, for example by a missing nested object on the item, is caught
	    // and discarded, and the tap then opens nothing.
	    try {
        // Unlike ProfileActivityAdapter, reviews here open the Profile of data.member, and
        // new-spot items open a member Profile rather than a spot page. Comments open the poster's
        // profile with no check against the signed-in member.
        int itemType = data.getActualItemType();
        Log.d("ItemType", "itemType: " + itemType);
        Intent intent = null;
        switch (itemType) {
            
            // session
            case ActivityFeedItem.SESSION:
                intent = new Intent(mActivity, SessionSummaryActivity.class);
                intent.putExtra(SessionSummaryActivity.KEY_SESSION_ID, data.session.Session_ID);
                mActivity.startActivity(intent);
                break;
                
            case ActivityFeedItem.REVIEW:
                intent = new Intent(mActivity, Profile.class);
                intent.putExtra(Profile.KEY_MEMBER_ID, data.member.Member_ID);
                mActivity.startActivity(intent);
                break;

            case ActivityFeedItem.MEDIA:
                // open the member's profile at tab index 3
                String memberId = data.member.Member_ID;
                intent = new Intent(mActivity, Profile.class);
                intent.putExtra(Profile.KEY_MEMBER_ID, memberId);
                intent.putExtra(Profile.INITIAL_TAB, 3);
                mActivity.startActivity(intent);
                break;
                
            case ActivityFeedItem.NEWSPOT:
                intent = new Intent(mActivity, Profile.class);
                intent.putExtra(Profile.KEY_MEMBER_ID, data.member.Member_ID);
                mActivity.startActivity(intent);
                break;
                
            case ActivityFeedItem.COMMENT:
                // comment
                intent = new Intent(mActivity, Profile.class);
                intent.putExtra(Profile.KEY_MEMBER_ID, data.comment.PostedBy);
                mActivity.startActivity(intent);
                break;
        }
	    }
	    catch (Throwable t) {
	        
	    }
    }

	// call refresh on each adapter class
	@Override
	public void refresh() {
		// Reload order is post button, feed, weather, photo strip. It does not affect row order,
		// which notifyDataSetChanged sets.
		mPostButtonItem.refresh();
		mFeed.refresh();
		mWeather.refresh();
		mPhotoStrip.refresh();
	}
	
	// call adjust position on each adapter class
	@Override
	public void notifyDataSetChanged() {
		// Each section's start is the value returned by the previous setStartPosition. This gives
		// the row order post button, photo strip, weather, feed, the same order getCount and the
		// if-chains use. Ranges are updated before super.notifyDataSetChanged so the redraw uses
		// them.
		int newPosition = 0;
		
		newPosition = mPostButtonItem.setStartPosition(newPosition);
		newPosition = mPhotoStrip.setStartPosition(newPosition);
		newPosition = mWeather.setStartPosition(newPosition);
		newPosition = mFeed.setStartPosition(newPosition);
		
		super.notifyDataSetChanged();
	}
}
