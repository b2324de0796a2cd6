/*
 * Holds a member profile and moves it across Android Parcels: full and first name, username, city,
 * state, age, free-form user data, an icon URI and an optional friends list. Its retrieve action
 * names the member-creation call, and fromPostData consumes the reply object without storing any
 * of it. writeToParcel and the Parcel constructor follow one fixed field order, and friends is not
 * part of it. A copy made through CREATOR therefore has a null friends list and reports zero
 * friends. toFile and toPostData write nothing.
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
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class CreateProfileData implements LoggableParcelable {
    private String full_name;
    private String first_name;
    private String username;
    private String city;
    private String state;
    private int age;
    private String userdata;
    private String icon_uri;
    private ArrayList<String> friends = null;
	private static final String TAG = CreateProfileData.class.getSimpleName();

    /**
     * Every string starts empty rather than null, so getFirstName can call indexOf on full_name
     * without a null check; friends stays null.
     */
    public CreateProfileData() {
        full_name = "";
        first_name = "";
        icon_uri = "";
        username = "";
        city = "";
        state = "";
        age = 0;
        userdata = "";
    }

    /**
     * Same empty defaults as the no-argument constructor, with only the username supplied.
     */
    public CreateProfileData(String username) {
        this.full_name = "";
        this.first_name = "";
        this.icon_uri = "";
        this.username = username;
        this.city = "";
        this.state = "";
        this.age = 0;
        this.userdata = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long getDefaultTTL() {
        return 60000L;
    }

    /**
     * Reads in exactly the order writeToParcel writes: six strings ending with userdata, then the
     * int age, then icon_uri. Changing one side without the other shifts every later field.
     */
    public CreateProfileData(Parcel p) {
        full_name = p.readString();
        first_name = p.readString();
        city = p.readString();
        state = p.readString();
        username = p.readString();
        userdata = p.readString();
        age = p.readInt();
        icon_uri = p.readString();
    }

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
     * Moves to the first token, then reads tokens up to the first END_OBJECT and keeps none of
     * their values. Any exception is logged as a warning, and the parser is left wherever it
     * stopped.
     */
    @Override
    public void fromPostData(JsonParser p) throws ServerApi.AuthenticationException {
    	Log.d(TAG, "fromPostData");
        try {
            p.nextToken();
            // skip the whole response object
            while (p.nextToken() != JsonToken.END_OBJECT) {
            }
        } catch (JsonParseException e) {
        	Log.w(TAG,e);
		} catch (IOException e) {
			Log.w(TAG,e);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
    }

    @Override
    public void toPostData(JsonFactory j, Uri.Builder u, String member_id) {
    }

    public final String getName() {
        return full_name;
    }

    /**
     * Falls back to the part of full_name before its first space when first_name is null or empty.
     * For example, "alpha beta" has its space at index 5 and gives "alpha"; a name with no space
     * is returned whole.
     */
    public final String getFirstName() {
    	if (first_name != null && !first_name.equals("")) return first_name;
    	int space = full_name.indexOf(' ');
    	return space < 0 ? full_name : full_name.substring(0, space);
    }

    public final String getUserName() {
        return username;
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

    /**
     * @return the friends
     */
    public final ArrayList<String> getFriends() {
        return friends;
    }

    /**
     * Returns null when no list was set. When a list is set, an index outside it throws from
     * ArrayList.get.
     */
    public final String getFriend(int index) {
        return friends == null ? null : friends.get(index);
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getFriends,
     * getFriend and getNumFriends.
     */
    public final void setFriends(ArrayList<String> friends) {
        this.friends = friends;
    }

    /**
     * Returns zero both for an unset list and for an empty one.
     */
    public final int getNumFriends() {
        return friends == null ? 0 : friends.size();
    }

	@Override
	public void toFile(JsonGenerator jsonGenerator) {
	}

	public static final Parcelable.Creator<CreateProfileData> CREATOR = new Parcelable.Creator<CreateProfileData>() {

		@Override
		public CreateProfileData[] newArray(int size) {
			return new CreateProfileData[size];
		}

		@Override
		public CreateProfileData createFromParcel(Parcel source) {
			return new CreateProfileData(source);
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
		return "Members/CreateMember";
	}

	@Override
	public String getDeleteAction() {
		return null;
	}
}
