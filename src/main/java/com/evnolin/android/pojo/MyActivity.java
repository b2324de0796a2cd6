/*
 * Activity totals for the current member. Formatting is delegated to MyActivityFormatter.
 */
package com.evnolin.android.pojo;

import com.evnolin.android.utils.MyActivityFormatter;

public class MyActivity {

	public int MyTotalFriends;
	public int MyTotalVideos;
	public int TotalPhotos;
	public int TotalReviews;
	public int TotalSessions;
	
	public String getFormattedActivity(){
		return MyActivityFormatter.getFormattedString(this);
	}
}
