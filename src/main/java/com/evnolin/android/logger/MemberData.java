/*
 * Holds one member's public label and member id, filled from a server JSON object and passed
 * through an Android Parcel. fromPostData scans the object's fields and keeps the values of
 * PublicLabel and Member_ID. writeToParcel and the package-private Parcel constructor copy the two
 * strings in a fixed order. It names spot_add and spot_get as its store and retrieve actions,
 * while toFile writes only an empty object.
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

public class MemberData implements LoggableParcelable {

	private static final String TAG = MemberData.class.getSimpleName();
	
	private String publicLabel;
	private String member_id;

	/**
	 * Empty strings, not null, so the getters return "" when a response lacks either field.
	 */
	public MemberData() {
		publicLabel = "";
		member_id = "";
	}
	
	/**
	 * Constructor that is called by the CREATOR to create the
	 * object.
	 * @param in Parcel containing package object data
	 */
	MemberData(Parcel in) {
		publicLabel = in.readString();
		member_id = in.readString();
	}
    
    public final String getPublicLabel() { return publicLabel; }
    
    public final String getMemberId() { return member_id; }

	/**
	 * flatten ourselves to a parcel so that this object can be
	 * used in an adapter
	 * @see Parcelable
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor: label first, then id.
		dest.writeString(publicLabel);
		dest.writeString(member_id);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void fromPostData(JsonParser jp) 
	throws ServerApi.AuthenticationException {
		String curName;
		try {
			Log.i(TAG,"<fromPostData");
			// Reads until the first END_OBJECT token; field names other than the two handled ones,
			// and their values, are passed over.
			while (jp.nextToken()!=JsonToken.END_OBJECT) {
				curName=jp.getCurrentName();
				if(!(curName==null)) {
					if(jp.getCurrentName().equals("PublicLabel")) {
						// Steps from the field name to its value before reading the text.
						jp.nextToken();
						publicLabel=jp.getText();
						Log.i(TAG, "got publicLabel: [" + publicLabel + "]");
					} else if(jp.getCurrentName().equals("Member_ID")) {
						jp.nextToken();
						member_id=jp.getText();
						Log.i(TAG, "got member_id: [" + member_id + "]");
					}
				}
			}
			Log.i(TAG, ">END fromPostData");
		} catch (JsonParseException e) {
			// All three handlers log and return normally, so a failed parse leaves the fields as
			// read so far, or as the constructor's empty strings.
			Log.w(TAG, e);
		} catch (IOException e) {
			Log.w(TAG, e);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	@Override
	public long getDefaultTTL() {
		// 60,000 ms, which is one minute.
		return 1000*60*1;
	}

	@Override
	public String getStoreAction() { return "spot_add"; }

	@Override
	public String getDeleteAction() { return null; }

	@Override
	public String getRetrieveAction() { return "spot_get"; }

	public boolean isArray() { return false; }

	@Override
	public void toPostData(JsonFactory f, Uri.Builder uriBuilder, String member_id) {

	}

	@Override
	public void toFile(JsonGenerator gen) {
		try {
			// Writes {} and includes neither field.
			gen.writeStartObject();
			gen.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Equivalent to a Parcelable(Parcel) constructor. 
	 * @see Parcelable
	 */
	public static final Parcelable.Creator<MemberData> CREATOR = new Parcelable.Creator<MemberData>() {
		@Override
		public MemberData createFromParcel(Parcel source) {
			return new MemberData(source);
		}
		
		@Override
		public MemberData[] newArray(int size) {
			return new MemberData[size];
		}
	};

}
