/*
 * Holds a member's favorite spots as an array of SpotData, filled from a server JSON reply,
 * written out to JSON files, and passed between processes as a Parcelable. fromPostData reads a
 * header through EvnolinServerApi.parseInfo that gives the spot count, then lets each SpotData
 * read its own object. toFile wraps each spot in a user_spot entry marked is_favorite. The array
 * is null after the no-argument constructor until fromPostData or the Parcel constructor sets it,
 * and toFile, writeToParcel and getSpot all need it set.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.EvnolinServerApi;
import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * This class is the representation of a collection containing all of a user's favorite spots. 
 *
 */
public class FavoriteSpotListData implements LoggableParcelable {

	private static final String TAG = FavoriteSpotListData.class.getSimpleName();
	
	private SpotData[] favoriteSpots;
	
	public SpotData[] getFavoriteSpots(){
		return this.favoriteSpots;
	}
	
	public FavoriteSpotListData(){
		favoriteSpots = null;
	}
	
	@Override
	public void fromPostData(JsonParser parser) throws ServerApi.AuthenticationException{
		
		try {
			parser.nextToken(); // get START_ARRAY
			// The count from the header sizes the array, and the loop reads exactly that many
			// spots whatever follows in the stream.
			int length = EvnolinServerApi.parseInfo(parser);
			favoriteSpots = new SpotData[length];
			System.out.println("initializing array of size " + favoriteSpots.length);
			
			parser.nextToken(); // get VALUE NAME
			parser.nextToken(); // get START_OBJECT
			// Relies on each SpotData.fromPostData moving the parser past its own spot before the
			// next pass.
			for(int i=0; i < favoriteSpots.length; i++){
				
				Log.i(TAG, "currentName = " + parser.getCurrentName() + ", currentToken = " + parser.getCurrentToken() + ", getText = " + parser.getText());
				SpotData sd = new SpotData();
				sd.fromPostData(parser);
				
				favoriteSpots[i] = sd;
			}
			System.out.println("LOOK: finished parsing spots");
			
		} catch (JsonParseException e) {
			// Each spot handles its own parse errors, so an error here comes before the first
			// spot: the list then holds no spots rather than empty entries.
			favoriteSpots = new SpotData[0];
			e.printStackTrace();
		} catch (IOException e) {
			favoriteSpots = new SpotData[0];
			e.printStackTrace();
		}
	
	}

	@Override
	public void toPostData(JsonFactory jfactory,Uri.Builder uriBuilder, String member_id) {

		
	}

	@Override
	public void toFile(JsonGenerator generator) {
		try {
			generator.writeStartArray();
			for(SpotData spot : favoriteSpots){
				generator.writeStartObject(); // wrap it up in the UserSpot class
				// Each entry is written as {"user_spot": {"spot": ..., "is_favorite": true}}.
				// Because it is two objects deep, it needs two writeEndObject calls.
				generator.writeObjectFieldStart("user_spot");
				
				generator.writeFieldName("spot");
				spot.toFile(generator);
				
				generator.writeBooleanField("is_favorite", true);
				
				generator.writeEndObject();
				generator.writeEndObject();
			}
			generator.writeEndArray();
			
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public final static Parcelable.Creator<FavoriteSpotListData> CREATOR 
		= new Parcelable.Creator<FavoriteSpotListData>() {

			@Override
			public FavoriteSpotListData[] newArray(int size) {
				return new FavoriteSpotListData[size];
			}

			@Override
			public FavoriteSpotListData createFromParcel(Parcel source) {
				return new FavoriteSpotListData(source);
			}
		
	};
	
	
	/**
	 * The length comes first because readTypedArray fills an array that already has the written
	 * size; the order must match writeToParcel.
	 */
	public FavoriteSpotListData(Parcel source){
		
		int length = source.readInt();
		favoriteSpots = new SpotData[length];
		source.readTypedArray(favoriteSpots, SpotData.CREATOR);
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(favoriteSpots.length);
		dest.writeTypedArray(favoriteSpots, flags);
	}
	
	/**
	 * Returns null when no name matches. For example, with spots named A, B, A, looking up A
	 * returns the one at index 2.
	 */
	public final SpotData getSpot(String spot_name ) {
		
		// iterate backwards so the last occurrence of a name wins
		for(int i = favoriteSpots.length-1; i > -1; i--){
			if(favoriteSpots[i].getName().equals(spot_name)) 
				return favoriteSpots[i];
			
		}
		
		return null;
	}
	
	public static final String PARAM_LAT = "Lat";
	public static final String PARAM_LON = "Lon";
	
	@Override
	public long getDefaultTTL() {
		
		// 60 * 1000 = 60000, the same value used by the other data types here.
		return 60 * 1000;
	}

	@Override
	public String getStoreAction() {
		// Store and delete actions are null; only a retrieve action is defined for this list.
		return null;
	}

	@Override
	public String getDeleteAction() {
		return null;
	}

	@Override
	public String getRetrieveAction() {
		return "Spots/GetSpotsByMember";
	}
}
