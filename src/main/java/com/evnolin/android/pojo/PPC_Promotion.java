/*
 * A promotion record, Serializable so it can travel whole between components.
 */
package com.evnolin.android.pojo;

import java.io.Serializable;

public class PPC_Promotion implements Serializable{

	public String Description;
	public int EstimatedSavings;//": 45,
	public int EstimatedSavingsType;//": 4,
	public String Link;
	public String Locations;// spot id and spot name separated by '^'
	public String Name;
	public String OfferedBy;
	public boolean OnlineDeal;// true,
	public int PPC_Promotion_ID;//": 6,
	public String Title;
	
	/**
	 * For example, Locations "123^Beach" gives "123", and text without a caret gives "". Locations
	 * must be non-null.
	 */
	public String getBusinessSpotId(){
		int indexOfCaret = Locations.indexOf('^');
		if(indexOfCaret < 0){
			return "";
		}
		
		return Locations.substring(0, indexOfCaret);
	}
	
	public String toString(){
		return "PPC_Promotion [Description=" + Description + 
				", EstimatedSavings=" + EstimatedSavings + 
				", EstimatedSavingsType=" + EstimatedSavingsType + 
				", Link=" + Link + ", Name=" + Name + 
				", OfferedBy=" + OfferedBy + 
				", OnlineDeal=" + OnlineDeal + 
				", PPC_Promotion_ID=" + PPC_Promotion_ID + 
				", Title=" + Title + "]";
	}

}
