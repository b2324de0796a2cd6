/*
 * Holds the reviews returned for one spot by the "Reviews/GetReviewsBySpot" retrieve action.
 * fromPostData first skips the response's leading object, then hands the parser to
 * ReviewData.fromPostData for each review object in the following array and appends each result.
 * toFile writes the list as a JSON array built from each review's own output. The Parcel
 * constructor and writeToParcel carry the list through ReviewData's creator.
 */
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

public class ReviewListBySpotData implements LoggableParcelable {
	private static final String TAG = ReviewListBySpotData.class.getSimpleName();
	/**
	 * The reference is final, but the list itself changes: addReview and fromPostData append to
	 * it, and getReviews hands it out.
	 */
	private final ArrayList<ReviewData> reviews;

	public static final Parcelable.Creator<ReviewListBySpotData> CREATOR = new Parcelable.Creator<ReviewListBySpotData>() {
		public ReviewListBySpotData createFromParcel(Parcel source) {
			return new ReviewListBySpotData(source);
		}

		public ReviewListBySpotData[] newArray(int size) {
			return new ReviewListBySpotData[size];
		}
	};

	@SuppressWarnings("unchecked")
	public ReviewListBySpotData() {
		reviews = new ArrayList<ReviewData>();
	}

	/**
	 * Keeps the given list itself, so addReview and fromPostData append to the caller's list.
	 */
	public ReviewListBySpotData(ArrayList<ReviewData> reviews) {
		this.reviews = reviews;
	}

	@SuppressWarnings("unchecked")
	public ReviewListBySpotData(Parcel source) {
		// Uses ReviewData's class loader so each parcelled entry can be rebuilt through
		// ReviewData.CREATOR. The raw list that comes back is the reason for the unchecked
		// suppression.
		reviews = source.readArrayList(ReviewData.class.getClassLoader());
	}

	public final void addReview(ReviewData review) {
		reviews.add(review);
	}

	@Override
	public String getStoreAction() {
		return null;
	}
	@Override
	public void toPostData(JsonFactory jFactory, Uri.Builder postUri,
			String memberKey) {
	}
	@Override
	public void toFile(JsonGenerator generator) {
		try {
			generator.writeStartArray();

			ArrayList<ReviewData> tempReviews = this.reviews;

			int arrayLength = tempReviews.size();

			for (int i = 0; i < arrayLength; i++) {
				// Each review writes a complete object, so the output is one array of review
				// objects, and an empty list gives [].
				tempReviews.get(i).toFile(generator);
			}

			generator.writeEndArray();

		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getRetrieveAction() {
		return "Reviews/GetReviewsBySpot";
	}
	@Override
	public String getDeleteAction() {
		return null;
	}

	public boolean isArray() {
		return true;
	}

	public ArrayList<ReviewData> getReviews() {
		// Returns the stored list itself, not a copy, so changes the caller makes show up here.
		return reviews;
	}

	public ArrayList<String> getMemberIds() {
		// Builds a new list with one member id per review, in list order. Duplicates are kept, and
		// an empty review list gives an empty result.
		ArrayList<String> memberIds = new ArrayList<String>();
		for (ReviewData review : reviews) {
			memberIds.add(review.getMemberId());
		}
		return memberIds;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(reviews);
	}

	@Override
	public long getDefaultTTL() {
		return 1 * 1000 * 60;
	}

	@Override
	public void fromPostData(JsonParser jParser)
			throws ServerApi.AuthenticationException {
		try {
			// skip past the leading object before the review array
			while (jParser.nextToken() != JsonToken.END_OBJECT && jParser.getCurrentToken() != null) {
			}

			// Each pass reads one review from its opening brace; the "Results" name and the
			// array's START_ARRAY are passed over. ReviewData.fromPostData stops on that review's
			// END_OBJECT, so the next token is either the next review or the END_ARRAY that ends
			// this loop. The end of input also ends it.
			while (jParser.nextToken() != JsonToken.END_ARRAY && jParser.getCurrentToken() != null) {
				if (jParser.getCurrentToken() != JsonToken.START_OBJECT) continue;
				Log.i(TAG, "currentName = "
						+ jParser.getCurrentName() + ", currentToken = "
						+ jParser.getCurrentToken() + ", getText = "
						+ jParser.getText());
				ReviewData currentReview = new ReviewData();
				currentReview.fromPostData(jParser);
				// Appends to whatever the list already holds, so parsing two responses into one
				// object keeps the reviews from both.
				reviews.add(currentReview);
			}
		} catch (JsonParseException e) {
			// A parse or read error stops the loop, and reviews added before it stay in the list.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
