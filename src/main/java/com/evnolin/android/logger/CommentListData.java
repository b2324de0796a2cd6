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
 * Holds the comments fetched for a member. It is written to file as a JSON array.
 */
public class CommentListData implements LoggableParcelable {
	private static final String TAG = CommentListData.class.getSimpleName();
	private final ArrayList<BrandCommentData> comments;

	public CommentListData() {
		comments = new ArrayList<BrandCommentData>();
	}
	/**
	 * Keeps the given list itself, so later changes made through either holder are shared.
	 */
	public CommentListData(ArrayList<BrandCommentData> comments) {
		this.comments = comments;
	}

	public CommentListData(Parcel source) {
		// Elements are loaded with BrandCommentData's class loader, matching the writeList call in
		// writeToParcel.
		comments = source.readArrayList(BrandCommentData.class.getClassLoader());
	}

	public final void addComment(BrandCommentData comment) {
		comments.add(comment);
	}

	@Override
	public void fromPostData(JsonParser jp) throws ServerApi.AuthenticationException {
		try{
			// Skips every token up to the comments' START_ARRAY: past the server's leading Info
			// object, or none at all for the bare array toFile writes.
			JsonToken current = jp.nextToken();
			// we expect an array next
			while(current != JsonToken.START_ARRAY && current != null){
				current = jp.nextToken();
			}

			current = jp.nextToken();
			BrandCommentData d;
			// Each BrandCommentData.fromPostData call must leave the parser on its element's last
			// token, so the next token is either the next element or END_ARRAY. An empty array
			// adds nothing, and so does the end of input. On an error, elements already added stay
			// in the list.
			while(current != JsonToken.END_ARRAY && current != null){
				Log.i(TAG, "currentName = " + jp.getCurrentName() + ", currentToken = " + jp.getCurrentToken() + ", getText = " + jp.getText());
				d = new BrandCommentData();
				d.fromPostData(jp);
				comments.add(d);
				current = jp.nextToken();
			}
		} catch(JsonParseException e){
			e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		}
	}

	@Override
	public void toPostData(JsonFactory jsonFactory, Uri.Builder urlBuilder,
			String member_id) {
	}

	@Override
	public void toFile(JsonGenerator jsonGenerator) {
		try{
			jsonGenerator.writeStartArray();
			for (int i = 0, size = comments.size(); i < size; i++) {
				comments.get(i).toFile(jsonGenerator);
			}
			jsonGenerator.writeEndArray();
		} catch(JsonGenerationException e){
			e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		}
	}

	public ArrayList<BrandCommentData> getComments() {
		// Returns the live list, not a copy.
		return comments;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(comments);
	}

	public static final Parcelable.Creator<CommentListData> CREATOR =
			new Parcelable.Creator<CommentListData>() {

		@Override
		public CommentListData[] newArray(int size) {
			return new CommentListData[size];
		}

		@Override
		public CommentListData createFromParcel(Parcel source) {
			return new CommentListData(source);
		}
	};

	public boolean isArray() {
		return true;
	}

	@Override
	public String getStoreAction() {
		return null;
	}

	@Override
	public String getRetrieveAction() {
		return "Comments/GetCommentsByMember";
	}
	@Override
	public String getDeleteAction() {
		return null;
	}
	@Override
	public long getDefaultTTL() {
		return 60000L;
	}
}
