/*
 * Carries one rating for a spot identified by its name. It is sent as the query parameters
 * spot_name and rating under the spot_rate store action, written to a file as a two-field object,
 * and read back from JSON by fixed token positions. The parcel holds the name, then the rating.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * A rating given to a particular spot.
 *
 */
public class SpotRatingData implements LoggableParcelable {

	private String spotName;
	private float rating;
	
	public static final Parcelable.Creator<SpotRatingData> CREATOR = new Parcelable.Creator<SpotRatingData>() {

		@Override
		public SpotRatingData[] newArray(int size) {
			return new SpotRatingData[size];
		}

		@Override
		public SpotRatingData createFromParcel(Parcel source) {
			return new SpotRatingData(source);
		}
	};
	
	/**
	 * Default constructor
	 */
	public SpotRatingData() {
		spotName = "";
		rating = 0.0f;
	}
	
	public SpotRatingData(Parcel source) {
		// Reads in the order writeToParcel writes: name, then rating.
		spotName = source.readString();
		rating = source.readFloat();
	}
	
	public SpotRatingData(String name, float rating) {
		this.spotName = name;
		this.rating = rating;
	}
	
	public final float getRating() { return rating; }
	
	@Override
	public void fromPostData(JsonParser parser)
			throws ServerApi.AuthenticationException {
		try { 
			// Keys are not checked; the name is taken from the first field and the rating from the
			// second, the same order toFile writes them.
			parser.nextToken(); //start object
			parser.nextToken(); //spot
			parser.nextToken(); //spot name
			spotName = parser.getText(); //spot name
			parser.nextToken(); //rating: 
			parser.nextToken(); //rating value
			// Read as float whether the JSON number is written as 4 or 4.5.
			rating = parser.getFloatValue(); //rating
			parser.nextToken(); //end object
		} catch(JsonParseException e) { 
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	@Override
	public String getStoreAction() {
		return "spot_rate";
	}

	@Override
	public String getRetrieveAction() {
		return null;
	}

	@Override
	public String getDeleteAction() {
		return null;
	}

	public boolean isArray() {
		return false;
	}

	@Override
	public void toPostData(JsonFactory factory, Uri.Builder builder, String member_id) {
		builder.appendQueryParameter("spot_name", spotName);
		// Float.toString gives the decimal text, so 4.5f becomes "4.5" and 4f becomes "4.0".
		builder.appendQueryParameter("rating", Float.toString(rating));
	}

	@Override
	public void toFile(JsonGenerator json) {
		try {
			json.writeStartObject();
			json.writeStringField("spot", spotName);
			json.writeNumberField("rating", rating);
			json.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	@Override
	public long getDefaultTTL() {
		return 0; //Don't read this from cloud
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(spotName);
		dest.writeFloat(rating);
	}
}
