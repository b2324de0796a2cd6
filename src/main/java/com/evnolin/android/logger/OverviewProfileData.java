/*
 * Carries seven member counters, all zero until fromPostData reads them from one JSON object. The
 * parser loop steps to each field name; for a known name it moves to the value and reads it as an
 * int, and unknown scalar fields are passed over. The counters travel through Parcel in a fixed
 * order that the Parcel constructor must mirror. toFile writes only an empty sports list.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class OverviewProfileData implements LoggableParcelable {

	private static final String TAG = OverviewProfileData.class.getSimpleName();
	public int getNumMembers() {
		return numMembers;
	}

	public int getNumRatings() {
		return numRatings;
	}
	public int getNumUpdates() {
		return numUpdates;
	}
	public int getNumSpots() {
		return numSpots;
	}

	public int getNumSessions() {
		return numSessions;
	}

	public int getNumBrands() {
		return numBrands;
	}

	public int getNumPhotos() {
		return numPhotos;
	}

	/**
	 * Filled from the JSON names TotalSpots, TotalSessions, TotalBrandConnections into numBrands,
	 * TotalPhotos, TotalFollowers into numMembers, TotalRating into numRatings, and TotalUpdates.
	 */
	private int numSpots;
	private int numSessions;
	private int numBrands;
	private int numPhotos;
	private int numMembers;
	private int numRatings;
	private int numUpdates;
	
	public OverviewProfileData() {
		numSpots = 0;
		numSessions = 0;
		numBrands = 0;
		numPhotos = 0;
		numMembers = 0;
		numRatings = 0;
		numUpdates = 0;
	}
	
	public OverviewProfileData(final String username) {
		numSpots = 0;
		numSessions = 0;
		numPhotos = 0;
		numBrands = 0;
		numMembers = 0;
		numRatings = 0;
		numUpdates = 0;
	}
	
	public static final Parcelable.Creator<OverviewProfileData> CREATOR = new Parcelable.Creator<OverviewProfileData>() {

        @Override
        public OverviewProfileData[] newArray(int size) {
            return new OverviewProfileData[size];
        }

        @Override
        public OverviewProfileData createFromParcel(Parcel source) {
            return new OverviewProfileData(source);
        }
    };
    
    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is spots, sessions, photos, brands, members, ratings, updates, with photos
        // before brands unlike the field declarations. The Parcel constructor reads in this same
        // order, and changing either side alone swaps values.
        dest.writeInt(numSpots);
        dest.writeInt(numSessions);
        dest.writeInt(numPhotos);
        dest.writeInt(numBrands);
        dest.writeInt(numMembers);
        dest.writeInt(numRatings);
        dest.writeInt(numUpdates);
    }
    public OverviewProfileData(Parcel source) {
        numSpots = source.readInt();
        numSessions = source.readInt();
        numPhotos = source.readInt();
        numBrands = source.readInt();
        numMembers = source.readInt();
        numRatings = source.readInt();
        numUpdates = source.readInt();
    }
    
    /**
     * Reports a single object rather than a list, unlike ProfilePhotosData.
     */
    public boolean isArray() {
    	return false;
    }
    
	@Override
	public void fromPostData(JsonParser source) throws ServerApi.AuthenticationException {
        Log.d(TAG, "fromPostData");
        
        try {
            // Steps onto the object's opening token so that each loop turn below starts by moving
            // to a field name.
            source.nextToken(); //START OBJECT
            
            while (source.nextToken() != JsonToken.END_OBJECT) {
            	// TotalSpots sits outside the else-if chain. After it is read, the current name is
            	// still TotalSpots, so no branch of the chain fires for that field.
            	if (source.getCurrentName().equals("TotalSpots")) {
            		source.nextToken();
            		numSpots = source.getIntValue();
            	}
                if (source.getCurrentName().equals("TotalPhotos")) {
                	source.nextToken();
                	numPhotos = source.getIntValue();
                } else if (source.getCurrentName().equals("TotalSessions")) {
                	source.nextToken();
                	numSessions = source.getIntValue();
                } else if (source.getCurrentName().equals("TotalBrandConnections")) {
                	source.nextToken();
                	numBrands = source.getIntValue();
                } else if (source.getCurrentName().equals("TotalFollowers")) {
                	source.nextToken();
                	numMembers = source.getIntValue();
                	Log.d(TAG, "numMembers: " + numMembers);
                } else if (source.getCurrentName().equals("TotalUpdates")) {
                	source.nextToken();
                	numUpdates = source.getIntValue();
                } else if (source.getCurrentName().equals("TotalRating")) {
                	source.nextToken();
                	numRatings = source.getIntValue();
                }
            }
            
        } catch (JsonParseException e) {
        	// Any failure, including a malformed or non-integer value, is only logged. Counters
        	// read before it keep their new values and the others stay as they were.
        	Log.w(TAG, e);
        } catch (IOException e) {
        	Log.w(TAG, e);
        } catch (Exception e) {
        	Log.w(TAG, e);
        }
	}

	@Override
	public String getDeleteAction() {
		return null;
	}

	@Override
	public long getDefaultTTL() {
		// 60000 (1000 × 60), the same default as ProfileData and ProfilePhotosData.
		return 1000 * 60;
	}

	@Override
	public String getRetrieveAction() {
		return "Members/GetMember";
	}

	@Override
	public String getStoreAction() {
		return null;
	}

	@Override
	public void toPostData(JsonFactory factory, Uri.Builder uriBuilder,
			String member_id) {
	}

	@Override
	public void toFile(JsonGenerator gen) {
		try {
			// Writes {"sports": []} and nothing else, so none of the counters reach the file.
			gen.writeStartObject();
			gen.writeArrayFieldStart("sports");
			gen.writeEndArray();
			gen.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
