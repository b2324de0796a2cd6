/*
 * Holds friends' user names as a list of strings, built from a server JSON array of objects,
 * written back in the same shape, and parceled as a plain list. When the parser has no current
 * token, fromPostData treats the input as a fresh reply. It reads the first token, and if that
 * token is an object rather than an array, it closes the parser and throws
 * AuthenticationException. Each array element then adds its user_name value; an element without
 * one adds the previous element's name again, or "" for the first. toFile writes {"user_name":
 * name} objects, which fromPostData can read back.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnolin.android.logger.service.DataLoggerImpl;
import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class is the representation of the set of friends a user has. This does not 
 * contain any identification information other than the friends' usernames.
 */
public class FriendsListData implements LoggableParcelable{

	private final ArrayList<String> friends;
	
	public FriendsListData(){
		friends = new ArrayList<String>();
	}
	
	public FriendsListData(Parcel source) {
		// We associate with the class loader of the String class.
		this.friends = source.readArrayList(String.class.getClassLoader());
	}
	
	/**
	 * @return The list of strings containing the friends names in no particular order.
	 */
	public final ArrayList<String> getFriends(){
		// Returns the live list, so changes made by the caller change this object.
		return friends;
	}
	
	/**
	 * 
	 * @param i The 0-base index.
	 * @return The i-th element in this list. 
	 */
	public final String getFriend(int i){
		// Throws IndexOutOfBoundsException for i outside 0 to size-1.
		return friends.get(i);
	}
	
	public boolean isArray() {
		return true;
	}

	@Override
	public void fromPostData(JsonParser parser) throws ServerApi.AuthenticationException {
	    String newFriend;
		try {
	        if(parser.getCurrentToken() == null)
	        {
                // Adds a label to DataLoggerImpl.JsonParseStack before the first token is read.
                DataLoggerImpl.JsonParseStack.push(new StringBuffer("parsing friends list"));
	            parser.nextToken();
	        	if(parser.getCurrentToken() == JsonToken.START_OBJECT)
	        	{
	        		// The parser is closed before the exception, so the caller cannot read further
	        		// from it.
	        		parser.close();
	            	throw new ServerApi.AuthenticationException();
	        	}
	        }
	        
	        // Set only once, outside the loop, which is why a name carries over to a following
	        // element that has no user_name.
	        newFriend = "";
	        // Each pass consumes one element's START_OBJECT; the loop ends at the array's
	        // END_ARRAY.
	        while(parser.nextToken() != JsonToken.END_ARRAY){
	            	        	
	        	while(parser.nextToken() != JsonToken.END_OBJECT){
	        		System.out.println("LOOK: getting value for " + parser.getCurrentName());
		        	if(parser.getCurrentName().equals("attributes")){ 
		        		
		        		// The skip below stops at the first END_OBJECT, so an attributes object
		        		// that holds a nested object would end the skip early.
		        		parser.nextToken();
		        		// skip the attributes object
		        		while(parser.nextToken() != JsonToken.END_OBJECT){}
		        	}else{
		        		// Moves from the field name to its value; getCurrentName still reports the
		        		// field name while on the value.
		        		parser.nextToken();
		        		if(parser.getCurrentName().equals("user_name"))
		        			newFriend = parser.getText();
		        	}
	        	}
	        	friends.add(newFriend);
	        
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
			generator.writeStartArray();
			for(String friend : friends){
				generator.writeStartObject();
				generator.writeStringField("user_name", friend);
				generator.writeEndObject();
			}
			generator.writeEndArray();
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
		// writeList pairs with readArrayList in the Parcel constructor.
		dest.writeList(this.friends);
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
		// Retrieve is the only server action; store and delete are null.
		return "friends_no_profile_get";
	}
	
	public final static Parcelable.Creator<FriendsListData> CREATOR =
		new Parcelable.Creator<FriendsListData>() {

			@Override
			public FriendsListData[] newArray(int size) {
				return new FriendsListData[size];
			}

			@Override
			public FriendsListData createFromParcel(Parcel source) {
				return new FriendsListData(source);
			}
	};

}
