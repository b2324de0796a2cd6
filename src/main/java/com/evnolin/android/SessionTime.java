package com.evnolin.android;

import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/*
 * Holds a session's start and end times.
 * 
 * Start and end times from the server are strings; they are converted
 * to dates for processing and formatting.
 *  
 * Display uses a SimpleDateFormat with a different pattern (displayDateFormat).
 */
public class SessionTime {

	private static final String TAG = SessionTime.class.getSimpleName();
	
	private final SimpleDateFormat displayDateFormat = new SimpleDateFormat("M/d/yy h:mm aa");
	
	private final SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("M/d/yy");
	
	private Date start;
	
	private Date end;

	public SessionTime(String aStartTime, String aEndTime) {
		this(parseDate(aStartTime), parseDate(aEndTime));
	}
	
	public SessionTime (Date aStartTime, Date aEndTime) {
		start = aStartTime;
		end = aEndTime;
	}
	
	private static Date parseDate(String dateString) {
		// Source format from the server
		final SimpleDateFormat serverDateFormat = new SimpleDateFormat("M/d/yyyy hh:mm:ss aa", Locale.US);
		Date date = null;
		try {
			date = serverDateFormat.parse(dateString); 
		} catch (ParseException pe) {
			Log.w(TAG, pe);
		}
		return date;
	}

	public String getStartDate() {
		return displayDateFormat.format(start);
	}
	
	public String getEndDate() {
		return displayDateFormat.format(end);
	}
	
	public String getDate() {
		return dateOnlyFormat.format(start);
	}
	
	private float getTotalHours() {
		long startTime = start.getTime();
		long endTime = end.getTime();
		return (endTime - startTime)/(1000f * 60 * 60);
	}

	private long getTotalMillis() {
		long startTime = start.getTime();
		long endTime = end.getTime();
		return endTime - startTime;
	}
	
	public String getHoursString() {
		int numMinutes = (int) (getTotalMillis()/(60*1000));
		String s;
		if (numMinutes < 60) {
			s = numMinutes + " min.";
		}
		else {
			BigDecimal bd = new BigDecimal(getTotalHours());
			bd = bd.setScale(1, BigDecimal.ROUND_HALF_EVEN);
			s  = bd.toPlainString() + " hrs.";
		}
		return s;
	}
	
	public String getDurationString() {
		Date d = new Date(getTotalMillis()); 
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss"); 
		f.setTimeZone(TimeZone.getTimeZone("GMT+0")); 
		return f.format(d); 
	}
}
