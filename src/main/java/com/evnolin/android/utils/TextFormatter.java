/*
 * Small static formatters: a "city, state" label and a date string in a fixed US-locale pattern.
 */
package com.evnolin.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextFormatter {

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy hh:mm:ss aa", Locale.US);
	
	public static String getFormattedLocation(String locationCity, String locationState) {
		// For example, a city of "Springfield" with state "IL" gives "Springfield, IL", and
		// "Springfield" with "" gives "Springfield". A null or empty city returns the state
		// exactly as given, even null.
		String location = "";
			if (locationCity == null || locationCity.length()==0) {
				location = locationState;
			}
			else {
				location = locationCity;
				if (locationState != null && locationState.length() != 0) {
					location += ", " + locationState;
				}
			}
		return location;
	}
	
	public static String getServerFormattedDate(Date date) {
		return dateFormat.format(date);
	}
}
