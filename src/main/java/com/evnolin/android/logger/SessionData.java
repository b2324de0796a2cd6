/*
 * Models one recorded session: identifiers and labels, notes and rating, photo paths, a list of
 * Location fixes, and statistics derived from those fixes. addLocation or setRecording supplies
 * the fixes, and finish() turns them into speed, distance, descent and duration figures in mph and
 * miles. The same state travels three ways: writeToParcel and the Parcel constructor exchange it
 * in nested levels that must be read in write order, toFile and fromPostData write and read JSON,
 * and toPostData sends query parameters. Time is kept as sensorStartTime plus a sessionTime
 * duration, and the start and end dates come from the first and last fix when any exist.
 */
package com.evnolin.android.logger;

import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SessionData
implements LoggableParcelable
{
	private static final String TAG = SessionData.class.getSimpleName();
    /**
     * Metres per second times this gives miles per hour: 10 m/s becomes about 22.37 mph.
     */
    private static final float MS_TO_MPH = 2.2369363f;
    /**
     * Metres times this gives miles: 1609 m comes to about 1.0 mile.
     */
    private static final float METER_TO_MILE = 0.0006213712f;
    private String Session_ID, Member_ID, Sport_ID, Spot_ID, MemberPublicLabel;
    private ArrayList<CommentData> comments;
    private String SportName, SpotName,  Notes;
	private int ConditionsRating;
    private ArrayList<String> photoPaths;
    private ArrayList<Location> recording;
	/**
	 * setEndTime, finish and getEndTime treat sessionTime as a duration measured from
	 * sensorStartTime; fromPostData can hold an absolute end time in it until StartDate arrives.
	 */
	private long sessionTime, sensorStartTime;
    private float  MaxSpeed, AverageSpeed, Distance, vertDescent, Rotations, HangTime;
    // date format used by the webservice
    private static final SimpleDateFormat serverDateFormat = new SimpleDateFormat("M/d/yyyy hh:mm:ss aa", Locale.US);
    private String fileName, orientFilePath, accelFilePath;
    /**
     * Not tied to photoPaths: addPhoto leaves it unchanged, and it is set only from the Parcel or
     * from TotalPhotos in fromPostData.
     */
    private int numImages;
    private String name;
    
    public void setConditionsRating(int conditionsRating)
    {
    	ConditionsRating = conditionsRating;
    }
    public void setNotes(String notes)
    {
    	Notes = notes;
    }
     
    public SessionData()
    {
    	Session_ID = "";
    	Member_ID = "";
    	Sport_ID = "";
    	Spot_ID = "";
    	MemberPublicLabel = "";
    	// Comments start as null. getNumComments copes with that, but getComment needs setComments
    	// to have been called first.
    	comments = null;
    	SportName = "SPORT";
    	SpotName = "SPOT";
    	Notes = "";
    	ConditionsRating = 0;
    	photoPaths = new ArrayList<String>();
    	recording = new ArrayList<Location>();
    	sessionTime = 0L;
    	sensorStartTime = 0L;
    	HangTime = 0f;
    }
    
    /**
     * Starts from the no-argument defaults, then fills in the sport and spot.
     */
    public SessionData(String spot, String spot_id, String sport, String sport_id)
    {
    	this();
    	Sport_ID = sport_id;
    	Spot_ID = spot_id;
    	SportName = sport;
    	SpotName = spot;
    	fileName = "fixme";
    	photoPaths = new ArrayList<String>();
    }
	public SessionData(Parcel source)
	{
		// readFlags is the level that writeToParcel wrote first. Each nested group is read only
		// when the level is above its threshold, in the exact order it was written. This
		// constructor does not call this(), so fields in groups that are not read keep Java
		// defaults (null or 0) instead of the no-argument constructor's values; for example,
		// SpotName is null at level 1.
		int readFlags = source.readInt();
		Session_ID = source.readString();
		Member_ID = source.readString();
		Sport_ID = source.readString();
		Spot_ID = source.readString();
		name = source.readString();
		sessionTime = source.readLong();
		sensorStartTime = source.readLong();
		if (readFlags > 0)
		{
			ConditionsRating = source.readInt();
			System.out.println("conditions rating = " + ConditionsRating);
			if (readFlags > 1)
			{
				MemberPublicLabel = source.readString();
				SpotName = source.readString();
				SportName = source.readString();
				numImages = source.readInt();
				Notes = source.readString();
				if (readFlags > 2)
				{
					MaxSpeed = source.readFloat();
					AverageSpeed = source.readFloat();
					Distance= source.readFloat();
					vertDescent= source.readFloat();
					Rotations= source.readFloat();
					HangTime = source.readFloat();
					photoPaths = source.readArrayList(null);
					if (readFlags > 3)
					{
						recording = source.readArrayList(GeoPoint.class.getClassLoader());
					}
				}
			}
		}
		// recording and photoPaths are present only above levels 3 and 2. Replacing null with
		// empty lists keeps addLocation, addPhoto and the calculations from failing on null.
		if (recording == null)
		{
			recording = new ArrayList<Location>(0);
		}
		if (photoPaths == null)
		{
			photoPaths = new ArrayList<String>();
		}
	}

	public final String getSessionId()
	{
		return Session_ID;
	}
	
	public final void setSessionId(String sessionId)
	{
		Session_ID = sessionId;
	}
	
	public void setSport_ID(String sportID)
	{
		Sport_ID = sportID;
	}
	
	public void setSpot_ID(String spotID)
	{
		Spot_ID = spotID;
	}
    
    public final String getMemberId()
    {
    		return Member_ID;
    }
    public final String getSportId()
    { return Sport_ID; }
    
    public final String getSpotId()
    { return Spot_ID; }
    
    
    public final int getNumImages()
    {
    	return numImages;
    }
    
    public final ArrayList<CommentData> getComments()
    {
    	return comments;
    }
    
    public final CommentData getComment(int position)
    {
    	return comments.get(position);
    }
    
    public final void setComments(ArrayList<CommentData> updateComments)
    {
    	comments = updateComments;
    }
    
    public final int getNumComments()
    {
    	return comments == null ? 0 : comments.size();
    }
    /**
     * Returns the spot name, not the name field set by setName.
     */
    public final String getName()
    {
    	return SpotName;
    }
    
    public final void setOrientFilePath(String orientFilePath)
    {
    	this.orientFilePath = orientFilePath;
    }
    
    public final String getOrientFilePath()
    {
    	return orientFilePath;
    }
    public final void setAccelFilePath(String accelFilePath)
    {
    	this.accelFilePath = accelFilePath;
    }
    
    public final String getAccelFilePath()
    {
    	return accelFilePath;
    }
    
    
    public final String getFileName()
    {
    	return fileName;
    }
    public final void setName(String name)
    {
    	this.name = name;
    	// Only the first colon and the first slash are replaced: "10:30/01/12" becomes
    	// "10-30-01/12". A null name throws here.
    	fileName = name.replaceFirst(":", "-").replaceFirst("/", "-");
    }
    
    public final int getConditionsRating()
    {
    	return ConditionsRating;
    }
    
    public final String getNote()
    {
    	return Notes;
    }
    
    /**
     * Unlike getSport, this returns an empty string when the spot name is null.
     */
    public final String getSpot()
    {
    	return SpotName == null ? "" : SpotName;
    } 
    public final void addPhoto(String filepath)
    {
    	photoPaths.add(filepath);
    }
    
    /**
     * retrieves the list of photo filepath strings
     */
    public final ArrayList<String> getPhotoPaths()
    {
    	return photoPaths;
    }
    
    public String getMemberPublicLabel()
    {
    	return MemberPublicLabel;
    }
    
    public final void setSpot(String spot)
    {
    	SpotName = spot;
    }
    
    public final void setSport(String sport)
    {
    	SportName = sport;
    }
    
    public final String getSport()
    {
    	return SportName;
    }
    
    public final float getMaxSpeed()
    {
    	return MaxSpeed;
    }
    
    public final float getAvgSpeed()
    {
    	return AverageSpeed;
    }
    
    public final float getDistance()
    {
    	return Distance;
    }
    
    public final float getDescent()
    {
    	return vertDescent;
    }
    
    public final float getRotations()
    {
    	return Rotations;
    }
    
    public final void setRotations(float r)
    {
    	Rotations = r;
    }
    
    public void setHangtime(int hangtime)
    {
    	HangTime = hangtime;
    }
    /**
     * adds an amount of time to the hangtime
     * 
     * @param hangtime the time to add
     */
    public void incrementHangtime(long hangtime)
    {
    	HangTime += hangtime;
    }
    
    /**
     * sets the maximum hangtime if newMax is greater than current maximum
     * 
     * @param newMax the candidate maximum
     * @return whether the maximum was set
     */
    public boolean setMaxHangtime(long newMax)
    {
    	boolean replaced = false;
    	// HangTime is a float, so the long candidate is widened to float for this comparison.
    	if (newMax > HangTime)
    	{
    		HangTime = newMax;
    		replaced = true;
    	}
    	return replaced;
    }
    
    /**
     * gets the hangtime
     * 
     * @return the hangtime
     */
    public final float getHangtime()
    {
    	return HangTime;
    }
    
    public final void setTime(long time)
    {		
    	sessionTime = time;
    }
    
    public final void setEndTime(long time)
    {
    	// Stores the time elapsed since the value given to setStartTime, so setStartTime must be
    	// called first: start 1000 and end 61000 give sessionTime 60000.
    	sessionTime = time - sensorStartTime;
    }
    
    public void setStartTime(long time)
    {
    	sensorStartTime = time;
    }
    
    public final long getTime()
    {
    	return sessionTime;
    }
    
    public final ArrayList<GeoPoint> getGeoPoints()
    {
    	final ArrayList<Location> recording = this.recording;
    	final ArrayList<GeoPoint> gps =  new ArrayList<GeoPoint>(recording.size());
    	// Walks backwards and inserts each point at index 0, so the result keeps the recording's
    	// order. Degrees are scaled to whole microdegrees, and the cast truncates toward zero:
    	// latitude 37.5 becomes 37500000.
    	for (int i = recording.size() - 1; i >= 0; i--)
    	{	
    		final Location l = recording.get(i);
    		gps.add(0, new GeoPoint( (int)(l.getLatitude() * 1E6), (int)( l.getLongitude() * 1E6) ) );
    	}
    	return gps;
    }
    
    public void addLocation(Location loc)
    {
    	recording.add(loc);
    }
    
    public final ArrayList<Location> getRecording()
    {
    	return recording;
    }
    
    public final void setRecording(ArrayList<Location> updateRecording)
    {
    	recording = updateRecording;
    }
    
    /**
     * gets the Location object for the start of the recorded route
     * @return the first location, or null if nothing was recorded
     */
    public final Location getInitialLocation()
    {
    	return recording.size() > 0 ? recording.get(0) : null;
    }
    
    public final long getStartTime()
    {
    	// Prefers the first fix's timestamp; sensorStartTime is used only when nothing was
    	// recorded.
    	return recording.size() == 0 ? sensorStartTime : recording.get(0).getTime();
    }
    /**
     * creates a String containing the date formatted as used by the webservice
     * @return String containing the date
     */
    public final String getStartDate()
    {
    	// Uses the shared US-locale pattern, which is also the text that fromPostData parses back.
    	return serverDateFormat.format(new Date (getStartTime()));
    }
    
    public final long getEndTime()
    {
    	
    	// Without fixes, the end is start plus duration, for example 1000 + 60000 = 61000;
    	// otherwise it is the last fix's time.
    	return recording.size() == 0 ? sensorStartTime + sessionTime : recording.get(recording.size() - 1).getTime();
    }
    
    public final String getEndDate()
    {
    	return serverDateFormat.format(new Date (getEndTime()));
    }
    
    private final float calculateDistance()
    {
    	final ArrayList<Location> recording = this.recording;
    	float distance = 0f;
    	// Starts at the second-to-last index and adds the segment between each pair of neighbours.
    	// With fewer than two fixes the loop never runs and the result is 0.
    	int i = recording.size() - 2;
    	while (i > -1)
    	{
    		distance += recording.get(i).distanceTo(recording.get(i + 1));
    		i--;
    	}
    	return distance;
    }
    
    private final float calculateMaximumSpeed()
    {
    	final ArrayList<Location> recording = this.recording;
    	float max = 0f;
    	int i = recording.size() - 1;
    	// With no fixes the loop is skipped and the maximum stays 0.
    	while (i > -1)
    	{
    		if (recording.get(i).getSpeed() > max)
    		{
    			max = recording.get(i).getSpeed();
    		}
    		i--;
    	}
    	return max;
    }
    
    private final float calculateAverageSpeed()
    {
    	final ArrayList<Location> recording = this.recording;
    	if (recording.size() != 0)
    	{
    		float totalSpeed = 0f;
    		int i = recording.size() - 1;
    		while (i > -1)
    		{
				totalSpeed += recording.get(i).getSpeed();
				i--;
    		}
    		// A plain mean in which every fix counts equally, whatever the time between them:
    		// speeds of 2, 4 and 6 m/s give 4.
    		return totalSpeed / recording.size();
    	}
    	else
    	{
    		return 0f;
    	}
    }
    /**
     * altitude change between the first and last location divided by the elapsed time
     */
    private final float calculateVerticalDescent()
    {
    	final ArrayList<Location> recording = this.recording;
    	if (recording.size() < 2)
    	{
    		return 0f;
    	}
    	else
    	{
    		return (float) ((recording.get(recording.size() - 1).getAltitude() - recording.get(0).getAltitude()) / (getEndTime() - getStartTime()));
    	}
    }
    
    private final float calculateVerticalDistance()
    {
    	final ArrayList<Location> recording = this.recording;
    	if (recording.size() < 2)
    	{
    		return 0f;
    	}
    	else
    	{
    		// Last altitude minus first, so the result is positive when the session ends higher
    		// than it started and negative for a net descent.
    		return (float) (recording.get(recording.size() - 1).getAltitude() - recording.get(0).getAltitude());
    	}
    }
    
    public final void finish()
    {
    	// Run this after the recording is complete. It overwrites the derived statistics but keeps
    	// Rotations and HangTime, and vertDescent becomes the net altitude change in miles. With
    	// no fixes, getEndTime minus getStartTime equals sessionTime, so the duration stays as it
    	// was.
    	MaxSpeed = calculateMaximumSpeed() * MS_TO_MPH;
    	AverageSpeed = calculateAverageSpeed() * MS_TO_MPH;
    	Distance = calculateDistance() * METER_TO_MILE;    	
    	vertDescent = calculateVerticalDistance() * METER_TO_MILE;
    	sessionTime = getEndTime() - getStartTime();
    }
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags)
	{
		// The output level is carried in the bits of flags above Data.LEVEL_SHIFT. It is written
		// first so the reader knows which groups follow: levels 1 to 4 add the rating, then labels
		// and notes, then statistics and photo paths, then the recording.
		int level = flags >> Data.LEVEL_SHIFT;
		System.out.println("flags indicates that current output level is " + level);
		dest.writeInt(level);
		dest.writeString(Session_ID);
		dest.writeString(Member_ID);
		dest.writeString(Sport_ID);
		dest.writeString(Spot_ID);
		dest.writeString(name);
		dest.writeLong(sessionTime);
		dest.writeLong(sensorStartTime);
		if (level > 0)
		{
			dest.writeInt(ConditionsRating);
			if (level > 1)
			{
				dest.writeString(MemberPublicLabel);
				dest.writeString(SpotName);
				dest.writeString(SportName);
				dest.writeInt(numImages);
				dest.writeString(Notes);
				if (level > 2)
				{
					dest.writeFloat(MaxSpeed);
					dest.writeFloat(AverageSpeed);
					dest.writeFloat(Distance);
					dest.writeFloat(vertDescent);
					dest.writeFloat(Rotations);
					dest.writeFloat(HangTime);
					dest.writeList(photoPaths);
		
					if (level > 3)
					{
						dest.writeList(recording);
					}
				}
			}
		}
	}
	
	public static final Parcelable.Creator<SessionData> CREATOR = new Parcelable.Creator<SessionData>()
	{
		public SessionData[] newArray(int size)
		{
			return new SessionData[size];
		}
		public SessionData createFromParcel(Parcel source)
		{
			return new SessionData(source);
		}
	};
	
	public void fromPostData(JsonParser parser)
	throws ServerApi.AuthenticationException
	{
		try
		{
			// Works whether the parser is on the object's START_OBJECT or just before it. After
			// this, each loop turn reads a field name and then steps onto its value.
			if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			{
				parser.nextToken();
			}
			while (parser.nextToken() != JsonToken.END_OBJECT)
			{
				final String name = parser.getCurrentName();
				parser.nextToken();
				if (name == null)
				{
					// tokens without a field name are skipped
				}
				else if (name.equals("GeoRoute"))
				{
					// Route points are skipped and not restored into recording: the array toFile
					// writes is passed over whole, empty or not, and a route that the server
					// sends as text is a single value.
					parser.skipChildren();
				}
				else if (name.equals("StartDate"))
				{
					// If EndDate came first, sessionTime holds the absolute end, and subtracting
					// the start turns it into a duration: an end of 5000 followed by a start of
					// 2000 leaves 3000. toFile writes EndDate before StartDate, so objects it
					// wrote take this path.
					sensorStartTime = serverDateFormat.parse(parser.getText()).getTime();
					
					if (sessionTime > 0)
					{
						sessionTime -= sensorStartTime;
					}
				}
				else if (name.equals("EndDate"))
				{
					// A known start lets the end become a duration at once; otherwise the absolute
					// end is kept for the StartDate branch to convert.
					if (sensorStartTime > 0)
					{
						sessionTime = serverDateFormat.parse(parser.getText()).getTime() - sensorStartTime;
					}
					else
					{
						sessionTime = serverDateFormat.parse(parser.getText()).getTime();
					}
				}
				else if (name.equals("TotalPhotos"))
				{
					numImages = parser.getIntValue();
				}
				else if (name.equals("ConditionsRating"))
				{
					ConditionsRating = parser.getIntValue();
				}
				else
				{
					// any other field is set by reflection on the field of the same name
					try
					{
						// Finds the declared field whose name matches the JSON key exactly, so
						// keys such as SpotName, Notes or MaxSpeed fill the field of the same
						// name. Only strings and floating-point numbers are stored; every other
						// token type, integers included, is ignored.
						final Field field = SessionData.class.getDeclaredField(name);
						switch (parser.getCurrentToken())
						{
							case VALUE_STRING:
								field.set(this, parser.getText());
							break;
							case VALUE_NUMBER_FLOAT:
								field.setFloat(this, parser.getFloatValue());
							break;
							default:
							break;
						}
					}
					catch (NoSuchFieldException x)
					{
						Log.w(TAG, "field " + parser.getCurrentName() + " does not exist");
					}
					catch (SecurityException x)
					{
						Log.w(TAG, "field " + parser.getCurrentName() + " isn't accessible");
					}
				}
				
			}
		}
		catch (JsonParseException x)
		{
			Log.w(TAG, x);
		}
		catch (IOException x)
		{
			Log.w(TAG, x);
		}
		catch (Exception x)
		{
			// Any other exception, such as a date that fails to parse or a type mismatch in the
			// reflective set, is logged and ends the reading, so later fields keep their previous
			// values.
			Log.w(TAG, x);
		}
	}
	
	public String getDeleteAction()
	{
		return "Sessions/DeleteSession";
	}
	public String getRetrieveAction()
	{
		return "Sessions/GetSession";
	}
	public String getStoreAction()
	{
		return "Sessions/SaveSession";
	}
	/**
	 * appends the query parameters of this session
	 */
	public void toPostData(JsonFactory jsonFactory, Uri.Builder dest, String userId)
	{
		dest.appendQueryParameter("Sport_ID", Sport_ID);
		// The member id comes from the userId argument, not from Member_ID.
		dest.appendQueryParameter("Member_ID", userId);
		dest.appendQueryParameter("Spot_ID", Spot_ID);
		dest.appendQueryParameter("StartDate", getStartDate());
		dest.appendQueryParameter("EndDate", getEndDate());
		dest.appendQueryParameter("Notes", Notes);
		dest.appendQueryParameter("ConditionsRating", Integer.toString(ConditionsRating));
		// Speeds, hang time, distance and rotations are sent only when at least one fix was
		// recorded.
		if (recording.size() > 0)
		{
			dest.appendQueryParameter("MaxSpeed", Float.toString(MaxSpeed));
			dest.appendQueryParameter("AverageSpeed", Float.toString(AverageSpeed));
			dest.appendQueryParameter("HangTime", Float.toString(HangTime));
			dest.appendQueryParameter("Distance", Float.toString(Distance));
			dest.appendQueryParameter("Rotations", Float.toString(Rotations));
		}
	}

	public String toJson(JsonFactory jsonFactory)
	{
		try
		{
			final ArrayList<Location> recording = this.recording;
    		final int size = recording.size();
			// Uses the same per-point layout as the GeoRoute array in toFile. Returns an empty
			// string when there are no fixes and null if writing fails.
			if (size > 0)
			{
				final StringWriter dataString = new StringWriter(150);
				final JsonGenerator g = jsonFactory.createJsonGenerator(dataString);
				g.writeStartArray();
				for (int i = 0; i < size; i++)
				{
					final Location loc = recording.get(i);
					g.writeStartObject();
					g.writeNumberField("lat", loc.getLatitude());
					g.writeNumberField("lon", loc.getLongitude());
					g.writeNumberField("alt", loc.getAltitude());
					g.writeNumberField("speed", loc.getSpeed());
					g.writeNumberField("time", loc.getTime());
					g.writeEndObject();
				}
				g.writeEndArray();
				g.close();
				return dataString.toString();
			}
			else
			{
				return "";
			}
		}
		catch (IOException x)
		{
			x.printStackTrace();
			return null;
		}
	}

	public void toFile(JsonGenerator gen)
	{
		try
		{
    		// Keys are spelled like the fields so fromPostData can restore most of them by
    		// reflection. TotalPhotos and ConditionsRating hold integers, which reflection there
    		// does not handle, so they get explicit branches.
    		gen.writeStartObject();
    		gen.writeStringField("EndDate", getEndDate());
    		gen.writeStringField("StartDate", getStartDate());
    		gen.writeNumberField("TotalPhotos", numImages);
    		gen.writeNumberField("ConditionsRating", ConditionsRating);
    		gen.writeStringField("MemberPublicLabel", MemberPublicLabel);
    		gen.writeStringField("Sport_ID", Sport_ID);
    		gen.writeStringField("Spot_ID", Spot_ID);
    		gen.writeStringField("SportName", SportName);
    		gen.writeStringField("SpotName", SpotName);
    		gen.writeStringField("Member_ID", Member_ID);
    		gen.writeStringField("Notes", Notes);
    		gen.writeStringField("Session_ID", Session_ID);
    		gen.writeStringField("name", name);
    		gen.writeNumberField("MaxSpeed", MaxSpeed);
    		gen.writeNumberField("AverageSpeed", AverageSpeed);
    		gen.writeNumberField("Distance", Distance);
    		gen.writeNumberField("vertDescent", vertDescent);
    		gen.writeNumberField("Rotations", Rotations);
    		gen.writeNumberField("HangTime", HangTime);
    		
    		//write georoute
			final ArrayList<Location> recording = this.recording;
    		final int size = recording.size();
			if (size > 0)
			{
				// GeoRoute is omitted when empty.
				gen.writeArrayFieldStart("GeoRoute");
				for (int i = 0; i < size; i++)
				{
					final Location loc = recording.get(i);
					gen.writeStartObject();
					gen.writeNumberField("lat", loc.getLatitude());
					gen.writeNumberField("lon", loc.getLongitude());
					gen.writeNumberField("alt", loc.getAltitude());
					gen.writeNumberField("speed", loc.getSpeed());
					gen.writeNumberField("time", loc.getTime());
					gen.writeEndObject();
				}
				gen.writeEndArray();
			}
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

	public long getDefaultTTL()
	{
		// 1000 * 60 = 60000, which is one minute if read as milliseconds, the same value
		// SessionCommentListData returns.
		return 1000 * 60;
	}
}
