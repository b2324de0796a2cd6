package com.evnolin.android.pojo;

import java.util.Date;

/**
 * A comment attached to a feed item. CreatedDate is parsed with the date pattern set in
 * Downloader.
 */
public class Comment {

	public String Body;//: "One could only hope for that kind of ride.",//String
	public String Spot_ID;//String
	public String PostedBy;//String
	public Date CreatedDate;//DateTime
}
