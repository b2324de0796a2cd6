/*
 * Collects member IDs and public labels from a JSON array of objects into two lists, one entry per
 * matching field in the order the fields appear. Both lists are carried through a Parcel. The
 * retrieve action names the brands listing, while toFile and toPostData do nothing and the store
 * and delete actions return null. The lists are final and only grow, so a second fromPostData call
 * appends to the first call's results.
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
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BrandPhotosData implements LoggableParcelable {

	private static final String TAG = BrandPhotosData.class.getSimpleName();

	public static final Parcelable.Creator<BrandPhotosData> CREATOR = new Parcelable.Creator<BrandPhotosData>() {
		@Override
		public BrandPhotosData createFromParcel(Parcel source) {
			return new BrandPhotosData(source);
		}

		@Override
		public BrandPhotosData[] newArray(int size) {
			return new BrandPhotosData[size];
		}
	};

	private final ArrayList<String> memberIds;
	private final ArrayList<String> publicLabels;

	public BrandPhotosData() {
		memberIds = new ArrayList<String>();
		publicLabels = new ArrayList<String>();
	}

	/**
	 * Lists come back in the order writeToParcel wrote them, member IDs first; both final fields
	 * must be assigned here.
	 */
	public BrandPhotosData( final Parcel source) {
		memberIds = source.readArrayList(SportData.class.getClassLoader());
		publicLabels = source.readArrayList(SportData.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeList(memberIds);
		parcel.writeList(publicLabels);
	}

	public ArrayList<String> getMemberIds() {
		return memberIds;
	}

	public ArrayList<String> getPublicLabels() {
		return publicLabels;
	}

	@Override
	public void fromPostData(final JsonParser jp) throws ServerApi.AuthenticationException {
		try {
			Log.i(TAG, "fromPostData brand photos");
			// Runs until the first END_ARRAY token. Each matching field name is followed by one
			// nextToken to reach its value before getText.
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				if (jp.getCurrentName() != null) {
					if (jp.getCurrentName().equals("Member_ID")) {
						jp.nextToken();
						String member_id = jp.getText();
						Log.i(TAG, "got member_id: " + member_id);
						memberIds.add(member_id);
					} else if (jp.getCurrentName().equals("PublicLabel")) {
						jp.nextToken();
						String publicLabel = jp.getText();
						Log.i(TAG, "got PublicLabel: " + publicLabel);
						publicLabels.add(publicLabel);
					} else {
						Log.i(TAG, "currentName = " + jp.getCurrentName() + ", currentToken = " + jp.getCurrentToken() + ", getText = " + jp.getText());
					}
				}
			}
		} catch (JsonParseException jpe) {
			Log.w(TAG, jpe);
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
		} catch (Exception e) {
			Log.w(TAG, e);
		}

		// This runs after the catch blocks too, so it logs whatever IDs were collected before a
		// failure.
		Log.d(TAG, "thumbs: " + Arrays.toString(memberIds.toArray()));
		Log.i(TAG, "fromPostData photos complete");
	}

	@Override
	public void toFile(final JsonGenerator jp) {
	}

	@Override
	public void toPostData(final JsonFactory jf, final Uri.Builder uriBuilder, final String member_id) {
	}

	@Override
	public String getRetrieveAction() {
		return "Brands/GetAllBrands";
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
		return true;
	}

	@Override
	public long getDefaultTTL() {
		return 60 * 1000;
	}
}
