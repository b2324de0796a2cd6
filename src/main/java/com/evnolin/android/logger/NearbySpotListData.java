/*
 * Holds the spots returned by a nearby-spot request. fromPostData sizes an array from the count
 * read by EvnolinServerApi.parseInfo, then fills it with SpotData objects that each parse their
 * own part of the same JSON stream. The array moves between processes through Parcel with its
 * length first, and toFile writes it as a JSON array built from each spot's own output.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnolin.android.logger.service.EvnolinServerApi;
import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class NearbySpotListData implements LoggableParcelable {
	private static final String TAG = NearbySpotListData.class.getSimpleName();
	
	/**
	 * Null until fromPostData or the Parcel constructor fills it; both leave it non-null, and
	 * empty on a negative count or a parse error.
	 */
	protected SpotData[] nearbySpots;
	
	public final SpotData[] getNearbySpots() {
		return nearbySpots;
	}
	
	public NearbySpotListData() {
		nearbySpots = null;
	}
	public static final String PARAM_RADIUS = "Radius";
	public static final String PARAM_LAT = "CenterLAT";
	public static final String PARAM_LON = "CenterLON";
	public static final String PARAM_SPORT_ID = "Sport_ID";
	public static final Parcelable.Creator<NearbySpotListData> CREATOR = new Parcelable.Creator<NearbySpotListData>() {

        @Override
        public NearbySpotListData[] newArray(int size) {
            return new NearbySpotListData[size];
        }

        @Override
        public NearbySpotListData createFromParcel(Parcel source) {
            return new NearbySpotListData(source);
        }
    };

	@Override
	public void fromPostData(JsonParser source) throws ServerApi.AuthenticationException {
		SpotData currentSpot;
		int numSpots = -1;
		
		try {
			source.nextToken();
			// A negative count such as -1 gives an empty array, so the loop below reads no spots;
			// a count of 3 reads three SpotData objects.
			numSpots = EvnolinServerApi.parseInfo(source);
			if (numSpots < 0) {
				nearbySpots = new SpotData[0];
			} else {
				nearbySpots = new SpotData[numSpots];
			}
			System.out.println("initializing array of size " + nearbySpots.length);
			
			source.nextToken(); //START TOKEN
			source.nextToken(); //SPOTLIST
			// Every SpotData reads from the same parser, so the spots are stored in the order they
			// appear in the stream.
			for (int i = 0; i < nearbySpots.length; i++) {
				currentSpot = new SpotData();
				currentSpot.fromPostData(source);
				nearbySpots[i] = currentSpot;
			}
			
		} catch (JsonParseException e) {
			// Each spot handles its own parse errors, so an error here comes before the first
			// spot: the list then holds no spots rather than empty entries.
			nearbySpots = new SpotData[0];
			e.printStackTrace();
		} catch (IOException e) {
			nearbySpots = new SpotData[0];
			e.printStackTrace();
		}
		
	}
	@Override
	public String getDeleteAction() {
		return null;
	}
	@Override
	public long getDefaultTTL() {
		return 1000 * 60;
	}
	@Override
	public String getRetrieveAction() {
		return "Spots/GetSpots";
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
		// Expects nearbySpots filled by fromPostData or the Parcel constructor; after the
		// no-argument constructor alone it is null.
		try {
			gen.writeStartArray();
			for (SpotData s : nearbySpots) {
				s.toFile(gen);
			}
			gen.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }
	/** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The explicit length lets the reader size the array before readTypedArray, which fills a
        // presized array and checks its length against the one writeTypedArray records itself.
        dest.writeInt(this.nearbySpots.length);
        dest.writeTypedArray(this.nearbySpots, flags);
    }
    public NearbySpotListData(Parcel source) {
    	this.nearbySpots = new SpotData[source.readInt()];
        source.readTypedArray(this.nearbySpots, SpotData.CREATOR);
    }

}
