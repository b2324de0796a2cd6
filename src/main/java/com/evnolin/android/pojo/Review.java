/*
 * A review as sent by the server. Its CreatedDate is parsed with Downloader's date pattern.
 */
package com.evnolin.android.pojo;

import java.util.Date;

public class Review {

	public String Comments;
	public Date CreatedDate;
	public String MemberPublicLabel;
	public String Member_ID;
	public String PostedBy;
	public int    Rating;
	
	public String toString(){
		return "Review [Comments=" + Comments + 
				", CreatedDate=" + CreatedDate + 
				", MemberPublicLabel=" + MemberPublicLabel + 
				", Member_ID=" + Member_ID + 
				", PostedBy=" + PostedBy + 
				", Rating=" + Rating + "]";
	}
}
