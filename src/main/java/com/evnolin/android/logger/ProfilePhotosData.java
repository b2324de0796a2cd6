/*
 * Parses a paged list of a member's photos. A first loop reads the paging totals up to the first
 * END_OBJECT. A second loop then gathers thumbnail and full-size URIs into two lists until the
 * closing tokens appear or the input ends. Both lists and the three paging values go through
 * Parcel in one fixed order, and nothing is written for a request or a file.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ProfilePhotosData implements LoggableParcelable{

    private static final String TAG = ProfilePhotosData.class.getSimpleName();
    
	public boolean isArray() {
		return true;
	}

	/**
	 * Filled independently by fromPostData, so fullUris and thumbUris line up by index only when
	 * every photo carries both URI and ThumbnailURI.
	 */
	private final ArrayList<String> fullUris;
    private final ArrayList<String> thumbUris;
    
    /**
     * The value -1 from the default constructor means the field has not been read.
     */
    private int resultsPerPage, totalRecords, totalPages;
    
    public ProfilePhotosData() {
    	fullUris = new ArrayList<String>();
    	thumbUris = new ArrayList<String>();
    	
    	resultsPerPage = totalRecords = totalPages = -1;
    }
    
    public static final Parcelable.Creator<ProfilePhotosData> CREATOR = new Parcelable.Creator<ProfilePhotosData>() {

        @Override
        public ProfilePhotosData[] newArray(int size) {
            return new ProfilePhotosData[size];
        }

        @Override
        public ProfilePhotosData createFromParcel(Parcel source) {
            return new ProfilePhotosData(source);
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
        // Writes the lists first, then resultsPerPage, totalRecords and totalPages; the Parcel
        // constructor reads in this same order.
        dest.writeList(fullUris);
        dest.writeList(thumbUris);
        
        dest.writeInt(resultsPerPage);
        dest.writeInt(totalRecords);
        dest.writeInt(totalPages);
        
    }
    
    public ProfilePhotosData(Parcel source) {
        fullUris = source.readArrayList(SportData.class.getClassLoader());
        thumbUris = source.readArrayList(SportData.class.getClassLoader());

        resultsPerPage = source.readInt();
        totalRecords = source.readInt();
        totalPages = source.readInt();
        
    }
    
    /**
     * Returns the live list, not a copy, so changes by the caller alter this object.
     */
    public ArrayList<String> getFullUris() {
    	return fullUris;
    }
    
    public ArrayList<String> getThumbUris() {
    	return thumbUris;
    }

	@Override
	public void fromPostData(JsonParser source) throws ServerApi.AuthenticationException {
		try {
			Log.i(TAG, "fromPostData photos");
			
			// read the paging fields of the first object
			while (source.nextToken() != JsonToken.END_OBJECT) {
				// Tokens without a name, such as the opening START_OBJECT, are passed over.
				if (source.getCurrentName() != null) {
					if (source.getCurrentName().equals("TotalPages")) {
	            		source.nextToken();
	            		totalPages = source.getIntValue();
	            		Log.i(TAG, "got totalPages: ["+totalPages+"]");
					} else if (source.getCurrentName().equals("ResultsPerPage")) {
	            		source.nextToken();
	            		resultsPerPage = source.getIntValue();
	            		Log.i(TAG, "got ResultsPerPage: ["+resultsPerPage+"]");
					} else if (source.getCurrentName().equals("TotalRecords")) {
	            		source.nextToken();
	            		totalRecords = source.getIntValue();
	            		Log.i(TAG, "got TotalRecords: ["+totalRecords+"]");
					} else {
	            		// Other fields are only logged. Their value tokens come on later turns,
	            		// where the name repeats and lands here again.
	            		Log.i(TAG, "SKIPPING> currentName = "+source.getCurrentName()
	            				+", currentToken = "+source.getCurrentToken()
	            				+", getText = "+source.getText());
					}
				}
			}

			// collect photo URIs until an END_ARRAY, END_OBJECT, END_ARRAY sequence closes the document,
			// or the input ends
			boolean documentComplete = false;
			do {
				if (source.getCurrentName() != null) {
					if (source.getCurrentName().equals("ThumbnailURI")) {
	            		source.nextToken();
	            		String text = source.getText();
	            		thumbUris.add(text);
	            		Log.i(TAG, "got thumbUris: ["+text+"]");
					} else if (source.getCurrentName().equals("URI")) {
	            		source.nextToken();
	            		String text = source.getText();
	            		fullUris.add(text);
	            		Log.i(TAG, "got fullUris: ["+text+"]");
					} else {
	            		Log.i(TAG, "currentName = "+source.getCurrentName()
	            				+", currentToken = "+source.getCurrentToken()
	            				+", getText = "+source.getText());
					}
				}
				// The && stops at the first token that does not fit, so a partial match consumes
				// one or two tokens and the last one read is examined on the next turn. For
				// example, END_ARRAY followed by FIELD_NAME leaves that field name current.
				if (source.nextToken() == JsonToken.END_ARRAY &&
						source.nextToken() == JsonToken.END_OBJECT &&
						source.nextToken() == JsonToken.END_ARRAY) {
					documentComplete = true;
				}
			} while (!documentComplete && source.getCurrentToken() != null);

		} catch (JsonParseException e) {
			// Errors are logged, and the URIs and totals read so far are kept.
			Log.w(TAG, e);
		} catch (IOException e) {
			Log.w(TAG, e);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		Log.i(TAG, "fromPostData photos complete");
		
		Log.d(TAG, "thumbs: " + Arrays.toString(thumbUris.toArray()));
		Log.d(TAG, "full: " + Arrays.toString(fullUris.toArray()));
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
		return "Media/GetMediaByMember";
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

	}

}
