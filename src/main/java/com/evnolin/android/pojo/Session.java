/*
 * One recorded session as mapped from JSON. StartDate and EndDate are parsed by the mapper's date
 * pattern, while CreatedDate and GeoRoute are kept as raw strings. The final getters return the
 * stored numbers unchanged, with no unit conversion.
 */
package com.evnolin.android.pojo;

import java.util.Date;

public class Session{
	
	public float AverageSpeed;//: 4,
	public String Conditions;//: "good",
	public int ConditionsRating;//: 4,
	/**
	 * Kept as a String because its "/Date(...)/" form does not fit the mapper's date pattern.
	 */
	public String CreatedDate;//: "/Date(1347437031000-0000)/",
	public float Distance;//: 0,
	public Date EndDate;
	public float HangTime;//: 2,
	public float MaxSpeed;//: 210.12,
	public String MemberPublicLabel;
	public String Member_ID;
	public String Notes;//: "",  //nullablestring
	public int PersonalRating;//: 3,
	public int Rotations;//: 0,
	public String Session_ID;
	public String SportName;//: null,
	public String Sport_ID;
	public String SpotName;//: "Unknown",
	public String Spot_ID;
	public Date StartDate;//: "/Date(1347417914000-0000)/",
	public String GeoRoute;
	
	/**
	 * Final getters expose the speed and distance values without conversion.
	 */
	public final float getDistance(){
		return Distance;
	}
	
	public final float getMaxMph(){
		return MaxSpeed;
	}
	
	public final float getAvgMPH(){
		return AverageSpeed;
	}
	
	public String toString(){
		return "Session [AverageSpeed=" + AverageSpeed + 
				", Conditions=" + Conditions + 
				", ConditionsRating=" + ConditionsRating + 
				", CreatedDate=" + CreatedDate + 
				", Distance=" + Distance + 
				", EndDate=" + EndDate + 
				", HangTime=" + HangTime + 
				", MaxSpeed=" + MaxSpeed + 
				", MemberPublicLabel=" + MemberPublicLabel + 
				", Member_ID=" + Member_ID + 
				", Notes=" + Notes + 
				", PersonalRating=" + PersonalRating + 
				", Rotations=" + Rotations + 
				", Session_ID=" + Session_ID + 
				", SportName=" + SportName + 
				", Sport_ID=" + Sport_ID + 
				", SpotName=" + SpotName + 
				", Spot_ID=" + Spot_ID + 
				", StartDate=" + StartDate +
				", GeoRoute=" + GeoRoute + "]";
	}
}
