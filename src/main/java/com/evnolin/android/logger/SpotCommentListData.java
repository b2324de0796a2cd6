/*
 * Holds the comments for a spot from the "spot_comment_get" action. fromPostData checks the second
 * token for a "result" key, which it treats as an authentication failure. It then skips a fixed
 * sequence of tokens and hands each array element to a new CommentData until the array ends.
 * toFile writes every comment inside a "spot" object, and the parcel methods carry the list with
 * writeList and readArrayList.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnolin.android.logger.service.DataLoggerImpl;
import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SpotCommentListData implements LoggableParcelable {
	
	/**
	 * Final, but the list stays mutable: fromPostData appends to it, and getComments hands out the
	 * live list.
	 */
	private final ArrayList<CommentData> comments;
	
	public SpotCommentListData() {
		this.comments = new ArrayList<CommentData>();
	}
	
	public SpotCommentListData(Parcel source) {
		// Pairs with writeList in writeToParcel; the CommentData class loader is used to rebuild
		// its elements.
		comments = source.readArrayList(CommentData.class.getClassLoader());
	}
	
	public ArrayList<CommentData> getComments() {
		return this.comments;
	}
	
	@Override
	public void fromPostData(JsonParser jsonParser) throws ServerApi.AuthenticationException {
		 try {
			jsonParser.nextToken();
			jsonParser.nextToken();
			// After two advances the parser sits on the first key. A "result" key here marks an
			// authentication error, not comment data.
			if (jsonParser.getCurrentName().equals("result")) {
				// Closes the parser before throwing, so no more tokens are read from this
				// response.
				jsonParser.close();
				throw new ServerApi.AuthenticationException(); // authentication error
			}
			// These fixed steps depend on the exact response layout; a missing or extra key would
			// shift every later read.
			jsonParser.nextToken();
			
			jsonParser.nextToken();
			jsonParser.nextToken();
			// The label includes the text of the token the parser has reached at this point.
			DataLoggerImpl.JsonParseStack.push(new StringBuffer("parsing spot comments for " + jsonParser.getText()));
			jsonParser.nextToken(); // move to start array
			jsonParser.nextToken(); // move to start object
			
			// Each pass advances one token and then lets CommentData read its own record, until
			// the closing array token.
			while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
    			CommentData currentComment = new CommentData();
    			currentComment.fromPostData(jsonParser);
    			comments.add(currentComment);
            }
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 60 × 1000 = 60000 milliseconds.
	 */
	@Override
	public long getDefaultTTL() {
    	
    	// set spot_comment_list ttl to a minute
    	return 60 * 1000;
	}

	@Override
	public String getDeleteAction() {
		
		return null;
	}

	@Override
	public String getRetrieveAction() {
		return "spot_comment_get";
	}

	@Override
	public String getStoreAction() {
		return null;
	}

	public boolean isArray() {
		return false;
	}

	@Override
	public void toPostData(JsonFactory jsonFactory, Uri.Builder uriBuilder,
			String credentials) {
		
		// do nothing, it's read only

	}

	@Override
	public void toFile(JsonGenerator jsonGenerator) {
		try {
			jsonGenerator.writeStartObject();
            jsonGenerator.writeObjectFieldStart("spot");
            // Always writes the literal "spot" as the name, not a value taken from the comments.
            jsonGenerator.writeStringField("name", "spot");
            ArrayList<CommentData> tempComments = this.comments;
            int size = tempComments.size();
            // Each comment writes its own output directly inside the "spot" object.
            for (int i=0; i<size; i++) {
            	CommentData currentComment = tempComments.get(i);
            	currentComment.toFile(jsonGenerator);
            }
            jsonGenerator.writeEndObject();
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

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.comments);
	}
	
	public static final Parcelable.Creator<SpotCommentListData> CREATOR = new Parcelable.Creator<SpotCommentListData>() {
        public SpotCommentListData[] newArray(int size) {
            return new SpotCommentListData[size];
        }

        public SpotCommentListData createFromParcel(Parcel source) {
            return new SpotCommentListData(source);
        }
    };

}
