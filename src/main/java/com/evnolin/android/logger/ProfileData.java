/*
 * Holds one member's profile. fromPostData fills the names, city, state and birth date from a JSON
 * object and derives age from the birth date; username, userdata and icon_uri come only from a
 * constructor or a Parcel. The Parcel methods copy the names, place, username, userdata, age and
 * icon_uri but not the birth date or friends, so a copy made from a Parcel has both null. toFile
 * writes userdata as a list of sport names beside full_name, icon_uri and username.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ProfileData implements LoggableParcelable{

    private static final String TAG = ProfileData.class.getSimpleName();
    
    private String full_name;
    private String first_name;
    private String icon_uri;
    private String username;
    private String userdata;
    private String city;
    private String state;
    /**
     * Raw BirthDate text from fromPostData, left null by every constructor.
     */
    private String birthday;
    private int age;
    
    /**
     * Stays null until setFriends; while it is null, getNumFriends reports 0 and getFriend returns
     * null.
     */
    private ArrayList<String> friends = null;
    
    public ProfileData() {
    	userdata = "";
    	full_name = "";
    	first_name = "";
    	icon_uri = "";
    	username = "";
    	city = "";
    	state = "";
    	age = 0;
    }
    
    public ProfileData(final String username) {
    	userdata = "";
    	full_name = "";
    	first_name = "";
    	icon_uri = "";
    	city = "";
    	state = "";
    	age = 0;
    	this.username = username;
    }
    
    public static final Parcelable.Creator<ProfileData> CREATOR = new Parcelable.Creator<ProfileData>() {

        @Override
        public ProfileData[] newArray(int size) {
            return new ProfileData[size];
        }

        @Override
        public ProfileData createFromParcel(Parcel source) {
            return new ProfileData(source);
        }
    };
    
    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(full_name);
        dest.writeString(first_name);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(username);
        dest.writeString(userdata);
        dest.writeInt(age);
        dest.writeString(icon_uri);
    }
    /**
     * Reads in the exact order writeToParcel writes: the four name and place strings, username,
     * userdata, then age, then icon_uri last.
     */
    public ProfileData(Parcel source) {
        full_name = source.readString();
        first_name = source.readString();
        city = source.readString();
        state = source.readString();
        username = source.readString();
        userdata = source.readString();
        age = source.readInt();
        icon_uri = source.readString();
    }
    
    /**
     * Parses the part of birthday before its first space as month/day/year and counts whole years
     * to today, one fewer when this year's birthday is still ahead. For example, years differing
     * by 34, with the birth month equal to the current month and the birth day five days later,
     * give 33. A parse failure is logged and age keeps its previous value.
     */
    private void calculateAge() {
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy"); 
		Log.d(TAG, "birthday is null: " + (birthday == null));
		String bdayString = birthday.substring(0, birthday.indexOf(' '));
		Log.d(TAG, "substring: " + bdayString);
		Date bday;
		try {
			bday = df.parse(bdayString);
			Calendar dob = Calendar.getInstance();
			dob.setTime(bday);
			Calendar today = Calendar.getInstance();
			int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
			//if user's birthday in the current year has not yet passed, he is one year younger
			if (dob.get(Calendar.MONTH) > today.get(Calendar.MONTH) ){
				age--;
			} else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) ) {
				if (dob.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)) {
					age--;
				}
			}
			this.age = age;
		} catch (ParseException e) {
			Log.w(TAG, e);
		}
    }
    

	@Override
	public void fromPostData(JsonParser source) throws ServerApi.AuthenticationException {
        Log.d(TAG, "fromPostData");
        
        try {
            source.nextToken(); //START OBJECT
            
            while (source.nextToken() != JsonToken.END_OBJECT) {
            	// An array or object value is passed over whole: tokens in an array have no name, and
            	// an inner object's end would end this loop.
            	source.skipChildren();
            	// PublicLabel is matched by its own if, outside the else-if chain. The chain then
            	// sees the same name and matches nothing.
            	if (source.getCurrentName().equals("PublicLabel")) {
            		source.nextToken();
            		full_name = source.getText();
            	}
                if (source.getCurrentName().equals("FirstName")) {
                	source.nextToken();
                	first_name = source.getText();
                } else if (source.getCurrentName().equals("City")) {
                	source.nextToken();
                	city = source.getText();
                } else if (source.getCurrentName().equals("State")) {
                	source.nextToken();
                	state = source.getText();
                } else if (source.getCurrentName().equals("BirthDate")) {
                	source.nextToken();
                	birthday = source.getText();
                }
            }
            // Age is derived only when a non-empty BirthDate arrived; otherwise it keeps its
            // current value, which is 0 from the String and no-argument constructors.
            if (birthday != null && !birthday.equals("")) {
            	calculateAge();
            }
            Log.d(TAG, "full_name: " + full_name);
            Log.d(TAG, "first_name: " + first_name);
            Log.d(TAG, "city: " + city);
            Log.d(TAG, "state: " + state);
            Log.d(TAG, "birthday: " + birthday);
        } catch (JsonParseException e) {
        	// Failures are only logged; fields read before the failure keep their new values.
        	Log.w(TAG, e);
        } catch (IOException e) {
        	Log.w(TAG, e);
        } catch (Exception e) {
        	Log.w(TAG, e);
        }
	}

	public final String getName() {
    	return full_name;
    }
    
    /**
     * Falls back to full_name when first_name is null or empty. It returns the text before the
     * first space, or the whole full_name if there is no space, so a two-word full name yields its
     * first word.
     */
    public final String getFirstName() {
    	if (this.first_name != null && !this.first_name.equals("")) {
    		return this.first_name;
    	}
    	int index = full_name.indexOf(' ');
    	if (index < 0 || index >= full_name.length()) {
    		return full_name;
    	}
    	return full_name.substring(0, index);
    }
    
    /**
     * Maps a null username, possible through the String constructor or a Parcel, to an empty
     * string.
     */
    public final String getUserName() {
    	return username == null ? "" : username;
    }

    public final String getUserData() {
    	return userdata;
    }
    
    public final String getPicUri() {
    	return icon_uri;
    }
    
    public final String getCity() {
    	return city;
    }
    
    public final String getState() {
    	return state;
    }
    
    public final int getAge() {
    	return age;
    }
    
    public final ArrayList<String> getFriends() {
    	return friends;
    }
    
    /**
     * When a list is present, an index outside 0..size-1 throws from ArrayList.get.
     */
    public final String getFriend(int index) {
    	return friends == null ? null : friends.get(index);
    }
    
    /**
     * Keeps the caller's list itself, so later changes to that list show here.
     */
    public final void setFriends(ArrayList<String> newFriends) {
    	friends = newFriends;
    }
    
    public final int getNumFriends() {
    	return friends == null ? 0 : friends.size();
    }
    
    public boolean isArray() {
    	return false;
    }
    
    

	@Override
	public String getDeleteAction() {
		return null;
	}

	@Override
	public long getDefaultTTL() {
		return 1000 * 60;
	}

	@Override
	public String getRetrieveAction() {
		return "Members/GetMember";
	}

	@Override
	public String getStoreAction() {
		return null;
	}

	@Override
	public void toPostData(JsonFactory factory, Uri.Builder uriBuilder,
			String member_id) {
	}

	@Override
	public void toFile(JsonGenerator gen) {
		String[] sportNames;
		
		try {
			gen.writeStartObject();
			gen.writeArrayFieldStart("sports");
			
			// Splits userdata on single spaces, and each piece becomes an object {"name": piece}
			// in the sports array, so "a b" writes two entries.
			sportNames = userdata.split(" ");
			for (int i = 0; i < sportNames.length; i++){
				gen.writeStartObject();
				gen.writeStringField("name", sportNames[i]);
				gen.writeEndObject();				
			}
		
			gen.writeEndArray();
			gen.writeStringField("full_name", full_name);
			gen.writeStringField("icon_uri", icon_uri);
			gen.writeStringField("username", username);
			gen.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
