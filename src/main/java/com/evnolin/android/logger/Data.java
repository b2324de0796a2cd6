/*
 * Wraps one LoggableParcelable payload with the metadata needed to cache it and pass it around: an
 * identifier, a username, an absolute expiry time, upload, delete and file-backed flags, and
 * output levels. An entry can be saved as a JSON cache file named from its identifier.
 * readFromFile reads it back, rebuilding the payload by reflection from its stored class name and
 * resetting the expiry from the payload's default TTL. The entry also travels through Android
 * Parcels, where the current output level is written first and also folded into the flags the
 * payload is written with.
 */
package com.evnolin.android.logger;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.ServerApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class Data implements Parcelable {
    private LoggableParcelable parcelable;
    private final String identifier;
    private final String username;
    /**
     * Absolute expiry time in milliseconds since the epoch, or 0 for an entry that never expires.
     */
    private long timeOfDeath;
    private boolean uploadable;
    private boolean deleteable;
    private final boolean fileBacked;
    /**
     * maxOutputLevel is fixed at construction and saved to the cache file. currentOutputLevel
     * starts equal to it and is the level writeToParcel uses.
     */
    private int maxOutputLevel;
    private int currentOutputLevel;

    /**
     * currentOutputLevel is shifted left by this many bits before being OR-ed into the parcel
     * flags, which leaves bit 0 for Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
     */
    public static final int LEVEL_SHIFT = 1;

    /**
     * Defaults: not uploadable, deleteable, not file-backed, output level 0.
     */
    public Data(LoggableParcelable data, String id, String username, long timeToLive) {
        this(data, id, username, timeToLive, false, true, false, 0);
    }

    /**
     * deleteable is set to the opposite of uploadable, so an uploadable entry is created
     * non-deleteable and the reverse.
     */
    public Data(LoggableParcelable data, String id, String username, long timeToLive, boolean uploadable,
            int outputLevel) {
        this(data, id, username, timeToLive, uploadable, !uploadable, false, outputLevel);
    }

    public Data(LoggableParcelable data, String id, String username, long timeToLive, boolean uploadable,
            boolean deleteable) {
        this(data, id, username, timeToLive, uploadable, deleteable, false, 0);
    }

    /**
     * Turns the relative timeToLive into an absolute timeOfDeath through setTimeToLive; a TTL of 0
     * or less means no expiry.
     */
    private Data(LoggableParcelable data, String id, String username, long timeToLive, boolean uploadable,
            boolean deleteable, boolean fileBacked, int outputLevel) {
        this.identifier = id;
        this.username = username;
        setParcelable(data);
        setTimeToLive(timeToLive);
        this.uploadable = uploadable;
        this.deleteable = deleteable;
        this.fileBacked = fileBacked;
        this.maxOutputLevel = outputLevel;
        currentOutputLevel = maxOutputLevel;
    }

    /**
     * Takes an absolute timeOfDeath unchanged, for readFromFile, which has already worked out the
     * expiry.
     */
    private Data(long timeOfDeath, boolean uploadable, boolean deleteable, LoggableParcelable data,
            String identifier, String username, boolean fileBacked, int outputLevel) {
        this.timeOfDeath = timeOfDeath;
        this.uploadable = uploadable;
        this.deleteable = deleteable;
        this.parcelable = data;
        this.identifier = identifier;
        this.username = username;
        this.fileBacked = fileBacked;
        this.maxOutputLevel = outputLevel;
        currentOutputLevel = maxOutputLevel;
    }

    /**
     * Affects only later writeToParcel calls; the cache file keeps maxOutputLevel.
     */
    public final void setCurrentOutputLevel(int level) {
        currentOutputLevel = level;
    }

    public final int getOutputLevel() {
        return maxOutputLevel;
    }

    public String getUsername() {
        return username;
    }

    public final boolean isFileBacked() {
        return fileBacked;
    }

    /**
     * Writes the fields in a fixed order that readFromFile reads by position, so the two methods
     * must change together. The folder is joined directly to the file name, so it needs its own
     * trailing separator. The type field stores the payload's class name so readFromFile can
     * recreate the payload by reflection.
     */
    public final void writeToFile(String folder, JsonFactory factory) {
        try {
            JsonGenerator g = factory.createJsonGenerator(new File(folder + getFileName()), JsonEncoding.UTF8);
            g.writeStartObject();
            g.writeNumberField("timeOfDeath", timeOfDeath);
            g.writeBooleanField("uploadable", uploadable);
            g.writeBooleanField("deleteable", deleteable);
            g.writeStringField("type", parcelable.getClass().getName());
            g.writeFieldName("parcelable");
            parcelable.toFile(g);
            g.writeStringField("identifier", identifier);
            g.writeStringField("username", username);
            g.writeBooleanField("fileBacked", fileBacked);
            g.writeNumberField("maxOutputLevel", maxOutputLevel);
            g.writeEndObject();
            g.close();
            Log.i("Evnolin.DataLogger", new StringBuilder("Wrote data ").append(getIdentifier()).append(" to file").toString());
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one entry written by writeToFile, advancing two tokens per field (name, then value).
     * Returns null if the payload class cannot be loaded or instantiated, if its fromPostData
     * throws AuthenticationException, or if another I/O error occurs. A JsonParseException is
     * rethrown as a new one with the same message and location.
     */
    public static final Data readFromFile(JsonParser p) throws JsonParseException {
        Data retval = null;
        long timeOfDeath;
        LoggableParcelable parcelable;
        String identifier;
        String username;
        boolean fileBacked;
        int maxOutputLevel;
        boolean uploadable;
        boolean deleteable;
        try {
            p.nextToken(); // {
            p.nextToken(); // timeOfDeath
            p.nextToken(); // timeOfDeath: time
            timeOfDeath = p.getLongValue();
            p.nextToken(); // uploadable
            p.nextToken(); // uploadable: boolean
            uploadable = p.getBooleanValue();
            p.nextToken(); // deleteable
            p.nextToken(); // deleteable: boolean
            deleteable = p.getBooleanValue();
            p.nextToken(); // type
            p.nextToken(); // type: class name
            try {
                // The stored class must implement LoggableParcelable and have an accessible
                // no-argument constructor.
                parcelable = (LoggableParcelable) Class.forName(p.getText()).newInstance();
                // The saved expiry is discarded, and an entry with any expiry gets now plus its
                // type's default TTL. For example, a CommentData read at time t expires at t +
                // 60000, while a saved expiry of 0 stays 0.
                if (timeOfDeath != 0) timeOfDeath = System.currentTimeMillis() + parcelable.getDefaultTTL();
                p.nextToken(); // parcelable
                // The payload's fromPostData must stop on its own last token, so the next two
                // tokens here are the identifier's name and value.
                parcelable.fromPostData(p);
                p.nextToken(); // identifier
                p.nextToken(); // identifier: identifier
                identifier = p.getText();
                p.nextToken(); // username
                p.nextToken(); // username: username
                username = p.getText();
                p.nextToken(); // fileBacked
                p.nextToken(); // fileBacked: boolean
                fileBacked = p.getBooleanValue();
                p.nextToken(); // maxOutputLevel
                p.nextToken(); // maxOutputLevel: level
                maxOutputLevel = p.getIntValue();
                retval = new Data(timeOfDeath, uploadable, deleteable, parcelable, identifier, username, fileBacked, maxOutputLevel);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (ServerApi.AuthenticationException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            if (e instanceof JsonParseException) {
                throw new JsonParseException(e.getMessage(), ((JsonParseException) e).getLocation(), e);
            }
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Returns the identifier of this data, which is also the base of its cache file name.
     */
    public final String getIdentifier() {
    	return identifier;
    }

    /**
     * Replaces only the first ':' with '@' and the first '/' with '^', then appends ".cache", the
     * 6 extra characters reserved in the builder. For example, "a:b/c/d" becomes "a@b^c/d.cache".
     */
    public final String getFileName() {
        return new StringBuilder(identifier.length() + 6).append(identifier.replaceFirst(":", "@").replaceFirst("/", "^"))
        		.append(".cache").toString();
    }

    /**
     * Returns -1 for an entry without expiry, otherwise the remaining milliseconds clamped at 0.
     * An entry due 5000 ms from now gives 5000, and one already past gives 0.
     */
    public final long getTimeToLive() {
        return timeOfDeath == 0 ? -1 : Math.max(timeOfDeath - System.currentTimeMillis(), 0);
    }

    public final void setTimeToLive(long ttl) {
        timeOfDeath = ttl > 0 ? System.currentTimeMillis() + ttl : 0;
    }

    public final long getTimeOfDeath() {
        return timeOfDeath;
    }

    public final boolean isUploadable() {
        return uploadable;
    }

    public final void setUploadable(boolean upload) {
        uploadable = upload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Data(Parcel) constructor. Only currentOutputLevel is written, and
     * the receiving side reads it as its maxOutputLevel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(currentOutputLevel);
        System.out.println("using output level " + currentOutputLevel);
        // Shift binds tighter than OR, so with flags 1 and level 2 the payload receives 1 | (2 <<
        // 1) = 5.
        dest.writeParcelable(getParcelable(), flags | currentOutputLevel << LEVEL_SHIFT);
        dest.writeString(identifier);
        dest.writeString(username);
        dest.writeLong(timeOfDeath);
        dest.writeInt(uploadable ? 1 : 0);
        dest.writeInt(deleteable ? 1 : 0);
        dest.writeInt(fileBacked ? 1 : 0);
    }

    /**
     * Both output levels of the new copy start at the level the sender wrote, and each boolean
     * comes back from an int where 1 means true.
     */
    private Data(Parcel p) {
        maxOutputLevel = p.readInt();
        currentOutputLevel = maxOutputLevel;
        // Uses Data's class loader to find the payload class and its CREATOR.
        parcelable = p.readParcelable(getClass().getClassLoader());
        identifier = p.readString();
        username = p.readString();
        timeOfDeath = p.readLong();
        uploadable = p.readInt() == 1;
        deleteable = p.readInt() == 1;
        fileBacked = p.readInt() == 1;
    }

    public final void setParcelable(LoggableParcelable data) {
        parcelable = data;
    }

    public final Parcelable getParcelable() {
        return parcelable;
    }

    public final void setDeleteable(boolean deleteable) {
        this.deleteable = deleteable;
    }

    public final boolean isDeleteable() {
        return deleteable;
    }

    public static Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel source) {
            return new Data(source);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };
}
