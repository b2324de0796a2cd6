/*
 * Downloads one spot's activity feed as a list and serves it through the Paginated interface as a
 * single page. download must run before the getters, because activityFeeds stays null until it is
 * filled.
 */
package com.evnolin.android.pojo;

import android.content.Context;

import com.evnolin.android.paginator.Paginated;

import java.util.ArrayList;
import java.util.Collection;

import org.codehaus.jackson.type.TypeReference;

public class SpotActivityDownloader implements Paginated<ActivityFeedItem>{
	public SpotActivityDownloader(String spotId, String memberId){
		mMemberId = memberId;
		mSpotId = spotId;
	}
	/**
	 * Leaves both ids null, so download would send null values for Spot_ID and Member_ID.
	 */
	public SpotActivityDownloader(){
		
	}
	
	@Override
	public Collection<ActivityFeedItem> getResults() {
		return activityFeeds;
	}

	@Override
	public int getResultsPerPage() {
		// Page size and record total both equal the downloaded count, matching the one page that
		// getTotalPages reports.
		return activityFeeds.size();
	}

	@Override
	public int getTotalPages() {
		return 1;
	}

	@Override
	public int getTotalRecords() {
		return activityFeeds.size();
	}

	public void download(Context context) throws Exception {
		// The anonymous subclass keeps the generic list type available at runtime, so Jackson can
		// build ActivityFeedItem elements.
		TypeReference<ArrayList<ActivityFeedItem>> typeRef = new TypeReference<ArrayList<ActivityFeedItem>>() {};
		// Spot_ID picks the spot's feed; Member_ID is the member asking.
		activityFeeds = Downloader.download(context, typeRef, "ActivityFeed/getActivityFeedBySpot", 0, 2, new String[]{"Spot_ID", mSpotId, "Member_ID", mMemberId});
	}
	
	ArrayList<ActivityFeedItem> activityFeeds;
	String mMemberId, mSpotId;
}
