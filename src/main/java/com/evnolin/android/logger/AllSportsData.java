/*
 * Holds sport names and sport IDs as two index-aligned lists. fromPostData fills them from a JSON
 * array, the Parcelable methods carry them between components, and toFile writes the names back
 * out as JSON. getSportObjects relies on that alignment to pair entry i of each list into a Sport.
 * Store and delete actions return null, while the retrieve action names the all-sports request.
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

public class AllSportsData implements LoggableParcelable {

	private static final String TAG = AllSportsData.class.getSimpleName();

	private ArrayList<String> sports;

	/**
	 * Sport is a non-static inner class, so each Sport holds a reference to its enclosing
	 * AllSportsData and needs one to be constructed.
	 */
	public class Sport {
		private String name;
		private String guid;

		public Sport(String name, String guid) {
			super();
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

	private ArrayList<String> guids;

	public static final Parcelable.Creator<AllSportsData> CREATOR = new Parcelable.Creator<AllSportsData>() {
		public AllSportsData createFromParcel(Parcel in) {
			return new AllSportsData(in);
		}

		public AllSportsData[] newArray(int size) {
			return new AllSportsData[size];
		}
	};

	public AllSportsData() {
		sports = new ArrayList<String>();
		guids = new ArrayList<String>();
	}

	public AllSportsData(String sessionId) {
		sports = new ArrayList<String>();
		guids = new ArrayList<String>();
	}

	/**
	 * Reads sports then guids, the order writeToParcel writes them; swapping either side would mix
	 * names with IDs.
	 */
	public AllSportsData(Parcel in) {
		sports = in.readArrayList(AllSportsData.class.getClassLoader());
		guids = in.readArrayList(AllSportsData.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeList(sports);
		out.writeList(guids);
	}

	@Override
	public void fromPostData(JsonParser jp) throws ServerApi.AuthenticationException {
		Log.d(TAG, "fromPostData");
		try {

			// get the first array open
			jp.nextToken();
			// The read above consumes the opening bracket, so this loop walks the tokens inside
			// it. Each Name or Sport_ID field name is followed by one step to its value, so
			// [{"Name":"Golf","Sport_ID":"7"}] adds Golf to sports and 7 to guids.
			while (jp.nextToken() != JsonToken.END_ARRAY) {

				if (jp.getCurrentToken() == JsonToken.FIELD_NAME
						&& jp.getText().equals("Name")) {
					jp.nextToken();
					sports.add(jp.getText());
				} else if (jp.getCurrentToken() == JsonToken.FIELD_NAME
						&& jp.getText().equals("Sport_ID")) {
					jp.nextToken();
					guids.add(jp.getText());
				}
			}

			Log.d(TAG, "guids list: " + Arrays.toString(guids.toArray()));

		} catch (JsonParseException e) {
			// JsonParseException is caught first because it is a subclass of IOException. Failures
			// are logged and swallowed, so the lists keep any entries added before the error.
			e.printStackTrace();
			Log.w(TAG, e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.w(TAG, e);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		Log.d(TAG, "fromPostData complete");
	}

	@Override
	public void toFile(JsonGenerator jp) {
		try {
			jp.writeStartObject();
			jp.writeArrayFieldStart("sports");
			for (String s : sports.toArray(new String[0])) {
				jp.writeStartObject();
				jp.writeStringField("name", s);
				jp.writeEndObject();
			}
			jp.writeEndArray();
			jp.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void toPostData(JsonFactory jf, Uri.Builder uriBuilder, String member_id) {
	}

	@Override
	public String getRetrieveAction() {
		return "Sports/GetAllSports";
	}

	@Override
	public String getStoreAction() {
		return null;
	}

	public boolean isArray() {
		return true;
	}

	@Override
	public String getDeleteAction() {
		return null;
	}

	public final ArrayList<String> getSports() {
		return sports;
	}

	/**
	 * guids must have at least as many entries as sports, or guids.get(i) throws
	 * IndexOutOfBoundsException.
	 */
	public ArrayList<Sport> getSportObjects() {
		ArrayList<Sport> sportsObjects = new ArrayList<AllSportsData.Sport>();
		for (int i = 0; i < sports.size(); i++) {
			sportsObjects.add(new Sport(sports.get(i), guids.get(i)));
		}
		return sportsObjects;
	}

	public final ArrayList<String> getGuids() {
		return guids;
	}

	public final String getSport(int index) {
		// A null list, possible after setSports(null), gives null here and 0 from getNumSports; an
		// out-of-range index still throws.
		return sports == null ? null : sports.get(index);
	}

	public final void setSports(ArrayList<String> sports) {
		this.sports = sports;
	}

	public final int getNumSports() {
		return sports == null ? 0 : sports.size();
	}

	@Override
	public long getDefaultTTL() {
		return 1000 * 60;
	}
}
