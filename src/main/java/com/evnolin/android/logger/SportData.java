/*
 * Represents one sport with an id, a name and a description, for the "sport_get" retrieve action.
 * fromPostData fills the fields by reflection: each JSON key names a declared field of SportData,
 * and string or integer values are assigned to it. toFile writes the three fields inside a "sport"
 * object. writeToParcel and the parcel constructor carry the id and then a two-element string
 * array, and the two must stay in the same order.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;
import java.lang.reflect.Field;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SportData implements LoggableParcelable {
    /**
     * Set only from an integer JSON value or from a parcel; it is never changed after that.
     */
    private int id;

    private String name;

    private String description;

    SportData() {
    }
    
    SportData(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
    	return this.description;
    }
    
    public boolean isArray() {
        return false;
    }

    public void fromPostData(JsonParser jsonParser)
            throws ServerApi.AuthenticationException {
        try {
            // Reads until the closing brace of the current object; each pass takes one key and
            // then advances to its value.
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();
                jsonParser.nextToken();
                try {
                    // populate the field with the same name as the JSON key
                    Field curr_field = SportData.class
                            .getDeclaredField(fieldName);
                    // Only string and integer values are assigned. Floats, booleans and nulls
                    // leave the field as it was.
                    switch (jsonParser.getCurrentToken()) {
                        case VALUE_STRING:
                            // A string value for id, or an integer value for name, raises
                            // IllegalArgumentException; it is printed and the loop goes on to the
                            // next key.
                            curr_field.set(this, jsonParser.getText());
                            break;
                        case VALUE_NUMBER_INT:
                            curr_field.set(this, jsonParser.getIntValue());
                            break;
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    // A key with no matching field, such as "sport", is logged and skipped without
                    // stopping the parse.
                    Log.w(this.getClass().getSimpleName(), "field " + fieldName + " does not exist");
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        } catch (JsonParseException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void toPostData(JsonFactory jsonFactory, Uri.Builder uriBuilder,
            String credentials) {
        // do nothing

    }

    public String getDeleteAction() {
        return null;
    }

    public String getRetrieveAction() {
        return "sport_get";
    }

    public String getStoreAction() {
        return null;
    }

    @Override
    public long getDefaultTTL() {
    	
    	// sport list lives for about a minute
    	return 60 * 1000;
    	
    }

    public void toFile(JsonGenerator jsonGenerator) {
        try {
            // Writes the nested shape {"sport":{"name":…,"id":…,"description":…}}.
            jsonGenerator.writeStartObject();
            jsonGenerator.writeObjectFieldStart("sport");
            jsonGenerator.writeStringField("name", name);
            jsonGenerator.writeNumberField("id", id);
            jsonGenerator.writeStringField("description", description);
            jsonGenerator.writeEndObject();
            jsonGenerator.writeEndObject();
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        // Packs name and description into one array, which the parcel constructor reads back by
        // position 0 and 1.
        out.writeStringArray(new String[] {name, description});
    }

    public static final Parcelable.Creator<SportData> CREATOR = new Parcelable.Creator<SportData>() {
        public SportData[] newArray(int size) {
            return new SportData[size];
        }

        public SportData createFromParcel(Parcel source) {
            return new SportData(source);
        }
    };

    SportData(Parcel parcel) {
        id = parcel.readInt();
        // Sized to two, the length writeToParcel writes; readStringArray needs the length to
        // match.
        String[] stringArray = new String[2];
        parcel.readStringArray(stringArray);
        name = stringArray[0];
        description = stringArray[1];
    }
}
