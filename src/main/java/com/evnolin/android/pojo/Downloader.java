/*
 * Turns an API action and name/value query pairs into a request URL, fetches it, and maps the JSON
 * reply with Jackson into the caller's type. Every public overload funnels into the six-argument
 * download, which calls getUrl and then parses the bytes. Each mapper is set up the same way:
 * unknown JSON properties are ignored, and dates use one US-locale pattern. getUrl and
 * getMediaPostUrl read the API token from the default SharedPreferences under the key_api_token
 * string. hideToken masks that token in what they log.
 */
package com.evnolin.android.pojo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evnolin.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.TypeReference;

public class Downloader{
    private static final String TAG = Downloader.class.getSimpleName();
	
	/**
	 * Passes -1 for both page number and output level, so getUrl leaves Page and OutputLevel out
	 * of the query.
	 */
	public static <T> T download(Context context, TypeReference<?> returnType, 
			String retrieveAction, String...params) throws JsonParseException, 
			JsonMappingException, IOException{
		return download(context, returnType, retrieveAction, -1, -1, params);
	}
	
	/**
	 * Page is omitted (-1), while OutputLevel is sent when outputLevel is zero or more.
	 */
	public static <T> T download(Context context, TypeReference<?> returnType, 
			String retrieveAction, int outputLevel, String...params) throws JsonParseException, 
			JsonMappingException, IOException{
		return download(context, returnType, retrieveAction, -1, outputLevel, params);
	}
	
	/**
	 * Parses a JSON string already in hand, with the same mapper settings as download. A null
	 * returnType falls back to a plain Object mapping, which yields maps, lists and primitives.
	 */
	public static Object parseJson(Context context, TypeReference<?> returnType, String json) throws JsonParseException, 
	JsonMappingException, IOException{
		Log.d(TAG, "parsing\n<<<<<<<<<<<<<<<<");
		if(returnType == null){
			returnType = new TypeReference<Object>(){};
		}
	
			ObjectMapper mapper = new ObjectMapper();
			// Ignoring unknown properties lets the server add fields without breaking the POJOs
			// here.
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mapper.setDateFormat( new SimpleDateFormat("M/d/yyyy hh:mm:ss aa", Locale.US));
			Object data = mapper.<Object>readValue(json, returnType);
			if (data == null)
			    Log.d(TAG, returnType + " is NULL");
			else
			    Log.d(TAG, data.toString());
	
			Log.d(TAG, "Done\n>>>>>>>>>>>>>");
			
			return data;
	}
	
	/**
	 * Copies params and appends the pair Member_ID and the stored member id, whatever
	 * appendMemberId holds. The id defaults to "" when none is stored. It then delegates to the
	 * six-argument download.
	 */
	public static <T> T download(Context context, TypeReference<?> returnType, 
			String retrieveAction, int pageNumber, int outputLevel, 
			boolean appendMemberId, String...params) throws JsonParseException, 
			JsonMappingException, IOException{
		
		ArrayList<String> newParams = new ArrayList<String>();
		for(String param : params){
			newParams.add(param);
		}
		
		// add the member id to the list
	    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String memberID = mPrefs.getString(context.getString(R.string.key_member_id), "");
        newParams.add("Member_ID");
        newParams.add(memberID);
		
		// copy newParams to an array
        String[] newParamsArray = new String[newParams.size()];
		newParams.toArray(newParamsArray);
		
		return download(context, returnType, 
				retrieveAction, pageNumber, outputLevel, newParamsArray);
	}
	
	public static <T> T download(Context context, TypeReference<?> returnType, 
			String retrieveAction, int pageNumber, int outputLevel, String...params) throws JsonParseException, 
			JsonMappingException, IOException{
		
		Log.d(TAG, "download\n<<<<<<<<<<<<<<<<");
		if(returnType == null){
			returnType = new TypeReference<Object>(){};
		}
		
		// Each call builds its own mapper, so nothing is shared between requests.
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.setDateFormat( new SimpleDateFormat("M/d/yyyy hh:mm:ss aa", Locale.US));
		URL url = getUrl(context, retrieveAction, pageNumber, outputLevel, params);
		InputStream src = url.openStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads the response one byte at a time until read returns -1, buffering the whole body
		// before any parsing.
		int next = src.read();



		while(next>-1)
		{
		    bos.write(next);
		    next = src.read();
		}
		bos.flush();
		byte[] result = bos.toByteArray();
		src.close();
		
		// This string is for logging only. Parsing below works from the raw bytes, so Jackson
		// detects the encoding itself rather than using the platform default.
		String s = new String(result);
		Log.d(TAG, "raw JSON = " + s);
		
		Object data = mapper.<Object>readValue(result, returnType);
		if (data == null)
		    Log.d(TAG, returnType + " is NULL");
		else
		    Log.d(TAG, data.toString());

		Log.d(TAG, "Done\n>>>>>>>>>>>>>");
		
		// Unchecked cast: T is inferred from the call site, so a JSON shape that does not match
		// surfaces as a ClassCastException where the caller assigns the result.
		return (T) data;
	}
	
	/**
	 * Builds the upload address: the headshot page when isHeadshot is true, otherwise the general
	 * media uploader. It carries the member id, the stored token and the app id as query values,
	 * and returns null if the URL cannot be parsed.
	 */
	public static URL getMediaPostUrl(Context context, String memberId,
			boolean isHeadshot){
	    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String apiToken = mPrefs.getString(context.getString(R.string.key_api_token), "");
		
		String app_ID = "YOUR_APP_ID";
		
		Uri.Builder uri = new Uri.Builder();
		String baseUrl = "https://www.sportsfeed.example/services/";
		baseUrl += isHeadshot ? "uploadheadshot.aspx" : "MediaUploader.aspx";

		// With no scheme or authority set on the builder, the full base address lives in the
		// encoded path, and the query follows it in toString.
		uri.encodedPath(baseUrl);
		
		uri.appendQueryParameter("Member_ID", memberId);
		uri.appendQueryParameter("APIToken", apiToken);
		uri.appendQueryParameter("App_ID", app_ID);
		
		Log.i(TAG, "post media url: " + hideToken(uri.build().toString(), apiToken));

		URL url = null;
		try {
			url = new URL(uri.toString());
		} catch (MalformedURLException e) {
			Log.w(TAG, e);
		}
		
		return url;
	}
	
	// keeps the api token out of the log
	private static String hideToken(String url, String apiToken){
		// An empty or missing token means there is nothing to mask.
		if(apiToken == null || apiToken.length() == 0)
			return url;
		// Uri.encode matches the percent-encoded form that appendQueryParameter wrote into the
		// query.
		return url.replace(Uri.encode(apiToken), "<hidden>");
	}
	
	private static URL getUrl(Context context, String retrieveAction, int outputLevel, String...params){
		return getUrl(context, retrieveAction, -1, outputLevel, params);
	}
	
	/**
	 * For example, action "ActivityFeed/GetActivityFeedByLatLon" with params Lat, 1.5, Lon, 2.0,
	 * page 0 and output level 2 gives the path
	 * .../ActivityFeed/GetActivityFeedByLatLon/JSON?Lat=1.5&Lon=2.0&OutputLevel=2&Page=0, then
	 * APIToken and App_ID. params must come in name/value pairs; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static URL getUrl(Context context, String retrieveAction, int pageNumber, 
			int outputLevel, String...params){
	    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String apiToken = mPrefs.getString(context.getString(R.string.key_api_token), "");
		
		String app_ID = "YOUR_APP_ID";
		
		Uri.Builder uri = new Uri.Builder();
		String baseUrl = "https://www.sportsfeed.example/API";

		uri.encodedPath(baseUrl);
		uri.appendEncodedPath(retrieveAction);
		uri.appendEncodedPath("JSON");
		
		// for each even index (index starts at zero) add a parameter name and parameter value as the odd index
		for(int i=0;i<params.length;i+=2)
			uri.appendQueryParameter(params[i], params[i+1]);
		
		// negative output level or page number leaves the parameter out
		if(outputLevel >= 0)
			uri.appendQueryParameter("OutputLevel", Integer.toString(outputLevel));
		
		if(pageNumber >= 0)
			uri.appendQueryParameter("Page", Integer.toString(pageNumber));
		
		// APIToken is sent only when a non-empty token is stored, while App_ID is always added.
		if(apiToken != null && apiToken.length() > 0)
			uri.appendQueryParameter("APIToken", apiToken);
		uri.appendQueryParameter("App_ID", app_ID);
		
		Log.i(TAG, "download: " + hideToken(uri.build().toString(), apiToken));

		URL url = null;
		try {
			// On a MalformedURLException the trace is printed and null is returned.
			url = new URL(uri.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return url;
	}
	
	/**
	 * Older list-only path. It maps the reply to an ArrayList of returnType, and it never sends a
	 * Page parameter.
	 */
	@Deprecated
	public static ArrayList download(Context context, String retrieveAction, int outputLevel, 
			Class<?> returnType, String...params) throws Exception{
		return download(getUrl(context, retrieveAction, outputLevel, params), returnType);
	}
	
	@SuppressWarnings("unchecked")
	@Deprecated
	private static ArrayList download(URL url, Class<?> returnType) throws Exception{
		Log.d(TAG, "download\n<<<<<<<<<<<<<<<<");
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.setDateFormat( new SimpleDateFormat("M/d/yyyy hh:mm:ss aa", Locale.US));
		// TypeFactory.collectionType builds the ArrayList-of-returnType type, so each element is
		// mapped to returnType.
		ArrayList data = mapper.<ArrayList>readValue(url.openStream(), 
		        TypeFactory.collectionType(ArrayList.class, returnType));
		for(Object s : data)
		    Log.d(TAG, s.toString());

		Log.d(TAG, "Done\n>>>>>>>>>>>>>");
		return data;
	}
	
	@SuppressWarnings("unchecked")
	@Deprecated
	public static ArrayList parseJson(String json, Class<?> returnType) throws Exception{
		Log.d(TAG, "download\n<<<<<<<<<<<<<<<<");
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	    mapper.setDateFormat( new SimpleDateFormat("M/d/yyyy hh:mm:ss aa", Locale.US));
		ArrayList data = mapper.<ArrayList>readValue(json, 
		        TypeFactory.collectionType(ArrayList.class, returnType));
		for(Object s : data)
		    Log.d(TAG, s.toString());

		Log.d(TAG, "Done\n>>>>>>>>>>>>>");
		return data;
	}
}
