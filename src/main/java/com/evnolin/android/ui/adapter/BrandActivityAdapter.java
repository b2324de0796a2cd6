/*
 * Builds a brand's profile list from three sections in a fixed order: post buttons, photo strip,
 * then feed. Each section keeps its own start position. notifyDataSetChanged chains
 * setStartPosition through them so each section begins where the previous one ends, then notifies
 * the list. Every lookup asks the sections in that same order and the first whose contains is true
 * answers, because contains checks only an upper bound. Clicks on the photo strip switch the
 * host's tab, and feed clicks open a screen chosen by the item's type.
 */
package com.evnolin.android.ui.adapter;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evnolin.android.pojo.ActivityFeedItem;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.Member;
import com.evnolin.android.ui.activity.BrandPostButtonItem;
import com.evnolin.android.ui.activity.Feed;
import com.evnolin.android.ui.activity.PhotoStrip;
import com.evnolin.android.ui.activity.SessionSummaryActivity;
import com.evnolin.android.ui.tabactivities.Profile;
import com.evnolin.android.ui.tabactivities.SpotProfile;

public class BrandActivityAdapter extends RefreshableBaseAdapter implements AdapterView.OnItemClickListener
{
	@SuppressWarnings("unused")
	private static final String TAG = BrandActivityAdapter.class.getSimpleName();
	private Activity mActivity;
	private BrandPostButtonItem mPostButtonItem;
	private PhotoStrip mPhotoStrip;
	private Feed mFeed;
	private String mBrandId;
	private Member mBrand;

	public BrandActivityAdapter(Activity activity, String brandId, GuidParameter guidParameterName, String apiMethod, Member brand)
	{
		mBrand = brand;

		mBrandId = brandId;
		mActivity = activity;
		mPostButtonItem = new BrandPostButtonItem(mActivity, this, brandId);
		mPhotoStrip = new PhotoStrip(this, mActivity, brandId, guidParameterName, "Media/GetMediaByMember");
		// A brand that failed to load (BrandProfile passes null then) leaves the feed without its name.
		mFeed = new Feed(this, mActivity, brandId, guidParameterName, apiMethod, mBrand == null ? null : mBrand.PublicLabel, Feed.FeedType.BrandProfile);

		// This runs only after all three sections exist, because refresh calls each of them.
		refresh();
	}

	@Override
	public int getItemViewType(int position)
	{
		// Positions past every section get IGNORE_ITEM_VIEW_TYPE, so the list does not recycle
		// views for them.
		int viewType;

		if (mPostButtonItem.contains(position))
		{
			viewType = mPostButtonItem.getItemViewType(position);
		}
		else if (mPhotoStrip.contains(position))
		{
			viewType = mPhotoStrip.getItemViewType(position);
		}
		else if (mFeed.contains(position))
		{
			viewType = mFeed.getItemViewType(position);
		}
		else
		{
			viewType = IGNORE_ITEM_VIEW_TYPE;
		}

		return viewType;
	}

	@Override
	public int getCount()
	{
		int count = mPostButtonItem.getCount();
		count += mPhotoStrip.getCount();
		count += mFeed.getCount();

		return count;
	}

	@Override
	public Object getItem(int position)
	{
		// Any position not in the first two sections goes to the feed without a contains check.
		return mPostButtonItem.contains(position) ? mPostButtonItem.getItem(position) : mPhotoStrip.contains(position) ? mPhotoStrip.getItem(position) : mFeed.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Returns 0 for a position beyond all sections.
		return mPostButtonItem.contains(position) ? mPostButtonItem.getItemId(position) : mPhotoStrip.contains(position) ? mPhotoStrip.getItemId(position) : mFeed.contains(position) ? mFeed
				.getItemId(position) : 0;
	}

	@Override
	public int getViewTypeCount()
	{
		// The total is the sum of each section's count, which assumes the sections do not share
		// view types.
		int viewTypeCount = mPostButtonItem.getViewTypeCount();
		viewTypeCount += mPhotoStrip.getViewTypeCount();
		viewTypeCount += mFeed.getViewTypeCount();

		return viewTypeCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Stays null for a position beyond all sections.
		View view = null;

		if (mPostButtonItem.contains(position))
		{
			view = mPostButtonItem.getView(position, convertView, parent);
		}
		else if (mPhotoStrip.contains(position))
		{
			view = mPhotoStrip.getView(position, convertView, parent);
		}
		else if (mFeed.contains(position))
		{
			view = mFeed.getView(position, convertView, parent);
		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Rows in the post-button section are ignored here, and their own buttons handle clicks.
		if (!mPostButtonItem.contains(position))
		{
			if (mPhotoStrip.contains(position))
			{
				// The host is a tab activity (BrandProfile); tab 3 is its photos. The null check
				// covers only a null activity.
				TabActivity profileActivity = (TabActivity) mActivity;
				if (profileActivity != null)
				{
					profileActivity.getTabHost().setCurrentTab(3);
				}
			}
			else if (mFeed.contains(position))
			{
				onFeedItemClick(position, mFeed.getItem(position));
			}
		}
	}

	/**
	 * Only four item types start a screen, and any other type does nothing. REVIEW and MEDIA both
	 * open the member's profile, but MEDIA also asks for initial tab 3.
	 */
	private void onFeedItemClick(int position, ActivityFeedItem data)
	{
		Intent newActivity = null;
		int itemType = data.getActualItemType();
		switch (itemType)
		{
			case ActivityFeedItem.SESSION:
				newActivity = new Intent(mActivity, SessionSummaryActivity.class);
				newActivity.putExtra(SessionSummaryActivity.KEY_SESSION_ID, data.session.Session_ID);
				mActivity.startActivity(newActivity);
				break;

			case ActivityFeedItem.REVIEW:
				newActivity = new Intent(mActivity, Profile.class);
				newActivity.putExtra(Profile.KEY_MEMBER_ID, data.member.Member_ID);
				mActivity.startActivity(newActivity);
				break;

			case ActivityFeedItem.NEWSPOT:
				newActivity = new Intent(mActivity, SpotProfile.class);
				newActivity.putExtra(SpotProfile.KEY_SPOT_ID, data.spot.Spot_ID);
				mActivity.startActivity(newActivity);
				break;

			case ActivityFeedItem.MEDIA:
				String memberId = data.member.Member_ID;
				newActivity = new Intent(mActivity, Profile.class);
				newActivity.putExtra(Profile.KEY_MEMBER_ID, memberId);
				newActivity.putExtra(Profile.INITIAL_TAB, 3);
				mActivity.startActivity(newActivity);
				break;
		}
	}

	@Override
	public void refresh()
	{
		mPostButtonItem.refresh();
		mFeed.refresh();
		mPhotoStrip.refresh();
	}

	@Override
	public void notifyDataSetChanged()
	{
		// For example, if the post item has 1 row and the strip 1, the strip starts at 1 and the
		// feed at 2.
		int nextAvailable = mPostButtonItem.setStartPosition(0);
		nextAvailable = mPhotoStrip.setStartPosition(nextAvailable);
		mFeed.setStartPosition(nextAvailable);

		// Positions are reassigned before the base notification so that the list's follow-up calls
		// see the new offsets.
		super.notifyDataSetChanged();
	}

	@Override
	public boolean isEmpty()
	{
		// The adapter is empty only when all three sections report zero rows.
		return (mPostButtonItem.getCount() + mPhotoStrip.getCount() + mFeed.getCount()) == 0;
	}
}
