package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcelable;

import com.evnolin.android.logger.service.ServerApi;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

/**
 * Data that is exchanged with the server, written to JSON files and passed between components as a
 * Parcel. Implementations in this package return null from an action getter when they do not offer
 * that operation.
 */
public interface LoggableParcelable extends Parcelable {
	/**
	 * Translates JSON received from the server into the
	 * structure and data
	 * @param jp parser positioned on the server response
	 */
	void fromPostData(JsonParser jp)
	throws ServerApi.AuthenticationException;
	
	/**
	 * Indicates how long this data stays valid
	 * @return TTL in milliseconds
	 */
	long getDefaultTTL();
	
	/**
	 * Get the URL command to use to update this data
	 * @return String
	 */
	String getStoreAction();

	/**
	 * Get the URL command to use to delete this data
	 * @return String
	 */
	String getDeleteAction();

	/**
	 * Get the URL command to use to refresh (download)
	 * this data
	 * @return String
	 */
	String getRetrieveAction();

	/**
	 * Adds this data to a request for the server.
	 * @param f JSON factory
	 * @param uriBuilder builder of the request URI
	 * @param member_id id of the member the request is for
	 */
	void toPostData(JsonFactory f, Uri.Builder uriBuilder, String member_id);
	
	/**
	 * Writes the contents of this class to a JSON file
	 * @param gen JSON generator to write to file
	 */
	void toFile(JsonGenerator gen);
}
