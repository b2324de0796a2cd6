/*
 * Holds a spot's activity counts as public int fields filled from JSON, plus a toString for
 * logging.
 */
package com.evnolin.android.pojo;

public class TotalActivity {
	public int TotalMembers;
	
	public int TotalPhotos;
	
	public int TotalReviews;
	
	public int TotalSessions;
	
	public int TotalVideos;

	@Override
	public String toString() {
		return "TotalActivity [TotalMembers=" + TotalMembers + ", TotalPhotos=" + TotalPhotos + ", TotalReviews=" + TotalReviews + ", TotalSessions=" + TotalSessions + ", TotalVideos=" + TotalVideos + "]";
	}
}
