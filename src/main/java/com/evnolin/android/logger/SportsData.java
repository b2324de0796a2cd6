/*
 * Holds the list of sport names for the "Sports/GetSportsByMember" retrieve action. fromPostData
 * skips the opening array token and collects the value of each "Name" key until the first
 * END_ARRAY. toFile writes the list as {"sports":[{"name":…},…]}. The parcel methods move the
 * whole list with writeList and readArrayList.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SportsData implements LoggableParcelable {

    
    /**
     * Can become null through setSports; the getters handle null, but toFile and writeToParcel do
     * not.
     */
    private ArrayList<String> sports;
    private final static String TAG = SportsData.class.getSimpleName();
    public SportsData() {
    	sports = new ArrayList<String>();
    }

    /**
     * The username argument is not used, so this builds the same empty list as the no-argument
     * constructor.
     */
    public SportsData(String username) {
        sports = new ArrayList<String>();
    }

    public SportsData(Parcel parcel) {
        // Reads back the list written by writeToParcel.
        sports = parcel.readArrayList(SportsData.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(sports);
    }

    public static final Parcelable.Creator<SportsData> CREATOR = new Parcelable.Creator<SportsData>() {
        public SportsData[] newArray(int size) {
            return new SportsData[size];
        }

        public SportsData createFromParcel(Parcel source) {
            return new SportsData(source);
        }
    };

    public boolean isArray() {
        return true;
    }
    
    public void fromPostData(JsonParser jsonParser) throws ServerApi.AuthenticationException {
    	Log.d(TAG,"fromPostData");
        
        try {
            jsonParser.nextToken(); // take the array start token
            // Stops at the first END_ARRAY, so an array nested inside an item also ends the scan.
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            	if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
            		String next = jsonParser.getText();
                	// The key match is case-sensitive: only "Name" is collected, not the lowercase
                	// "name" that toFile writes.
                	if(next.equals("Name")) {
                		jsonParser.nextToken();
                		String sport = jsonParser.getText();
                		sports.add(sport);
                	}
            	}
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
            Log.w(TAG, e);
        } catch (IOException e) {
        	e.printStackTrace();
            Log.w(TAG, e);
        } catch (Exception e){
            Log.w(TAG, e);
        }
        Log.d(TAG, "fromPostData complete");
    }

    public final ArrayList<String> getSports() {
        return sports;
    }

    public final String getSport(int pIndex) {
        // An index outside the list throws IndexOutOfBoundsException.
        return sports == null ? null : sports.get(pIndex);
    }

    public final void setSports(ArrayList<String> pSports) {
        // Stores the caller's list itself, not a copy, so later changes the caller makes to that
        // list show up here.
        sports = pSports;
    }

    public final int getNumSports() {
        return sports == null ? 0 : sports.size();
    }

    public void toPostData(JsonFactory jsonFactory, Uri.Builder uriBuilder,
            String credentials) {
        // move along.  This does nothing
    }

    public void toFile(JsonGenerator jsonGenerator) {
        try {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeArrayFieldStart("sports");
            // Copying to an array first lets the loop index a plain array; a null list throws
            // NullPointerException here.
            String[] sportsArray = sports.toArray(new String[0]);
            for (int i = 0; i < sportsArray.length; i++) {
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField("name", sportsArray[i]);
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndArray();
            jsonGenerator.writeEndObject();
            
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getDeleteAction() {
        return null;
    }

    public String getRetrieveAction() {
        return "Sports/GetSportsByMember";
    }

    public String getStoreAction() {
        return null;
    }

    /**
     * 60 × 1000 = 60000 milliseconds.
     */
    @Override
    public long getDefaultTTL() {
    	// minute
    	return 60 * 1000;
    }

}
