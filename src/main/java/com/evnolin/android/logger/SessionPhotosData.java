/*
 * Collects the media URI strings for a session from the "Sessions/GetMedia" response and carries
 * them through Android parcels. fromPostData scans tokens and appends the value of every "URI" key
 * to uris; it never adds to publicLabels. writeToParcel and the parcel constructor move both lists
 * in the same order. toPostData and toFile write nothing.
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
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SessionPhotosData implements LoggableParcelable {

    /**
     * Filled in the order the "URI" keys appear in the response, with duplicates kept.
     */
    private final ArrayList<String> uris;
    private final ArrayList<String> publicLabels;
    private final static String TAG = SessionPhotosData.class.getSimpleName();
    public SessionPhotosData() {
    	uris = new ArrayList<String>();
    	publicLabels = new ArrayList<String>();
    }

    public SessionPhotosData(Parcel parcel) {
        // Reads uris before publicLabels, the same order writeToParcel writes them.
        uris = parcel.readArrayList(SportData.class.getClassLoader());
        publicLabels = parcel.readArrayList(SportData.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeList(uris);
    	dest.writeList(publicLabels);
    }

    public static final Parcelable.Creator<SessionPhotosData> CREATOR = new Parcelable.Creator<SessionPhotosData>() {
        public SessionPhotosData[] newArray(int size) {
            return new SessionPhotosData[size];
        }

        public SessionPhotosData createFromParcel(Parcel source) {
            return new SessionPhotosData(source);
        }
    };

    
    public ArrayList<String> getUris() {
    	// Returns the live list, so changes made by the caller change this object.
    	return uris;
    }
    
    
    public ArrayList<String> getPublicLabels() {
    	return publicLabels;
    }
    
    public boolean isArray() {
        return true;
    }
    
    public void fromPostData(JsonParser jsonParser) throws ServerApi.AuthenticationException {
    	Log.i(TAG, "fromPostData session photos");
        
        try {
            // Stops at the first END_ARRAY, so an array nested inside an item ends the scan. Keys
            // other than "URI" are logged and skipped. The end of input also ends the scan.
            while (jsonParser.nextToken() != JsonToken.END_ARRAY && jsonParser.getCurrentToken() != null) {
            	// Tokens without a current name, such as the opening array or object, are passed
            	// over.
            	if (jsonParser.getCurrentName() != null) {
	            	if(jsonParser.getCurrentName().equals("URI")) {
	            		// Moves from the "URI" field name to its value, whose text is then stored.
	            		jsonParser.nextToken();
	            		String uri = jsonParser.getText();
	            		Log.i(TAG, "got member_id: " + uri);
	            		uris.add(uri);
	            	} else {
	        			Log.i(TAG, "currentName = " + jsonParser.getCurrentName() + ", currentToken = "+ jsonParser.getCurrentToken() + ", getText = " + jsonParser.getText());
	            	}
            	}
            }
        } catch (JsonParseException e) {
            Log.w(TAG, e);
        } catch (IOException e) {
            Log.w(TAG, e);
        } catch (Exception e){
            Log.w(TAG, e);
        }
        Log.d(TAG, "thumbs: " + Arrays.toString(uris.toArray()));
        Log.i(TAG, "fromPostData photos complete");
    }

    public void toPostData(JsonFactory jsonFactory, Uri.Builder uriBuilder,
            String credentials) {
    }

    public void toFile(JsonGenerator jsonGenerator) {
    }

    public String getDeleteAction() {
        return null;
    }

    public String getRetrieveAction() {
        return "Sessions/GetMedia";
    }

    public String getStoreAction() {
        return null;
    }

    /**
     * 60 × 1000 = 60000 milliseconds.
     */
    @Override
    public long getDefaultTTL() {
    	// session should expire after like a minute
    	return 60 * 1000;
    }

    

}
