/*
 * Downloads the activity feed around a latitude and longitude, and serves it as a single Paginated
 * page. The constructor flag decides whether a Radius of 3000 is added to the query. activityFeeds
 * stays null until download runs, so every getter depends on download having been called first.
 */
package com.evnolin.android.pojo;

import android.content.Context;

import com.evnolin.android.paginator.Paginated;

import java.util.ArrayList;
import java.util.Collection;

import org.codehaus.jackson.type.TypeReference;

public class LocalSceneDownloader implements Paginated<ActivityFeedItem> {

	ArrayList<ActivityFeedItem> activityFeeds;
	private final boolean mIsLocal;
	
	public LocalSceneDownloader(boolean isLocal){
		mIsLocal = isLocal;
	}
	
	@Override
	public Collection<ActivityFeedItem> getResults() {
		return activityFeeds;
	}

	@Override
	public int getResultsPerPage() {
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

	public void download(Context context, double lat, double lon) throws Exception {
		TypeReference<ArrayList<ActivityFeedItem>> type = new TypeReference<ArrayList<ActivityFeedItem>>(){};
		// The local query sends only Lat and Lon. The other branch adds Radius=3000 to the same
		// action, page 0 and output level 2.
		if(mIsLocal){
			activityFeeds = Downloader.download(context, type, 
				"ActivityFeed/GetActivityFeedByLatLon",
				0, 2, "Lat", Double.toString(lat), "Lon", Double.toString(lon));
		}else{
			activityFeeds = Downloader.download(context, type, 
					"ActivityFeed/GetActivityFeedByLatLon", 0, 2, 
					"Lat", Double.toString(lat), "Lon", Double.toString(lon), "Radius", "3000");
		}
	}

}
