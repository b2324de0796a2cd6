/*
 * Sport name and id. toString returns only Name.
 */
package com.evnolin.android.pojo;

public class Sport {

	public String Name; //=Skateboard,
	public String Sport_ID;
	
	public String toString(){
		return Name;
	}
}
