/*
 * Holds one review (comments, created date, poster's member id, public label and rating) read from
 * a server JSON object and passed between components as a Parcelable. ReviewListData and
 * ReviewListBySpotData call fromPostData once per array element, with the parser inside that
 * review's object. The Parcel constructor and writeToParcel move the same five fields in the same
 * order.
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

public class ReviewData implements LoggableParcelable {
	private static final String TAG = ReviewData.class.getSimpleName();
	private String comments = "";
	private String createdDate = "";
	private String memberId ="";
	private String publicLabel = "";
	/**
	 * Stays -1 when the parsed object has no Rating field, just as the string fields stay empty
	 * when their names are absent.
	 */
	private int rating = -1;

	public static final Parcelable.Creator<ReviewData> CREATOR = new Parcelable.Creator<ReviewData>() {
		public ReviewData createFromParcel(Parcel source) {
			return new ReviewData(source);
		}

		public ReviewData[] newArray(int size) {
			return new ReviewData[size];
		}
	};

	public ReviewData() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering one side alone
	 * shifts every later value.
	 */
	public ReviewData(Parcel source) {
		comments = source.readString();
		createdDate = source.readString();
		memberId = source.readString();
		publicLabel = source.readString();
		rating = source.readInt();
	}

	public final String getCreatedDate() {
		return createdDate;
	}

	@Override
	public String getStoreAction() {
		return "";
	}
	/**
	 * Leaves postUri unchanged, so a review adds no query parameters.
	 */
	@Override
	public void toPostData(JsonFactory jFactory, Uri.Builder postUri,
			String memberKey) {

	}
	@Override
	public void toFile(JsonGenerator generator) {
		try {
			// Writes {"datalog_session":{"name":comments,"spot":{}}}. The three closing calls end
			// spot, datalog_session and the outer object, in that order, and comments is the only
			// field written.
			generator.writeStartObject();
			generator.writeObjectFieldStart("datalog_session");

			generator.writeStringField("name", comments);

			generator.writeObjectFieldStart("spot");

			generator.writeEndObject();

			generator.writeEndObject();

			generator.writeEndObject();

		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getRetrieveAction() {
		return "";
	}
	@Override
	public String getDeleteAction() {
		return "";
	}

	public boolean isArray() {
		return false;
	}

	public String getComments() {
		return comments;
	}

	public String getMemberId() {
		return memberId;
	}

	public int getRating() {
		return rating;
	}

	public String getPublicLabel() {
		return publicLabel;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(comments);
		dest.writeString(createdDate);
		dest.writeString(memberId);
		dest.writeString(publicLabel);
		dest.writeInt(rating);
	}

	@Override
	public long getDefaultTTL() {
		// 1 × 1000 × 60 = 60000, which is one minute when read as milliseconds.
		return 1 * 1000 * 60;
	}

	@Override
	public void fromPostData(JsonParser jParser)
			throws ServerApi.AuthenticationException {
		try {
			// Reads until the END_OBJECT of the current object. On a known field name it steps
			// once onto the value and copies it, and unknown names fall through every branch.
			while (jParser.nextToken() != JsonToken.END_OBJECT) {
				// Tokens with no current name, such as the object's own START_OBJECT, are passed
				// over.
				if (jParser.getCurrentName() == null) {
					//do nothing
				} else if (jParser.getCurrentName().equals("Comments")) {
					jParser.nextToken();
					comments = jParser.getText();
					Log.i(TAG, "got comments: [" + comments + "]");
				}
				else if (jParser.getCurrentName().equals("CreatedDate")) {
					jParser.nextToken();
					createdDate = jParser.getText();
					Log.i(TAG, "got createdDate: [" + createdDate + "]");
				}
				else if (jParser.getCurrentName().equals("Rating")) {
					jParser.nextToken();
					// getIntValue fails on a non-numeric Rating, and the catch below then ends
					// parsing with the later fields left at their defaults.
					rating = jParser.getIntValue();
					Log.i(TAG, "got rating: [" + rating + "]");
				}
				else if (jParser.getCurrentName().equals("PostedBy")) {
					jParser.nextToken();
					memberId = jParser.getText();
					Log.i(TAG, "got memberId: [" + memberId + "]");
				}
				else if (jParser.getCurrentName().equals("MemberPublicLabel")) {
					jParser.nextToken();
					publicLabel = jParser.getText();
					Log.i(TAG, "got publicLabel: [" + publicLabel + "]");
				}
			}
		} catch (JsonParseException e) {
			Log.w(TAG, e);
		} catch (IOException e) {
			Log.w(TAG, e);
		} catch (Exception e) {
			// Every failure is logged and swallowed, and fields set before it keep their values.
			Log.w(TAG, e);
		}
	}

}
