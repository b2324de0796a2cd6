/*
 * Turns dates into short labels: "Today", "Yesterday" or an M/d/yy date, followed by a time. Each
 * public static entry point builds a fresh instance, and the constructor records the current
 * moment in mToday, so every call compares against the time it was made. The session form labels
 * only the start day, then shows a start-end time range in a compact "h:mm" plus lowercase am/pm
 * style.
 */
package com.evnolin.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatter
{
	/*
	 * Convenience methods
	 */
	public static String getFormattedDateTime(Date date)
	{
		// A new instance per call makes the Today/Yesterday check use the moment of this call, not
		// a stale one.
		DateFormatter dateFormatter = new DateFormatter();
		return dateFormatter.getFormattedDateTimeHelper(date);
	}
	
	public static String getFormattedDateTimeSessionDetails(Date dateStart, Date dateEnd)
	{
		DateFormatter dateFormatter = new DateFormatter();
		return dateFormatter.getFormattedDateTimeHelperSessionDetails(dateStart, dateEnd);
	}
	
	// Constructor
	private DateFormatter()
	{
		// The field initializer has already run before this body, so mToday exists here; this sets
		// it to the current time.
		mToday.setTime(new Date());
	}
	

	// Private members for helper functions
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa");
	private static final SimpleDateFormat timeFormatSessionDetails = new SimpleDateFormat("h:mm");
	private static final SimpleDateFormat timeFormatSessionDetailsAmPm = new SimpleDateFormat("aa");
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yy");
	private Calendar mToday = Calendar.getInstance();
	
	private String getFormattedDate(Date date)
	{
		String returnString = "";
		
		if (isToday(date))
		{
			returnString += "Today";
		}
		else if (isYesterday(date))
		{
			returnString += "Yesterday";
		}
		else
		{
			returnString += dateFormat.format(date);
		}
		
		return returnString;
	}
	
	private String getFormattedDateTimeHelperSessionDetails(Date dateStart, Date dateEnd)
	{
		// Only the start date picks the day label. For a start of 9:05 AM and an end of 10:30 AM
		// today, the result is "Today 9:05am - 10:30am"; the end's day is never shown.
		String times = getFormattedSessionDetailsTime(dateStart) + " - " + getFormattedSessionDetailsTime(dateEnd);
		return getFormattedDate(dateStart) + " " + times;
	}
	
	private String getFormattedSessionDetailsTime(Date date)
	{
		// "h:mm" is followed by the lowercased marker with no space between them: 9:05 AM becomes
		// "9:05" + "am" = "9:05am".
		return timeFormatSessionDetails.format(date) + timeFormatSessionDetailsAmPm.format(date).toLowerCase();
	}
	
	private String getFormattedDateTimeHelper(Date date)
	{
		return getFormattedDate(date) + " " + timeFormat.format(date);
	}
	
	private boolean isToday(Date d)
	{
		Calendar calD = Calendar.getInstance();
		calD.setTime(d);
		return sameDay(mToday, calD);
	}
	
	private boolean isYesterday(Date d)
	{
		Calendar calYesterday = (Calendar)mToday.clone();
		Calendar calD = Calendar.getInstance();
		// Subtracting one from DAY_OF_MONTH rolls across month and year boundaries: 1 January
		// gives 31 December of the year before.
		calYesterday.add(Calendar.DAY_OF_MONTH, -1);
		calD.setTime(d);
		return sameDay(calYesterday, calD);
	}
	
	private boolean sameDay(Calendar cal1, Calendar cal2)
	{
		// Matching both the year and the day of the year is needed, because the day of the year
		// alone repeats every year.
		if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR))
		{
			return true;
		}
		return false;
	}
}
