/*
 * Holds one comment's body and creation date, filled by fromPostData from a JSON object and passed
 * between components through the Parcelable methods. fromPostData scans field by field, so other
 * keys in the object are ignored. toFile writes the body under a nested datalog_session object.
 * The store action is sess_add, while the retrieve and delete actions are empty strings.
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

public class BrandCommentData implements LoggableParcelable {
	
	private static final String TAG = BrandCommentData.class.getSimpleName();
	
	public static final Parcelable.Creator<BrandCommentData> CREATOR = new Parcelable.Creator<BrandCommentData>() {
		@Override
		public BrandCommentData createFromParcel(Parcel source) {
			return new BrandCommentData(source);
		}
		
		@Override
		public BrandCommentData[] newArray(int size) {
			return new BrandCommentData[size];
		}
	};
	
	private String body;
	private String createdDate;
	
	/**
	 * Both fields start as empty strings, so the getters return non-null values before any
	 * parsing.
	 */
	public BrandCommentData() {
		body = "";
		createdDate = "";
	}
	
	/**
	 * Reads body then createdDate, the order writeToParcel writes them.
	 */
	public BrandCommentData(Parcel source) {
		body = source.readString();
		createdDate = source.readString();
	}
	
	public final String getBody() {
		return body;
	}
	
	public final String getCreatedDate() {
		return createdDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(body);
        parcel.writeString(createdDate);	
	}
	
	@Override
	public void fromPostData(JsonParser jp) throws ServerApi.AuthenticationException {
		try {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				// Both a field-name token and its value token report the field name. The name is
				// therefore checked first, and then nextToken moves onto the value before getText.
				// Tokens outside any field, such as the opening brace, have a null name and are
				// skipped.
				if (jp.getCurrentName() != null) {
					if (jp.getCurrentName().equals("Body")) {
						jp.nextToken();
						body = jp.getText();
						Log.i(TAG, "got body: [" + body + "]");
					} else if (jp.getCurrentName().equals("CreatedDate")) {
						jp.nextToken();
						createdDate = jp.getText();
						Log.i(TAG, "got createdDate: [" + createdDate + "]");
					}
				}
			}
		} catch (JsonParseException jpe) {
			// Parse and I/O failures are logged and not rethrown, leaving whichever fields were
			// read before the failure.
			Log.w(TAG, jpe);
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	@Override
	public void toFile(JsonGenerator jp) {
		try {
			jp.writeStartObject();
			jp.writeObjectFieldStart("datalog_session");
			// The body is written under the key name inside datalog_session; createdDate is not
			// written.
			jp.writeStringField("name", body);
			jp.writeObjectFieldStart("spot");
			jp.writeEndObject();
			jp.writeEndObject();
			jp.writeEndObject();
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
		return "";
	}

	@Override
	public String getStoreAction() {
		return "sess_add";
	}

	@Override
	public String getDeleteAction() {
		return "";
	}

	public boolean isArray() {
		return false;
	}
	
	@Override
	public long getDefaultTTL() {
		return 60 * 1000;
	}
}
