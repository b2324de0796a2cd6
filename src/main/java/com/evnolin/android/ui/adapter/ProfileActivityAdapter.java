/*
 * Builds a member's profile list by stacking three section adapters into one ListView adapter: a
 * post-button row, a photo strip and an activity feed. Each section owns a range of global
 * positions. Every Adapter call asks the sections in that order whether they contain the position
 * and forwards the call to the first one that does. notifyDataSetChanged chains setStartPosition
 * through the sections to lay out those ranges before the list redraws, and refresh reloads every
 * section. Clicks are handled here too: the photo strip switches tabs, and feed items open
 * sessions, spots or profiles.
 */
package com.evnolin.android.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evnolin.android.R;
import com.evnolin.android.pojo.ActivityFeedItem;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.ui.activity.Feed;
import com.evnolin.android.ui.activity.PhotoStrip;
import com.evnolin.android.ui.activity.ProfilePostButtonItem;
import com.evnolin.android.ui.activity.SessionSummaryActivity;
import com.evnolin.android.ui.tabactivities.Profile;
import com.evnolin.android.ui.tabactivities.SpotProfile;

/**
 * An adapter for user profile that holds out user's own items
 * 
 */
public class ProfileActivityAdapter extends RefreshableBaseAdapter 
												  implements AdapterView.OnItemClickListener {
    
    private final static String TAG = ProfileActivityAdapter.class.getSimpleName();
    
    private Activity mActivity;
    /**
     * Id of the signed-in member, read once from default shared preferences. It is compared with
     * comment posters so that tapping one's own comment opens nothing.
     */
    private String mMyMemberId;
    
    private Feed mFeed;
    private PhotoStrip mPhotoStrip;
    private ProfilePostButtonItem mPostButtonItem;
    
    public ProfileActivityAdapter(Activity activity, String memberId, GuidParameter guidParameterName, 
    		String apiMethod) {
        mActivity = activity;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mMyMemberId = pref.getString(mActivity.getString(R.string.key_member_id), "");
        
        mPostButtonItem = new ProfilePostButtonItem(mActivity, memberId, mMyMemberId);
        
        // The photo strip always queries the fixed Media/GetMediaByMember method. The feed uses
        // the apiMethod passed in, with an empty title and the MemberProfile feed type.
        mPhotoStrip = new PhotoStrip(this, mActivity, memberId, guidParameterName, 
        		"Media/GetMediaByMember");
        
        mFeed = new Feed(this, mActivity, memberId, guidParameterName, apiMethod, "", 
        		Feed.FeedType.MemberProfile);
        
        // refresh all contained adapters
        refresh();
        
    }

    /**
     * view types for adapter classes
     */
    @Override
    public int getItemViewType (int position) {
        // Stays IGNORE_ITEM_VIEW_TYPE when no section claims the position, which tells the list
        // not to recycle that row's view.
        int viewType = IGNORE_ITEM_VIEW_TYPE;
        
        if (mPostButtonItem.contains(position)) {
            viewType = mPostButtonItem.getItemViewType(position);
        }
        else if (mPhotoStrip.contains(position)) {
            viewType = mPhotoStrip.getItemViewType(position);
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
        // The row count is the sum of the section sizes; for example, sections of 1, 1 and 20 rows
        // give 22.
        return mPostButtonItem.getCount() + mPhotoStrip.getCount() + mFeed.getCount();
    }

    /**
     * Find internal adapter for requested position
     * and pass a call to it 
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // Unlike getItemId, any position not claimed by the post button or the photo strip is
        // passed straight to the feed.
        return mPostButtonItem.contains(position) ? mPostButtonItem.getItem(position) :
            mPhotoStrip.contains(position) ? mPhotoStrip.getItem(position) :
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
            mPhotoStrip.contains(position) ? mPhotoStrip.getItemId(position) :
            mFeed.contains(position) ? mFeed.getItemId(position) : 0;
    }

   /**
     * total supported view types
     */
    @Override
    public int getViewTypeCount() {
        // The sum of the sections' view-type counts. Android requires every value returned by
        // getItemViewType to be at least 0 and below this total.
        return mPostButtonItem.getViewTypeCount() + 
        					mPhotoStrip.getViewTypeCount() +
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
	    }
	    else if (mPhotoStrip.contains(position)) {
            // Tapping the photo strip switches the hosting Profile to tab index 3, the same tab
            // the MEDIA feed case requests through INITIAL_TAB. The cast needs the adapter's
            // activity to be a Profile.
            Profile profileActivity = (Profile) mActivity;
            if (profileActivity != null) {
                profileActivity.getTabHost().setCurrentTab(3);
            }
            
        }
	    else if (mFeed.contains(position)) {
            onFeedItemClick(position, mFeed.getItem(position));
        }
	    
	}
	
	private void onFeedItemClick(int position, ActivityFeedItem data) {
        // The branch is chosen from getActualItemType; a type with no case matches nothing in the
        // switch, so nothing opens.
        int itemType = data.getActualItemType();
        Intent intent = null;
        
        switch (itemType) {
        
            // session
            case ActivityFeedItem.SESSION:
                intent = new Intent(mActivity, SessionSummaryActivity.class);
                intent.putExtra(SessionSummaryActivity.KEY_SESSION_ID, data.session.Session_ID);
                mActivity.startActivity(intent);
                break;
                
            // review
            case ActivityFeedItem.REVIEW:
                // review could be for spot or member
                if (data.spot.Spot_ID != null) {
                    // A non-null spot id marks a review of a spot and opens that spot's page.
                    // Otherwise the review's Member_ID opens a member Profile.
                    intent = new Intent(mActivity, SpotProfile.class);
                    intent.putExtra(SpotProfile.KEY_SPOT_ID, data.spot.Spot_ID);
                    mActivity.startActivity(intent);
                }
                else {
                    // review for member
                    intent = new Intent(mActivity, Profile.class);
                    intent.putExtra(Profile.KEY_MEMBER_ID, data.review.Member_ID);
                    mActivity.startActivity(intent);
                }
                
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
                // New-spot items open the spot's page by its Spot_ID.
                intent = new Intent(mActivity, SpotProfile.class);
                intent.putExtra(SpotProfile.KEY_SPOT_ID, data.spot.Spot_ID);
                mActivity.startActivity(intent);
                break;
                
                // comment
            case ActivityFeedItem.COMMENT:
                if (!data.comment.PostedBy.equals(mMyMemberId)) {
                    // only comments posted by others are handled,
                    // own comments are skipped
                    intent = new Intent(mActivity, Profile.class);
                    intent.putExtra(Profile.KEY_MEMBER_ID, data.comment.PostedBy);
                    mActivity.startActivity(intent);
                }
                break;
        }
    }

	// call refresh on each adapter class
	@Override
	public void refresh() {
		// Sections reload in the order post button, feed, photo strip. This does not set row
		// order, which only notifyDataSetChanged decides.
		mPostButtonItem.refresh();
		mFeed.refresh();
		mPhotoStrip.refresh();
	}
	
	// call adjust position on each adapter class
	@Override
	public void notifyDataSetChanged() {
		// Each setStartPosition call receives the value returned by the previous section, and its
		// own result starts the next section. This lays out rows as post button, photo strip,
		// feed, the same order getCount and the if-chains use. Ranges are updated before
		// super.notifyDataSetChanged so the redraw sees them.
		int newPosition = 0;
		
		newPosition = mPostButtonItem.setStartPosition(newPosition);
		newPosition = mPhotoStrip.setStartPosition(newPosition);
		newPosition = mFeed.setStartPosition(newPosition);
		
		super.notifyDataSetChanged();
	}
	
    @Override
    public boolean isEmpty() {
        // True only when all three sections report zero rows.
        return mPostButtonItem.getCount()
                + mPhotoStrip.getCount() + mFeed.getCount() == 0;
    }
}
