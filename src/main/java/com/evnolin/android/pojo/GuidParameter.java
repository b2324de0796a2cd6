package com.evnolin.android.pojo;

/**
 * Use values of enum to ensure well formatted query
 *
 */
public enum GuidParameter{
	Spot("Spot_ID"),
	Sport("Sport_ID"),
	Comment("Comment_ID"),
	Session("Session_ID"),
	Event("Event_ID"),
	Member("Member_ID"),
	Item("Item_ID"),
	Media("Media_ID");
	
	private String mParamString;
	
	/**
	 * Each constant carries the query parameter name the API expects, e.g. Spot -> "Spot_ID".
	 */
	private GuidParameter(String guidParam){
		mParamString = guidParam;
	}
	
	public String getParamString(){
		return mParamString;
	}
}
