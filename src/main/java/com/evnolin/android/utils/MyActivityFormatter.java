/*
 * Builds a one-line activity summary from a MyActivity's session, photo and review totals, such as
 * "Posted 2 Sessions, 1 Photo". Totals of zero or less are left out, and when all three are left
 * out the result is an empty string. Items keep a fixed order and are joined with commas.
 */
package com.evnolin.android.utils;

import com.evnolin.android.pojo.MyActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class MyActivityFormatter {
	private static final String postVerb = "Posted";
	
	public static String getFormattedString(MyActivity myActivity) {
		// An instance is needed because MyActivityItem is a non-static inner class.
		MyActivityFormatter myActivityFormatter = new MyActivityFormatter();
		ArrayList<MyActivityItem> activityItemArray = myActivityFormatter.getActivityItemArray(myActivity);
		StringBuilder stringBuilder = new StringBuilder();
		boolean first = true;
		
		if (!activityItemArray.isEmpty()) {
			// With totals 2, 0, 1, the loop yields "Posted 2 Sessions, 1 Review".
			stringBuilder.append(postVerb + " ");
			for (MyActivityItem myActivityItem : activityItemArray) {
				if (!first) {
					stringBuilder.append(", ");
				}
				else {
					first = false;
				}
				stringBuilder.append(myActivityItem);
			}
		}
		return stringBuilder.toString();
	}
	
	private class MyActivityItem {
		private String mName;
		private int mNumActivity;
		
		public MyActivityItem(String name, int numActivity) {
			mName = name;
			mNumActivity = numActivity;
		}
		
		public boolean hasActivity() {
			return mNumActivity > 0;
		}
		
		@Override
		public String toString() {
			// An "s" is added only when the count is above one: 1 gives "1 Photo", 3 gives "3
			// Photos".
			return new StringBuilder().append(mNumActivity).append(" ").append(mName).append(mNumActivity > 1 ? "s" : "").toString();
		}

	}
	
	private ArrayList<MyActivityItem> getActivityItemArray(MyActivity myActivity) {
		ArrayList<MyActivityItem> activityItems = new ArrayList<MyActivityItem>();
		
		// The order added here is the order shown: Session, Photo, Review.
		activityItems.add(new MyActivityItem("Session", myActivity.TotalSessions));
		activityItems.add(new MyActivityItem("Photo", myActivity.TotalPhotos));
		activityItems.add(new MyActivityItem("Review", myActivity.TotalReviews));
		
		Iterator<MyActivityItem> myActivityItemsIterator = activityItems.iterator();
		while(myActivityItemsIterator.hasNext()) {
			MyActivityItem curItem = myActivityItemsIterator.next();
			if (!curItem.hasActivity()) {
				// Removing through the iterator avoids a ConcurrentModificationException while
				// looping.
				myActivityItemsIterator.remove();
			}
		}
		
		return activityItems;
	}
}
