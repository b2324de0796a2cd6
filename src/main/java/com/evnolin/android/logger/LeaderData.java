/*
 * Holds one leaderboard entry, with user name, score and icon URI, read from a JSON object,
 * written to JSON and passed as a Parcelable. fromPostData matches each JSON field name to a
 * declared field of this class by reflection and stores string and integer values directly.
 * Unknown names are logged and skipped. writeToParcel and the Parcel constructor both use the
 * order username, icon_uri, score.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.DataLoggerImpl;
import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;
import java.lang.reflect.Field;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LeaderData implements LoggableParcelable {

	/**
	 * These field names must match the JSON keys exactly, because fromPostData looks them up by
	 * name.
	 */
	private String username;
	private int score;
	private String icon_uri;
	
	/**
	 * Reads in the same order writeToParcel writes: username, icon_uri, score.
	 */
	public LeaderData(Parcel source){
		username = source.readString();
		icon_uri = source.readString();
		score = source.readInt();
	}
	/**
	 * Fields stay null and 0 until fromPostData fills them.
	 */
	public LeaderData(){
		
	}
	
	public String getUsername() {
		return username;
	}
	public String getPicUri() {
		return icon_uri;
	}
	public int getScore() {
		return score;
	}
	
	
	public boolean isArray() {
		return false;
	}
	@Override
	public void fromPostData(JsonParser parser) throws ServerApi.AuthenticationException {
		
		Field currentField;
		
        try {

        	DataLoggerImpl.JsonParseStack.push(new StringBuffer("\tparsing leader data"));
            // Reads fields until the END_OBJECT that closes this entry.
            while(parser.nextToken() != JsonToken.END_OBJECT)
            {
            	DataLoggerImpl.JsonParseStack.push(new StringBuffer(29).append("\t\tparsing element: ").append(parser.getCurrentName()));
            	try {
            		// JSON field names map directly onto the declared fields of this class
    				currentField = LeaderData.class.getDeclaredField(parser.getCurrentName());
    				parser.nextToken();
    				// Only string and integer values are stored. For example, {"score": 12} sets
    				// score to 12, while floats, booleans and nulls leave the field unchanged.
    				switch(parser.getCurrentToken())
    				{
    				case VALUE_STRING:
    					currentField.set(this, parser.getText());
    					break;
    				case VALUE_NUMBER_INT:
    					currentField.setInt(this, parser.getIntValue());
    					break;
    				default:
    					break;
    				}
                	DataLoggerImpl.JsonParseStack.push(new StringBuffer("\t\t\t" + parser.getCurrentName() + " = " + currentField.get(this)));
    				System.out.println("LOOK: " + parser.getCurrentName()+ " = " + currentField.get(this));
    				
    			} catch (SecurityException e) {
    				e.printStackTrace();
    			} catch (NoSuchFieldException e) {
    				// The lookup fails before nextToken, so the parser is still on the field name.
    				// The next pass lands on the value, fails the same lookup and moves on, which
    				// skips a plain value of an unknown field.
    				Log.w(getClass().getSimpleName(), "field " + parser.getCurrentName() + " does not exist");
    			} catch (IllegalArgumentException e) {
    				e.printStackTrace();
    			} catch (IllegalAccessException e) {
    				e.printStackTrace();
    			}
            	
            }


		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	@Override
	public void toPostData(JsonFactory jfactory, Uri.Builder uriBuilder,
			String member_id) {
		
	}

	@Override
	public void toFile(JsonGenerator generator) {
		try {
			generator.writeStartObject();
			// The key names match the field names, so this output can be read back by
			// fromPostData.
			generator.writeStringField("icon_uri", icon_uri);
			generator.writeNumberField("score", score);
			generator.writeStringField("username", username);
			generator.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(username);
		dest.writeString(icon_uri);
		dest.writeInt(score);
	}
	@Override
	public long getDefaultTTL() {
		return 60*1000;
	}
	@Override
	public String getStoreAction() {
		return null;
	}
	@Override
	public String getDeleteAction() {
		return null;
	}
	@Override
	public String getRetrieveAction() {
		// All server actions are null for this type.
		return null;
	}
	
	public static final Parcelable.Creator<LeaderData> CREATOR = new Parcelable.Creator<LeaderData>(){

		@Override
		public LeaderData[] newArray(int size) {
			return new LeaderData[size];
		}
		@Override
		public LeaderData createFromParcel(Parcel source) {
			return new LeaderData(source);
		}
		
	};

}
