/*
 * Reads a paged response for the Members/GetBrandsFollowing request: first a header object with
 * page counts, then an array whose Member_ID and PublicLabel fields fill two lists. The counts and
 * lists all go through a Parcel, and getResults exposes the member ID list to the Paginated
 * interface. The counts start at -1 and stay there until a header field with the matching name is
 * parsed.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.ServerApi;
import com.evnolin.android.paginator.Paginated;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BrandPhotosMyData implements LoggableParcelable, Paginated<String> {

	private static final String TAG = BrandPhotosMyData.class.getSimpleName();

	public static final Parcelable.Creator<BrandPhotosMyData> CREATOR = new Parcelable.Creator<BrandPhotosMyData>() {
		@Override
		public BrandPhotosMyData createFromParcel(Parcel source) {
			return new BrandPhotosMyData(source);
		}

		@Override
		public BrandPhotosMyData[] newArray(int size) {
			return new BrandPhotosMyData[size];
		}
	};

	private final ArrayList<String> memberIds;
	private final ArrayList<String> publicLabels;
	/**
	 * Paging counts; -1 marks a value that no header has supplied.
	 */
	private int resultsPerPage;
	private int totalRecords;
	private int totalPages;

	public BrandPhotosMyData() {
		memberIds = new ArrayList<String>();
		publicLabels = new ArrayList<String>();
		resultsPerPage = -1;
		totalRecords = -1;
		totalPages = -1;
	}

	/**
	 * Must read in writeToParcel order: member IDs, public labels, then resultsPerPage,
	 * totalRecords and totalPages.
	 */
	public BrandPhotosMyData(final Parcel source) {
		memberIds = source.readArrayList(SportData.class.getClassLoader());
		publicLabels = source.readArrayList(SportData.class.getClassLoader());
		resultsPerPage = source.readInt();
		totalRecords = source.readInt();
		totalPages = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeList(memberIds);
		parcel.writeList(publicLabels);
		parcel.writeInt(resultsPerPage);
		parcel.writeInt(totalRecords);
		parcel.writeInt(totalPages);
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
			// paging header comes first, followed by the result array
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				// The first END_OBJECT ends this phase. With a header of
				// {"TotalPages":3,"ResultsPerPage":20,"TotalRecords":55}, the three fields become
				// 3, 20 and 55, and the parser then sits on the closing brace.
				if (jp.getCurrentName() != null) {
					if (jp.getCurrentName().equals("TotalPages")) {
						jp.nextToken();
						// getIntValue needs a numeric token. A non-number throws, the catch below
						// logs it, and the remaining counts and both lists keep their earlier
						// values.
						totalPages = jp.getIntValue();
						Log.i(TAG, "got totalPages: [" + totalPages + "]");
					} else if (jp.getCurrentName().equals("ResultsPerPage")) {
						jp.nextToken();
						resultsPerPage = jp.getIntValue();
						Log.i(TAG, "got ResultsPerPage: [" + resultsPerPage + "]");
					} else if (jp.getCurrentName().equals("TotalRecords")) {
						jp.nextToken();
						totalRecords = jp.getIntValue();
						Log.i(TAG, "got TotalRecords: [" + totalRecords + "]");
					}
				}
			}
			// Starts where the header loop stopped and reads field-name/value pairs until the next
			// END_ARRAY, appending to the lists; tokens without a field name are skipped.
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
		return "Members/GetBrandsFollowing";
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

	@Override
	public Collection<String> getResults() {
		return memberIds;
	}

	@Override
	public int getResultsPerPage() {
		return 0;
	}

	@Override
	public int getTotalPages() {
		return 0;
	}

	@Override
	public int getTotalRecords() {
		return 0;
	}
}
