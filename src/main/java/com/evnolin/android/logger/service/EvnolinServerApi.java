/*
 * Talks to a JSON web API over HTTP. login authenticates a member and keeps the returned member id
 * and API token, both in the shared preferences and in the inherited member_id and apiToken
 * fields. storeData, uploadSession and getData then build request URLs from baseUrl, an action
 * path, a "JSON" segment, the token and app_ID. Each request URL is built with Uri.Builder, and
 * its reply is read with a Jackson JsonParser, either fetched straight from the URL or taken from
 * the stream a ClientHttpRequest POST returns. login therefore has to run before the other calls.
 * parseInfo is a static helper that counts the records an Info object reports.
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
import com.evnolin.android.logger.SensorData;
import com.evnolin.android.logger.SessionData;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class EvnolinServerApi extends ServerApi {
	private static final String TAG = EvnolinServerApi.class.getSimpleName();
	
	public EvnolinServerApi(String baseUrl, SharedPreferences prefs, Resources resources) {
		super(baseUrl, new JsonFactory());
	}
	public EvnolinServerApi(String baseUrl, JsonFactory factory, SharedPreferences prefs, Resources resources) {
		// Hands prefs and resources to the superclass; login later reads preference keys from
		// resources and writes the credentials through prefs.
		super(baseUrl, factory, prefs, resources);
	}
	
	@Override
	public int login(String username, String password) throws AuthenticationException, IOException {
		// Alternating name/value pairs; the loop below steps through them two at a time.
		String params[] = {
				"DisplayNameOREmailAddress", username,
				"Password", password
		};
		
		Uri.Builder b = new Uri.Builder();
		// Over https, because the password travels in the query.
		baseUrl = "https://api.example/API";
		b.encodedPath(baseUrl);
		b.appendEncodedPath("Members/AuthenticateMember");
		b.appendEncodedPath("JSON");
		for (int i = 0; i < params.length; i += 2) {
			b.appendQueryParameter(params[i], params[i+1]);
		}
		b.appendQueryParameter("App_ID", app_ID);
		String member_id = "";
		String api_token = "";
		int result = -1;
		try {
			URL api_url = new URL(b.build().toString());
			JsonParser jp = parserFactory.createJsonParser(api_url);
			// The first token consumed is the reply's opening token. The loop then walks the
			// top-level fields until END_OBJECT, reading only the three named ones.
			jp.nextToken();
			System.out.println(jp.getCurrentToken());

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				if (jp.getCurrentName().equals("Member_ID")) {
					jp.nextToken();
					member_id = jp.getText();
				} else if (jp.getCurrentName().equals("APIToken")) {
					jp.nextToken();
					api_token = jp.getText();
				} else if (jp.getCurrentName().equals("Status")) {
					jp.nextToken();
					result = jp.getIntValue();
				}
			}
			
			// The credentials are stored even when Status reports a failure, with empty strings
			// for any field the reply lacked.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(resources.getString(R.string.key_username_user_preferences), username);
			editor.putString(resources.getString(R.string.key_password_user_preferences), password);
			editor.putString(resources.getString(R.string.key_member_id), member_id);
			editor.putString(resources.getString(R.string.key_api_token), api_token);
			editor.commit();
			
			this.member_id = member_id;
			this.apiToken = api_token;
		} catch (Exception e) {
			Log.w(TAG, e);
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void storeData(Data data) throws AuthenticationException, IOException {
		// The parcelable must be a LoggableParcelable, or this cast throws ClassCastException.
		LoggableParcelable parcelable = (LoggableParcelable) data.getParcelable();
		
		Uri.Builder b = new Uri.Builder();
		b.encodedPath(baseUrl);
		b.appendEncodedPath(parcelable.getStoreAction());
		b.appendEncodedPath("JSON");
		b.appendQueryParameter("APIToken", apiToken);
		b.appendQueryParameter("App_ID", app_ID);
		// toPostData adds the item's own query parameters, given the member id set by login.
		parcelable.toPostData(parserFactory, b, this.member_id);
		// log without the query so the API token stays out of the log
		Log.i("StoreData_EvnolinServerApi", b.build().getPath());
		
		JsonParser jp;
		InputStream input = null;
		// Exact class comparison: only SensorData itself is POSTed with its file contents as the
		// form field data. Every other type, subclasses included, is sent as a GET with everything
		// in the query.
		if (data.getParcelable().getClass().equals(SensorData.class)) {
			input = ClientHttpRequest.post(
					new URL(b.build().toString()),
					"data=" + Uri.encode(((SensorData)data.getParcelable()).getFileContents().toString())); 
			jp = parserFactory.createJsonParser(input);
		} else {
			URL api_url = new URL(b.build().toString());
			jp = parserFactory.createJsonParser(api_url);
		}
		// Only the first token of the reply is read, so the body's content is never checked;
		// failures surface only as IOException from the request or parser.
		jp.nextToken();
		System.out.println("current token = " + jp.getText());
		jp.close();
		if (input != null) {
			input.close();
		}
	}
	

	
	@Override
	public String uploadSession(SessionData data) {
		Uri.Builder b = new Uri.Builder();
		b.encodedPath(baseUrl);
		b.appendEncodedPath(data.getStoreAction());
		b.appendEncodedPath("JSON");
		b.appendQueryParameter("APIToken", apiToken);
		b.appendQueryParameter("App_ID", app_ID);
		data.toPostData(parserFactory, b, this.member_id);
		// log without the query so the API token stays out of the log
		Log.i("StoreData_EvnolinServerApi", b.build().getPath());
		
		System.out.println("LOOK: posting GeoRoute=" + Uri.encode(data.toJson(parserFactory)));
		InputStream input = null;
		try {
			input = ClientHttpRequest.post(
					new URL(b.build().toString()),
					"GeoRoute=" + Uri.encode(data.toJson(parserFactory)));
			JsonParser jp = parserFactory.createJsonParser(input);
			jp.nextToken();
			// Jackson's getText on the first token gives a bare scalar reply's value, but "{" for
			// an object reply.
			String sessionId = jp.getText();
			System.out.println("current token = " + sessionId);
			jp.close();
			if (input != null) {
				input.close();
			}
			return sessionId;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	@Override
	public JsonParser getData(LoggableParcelable data,
							  String dataId,
							  String[] query,
							  int outputLevel) throws IOException {
		JsonParser parser = null;
		Uri.Builder b = new Uri.Builder();
		baseUrl = "https://api.example/API";
		b.encodedPath(baseUrl);
		b.appendEncodedPath(data.getRetrieveAction());
		b.appendEncodedPath("JSON");
		
		b.appendQueryParameter("OutputLevel", Integer.toString(outputLevel));
		for (int i = 0; i < query.length; i += 2) {
			b.appendQueryParameter(query[i], query[i+1]);
		}
        b.appendQueryParameter("APIToken", apiToken);
		b.appendQueryParameter("App_ID", app_ID);
		
        if (apiToken == null || apiToken.length() == 0) {
                Log.e(TAG, "apiToken empty, aborting server call");
        }
        else{
        		// log without the query so the API token stays out of the log
        		Log.i(TAG, "getData: " + b.build().getPath());
        		try {
        			URL api_url = new URL(b.build().toString());
        			parser = parserFactory.createJsonParser(api_url);
        			System.out.println("LOOK: created parser properly");
        		} catch (ConnectException e) {
        			e.printStackTrace();
        			throw new IOException("got ConnectException");
        		}
        }
        
		return parser;
	}
	
	/**
	 * Accepts a parser sitting on a FIELD_NAME, whose name is not checked, or one token before a
	 * field whose text must be "Info". Otherwise it returns -1, as it also does on parse errors.
	 * For example, StartRecord 11 and EndRecord 20 give 20 - 11 + 1 = 10, while EndRecord 0 gives
	 * 0.
	 */
	public final static int parseInfo(JsonParser parser) {
		// exit status
		int result = -1;

		// data from the Info field
		int startRecord = 0;
		int endRecord = 0;

		// parse the input for Info
		try {
			JsonToken token = parser.getCurrentToken();
			if (token != JsonToken.FIELD_NAME) {
				token = parser.nextToken();
				if (!parser.getText().equals("Info")) {
					return result;
				}
			}

			// start object for Info
			token = parser.nextToken();

			// iterate over all fields of the info object until reach the end
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				// Moves to the value; values are read as ints and are expected to be scalars.
				token = parser.nextToken();
				if (name.equals("StartRecord")) {
					startRecord = parser.getIntValue();
				} else if (name.equals("EndRecord")) {
					endRecord = parser.getIntValue();
				}
			}

			System.out.println("LOOK: start = " + startRecord + ", end = " + endRecord);
			if (endRecord == 0) {
				// no records found
				result = 0;
			} else {
				result = endRecord - startRecord + 1;
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
