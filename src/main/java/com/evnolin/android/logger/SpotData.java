/*
 * Holds one spot's details: name, position, place, sports, activity counts, average rating and
 * optional lists of comments, news, leaders and nearby spots. The server's JSON fills most fields
 * through fromPostData, which walks the object key by key and reads the activity counts from a
 * nested object. When parceled, a detail level taken from the write flags is written first and
 * decides how many fields follow, and the parcel constructor reads that same prefix to know where
 * to stop. The four counts start at -1, which isEmpty treats as no data loaded, and
 * distanceInMilesFrom turns degree differences into miles using scale factors for the spot's own
 * latitude.
 */
package com.evnolin.android.logger;

import android.location.Location;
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

public class SpotData implements LoggableParcelable { 
	/**
	 * Values for spotType; the field itself takes whatever integer the server sends under SpotType
	 * or the parcel carries.
	 */
	public final static int TYPE_SPOT = 0;
	public final static int TYPE_LOCAL_BUSINESS = 1;

	//------ variables from server ---------- 
	private String name;
	/**
	 * Degrees stored as float; getLocation and distanceInMilesFrom read them, and the parcel
	 * carries them at every detail level.
	 */
	private float lat, lon; 
	private String city; //optional
	private String state; //optional
	private String description; //optional
	private String sports; //optional
	private String spot_ID; //optional
	/**
	 * Public, and read from the parcel at every level, unlike most of the other fields.
	 */
	public int spotType;  //optional
	private ArrayList<CommentData>comments; //optional
	private ArrayList<LocalNewsData>news; //optional
	private ArrayList<LeaderData>leaderboard; //optional
	private SpotData[]nearbySpots;	    //optional
	/**
	 * Filled from AverageReviewsRating; setRating only takes whole numbers, so a fractional value
	 * comes only from JSON or from a parcel of level 3 and above.
	 */
	private float rating;    //optional

	//---------Variables used inside class----------
	private int totalMembers; //optional
	/**
	 * The four counts hold -1 until the TotalActivity object or a level-3 parcel sets them.
	 */
	private int totalSessions; //optional
	private int totalReviews; //optional
	private int totalPhotos; //optional

	/**
	 * Creator used when unmarshalling from a Parcel
	 */
	public static final Parcelable.Creator<SpotData> CREATOR 
	= new Parcelable.Creator<SpotData>(){

		@Override
		public SpotData createFromParcel(Parcel source) {
			// The parcel constructor reads the detail-level prefix first, so only parcels written
			// by writeToParcel can be read here.
			return new SpotData(source);
		}

		@Override
		public SpotData[] newArray(int size) {
			return new SpotData[size];
		} 
	};

	/**
	 * Default constructor
	 */
	public SpotData() {
		// Name stays null and description is not set, so both remain null until filled; the other
		// text fields start as empty strings.
		this.name = null;
		this.city = "";
		this.state = "";
		this.sports = "";
		this.spot_ID = "";
		this.comments = null;
		this.news = null;
		this.leaderboard = null;
		this.nearbySpots = null;
		this.rating = 0.0f;

		this.totalSessions = -1;
		this.totalReviews = -1;
		this.totalPhotos = -1;
		this.totalMembers = -1;
	}

	/**
	 * Constructor for a spot known only by its position
	 * @param lat latitude
	 * @param lon longitude
	 */
	public SpotData(float lat, float lon) {
		this();
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * Constructor, used when unmarshalling from parcel
	 * @param source
	 */
	SpotData(Parcel source) {
		// Must read exactly what writeToParcel wrote, in the same order. Levels 0 and 1 carry only
		// id, type, name and position; 2 adds city, state and description; 3 and above add sports,
		// the four counts and rating. Fields not read keep the defaults set by the no-argument
		// constructor (counts of -1 for not loaded, empty sports).
		this();
		int ver = source.readInt();
		spot_ID = source.readString();
		spotType = source.readInt();
		name = source.readString();
		lat = source.readFloat();
		lon = source.readFloat();

		if (ver > 0) {
			if (ver > 1) {
				this.city = source.readString();
				this.state = source.readString();
				this.description = source.readString();
			}
			if (ver > 2) {
				this.sports = source.readString();
				this.totalMembers = source.readInt();
				this.totalReviews = source.readInt();
				this.totalPhotos = source.readInt();
				this.totalSessions = source.readInt();
				this.rating = source.readFloat();
			}
		}
	}

	//Getters
	public final String getName() { return name; }
	public final String getCity() { return city; }
	public final String getState() { return state; }
	public final String getSports() { return sports; }
	/**
	 * Splits on comma plus space, so "Surf, Kite" gives {"Surf", "Kite"}; the default empty string
	 * gives a one-element array holding an empty string.
	 */
	public final String[] getSportsArray() { return sports.split(", "); }
	/** Return true if there is no data yet associated with this instance **/
	public boolean isEmpty() { return totalMembers == -1 || totalSessions == -1; }
	public int getTotalMembers() { return totalMembers; }
	public int getTotalSessions() { return totalSessions; }
	public int getTotalReviews() { return totalReviews; }
	public int getTotalPhotos() { return totalPhotos; }
	public final float getLat() { return lat; }

	public final float getLon() { return lon; }
	public final String getDescription() { return description; }

	//Leaderboard getters and setters
	public final ArrayList<LeaderData>getLeaderboard() { return leaderboard; }
	public final LeaderData getLeader(int i) {
		// Null only when no list is set; an index outside the list still throws from
		// ArrayList.get.
		return leaderboard == null ? null : leaderboard.get(i);
	}
	public final void setLeaderboard(ArrayList<LeaderData> list) { leaderboard = list; }
	public final int getNumLeaders() { return leaderboard == null ? 0 : leaderboard.size(); }

	//Comments
	public final ArrayList<CommentData>getComments() { return comments; }
	public final void setComments(ArrayList<CommentData> list) {
		comments = list;
	}
	public final CommentData getComment(int i) { 
		return comments == null ? null : comments.get(i); 
	}
	public final int getNumComments() { return comments == null ? 0 : comments.size(); }

	//SpotID
	public final String getSpotId() { return spot_ID; }

	//News
	public final ArrayList<LocalNewsData>getNews() { return news; }
	public final void setNews(ArrayList<LocalNewsData>localnews) {
		news = localnews;
	}
	public final LocalNewsData getNewsItem(int i) { 
		return news == null ? null : news.get(i); 
	}
	public final int getNumNewsItems() { return news == null ? 0 : news.size(); }

	//Nearby spots
	public final SpotData[]getNearbySpots() { return nearbySpots; }
	public final void setNearbySpots(SpotData[]list) {
		nearbySpots = list;
	}
	public final SpotData getNearbySpot(int i) { 
		// Null only when no array is set; an index outside the array throws
		// ArrayIndexOutOfBoundsException.
		return nearbySpots == null ? null : nearbySpots[i]; 
	}
	public final int getNumNearbySpots() { return nearbySpots == null ? 0 : nearbySpots.length; }

	public final float getRating() { return rating; }
	/**
	 * The int widens to float, so 4 is stored as 4.0.
	 */
	public final void setRating(int r) {
		rating = r;
	}

	@Override
	public int describeContents() { 
		return 0; 
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// detail level is carried in the flags above the lowest bit
		int version = flags >> Data.LEVEL_SHIFT;
		// The level must go first: the parcel constructor reads it before anything else to decide
		// how many fields follow.
		dest.writeInt(version);
		dest.writeString(spot_ID);
		dest.writeInt(spotType);
		dest.writeString(name);
		dest.writeFloat(lat);
		dest.writeFloat(lon);
		// Each branch must write in the same order the parcel constructor reads; a field added on
		// one side only would shift every later read.
		if (version > 0) {
			if (version > 1) {
				dest.writeString(city);
				dest.writeString(state);
				dest.writeString(description);
			}
			if (version > 2) {
				dest.writeString(sports);
				dest.writeInt(totalMembers);
				dest.writeInt(totalReviews);
				dest.writeInt(totalPhotos);
				dest.writeInt(totalSessions);
				dest.writeFloat(rating);
			}
		}
	}

	@Override
	public void fromPostData(JsonParser parser)
			throws ServerApi.AuthenticationException {
		try { 		
			// Accepts a parser placed on the opening brace or one token before it.
			if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
				parser.nextToken();
			}
			// Each pass steps to a field name, then to its value; for a key not listed below, the
			// value is left where it is and the next pass moves on.
			while(parser.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = parser.getCurrentName();
				parser.nextToken();
				// Activity counts come in a nested object that is read until its own closing
				// brace; its other keys are passed over the same way.
				if (fieldname.equals("TotalActivity")) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						fieldname = parser.getCurrentName();
						parser.nextToken();
						if(fieldname.equals("TotalMembers")) {
							totalMembers = parser.getIntValue();
						} else if (fieldname.equals("TotalSessions")) {
							totalSessions = parser.getIntValue();
						} else if (fieldname.equals("TotalPhotos")) {
							totalPhotos = parser.getIntValue();
						} else if (fieldname.equals("TotalReviews")) {
							totalReviews = parser.getIntValue();
						}
					}
				} else if (fieldname.equals("MyActivity")) {
					// Tokens are stepped through and dropped until the first closing brace met.
					while (parser.nextToken() != JsonToken.END_OBJECT) {
					}
				} else if (fieldname.equals("RecentActivity")) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {
					}
				} else if (fieldname.equals("AverageReviewsRating")) {
					rating = parser.getFloatValue();
				} else if (fieldname.equals("Name")) {
					name = parser.getText();
				} else if (fieldname.equals("Lat")) {
					lat = parser.getFloatValue();
				} else if (fieldname.equals("Lon")) {
					lon = parser.getFloatValue();
				} else if (fieldname.equals("City")) {
					city = parser.getText();
				} else if (fieldname.equals("State")) {
					state = parser.getText();
				} else if (fieldname.equals("Sports")) {
					sports = parser.getText();
				} else if (fieldname.equals("Spot_ID")) {
					spot_ID = parser.getText();
				} else if (fieldname.equals("SpotType")) {
					spotType = parser.getIntValue();
				}
			}
		} catch(JsonParseException e) { 
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void toPostData(JsonFactory factory, Uri.Builder builder, String member_id) {
	
	}
	
	@Override
	public String getStoreAction() {
		// Server action names for this type; there is no delete action, so getDeleteAction returns
		// null.
		return "Spots/SaveSpot";
	}

	@Override
	public String getRetrieveAction() {
		return "Spots/GetSpot";
	}

	@Override
	public String getDeleteAction() {
		return null;
	}

	public boolean isArray() {
		return false;
	}

	@Override
	public String toString() {
		// Null for a spot whose name was never set.
		return name;
	}

	@Override
	public void toFile(JsonGenerator json) {
		try {
			// Only rating, name, lon, description and lat go to the file; place, sports, counts
			// and lists are left out.
			json.writeStartObject();
			json.writeNumberField("rating", rating);
			json.writeStringField("name", name);
			json.writeNumberField("lon", lon);
			json.writeStringField("description", description);   
			json.writeNumberField("lat", lat);
			json.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	@Override
	public long getDefaultTTL() {
		// 60 × 1000 = 60000 ms, one minute.
		return 60*1000L;
	}

	public Location getLocation() {
		// Empty provider name; only the two coordinates are set on the Location.
		Location location = new Location("");
		location.setLongitude(lon);
		location.setLatitude(lat);
		return location;
	}
	
	//Calc miles between this spot and the given location
	public float distanceInMilesFrom(Location loc) {

		// Series for metres per degree of latitude. At lat 0 every cosine is 1: 111132.92 - 559.82
		// + 1.175 - 0.0023 ≈ 110574 m. Math.cos takes radians.
		double rad = Math.toRadians(lat);
		float mpd = (float) (111132.92 - 559.82 * Math.cos( 2 * rad ) + 
				1.175* Math.cos( 4 * rad) - 
				0.0023 * Math.cos( 6 * rad ));

		// Metres per degree of longitude at this latitude. At lat 0: 111412.84 - 93.5 + 0.118 ≈
		// 111319 m; at lat 60 the cosines are 0.5, -1 and 0.5, giving about 55800 m.
		float mpl = (float)(111412.84 * Math.cos( rad ) - 
				93.5 * Math.cos( 3 * rad ) + 
				0.118 * Math.cos( 5 * rad));
		
		// 1609.344 m make a mile, so at lat 0 the two factors become about 68.71 and 69.17 miles
		// per degree.
		mpd /= 1609.344f;
		mpl /= 1609.344f;

		float distance = 0;
		try {
			// Flat approximation: both differences are scaled by factors for this spot's latitude
			// and combined by Pythagoras, so a point one degree north of a spot at lat 0 gives
			// about 68.71 miles. A null location throws inside the try and the method returns 0.
			distance = (float)Math.sqrt(Math.pow((loc.getLatitude() - lat)*mpd,2) + Math.pow((loc.getLongitude() - lon)*mpl,2));
		} catch (NullPointerException e) {
		}
		return distance;
	}
}
