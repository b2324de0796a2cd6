/*
 * Holds one spot's details as public fields that Jackson fills by matching JSON keys to field
 * names, with MyActivity and TotalActivity mapped onto lower-case fields by annotation. Lat and
 * Lon are turned into an Android Location so callers can place the spot on a map or measure
 * distance to it.
 */
package com.evnolin.android.pojo;

import android.location.Location;

import org.codehaus.jackson.annotate.JsonProperty;

public class Spot {
	public float AverageReviewsRating;
	
	public String City;
	
	public String CreatedBy;
	
	public String CreatedDate;
	
	public String Description;
	
	public String EmailAddress;
	
	public String FormattedCityState;
	
	public String FormattedAddress;
	
	/**
	 * Latitude and longitude in degrees, stored as float and widened to double when set on a
	 * Location.
	 */
	public float Lat;
	
	public float Lon;
	
	public String MemberPublicLabel;
	
	public String Name;
	
	public String Sports;
	
	public String Spot_ID;
	
	public String State;
	
	@JsonProperty("MyActivity")
	public MyActivity myActivity;

	@JsonProperty("TotalActivity")
	public TotalActivity totalActivity;

	public String PhoneNumber;

	public String StreetAddress;

	public String Website;

	public String ZipCode;
	
	public int SpotType;

	/**
	 * Returns a new Location on each call, with only latitude and longitude set.
	 */
	public Location getLocation() {
		Location current = new Location("");
		current.setLongitude(Lon);
		current.setLatitude(Lat);
		return current;
	}

	/**
	 * distanceTo gives meters, which the factor turns into miles: 1609.344 m × 0.00062137 ≈ 1.0
	 * mile.
	 */
	public float distanceInMilesFrom(Location current) {
		Location location = new Location("");
		location.setLongitude(Lon);
		location.setLatitude(Lat);
		float distMeters = location.distanceTo(current);
		// convert to miles
		return distMeters * 0.00062137121192029f;
	}

	@Override
	public String toString() {
		// Lists only part of the fields, for logging; description and contact or address fields
		// are not included.
		return "Spot [AverageReviewsRating=" + AverageReviewsRating + ", City=" + City + ", CreatedBy=" + CreatedBy + ", CreatedDate=" + CreatedDate + ", FormattedCityState=" + FormattedCityState + ", Lat=" + Lat + ", Lon="
				+ Lon + ", MemberPublicLabel=" + MemberPublicLabel + ", Name=" + Name + ", Sports=" + Sports + ", Spot_ID=" + Spot_ID + ", State=" + State 
				+ ", myActivity=" + myActivity + ", totalActivity=" + totalActivity +
				"SpotType=" + SpotType + "]";
	}
}
