/*
 * Carries no data: every parcel and JSON method is empty, each action getter returns null, isArray
 * is false and getDefaultTTL returns 60000. As a result, instances differ from one another only by
 * their type.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnolin.android.logger.service.ServerApi;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

public class AuthenticationExceptionData implements LoggableParcelable {
	
	public static final Parcelable.Creator<AuthenticationExceptionData> CREATOR 
		= new Parcelable.Creator<AuthenticationExceptionData>() {
			@Override
			public AuthenticationExceptionData createFromParcel(Parcel source) {
				// A new empty instance is returned without reading the Parcel, which matches
				// writeToParcel writing nothing.
				return new AuthenticationExceptionData();
			}
			
			@Override
			public AuthenticationExceptionData[] newArray(int size) {
				return new AuthenticationExceptionData[size];
			}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	public void fromPostData(JsonParser jp) throws ServerApi.AuthenticationException {
	}

	@Override
	public void toFile(JsonGenerator jp) {
	}

	@Override
	public void toPostData(JsonFactory jf, Uri.Builder uriBuilder, String member_id) {
	}

	@Override
	public String getRetrieveAction() {
		return null;
	}

	@Override
	public String getStoreAction() {
		return null;
	}

	@Override
	public String getDeleteAction() {
		return null;
	}

	public boolean isArray() {
		return false;
	}

	@Override
	public long getDefaultTTL() {
		return 60 * 1000;
	}
}
