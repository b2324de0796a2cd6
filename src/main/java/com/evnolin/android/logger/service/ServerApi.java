/*
 * Defines the shared base for clients of an HTTP API that posts form-style parameters and reads
 * text responses, and subclasses supply login, session upload and data fetch or store. A request
 * travels from apiRequest, which appends the api_token pair, to apiRawRequest. apiRawRequest posts
 * to baseUrl plus the action and reads the body with convertStreamToString. It then turns the text
 * into the caller's return type through that type's String constructor. The API token comes from
 * the default preferences when the four-argument constructor is used, and logout blanks the stored
 * credentials that Login and LoginActivity read back.
 */
package com.evnolin.android.logger.service;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.evnolin.android.ClientHttpRequest;
import com.evnolin.android.R;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.LoggableParcelable;
import com.evnolin.android.logger.SessionData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Arrays;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

public abstract class ServerApi {
	
	private static final String TAG = ServerApi.class.getSimpleName();

	/**
	 * Raised when a response body contains "invalid_login"; apiRawRequest rethrows it instead of
	 * swallowing it like other failures.
	 */
	public static class AuthenticationException extends Exception {
		public AuthenticationException() {
			super("Login required");
		}
	}
	
	public static class BadDeviceException extends Exception {
		public BadDeviceException() {
			super("Bad device");
		}
	}

	protected final static String app_ID = "YOUR_APP_ID";

	/**
	 * API Base URL
	 */
	protected String baseUrl;
	
	protected final JsonFactory parserFactory;

	/**
	 * Sent as the api_token parameter by apiRequest and getJsonString; empty until loaded from
	 * preferences by the four-argument constructor.
	 */
	protected String apiToken;

	protected String member_id;

	/**
	 * Both stay null with the two-argument constructor, so the instance logout needs an object
	 * built with the four-argument one.
	 */
	protected Resources resources;
	
	protected SharedPreferences prefs;
	
	public final String getMemberID(){
		return member_id;
	}
	
	/**
	 * Blanks the stored member id, password and API token rather than removing them, and commits
	 * synchronously; the username is kept, so the login form can still prefill it.
	 */
	public void logout(){
	SharedPreferences.Editor editor = prefs.edit();

	editor.putString( resources.getString(R.string.key_member_id), "");
	editor.putString( resources.getString(R.string.key_password_user_preferences), "");
	editor.putString( resources.getString(R.string.key_api_token), "");
	editor.commit();
	}
	
	/**
	 * Performs the same clearing as the instance logout, for callers that have no ServerApi
	 * object.
	 */
	public static void logout(Resources resources, SharedPreferences storedPref) {
	SharedPreferences.Editor editor = storedPref.edit();
	editor.putString( resources.getString(R.string.key_member_id), "");
	editor.putString( resources.getString(R.string.key_password_user_preferences), "");
	editor.putString( resources.getString(R.string.key_api_token), "");
	editor.commit();
	}
	
	public ServerApi(String baseUrl, JsonFactory parserFactory) {
		this.baseUrl = baseUrl;
		this.apiToken = "";
		this.parserFactory = parserFactory;
	}
	
	public ServerApi(String baseUrl, JsonFactory parserFactory, SharedPreferences storedPref, Resources res) {
		this.baseUrl = baseUrl;
		// Reads the token saved by an earlier login, or an empty string if none was stored.
		this.apiToken = storedPref.getString(res.getString(R.string.key_api_token), "");
		this.parserFactory = parserFactory;
		prefs = storedPref;
		resources = res;
	}
	
	public abstract int login(String login, String password) throws AuthenticationException, IOException;
	public abstract String uploadSession(SessionData sessionData);
	
	public abstract JsonParser getData(LoggableParcelable parcelable, String dataId, String[] query, int outputLevel) throws IOException;
	public abstract void storeData(Data data) throws AuthenticationException, IOException;
	
	/**
	 * Adds the parcelable's store action as a path segment under baseUrl, adds the token as a
	 * query parameter, and lets toPostData add to the same builder before it is built into a
	 * string; a parcelable that is not a LoggableParcelable fails the cast.
	 */
	public String getJsonString(Data data) {
		LoggableParcelable parcelable= (LoggableParcelable)	data.getParcelable();
		Uri.Builder uri= new Uri.Builder();
		uri.encodedPath(baseUrl);
		uri.appendEncodedPath(parcelable.getStoreAction());
		uri.appendQueryParameter("api_token", apiToken);
		parcelable.toPostData(parserFactory, uri, null);
		return uri.build().toString();
	}

	/**
	 * Returns null on any failure except an authentication failure, after printing the stack
	 * trace, so callers must check for null.
	 */
	protected <T> T apiRawRequest(Class<T> returnClass, String action, Object[] params, FileInputStream fs) throws AuthenticationException {
		T retVal = null;
		try {
			// Plain concatenation adds no separator, so any slash between base and action must
			// already be in one of them.
			String uri= baseUrl + action;
			Log.i(getClass().getName(), "apiRawRequest: "+ uri + " baseUrl: "+ baseUrl + " action: "+ action);
			
			InputStream response = null;
			// With a file stream, every parameter goes alongside it. A single parameter is posted
			// as its toString text. Otherwise the array is posted as is. Calls through apiRequest
			// always carry at least two entries, so they never reach the single-parameter branch.
			if (fs != null) {
				response= ClientHttpRequest.post(new URL(uri), params, fs);
			} else if (params.length == 1) {
				response= ClientHttpRequest.post(new URL(uri), params[0].toString());				
			} else {
				response= ClientHttpRequest.post(new URL(uri), params);				
			}
			response.available();
			String results = convertStreamToString(response);

			if (results == null) {
				throw new Exception("Server error");
			} else if (results.contains("invalid_login")) {
				throw new AuthenticationException();
			}
			
			// getConstructor finds only public constructors, so the return type needs a public
			// constructor taking one String; if that constructor throws, only its cause is printed
			// and null is returned.
			retVal = returnClass.getConstructor(new Class<?>[] {String.class}).newInstance(results);
			
		} catch (InvocationTargetException e) {
			// the response type's constructor threw an exception
			e.getCause().printStackTrace();
		} catch (AuthenticationException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		 return retVal;
			
	}

	protected <T> T apiRawRequest(Class<T> returnClass, String action, Object... params) throws AuthenticationException {
		return this.apiRawRequest(returnClass, action, params, null);
	}

	
	/**
	 * Returns an empty string for a null stream, and the stream is closed even when reading fails.
	 */
	public String convertStreamToString(InputStream is) throws IOException {
	    if (is != null) {
	        StringBuilder sb = new StringBuilder();
	        String line;

	        try {
	            BufferedReader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"));
	            while ((line = reader.readLine()) != null) {
	                // A newline is appended after every line, so the input "a\r\nb" becomes
	                // "a\nb\n".
	                sb.append(line).append("\n");
	            }
	        } finally {
	            is.close();
	        }
	        return sb.toString();
	    } else {
	        return "";
	    }
	}


	protected <T> T apiRequest(Class<T> returnClass, String action, Object... params) throws AuthenticationException {
		return this.apiRequest(returnClass, action, params, null);
	}
	
	
	/**
	 * For example, params {"k", "v"} become {"k", "v", "api_token", token}, and an empty varargs
	 * call sends only the token pair.
	 */
	protected <T> T apiRequest(Class<T> returnClass, String action, Object[] params, FileInputStream fs) throws AuthenticationException {

		// Append the api token at the end of the array passed by the caller
		Object[] tempParams = new Object[params.length + 2];
		int i = 0;
		for (Object param : params) tempParams[i++] = param;
		tempParams[tempParams.length - 2] = "api_token";
		tempParams[tempParams.length - 1] = this.apiToken;

		return apiRawRequest(returnClass, action, tempParams, fs);
	}

	
    public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	protected JsonFactory getParserFactory() {
		return parserFactory;
	}
}
