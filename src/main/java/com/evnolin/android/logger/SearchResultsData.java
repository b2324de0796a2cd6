/*
 * Holds the spots returned by the "Spots/QuerySpots" retrieve action as a fixed-size SpotData
 * array. fromPostData reads an info block through EvnolinServerApi.parseInfo, whose result sets
 * the array size, then has each SpotData parse itself from the shared parser in turn. The array is
 * null after the no-argument constructor, so toFile, getSpotNames and writeToParcel need it filled
 * first by fromPostData or the Parcel constructor.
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

public class SearchResultsData implements LoggableParcelable {
	private SpotData[] searchResults;

	public final SpotData[] getSearchResults() {
		return searchResults;
	}

	@Override
	public String getStoreAction() {
		return null;
	}

	@Override
	public void toPostData(JsonFactory jFactory, Uri.Builder postUri,
			String memberKey) {
	}

	@Override
	public void toFile(JsonGenerator generator) {
		try {
			generator.writeStartArray();

			SpotData[] tempSearchedSpots = this.searchResults;

			int arrayLength = tempSearchedSpots.length;

			for (int i = 0; i < arrayLength; i++) {
				tempSearchedSpots[i].toFile(generator);
			}
			generator.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getRetrieveAction() {
		return "Spots/QuerySpots";
	}
	@Override
	public String getDeleteAction() {
		return null;
	}

	public static final Parcelable.Creator<SearchResultsData> CREATOR = new Parcelable.Creator<SearchResultsData>() {
		public SearchResultsData createFromParcel(Parcel source) {
			return new SearchResultsData(source);
		}

		public SearchResultsData[] newArray(int size) {
			return new SearchResultsData[size];
		}
	};

	public SearchResultsData() {
		this.searchResults = null;
	}
	public SearchResultsData(Parcel source) {
		// Reads the length that writeToParcel writes first, then fills the pre-sized array through
		// SpotData.CREATOR. Both sides must keep this order.
		searchResults = new SpotData[source.readInt()];
		source.readTypedArray(searchResults, SpotData.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String[] getSpotNames() {
		// Gives one name per spot, in result order, and zero results give an empty array.
		String[] toReturn = new String[searchResults.length];
		for (int i=0; i<toReturn.length; i++) {
			toReturn[i] = searchResults[i].getName();
		}
		return toReturn;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(searchResults.length);
		dest.writeTypedArray(searchResults, flags);
	}

	@Override
	public long getDefaultTTL() {
		return 1 * 1000 * 60;
	}

	@Override
	public void fromPostData(JsonParser jParser)
			throws ServerApi.AuthenticationException {
		try {
			// get info
			jParser.nextToken();
			// The returned count decides how many spots are read below; with 0 the loop is skipped
			// and the array stays empty.
			int nextSize = EvnolinServerApi.parseInfo(jParser);

			// now get spots
			searchResults = new SpotData[nextSize];
			System.out.println("initializing array of size " + searchResults.length);
			// Two more tokens are consumed before the first spot is read.
			jParser.nextToken();
			jParser.nextToken();
			int i = 0;
			while (i < searchResults.length) {
				Log.i("SearchResultsData", "Adding spot " + i);
				SpotData currentSpot = new SpotData();
				// Spots are read one after another from the same parser, in array order.
				currentSpot.fromPostData(jParser);
				searchResults[i] = currentSpot;
				i++;
			}
		} catch (JsonParseException e) {
			// Each spot handles its own parse errors, so an error here comes before the first
			// spot: the list then holds no spots rather than empty entries.
			searchResults = new SpotData[0];
			e.printStackTrace();
		} catch (IOException e) {
			// Any spots already stored are dropped along with the replaced array.
			searchResults = new SpotData[0];
			e.printStackTrace();
		}
	}

}
