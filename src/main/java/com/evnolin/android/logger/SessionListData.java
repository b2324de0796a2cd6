/*
 * Holds the session records returned by the "Sessions/GetSessionsByMember" retrieve action, and
 * moves them between a JSON response, a JSON file and Android parcels. fromPostData gets the
 * record count from EvnolinServerApi.parseInfo and then hands the parser to a new SessionData once
 * per record. toFile writes an Info block and a Results array. The sessions array is the only
 * state and is null after the no-argument constructor. It must be set before setSession, toFile or
 * writeToParcel are called.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.DataLoggerImpl;
import com.evnolin.android.logger.service.EvnolinServerApi;
import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class SessionListData implements LoggableParcelable {
    /**
     * Null until filled; after fromPostData it holds only the records actually parsed.
     */
    private SessionData[] sessions;

    private final static String TAG = SessionListData.class.getSimpleName();
    
    public SessionListData() {
    	sessions = null;
    }
    
    /**
     * Creates empty slots for setSession to fill; a negative count throws
     * NegativeArraySizeException.
     */
    public SessionListData(int num_sessions) {
    	sessions = new SessionData[num_sessions];
    }
    
    public SessionListData(Parcel parcel) {
        // Reads the length first, matching the order in writeToParcel.
        sessions = new SessionData[parcel.readInt()];
        parcel.readTypedArray(sessions, SessionData.CREATOR);
    }
        
    public final void setSession(SessionData session, int index) {
    	// The index must be within the allocated array.
    	this.sessions[index] = session;
    }
    
    @Override
    public void fromPostData(JsonParser jsonParser)
            throws ServerApi.AuthenticationException {
        try {
        
            jsonParser.nextToken(); // move to {
            
            // parseInfo consumes the Info block and returns the count. A negative result is
            // clamped to 0, which leaves an empty list.
            int num_sessions = Math.max(EvnolinServerApi.parseInfo(jsonParser), 0);
            System.out.println("initializing array of size " + num_sessions);
            
            // Steps to the token after the Results field name, where the first SessionData starts
            // reading.
            jsonParser.nextToken();
            jsonParser.nextToken();
            
            DataLoggerImpl.JsonParseStack.push(new StringBuffer("parsing list of sessions"));
            
            ArrayList<SessionData> parsedSessions = new ArrayList<SessionData>();
            // Ends early if the parser closes, so the array can be shorter than the count from
            // parseInfo.
            for (int i=0; i< num_sessions && !jsonParser.isClosed(); i++) {
    			Log.i(TAG, "currentName = " + jsonParser.getCurrentName() + ", currentToken = "+ jsonParser.getCurrentToken() + ", getText = " + jsonParser.getText());
    			SessionData currentSession = new SessionData();
    			currentSession.fromPostData(jsonParser);
    			parsedSessions.add(currentSession);
            }
            // Assigned only on success; if parsing fails, sessions keeps its previous value.
            sessions = parsedSessions.toArray(new SessionData[parsedSessions.size()]);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final SessionData[] getSessions() {
        return sessions;
    }

    public final int getSessionCount() {
        // Unlike getSessions, returns 0 instead of null when nothing has been loaded.
        return (sessions != null ? sessions.length : 0); 
    }

    public final ArrayList<SessionData> getSessionsList() {
    	// Returns a copy, so changes to the list do not reach the array.
    	return this.sessions == null? null : new ArrayList<SessionData>(Arrays.asList(this.sessions));
    }

    public String getDeleteAction() {
        return null;
    }

    public String getRetrieveAction() {
        return "Sessions/GetSessionsByMember";
    }

    public String getStoreAction() {
        return null;
    }

    public void toPostData(JsonFactory jsonFactory,
            Uri.Builder uriBuilder, String credentials) {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Writes the length first so the parcel constructor can size its array.
        out.writeInt(sessions.length);
        out.writeTypedArray(sessions, flags);
    }
    
    public static final Parcelable.Creator<SessionListData> CREATOR = new Parcelable.Creator<SessionListData>() {
        public SessionListData[] newArray(int size) {
            return new SessionListData[size];
        }

        public SessionListData createFromParcel(Parcel source) {
            return new SessionListData(source);
        }
    };

    @Override
    public void toFile(JsonGenerator jsonGenerator) {
        try {
        	SessionData[] tempSessions = sessions;
            int size = tempSessions.length;
            jsonGenerator.writeStartObject();
            
            // write info block
            jsonGenerator.writeObjectFieldStart("Info");
            jsonGenerator.writeNumberField("StartRecord", 0);
            // With StartRecord fixed at 0, EndRecord equals the array length; for example, 4
            // sessions give EndRecord 4.
            jsonGenerator.writeNumberField("EndRecord", size);
            jsonGenerator.writeEndObject();
            
            // now write the results
            jsonGenerator.writeArrayFieldStart("Results");
            for (int i=0; i<size; i++) {
            	// Each slot must be non-null, or this throws NullPointerException.
            	tempSessions[i].toFile(jsonGenerator);
            }
            jsonGenerator.writeEndArray();
            jsonGenerator.writeEndObject();
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * 60 × 1000 = 60000 milliseconds.
	 */
	public long getDefaultTTL() {
		
    	// one minute
    	return 60 * 1000;
	}

}
