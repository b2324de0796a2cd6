/*
 * Holds the leaderboard as a list of LeaderData entries and moves it between a server JSON
 * response, a JSON file and an Android Parcel. fromPostData fills the list from the response, and
 * toFile writes it back out under a "leaderboard" array. writeToParcel and the Parcel constructor
 * copy the list through a Parcel. The retrieve action is the only server command it names; store,
 * delete and toPostData add nothing.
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

public class LeaderboardData implements LoggableParcelable {
	/**
	 * fromPostData fills this list in place, and getLeaders hands it out directly, so callers see
	 * and can change this same list.
	 */
	private final ArrayList <LeaderData> leaders;

	
	public LeaderboardData() {
		leaders = new ArrayList<LeaderData>();
	}

	public LeaderboardData(Parcel in) {
		// Reads back the list written by writeToParcel; the LeaderData class loader lets the
		// Parcel find each entry's CREATOR.
		leaders = in.readArrayList(LeaderData.class.getClassLoader());
	}
	
	public ArrayList<LeaderData> getLeaders() { return leaders; }

	
	/* (non-Javadoc)
	 * @see com.evnolin.android.logger.LoggableParcelable#fromPostData(org.codehaus.jackson.JsonParser)
	 */
	@Override
	public void fromPostData(JsonParser jp) 
	throws ServerApi.AuthenticationException {
		try {
			// Expects an object: the first call reaches its opening brace and the second its first
			// field name, which decides between an error result and leaderboard data.
			jp.nextToken();
			jp.nextToken();
			// a "result" field instead of data means the request was rejected
			if (jp.getCurrentName().equals("result")) {
				// The parser is closed before throwing, so the caller gets no further tokens from
				// it.
				jp.close();
				throw new ServerApi.AuthenticationException();
			}
			DataLoggerImpl.JsonParseStack.push(new StringBuffer("parsing leaderboard data"));
			jp.nextToken();		// moves past the field name to the start of the entries array
			// Each pass starts on an entry's opening token. The loop relies on
			// LeaderData.fromPostData leaving the parser at that entry's end, so the next token is
			// the following entry or the closing bracket.
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				
				LeaderData currentLeader = new LeaderData();
				currentLeader.fromPostData(jp);
				leaders.add(currentLeader);				
			}
		} catch (JsonParseException e) {
			// Parse and read errors are printed and swallowed, so the list keeps any entries added
			// before the failure and the caller sees a normal return.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.evnolin.android.logger.LoggableParcelable#getDefaultTTL()
	 */
	@Override
	public long getDefaultTTL() {
		// 60,000 ms, which is one minute.
		return 1000*60*1;
	}

	/* (non-Javadoc)
	 * @see com.evnolin.android.logger.LoggableParcelable#getStoreAction()
	 */
	@Override
	public String getStoreAction() {
		return null;
	}

	@Override
	public String getDeleteAction() {
		// N/A
		return null;
	}

	/* (non-Javadoc)
	 * @see com.evnolin.android.logger.LoggableParcelable#getRetrieveAction()
	 */
	@Override
	public String getRetrieveAction() {
		return "leaderboard_get";
	}

	public boolean isArray() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.evnolin.android.logger.LoggableParcelable#toPostData(org.codehaus.jackson.JsonFactory, android.net.Uri.Builder, java.lang.String)
	 */
	@Override
	public void toPostData(JsonFactory f, Uri.Builder uriBuilder, String member_id) {
	}

	/* (non-Javadoc)
	 * @see com.evnolin.android.logger.LoggableParcelable#toFile(org.codehaus.jackson.JsonGenerator)
	 */
	@Override
	public void toFile(JsonGenerator gen) {
		try {
			// Output shape is {"leaderboard":[ ... ]}, with each entry's own JSON written by
			// LeaderData.toFile inside the array.
			gen.writeStartObject();
			// leaderboard structure
			gen.writeArrayFieldStart("leaderboard");
				ArrayList<LeaderData> tempLeaders = leaders;
				// The size is read once, and the loop indexes the list directly.
				final int tempSize = tempLeaders.size();
				for (int i = 0; i < tempSize; ++i) {
					tempLeaders.get(i).toFile(gen);
				}
			gen.writeEndArray();
			gen.writeEndObject();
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
		// Order and content must match the Parcel constructor, which reads this list back with
		// readArrayList.
		dest.writeList(leaders);
	}

	
	/**
	 * Creates instances from a Parcel.
	 */	
	public static final Parcelable.Creator<LeaderboardData> CREATOR =
			new Parcelable.Creator<LeaderboardData>() {

		public LeaderboardData[] newArray(int size) {
			return new LeaderboardData[size];
		}
		@Override
		public LeaderboardData createFromParcel(Parcel parcel) {
			return new LeaderboardData(parcel);
		}
	};

}
