/*
 * Satisfies LoggableParcelable with no data. It writes nothing to a Parcel or a file, parses
 * nothing, returns null for every action and reports a default TTL of 0.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;

import com.evnolin.android.logger.service.ServerApi;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

public class ProfileListData implements LoggableParcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	public void fromPostData(JsonParser source) throws ServerApi.AuthenticationException {
	}

	@Override
	public String getDeleteAction() {
		return null;
	}

	@Override
	public long getDefaultTTL() {
		// 0 here, unlike the 1000 × 60 returned by the profile types.
		return 0;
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
	public void toPostData(JsonFactory factory, Uri.Builder uriBuilder,
			String member_id) {

	}

	@Override
	public void toFile(JsonGenerator gen) {

	}

}
