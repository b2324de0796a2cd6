/*
 * Holds the session records returned by the "Sessions/GetSessionsBySpot" retrieve action, and
 * moves them between a JSON response, a JSON file and Android parcels. fromPostData reads an
 * "Info" object holding StartRecord and EndRecord and turns them into a record count. It then
 * hands the parser to a new SessionData once per record. toFile writes the same Info/Results shape
 * back out. The sessions array is the only state, and the no-argument constructor leaves it null.
 * It must be set through the sized constructor, the parcel constructor or fromPostData before
 * setSession, toFile or writeToParcel are called.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.DataLoggerImpl;
import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SessionListBySpotData implements LoggableParcelable {
    /**
     * Null until filled; after fromPostData it holds only the records actually parsed.
     */
    private SessionData[] sessions;

    private final static String TAG = SessionListBySpotData.class.getSimpleName();
    
    public SessionListBySpotData() {
    	sessions = null;
    }
    
    /**
     * Creates num_sessions empty slots for setSession to fill; a negative count throws
     * NegativeArraySizeException.
     */
    public SessionListBySpotData(int num_sessions) {
    	sessions = new SessionData[num_sessions];
    }
    
    public SessionListBySpotData(Parcel parcel) {
        // Reads the length before the typed array, the same order writeToParcel writes them, so
        // the array is the right size.
        sessions = new SessionData[parcel.readInt()];
        parcel.readTypedArray(sessions, SessionData.CREATOR);
    }
        
    public final void setSession(SessionData session, int index) {
    	// The index must fall inside the array made earlier; a null array throws
    	// NullPointerException.
    	this.sessions[index] = session;
    }
    
    @Override
    public void fromPostData(JsonParser jsonParser)
            throws ServerApi.AuthenticationException {
        int startRecord = 0;
        int endRecord = 0;

        try {
            jsonParser.nextToken(); // move to {
            jsonParser.nextToken(); // move to Info
            jsonParser.nextToken(); // move to start of Info object
            // Each pass reads one key and then advances to its value; keys other than StartRecord
            // and EndRecord are skipped.
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String currentField = jsonParser.getCurrentName(); 
                jsonParser.nextToken();
                if (currentField.equals("StartRecord")) {
                	startRecord = jsonParser.getIntValue();
                } else if (currentField.equals("EndRecord")) {
                	endRecord = jsonParser.getIntValue();
                }
            }
            
            // For example, StartRecord 10 and EndRecord 15 gives 5 records; if EndRecord is below
            // StartRecord, the count is clamped to 0 and no records are read.
            int num_sessions = Math.max(endRecord - startRecord, 0);
            System.out.println("initializing array of size " + num_sessions);
            
            // Steps past the end of Info to the Results field name and then to the token after it,
            // where the first SessionData starts reading.
            jsonParser.nextToken();
            jsonParser.nextToken();
            
            DataLoggerImpl.JsonParseStack.push(new StringBuffer("parsing list of sessions"));
            
            ArrayList<SessionData> parsedSessions = new ArrayList<SessionData>();
            // Ends early if the parser closes, so the array can be shorter than the Info count. It
            // relies on each SessionData.fromPostData moving the parser past its own record.
            for (int i=0; i< num_sessions && !jsonParser.isClosed(); i++) {
    			Log.i(TAG, "currentName = " + jsonParser.getCurrentName() + ", currentToken = "+ jsonParser.getCurrentToken() + ", getText = " + jsonParser.getText());
    			SessionData currentSession = new SessionData();
    			currentSession.fromPostData(jsonParser);
    			parsedSessions.add(currentSession);
            }
            // Reached only if parsing succeeds. On a JsonParseException or IOException, the catch
            // blocks print the trace and sessions keeps its previous value.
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

    public final ArrayList<SessionData> getSessionsList() {
    	// Returns a new copy, so adding or removing items in the list leaves the array unchanged.
    	return this.sessions == null? null : new ArrayList<SessionData>(Arrays.asList(this.sessions));
    }

    public String getDeleteAction() {
        return null;
    }

    public String getRetrieveAction() {
        return "Sessions/GetSessionsBySpot";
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
        // Writes the length first so the parcel constructor can size its array before reading.
        out.writeInt(sessions.length);
        out.writeTypedArray(sessions, flags);
    }
    
    public static final Parcelable.Creator<SessionListBySpotData> CREATOR = new Parcelable.Creator<SessionListBySpotData>() {
        public SessionListBySpotData[] newArray(int size) {
            return new SessionListBySpotData[size];
        }

        public SessionListBySpotData createFromParcel(Parcel source) {
            return new SessionListBySpotData(source);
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
            // With StartRecord fixed at 0, EndRecord equals the count, so the difference
            // fromPostData computes matches the array length; three sessions give 3 − 0 = 3.
            jsonGenerator.writeNumberField("EndRecord", size);
            jsonGenerator.writeEndObject();
            
            // now write the results
            jsonGenerator.writeArrayFieldStart("Results");
            for (int i=0; i<size; i++) {
            	// Every slot must be non-null; a slot left empty by the sized constructor throws
            	// NullPointerException here.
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
