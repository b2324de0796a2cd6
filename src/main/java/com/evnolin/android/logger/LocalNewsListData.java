/*
 * Wraps a list of LocalNewsData items and passes it through an Android Parcel. isArray reports
 * true, while its JSON, file and server-action methods do nothing or return null. writeToParcel
 * writes the list, and the Parcel constructor rebuilds it with readArrayList.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnolin.android.logger.service.ServerApi;

import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

public class LocalNewsListData implements LoggableParcelable {
	private final ArrayList <LocalNewsData> news;
	
	public LocalNewsListData() {
		news = new ArrayList<LocalNewsData>();
	}
	
	public LocalNewsListData(Parcel in) {
		// The LocalNewsData class loader lets the Parcel find that class's CREATOR for each
		// element written by writeList.
		news = in.readArrayList(LocalNewsData.class.getClassLoader());
	}
	
	/**
	 * Returns the field's own list, so changes made by the caller show up here.
	 */
	public ArrayList<LocalNewsData> getNews() {return news;}
	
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
		return true;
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
		dest.writeList(news);
	}
	
	/**
	 * Equivalent to a Parcelable(Parcel) constructor. 
	 * @see Parcelable
	 */	
	public static final Parcelable.Creator<LocalNewsListData> CREATOR =
	new Parcelable.Creator<LocalNewsListData>() {

		public LocalNewsListData[] newArray(int size) {
			return new LocalNewsListData[size];
		}
		@Override
		public LocalNewsListData createFromParcel(Parcel parcel) {
			return new LocalNewsListData(parcel);
		}
	};

}
