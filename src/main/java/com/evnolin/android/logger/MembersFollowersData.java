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

/**
 * Followers of a member, fetched with "Members/GetFollowers" and read from the "Results" array of
 * the reply.
 */
public class MembersFollowersData implements LoggableParcelable {

	private static final String TAG = MembersFollowersData.class.getSimpleName();
	
	private final ArrayList<MemberData> members;
	private int numMembers = -1;

	public MembersFollowersData() {
		members = new ArrayList<MemberData>();
	}
	
	/**
	 * Constructor that is called by the CREATOR to create the
	 * object.
	 * @param in Parcel containing package object data
	 */
	public MembersFollowersData(Parcel in) {
		// The MemberData class loader lets readArrayList recreate the elements written by
		// writeList.
		members = in.readArrayList(MemberData.class.getClassLoader());
	}
    
    public final ArrayList<MemberData> getMembersList() {
		return members;
	}
    
    public String getMemberId(int position) {
    	// Throws IndexOutOfBoundsException when position is outside 0 to size - 1.
    	return members.get(position).getMemberId();
    }
    
    public ArrayList<String> getMemberIds() {
    	// Builds a new list on each call, in the same order as members.
    	ArrayList<String> memberIds = new ArrayList<String>();
    	for(MemberData item : members){
    		memberIds.add(item.getMemberId());
    	}
    	return memberIds;
    }

	@Override
	public void fromPostData(JsonParser jp) 
	throws ServerApi.AuthenticationException {
		try {
			Log.i(TAG, "fromPostData");

			// skip ahead to the "Results" array
			while ((jp.nextToken() != JsonToken.END_OBJECT) && !jp.getText().equals("Results")) {
				;
			}
			// Each member is read from its opening brace; the "Results" name and the array's
			// START_ARRAY are passed over. The end of input also ends the loop.
			while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() != null) {
				if (jp.getCurrentToken() != JsonToken.START_OBJECT) continue;
				Log.i(TAG, "currentName = " + jp.getCurrentName() + ", currentToken = " + jp.getCurrentToken() + ", getText = " + jp.getText());
				MemberData currentMember = new MemberData();
				currentMember.fromPostData(jp);
				members.add(currentMember);				
			}

		} catch (JsonParseException e) {
			// Errors are only printed, leaving members with the entries parsed so far.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public long getDefaultTTL() {
		return 1000*60*1;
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
		return "Members/GetFollowers";
	}

	public boolean isArray() { return true; }

	@Override
	public void toPostData(JsonFactory f, Uri.Builder uriBuilder, String member_id) {

	}

	@Override
	public void toFile(JsonGenerator gen) {
		try {
			// Written as a bare JSON array. Since MemberData.toFile writes "{}", three members
			// come out as [{},{},{}].
			gen.writeStartArray();
			
			ArrayList<MemberData> tempMembers = members;
			final int tempSize = tempMembers.size();
			for (int i = 0; i < tempSize; ++i) {
				tempMembers.get(i).toFile(gen);
			}
			gen.writeEndArray();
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
	
	/**
	 * flatten ourselves to a parcel so that this object can be
	 * used in an adapter
	 * @see Parcelable
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Paired with readArrayList in the Parcel constructor; both sides must use a list.
		dest.writeList(members);
	}

	/**
	 * Equivalent to a Parcelable(Parcel) constructor. 
	 * @see Parcelable
	 */
	public static final Parcelable.Creator<MembersFollowersData> CREATOR = new Parcelable.Creator<MembersFollowersData>() {
		@Override
		public MembersFollowersData createFromParcel(Parcel source) {
			return new MembersFollowersData(source);
		}
		
		@Override
		public MembersFollowersData[] newArray(int size) {
			return new MembersFollowersData[size];
		}
	};

}
