/*
 * Holds the comments of one session, read from a server JSON reply, written back in the same
 * nesting, and moved between components as a Parcel. fromPostData and toFile share the layout
 * {"datalog_session":{"comments":[...]}}, and CommentData reads or writes each array element
 * itself. Storing, deleting and posting are not supported: toPostData writes nothing and the store
 * and delete actions are null.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SessionCommentListData implements LoggableParcelable
{
	/**
	 * Only ever appended to, so a second fromPostData call adds to the entries already here.
	 */
	private final ArrayList<CommentData> comments;
	public SessionCommentListData()
	{
		comments = new ArrayList<CommentData>();
	}
	public SessionCommentListData(Parcel source)
	{
		comments = source.readArrayList(CommentData.class.getClassLoader());
	}
	
	public ArrayList<CommentData> getComments()
	{
		return comments;
	}
	
	public boolean isArray() { return false; }
	/**
	 * 1000 * 60 = 60000, which is one minute if read as milliseconds.
	 */
	public long getDefaultTTL() { return 1000 * 60; }
	

	@Override
	public String getRetrieveAction() { return "sess_comment_get"; }
	@Override
	public String getStoreAction() { return null; }
	@Override
	public String getDeleteAction() { return null; }
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeList(comments);
	}
	public int describeContents()
	{
		return 0;
	}
	public void toPostData(JsonFactory jsonFactory, Uri.Builder dest, String userId)
	{
		return;
	}
	public void fromPostData(JsonParser parser)
	throws ServerApi.AuthenticationException
	{
		try
		{
    		// These two steps move onto START_OBJECT and then the first field name, which must be
    		// datalog_session; any other name closes the parser and is reported as an
    		// authentication failure.
    		parser.nextToken();
    		parser.nextToken();
    		if (!"datalog_session".equals(parser.getCurrentName()))
    		{
    			parser.close();
    			throw new ServerApi.AuthenticationException();
    		}
    		// Steps over the inner START_OBJECT, the comments field name and START_ARRAY, so each
    		// loop turn starts on one comment object.
    		parser.nextToken();
    		parser.nextToken();
    		parser.nextToken();
    		while (parser.nextToken() != JsonToken.END_ARRAY)
    		{
    			CommentData dataEntry = new CommentData();
	    		dataEntry.fromPostData(parser);
	    		comments.add(dataEntry);
    		}
		}
		catch (JsonParseException x)
		{
			// Parse errors are printed and swallowed, so comments read before the error stay in
			// the list.
			x.printStackTrace();
		}
		catch (IOException x)
		{
			x.printStackTrace();
		}
	}
	public void toFile(JsonGenerator gen)
	{
		try
		{
    		gen.writeStartObject();
    		gen.writeObjectFieldStart("datalog_session");
    		gen.writeArrayFieldStart("comments");
    		final ArrayList<CommentData> tempComments = comments;
    		final int num = tempComments.size();
    		for (int i = 0; i < num; i++)
    		{
    			tempComments.get(i).toFile(gen);
    		}
    		gen.writeEndArray();
    		gen.writeEndObject();
    		gen.writeEndObject();
		}
		catch (JsonGenerationException x)
		{
			x.printStackTrace();
		}
		catch (IOException x)
		{
			x.printStackTrace();
		}
	}
	public static final Parcelable.Creator<SessionCommentListData> CREATOR = new Parcelable.Creator<SessionCommentListData>()
	{
		public SessionCommentListData[] newArray(int size)
		{
			return new SessionCommentListData[size];
		}
		public SessionCommentListData createFromParcel(Parcel source)
		{
			return new SessionCommentListData(source);
		}
	};
}
