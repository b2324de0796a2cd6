/*
 * Collects a member's sports as two parallel lists, names and ids, filled from a server JSON
 * response and passed through an Android Parcel. fromPostData appends each Name value to one list
 * and each Sport_ID value to the other in the order met. getSportObjects pairs them by position
 * into Sport objects. writeToParcel and the Parcel constructor copy both lists in the same order,
 * while toFile writes only the names under a "sports" array.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class MySportsData implements LoggableParcelable {
	
	private static final String TAG = MySportsData.class.getSimpleName();
	
	/**
	 * Inner, not static, so each Sport is created through a MySportsData instance, as
	 * getSportObjects does.
	 */
	public class Sport{
		
		private String name;
		private String guid;
		
		public Sport(String name, String guid){
			this.name = name;
			this.guid = guid;
		}

		public String getName() {
			return name;
		}

		public String getGuid() {
			return guid;
		}
	}

	private ArrayList<String> sports;
	private ArrayList<String> guids;

	public MySportsData() {
		sports = new ArrayList<String>();
		guids = new ArrayList<String>();
	}
	
	/**
	 * The username is not kept; this builds the same empty lists as the no-arg constructor.
	 */
	public MySportsData(String username) {
		sports = new ArrayList<String>();
		guids = new ArrayList<String>();
	}

	public MySportsData(Parcel in) {
		// Names first, then ids, matching the order in writeToParcel.
		sports = in.readArrayList(MySportsData.class.getClassLoader()); 
		guids = in.readArrayList(MySportsData.class.getClassLoader()); 		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * flatten ourselves to a parcel so that this object can be
	 * used in an adapter
	 * @see android.os.Parcelable
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(sports);
		dest.writeList(guids);
	}
	
	@Override
	public void fromPostData(JsonParser jp) 
			throws ServerApi.AuthenticationException {
		Log.d(TAG,"fromPostData");
		try {
			// Passes over the opening token so the loop starts inside the response.
			jp.nextToken();
			// Ends at the first END_ARRAY, so an array nested inside an entry would stop reading
			// there, or at the end of input. Name and Sport_ID fields are picked up at any depth.
			while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() != null) {
				if (jp.getCurrentToken() == JsonToken.FIELD_NAME && jp.getText().equals("Name"))
				{
					jp.nextToken();
					// Appended in arrival order; index i here pairs with index i in guids only if
					// every entry carries both fields.
					sports.add(jp.getText());
				}else if (jp.getCurrentToken() == JsonToken.FIELD_NAME && jp.getText().equals("Sport_ID")){
					jp.nextToken();
					guids.add(jp.getText());
				}				
			}
			Log.d(TAG,"guids list: "+ Arrays.toString(guids.toArray()));
		} catch (JsonParseException e) {
			// Each handler logs and swallows the error, so both lists keep what was added before
			// the failure.
			e.printStackTrace();
			Log.w(TAG, e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.w(TAG, e);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		Log.d(TAG,"fromPostData complete");
	}

	public final ArrayList<String> getSports() {
		return sports;
	}
	
	public ArrayList<Sport> getSportObjects(){
		ArrayList<Sport> sportsObjects = new ArrayList<Sport>();
		for (int i = 0; i < sports.size(); i++){
			// Pairs by index, so guids must be at least as long as sports. With names [Run, Swim]
			// and ids [a, b], this yields Sport(Run, a) and Sport(Swim, b).
			sportsObjects.add(new Sport(sports.get(i), guids.get(i)));
		}
		return sportsObjects;
	}
	
	public final ArrayList<String> getGuids() {
		return guids;
	}

	public final String getSport(int position) {
		return (sports == null) ? null : sports.get(position);
	}

	public final void setSports(ArrayList<String> sports) {
		// Replaces only the names and leaves guids as it was, so the positions used by
		// getSportObjects must still line up.
		this.sports = sports;
	}

	public final int getNumSports() {
		// A null list, as after setSports(null), counts as zero names.
		return (sports == null) ? 0 : sports.size();
	}

	@Override
	public String getStoreAction() { return null; }
	
	@Override
	public String getDeleteAction() { return null; }

	@Override
	public String getRetrieveAction() { return "Sports/GetSportsByMember"; }

	public boolean isArray() {
		return true;
	}

	@Override
	public void toPostData(JsonFactory f, Uri.Builder uriBuilder, String member_id) {
	}

	@Override
	public void toFile(JsonGenerator gen) {
		try {
			gen.writeStartObject();
			// For names Run and Swim the output is {"sports":[{"name":"Run"},{"name":"Swim"}]};
			// ids are not written.
			gen.writeArrayFieldStart("sports");

			// The local array shadows the field and holds a copy of its current names.
			String[] sports = this.sports.toArray(new String[0]);
			for(int i = 0;i<sports.length;i++){
				gen.writeStartObject();
					gen.writeStringField("name", sports[i]);
				gen.writeEndObject();
			}

			gen.writeEndArray();
			gen.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Equivalent to a Parcelable(Parcel) constructor. 
	 * @see android.os.Parcelable
	 */
	public static final Parcelable.Creator<MySportsData> CREATOR = new Parcelable.Creator<MySportsData>() {
		@Override
		public MySportsData[] newArray(int size) {
			return new MySportsData[size];
		}
		
		@Override
		public MySportsData createFromParcel(Parcel source) {
			return new MySportsData(source);
		}
	};

	/**
	 * Data stays valid for 60,000 ms, one minute.
	 */
	@Override
	public long getDefaultTTL() { return 1000*60*1; }
}
