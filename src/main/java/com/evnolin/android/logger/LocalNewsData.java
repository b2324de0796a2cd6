/*
 * Holds one dated news item that travels only through an Android Parcel; its JSON methods do
 * nothing and it names no server actions. writeToParcel stores the date as a GMT text string
 * followed by the news text. The Parcel constructor reads both back in that order, parsing the
 * date string into a Calendar.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnolin.android.logger.service.ServerApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

public class LocalNewsData implements LoggableParcelable {
	private final Calendar date;
	private final String news;
	
	public LocalNewsData(Parcel in) {
        date = Calendar.getInstance();
        try {
			// the date is written with toGMTString(), which always uses English month names
			date.setTime(new SimpleDateFormat("dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(in.readString()));
		} catch (ParseException e) {
			// On a parse failure the error is printed and date keeps the current time set by
			// Calendar.getInstance(), while news is still read.
			e.printStackTrace();
		}
        news = in.readString();
	}
	
	public Calendar getDate() { return date; }
	
	public String getNews() { return news; }
	
	@Override
	public void fromPostData(JsonParser jp)
	throws ServerApi.AuthenticationException {
	}

	/**
	 * Data stays valid for 60,000 ms, one minute.
	 */
	@Override
	public long getDefaultTTL() { return 1000*60*1; }

	@Override
	public String getStoreAction() { return null; }

	@Override
	public String getDeleteAction() { return null; }

	@Override
	public String getRetrieveAction() { return null; }

	public boolean isArray() {
		return false;
	}

	@Override
	public void toPostData(JsonFactory f, Uri.Builder uriBuilder, String member_id) {
	}

	@Override
	public void toFile(JsonGenerator gen) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Written before the news text, so the constructor must read the date first.
        dest.writeString(date.getTime().toGMTString());
		dest.writeString(news);
	}
	
	/**
	 * Equivalent to a Parcelable(Parcel) constructor. 
	 * @see Parcelable
	 */	
	public static final Parcelable.Creator<LocalNewsData> CREATOR =
	new Parcelable.Creator<LocalNewsData>() {

		public LocalNewsData[] newArray(int size) {
			return new LocalNewsData[size];
		}
		@Override
		public LocalNewsData createFromParcel(Parcel parcel) {
			return new LocalNewsData(parcel);
		}
	};

}
