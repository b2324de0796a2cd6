/*
 * One entry of an activity feed, filled by Jackson from JSON. ItemType carries one of the
 * constants below, and only the payload fields matching that kind are expected to be present.
 * getActualItemType lets an attached Comment take priority over the reported kind.
 */
package com.evnolin.android.pojo;

import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public class ActivityFeedItem{
	
	public static final int SESSION = 0;
	public static final int REVIEW = 1;
	public static final int MEDIA = 2;
	public static final int RESULT = 3;
	public static final int UPCOMINGEVENT = 4;
	public static final int NEWSPOT = 5;
	public static final int JOINEDSPOT = 6;
	public static final int BRANDJOINED = 7;
	public static final int JOINEDEVENT = 8;
	public static final int SPONSOREDMEMBERS = 9;
	public static final int SPONSORSHIPLISTINGPOSTED = 10;
	public static final int BLOGPOSTED = 11;
	public static final int COMMENT = 12;
	public static final int MEDIASTRIP = 13;

	/**
	 * Parsed with the date pattern set on Downloader's mapper, for example "9/12/2012 08:37:11
	 * PM".
	 */
	public Date ActivityDate;//DateTime
	public String FormattedTimeSpan;//: "3 days ago",//String
	public String Icon;//String
	public int ItemType;//: 3, //Int
	/**
	 * The JSON keys differ from the field names, so each mapping is declared here.
	 */
	@JsonProperty("Item_ID")
	public String itemID;//String
	@JsonProperty("PostedBy")
	public Member member;
	@JsonProperty("Review")
	public Review review;
	@JsonProperty("Session")
	public Session session;
	@JsonProperty("Spot")
	public Spot spot;
	@JsonProperty("Media")
	public ArrayList<Media> mediaList = new ArrayList<Media>();
	
	@JsonProperty("Comment")
	public Comment comment;
	
	// an attached comment overrides the reported item type
	public int getActualItemType(){
		// For example, ItemType 3 with a non-null comment returns 12, and with no comment returns
		// 3.
		return comment != null ? COMMENT : ItemType;
	}
	
	/**
	 * Leaves out itemID, mediaList and comment.
	 */
	public String toString(){
		return "ActivityFeedItem [ActivityDate=" + ActivityDate + 
				", FormattedTimeSpan=" + FormattedTimeSpan + 
				", Icon=" + Icon + ", ItemType=" + ItemType + 
				",member=" + member + 
				", review=" + review + 
				", session=" + session + 
				", spot=" + spot + "]";
	}
}
