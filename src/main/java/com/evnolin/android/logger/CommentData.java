/*
 * Holds one comment's author username and text and moves them three ways: parsed from a streaming
 * Jackson parser, written to a Jackson generator, and copied through an Android Parcel. toFile
 * writes an object with a nested author object holding username, followed by a content field, and
 * fromPostData walks that token layout back. fromPostData accepts the author and content fields in
 * either order. The Parcel constructor and writeToParcel must keep the same order: username, then
 * content.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnolin.android.logger.service.DataLoggerImpl;
import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class CommentData implements LoggableParcelable {
	private String username;
	private String content;
	
	public CommentData() {
		
	}

	public CommentData(Parcel source) {
		username = source.readString();
		content = source.readString();
	}
	
	public String getUsername() {
		return username;
	}

	public String getContent() {
		return content;
	}
	
	/**
	 * Walks a fixed token sequence instead of matching field names. The parser must sit just
	 * before the comment's START_OBJECT, and the method leaves it on that object's END_OBJECT.
	 * Data.readFromFile and CommentListData rely on that end position to read the next field or
	 * element.
	 */
	@Override
	public void fromPostData(JsonParser j) throws ServerApi.AuthenticationException {
		try {
			// Each push adds a tab-indented trace line to the shared
			// DataLoggerImpl.JsonParseStack, with more tabs for more deeply nested steps.
			DataLoggerImpl.JsonParseStack.push(new StringBuffer("\tparsing comment object"));
			j.nextToken(); // {
			j.nextToken(); // Author
			j.nextToken(); // {
			// The branch is chosen by the current name after three tokens. The first branch reads
			// username and then content; the else branch reads content and then username. Both
			// skip one closing token and one name token between the two values.
			if (j.getCurrentName().equals("username")) {
				DataLoggerImpl.JsonParseStack.push(new StringBuffer("\t\tparsing username"));
				j.nextToken(); // username
				username = j.getText();
				DataLoggerImpl.JsonParseStack.push(new StringBuffer("\t\t\tusername = ").append(username));
				j.nextToken(); // }
				j.nextToken(); // Content
				DataLoggerImpl.JsonParseStack.push(new StringBuffer("\t\tparsing content"));
				j.nextToken(); // Content
				content = j.getText();
				DataLoggerImpl.JsonParseStack.push(new StringBuffer("\t\t\tcontent = " + content));
			} else {
				DataLoggerImpl.JsonParseStack.push(new StringBuffer("\t\tparsing content"));
				j.nextToken(); // content
				content = j.getText();
				DataLoggerImpl.JsonParseStack.push(new StringBuffer("\t\t\tcontent = " + content));
				j.nextToken(); // }
				j.nextToken(); // Author
				DataLoggerImpl.JsonParseStack.push(new StringBuffer("\t\tparsing username"));
				j.nextToken(); // username
				username = j.getText();
				DataLoggerImpl.JsonParseStack.push(new StringBuffer("\t\t\tusername = ").append(username));
			}
			j.nextToken(); // }
		} catch (JsonParseException e) {
			// Parse errors are only printed. Fields read before the failure keep their new values,
			// and the others stay as they were.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void toPostData(JsonFactory jsonFactory, Uri.Builder urlBuilder,
			String member_id) {
	}

	/**
	 * Writes the author-then-content layout that fromPostData reads back.
	 */
	@Override
	public void toFile(JsonGenerator jsonGenerator) {
		try {
			jsonGenerator.writeStartObject();
			jsonGenerator.writeObjectFieldStart("author");
			jsonGenerator.writeStringField("username", username);
			jsonGenerator.writeEndObject();
			jsonGenerator.writeStringField("content", content);
			jsonGenerator.writeEndObject();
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
	 * Writes username and then content, the order the Parcel constructor reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(username);
		dest.writeString(content);
	}

	public static final Parcelable.Creator<CommentData> CREATOR =
			new Parcelable.Creator<CommentData>() {

		@Override
		public CommentData[] newArray(int size) {
			return new CommentData[size];
		}

		@Override
		public CommentData createFromParcel(Parcel source) {
			return new CommentData(source);
		}
	};

	public boolean isArray() {
		return false;
	}

	@Override
	public String getStoreAction() {
		return null;
	}

	@Override
	public String getRetrieveAction() {
		return null;
	}

	@Override
	public String getDeleteAction() {
		return null;
	}

	/**
	 * Sixty seconds in milliseconds. Data.readFromFile uses it to set a fresh expiry on a reloaded
	 * entry.
	 */
	@Override
	public long getDefaultTTL() {
		return 60000L;
	}

}
