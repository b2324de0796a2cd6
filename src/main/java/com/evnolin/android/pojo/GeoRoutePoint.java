/*
 * Holds one latitude/longitude pair as doubles.
 */
package com.evnolin.android.pojo;

public class GeoRoutePoint {

	public double lat;
	public double lon;
	
	public String toString(){
		return "GeoRoute [lat=" + lat + ", lon=" + lon + "]";
	}
}
