/*
 * A member profile mapped from JSON. It supplies its age from BirthDate and its headshot addresses
 * for gallery display.
 */
package com.evnolin.android.pojo;

import android.content.Context;
import android.util.Log;

import com.evnolin.android.images.UriHeadshotPhotos;
import com.evnolin.android.paginator.GalleryViewable;

import java.util.Calendar;
import java.util.Date;

public class Member implements GalleryViewable{

	public Date BirthDate;
	public String FirstName;
	public String LastName;
	public String Member_ID;
	public String PublicLabel;
	public int Gender;
	public int TotalBrandConnections;
	public int TotalFollowers;
	public String City;
	public String State;
	public int TotalPhotos;
	public int TotalRating;
	public int TotalUpdates;
	public int TotalSpots;
	public int TotalSessions;
	
	public String toString(){
		return "Member [BirthDate=" + BirthDate + 
				", FirstName=" + FirstName + 
				", LastName=" + LastName + 
				", Member_ID=" + Member_ID +
				", PublicLabel=" + PublicLabel +
				", Gender=" + Gender + 
				", TotalBrandConnections=" + TotalBrandConnections + "]";
	}
	
	/**
	 * Returns -1 when BirthDate is null. Otherwise it takes the year difference and subtracts one
	 * if this year's birthday has not yet come. For example, born in month 8 on day 20, checked 24
	 * years later in month 8 on day 10: 24, same month, 20 > 10, so 23. Both calendars use the
	 * default time zone.
	 */
	public int calculateAge(){
		if(BirthDate == null){
			return -1;
		}
		
		Log.d("debug", "birthday is null: " + (BirthDate == null));
		Calendar dob = Calendar.getInstance();  
        dob.setTime(BirthDate);    
          
        Calendar today = Calendar.getInstance();  
  
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);  
  
        int todayMonth = today.get(Calendar.MONTH);  
        int dobMonth = dob.get(Calendar.MONTH);  
        if (dobMonth > todayMonth) {  
         age--;   
        } else if (dobMonth == todayMonth) {  
         int todayDay = today.get(Calendar.DAY_OF_MONTH);  
         int dobDay = dob.get(Calendar.DAY_OF_MONTH);  
         if (dobDay > todayDay) {  
                age--;   
            }   
        } 
        
        return age;
	}

	@Override
	public String getFullUri(Context context) {
		// Headshot addresses are built only from Member_ID, so a null id is passed straight to
		// UriHeadshotPhotos.
		UriHeadshotPhotos uriBuilder = new UriHeadshotPhotos(context);
		return uriBuilder.getFullSized(Member_ID);
	}

	@Override
	public String getThumbUri(Context context) {
		UriHeadshotPhotos uriBuilder = new UriHeadshotPhotos(context);
		return uriBuilder.getThumb(Member_ID);
	}
}
