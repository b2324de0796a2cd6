/*
 * Downloads one activity feed for a single object, such as a spot or member, and serves it through
 * the Paginated interface as one page. The constructor fixes the API action and the query name and
 * value; download replaces the list, and every getter then reads that list's size.
 */
package com.evnolin.android.pojo;

import android.content.Context;

import com.evnolin.android.paginator.Paginated;

import java.util.ArrayList;
import java.util.Collection;

import org.codehaus.jackson.type.TypeReference;

public class ActivityFeedDownloader implements Paginated<ActivityFeedItem>{

	private ArrayList<ActivityFeedItem> mActivityFeeds;
	private String mServerApiName;
	private String mObjectId;
	private String mObjectIdName;
	
	/**
	 * Leaves mActivityFeeds null, so the getters throw until download has run.
	 */
	public ActivityFeedDownloader(){}
	
	public ActivityFeedDownloader(String objectId, String serverApiName, String objectIdName){
		mObjectId = objectId;
		mActivityFeeds = new ArrayList<ActivityFeedItem>();
		this.mServerApiName = serverApiName;
		this.mObjectIdName = objectIdName;
	}
	

	/**
	 * Before download this is the empty list made by the three-argument constructor.
	 */
	public Collection<ActivityFeedItem> getResults() {
		return mActivityFeeds;
	}


	public int getResultsPerPage() {
		return mActivityFeeds.size();
	}


	/**
	 * The whole feed is fetched in one request, so it counts as a single page.
	 */
	public int getTotalPages() {
		return 1;
	}


	public int getTotalRecords() {
		return mActivityFeeds.size();
	}
	
	public void download(Context context) throws Exception{
		
		TypeReference<ArrayList<ActivityFeedItem>> type = new TypeReference<ArrayList<ActivityFeedItem>>(){};
		
		// Requests page 0 at output level 2, with mObjectIdName=mObjectId as the only
		// caller-supplied query pair.
		mActivityFeeds = Downloader.download(context, type, 
				mServerApiName, 0, 2, mObjectIdName, mObjectId);
	}

}
