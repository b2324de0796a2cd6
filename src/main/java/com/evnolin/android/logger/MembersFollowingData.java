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
 * Members this member follows, fetched with "Members/GetMembersFollowing" and read from the
 * "Results" array of the reply.
 */
public class MembersFollowingData implements LoggableParcelable {

	private static final String TAG = MembersFollowingData.class.getSimpleName();
	
	private final ArrayList<MemberData> members;
	private int numMembers = -1;
	
	public MembersFollowingData() {
		members = new ArrayList<MemberData>();
	}
	
	/**
	 * Constructor that is called by the CREATOR to create the
	 * object.
	 * @param in Parcel containing package object data
	 */
	public MembersFollowingData(Parcel in) {
		// The MemberData class loader lets readArrayList recreate the elements written by
		// writeList.
		members = in.readArrayList(MemberData.class.getClassLoader());
	}
    
    public final ArrayList<MemberData> getMembersList() {
		return members;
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
			// Errors are only printed; members keeps the entries parsed before the failure.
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
		return "Members/GetMembersFollowing";
	}

	public boolean isArray() { return true; }

	@Override
	public void toPostData(JsonFactory f, Uri.Builder uriBuilder, String member_id) {

	}

	@Override
	public void toFile(JsonGenerator gen) {
		try {
			// Written as a bare JSON array. Each MemberData writes "{}", so two members give
			// [{},{}].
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
		// Paired with readArrayList in the Parcel constructor.
		dest.writeList(members);
	}

	/**
	 * Equivalent to a Parcelable(Parcel) constructor. 
	 * @see Parcelable
	 */
	public static final Parcelable.Creator<MembersFollowingData> CREATOR = new Parcelable.Creator<MembersFollowingData>() {
		@Override
		public MembersFollowingData createFromParcel(Parcel source) {
			return new MembersFollowingData(source);
		}
		
		@Override
		public MembersFollowingData[] newArray(int size) {
			return new MembersFollowingData[size];
		}
	};

}
