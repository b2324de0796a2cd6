package com.evnolin.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.evnolin.android.R;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.ImageData;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.GeoRoutePoint;
import com.evnolin.android.web.WebViewActivity;

import java.util.ArrayList;

public class Utils {

	static final Intent GPS_INTENT = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	
	/**
	 * Builds a uri corresponding to the specified headshot image in the server
	 * @param facebookId The id of the member whose headshot is requested
	 * @param sizeId A resource id of the size string. From string.xml
	 * @return The headshot image uri
	 */
	public static String getHeadshotUrl(Context context, String facebookId, int sizeId) {
		return buildUri(context, R.string.headshot_prefix, facebookId+".jpg", sizeId);
	}
	
	
	public static String getSpotUrl(Context context, String spotId, int sizeId) {
		return buildUri(context, R.string.spot_prefix, spotId+".jpg", sizeId);
	}
	
	/**
	 * Builds a Uri from a base context string resource id and query parameters.
	 * @param prependId A resource id to prepend to the url.
	 * @param queries an array of key value pairs of url paramters with the structure
	 * {"key", "value", "key2", "value2"...}
	 * @return A string Uri built from the url and the query parameters
	 */
	public static String buildUri(Context context,int prependId, String[] queries) {
		Uri.Builder uri = new Uri.Builder();
		uri.encodedPath(context.getString(prependId));
		// queries must have an even length, laid out as key, value pairs; an odd length makes
		// queries[i+1] throw ArrayIndexOutOfBoundsException.
		for(int i=0;i < queries.length;i +=2) {
			uri.appendQueryParameter(queries[i], queries[i+1]);
		}
		// query parameters may hold the API token, so only the path is logged
		Log.d("DEBUG2", "build uri: "+context.getString(prependId));
		return uri.toString();
	}
	
	
	public static String buildUri(Context context,int prependId, String midPath, int sizeId) {
		Uri.Builder uri = new Uri.Builder();
		// The prefix and midPath are set as an already encoded path, so midPath is not escaped
		// here.
		uri.encodedPath(context.getString(prependId)+midPath);
		uri.appendQueryParameter("crop", "true");
		uri.appendQueryParameter("size", context.getString(sizeId));
		return uri.toString();
	}	
	
	
	public static String buildUri(Context context, int prependId, String midPath, boolean thumbnail) {
		Uri.Builder uri = new Uri.Builder();
		uri.encodedPath(context.getString(prependId)+midPath);
		String size = null;
		// Only thumbnails get crop=true; both branches set a size parameter.
		if(thumbnail) {
			size= context.getString(R.string.size_thumb);
			uri.appendQueryParameter("crop", "true");
		}
		else size= context.getString(R.string.size_full);
		
		uri.appendQueryParameter("size", size);			
		return uri.toString();		
	}	
	
	/**
	 * Replaces each facebook id in the list in place with its headshot url.
	 */
	public static void buildHeadshotUris(Context context, ArrayList<String> ids, int prependId, int sizeId) {
		for(int i=0; i <ids.size();++i)
			ids.set(i, getHeadshotUrl(context,ids.get(i),sizeId));
	}	
	
	/**
	 * Builds image uris 
	 */
	public static void buildImageUris(Context context, ArrayList<String> ids, int prependId, int sizeId) {
		// Overwrites each id in the list in place with its built image uri.
		for(int i=0; i <ids.size();++i)
			ids.set(i, buildUri(context, prependId, ids.get(i),sizeId));
	}
	
	/**
	 * Transforms a uri to the data_id format that is used by the DataLogger
	 */
	public static String uriToId(String uri) {
		// Each of '/', '?', '.', ':', '&' and '=' becomes '-', so "a/b.jpg?size=s" gives
		// "a-b-jpg-size-s". Different uris can therefore share one data id.
		return uri.replace('/', '-').replace('?', '-').replace('.', '-').replace(':', '-').replace('&','-').replace('=','-');
	}	
	
	/**
	 * Log Image
	 * @param dataLogger
	 * @param uri
	 * @return The cached or freshly loaded image, or null
	 */
	public static Bitmap getImage(DataLoggerClient dataLogger, String uri) {
		try {
			String dataId = Utils.uriToId(uri);
			Data pic = dataLogger.getData(dataId, ImageData.class, null, false);
			Bitmap res = null;
			// On a cache miss the entry is built with a cache file named after the data id. The
			// image is loaded before the entry is logged, so the next call for this uri takes the
			// else branch.
			if(pic == null) {
				//data doesnt exist, insert
				ImageData picData = new ImageData(uri,"/sdcard/evnolin/cachedData/"+dataId+".cache");
				pic = new Data(picData, dataId,"",picData.getDefaultTTL());
				res = picData.getImage(true);
				dataLogger.logData(pic);
			}
			else {
				res = ((ImageData) pic.getParcelable()).getImage(true);			
			}
			// Null is returned both when the image cannot be produced and when the logger call
			// throws RemoteException.
			if(res != null) return res;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	public static void loadWebPage(Context context, String title, String url) {
		Intent i = new Intent(context,WebViewActivity.class);
		i.putExtra("title", title);
		i.putExtra("url",url);
		context.startActivity(i);
		
	}
	
	
	public static void loadEditSportsPage(Context context, String apiToken) {
		Utils.loadWebPage(context,context.getString(R.string.edit_sports_title),Utils.buildUri(context, R.string.edit_sports_baseurl, new String[]{"APIToken",apiToken}));
	}
	
	public static void loadFacebookConnectPage(Context context){
		Utils.loadWebPage(context, R.string.title_facebook_connect, R.string.url_facebook_connect);
	}
	
	public static void loadWebPage(Context context, int title, int url) {
		loadWebPage(context,context.getString(title),context.getString(url));
	}

	
	public static void getDirectionsTo(Context context, float lat, float lon) {
        // The coordinates are appended as Java float text.
        String url = "http://maps.google.com/maps?daddr="+lat+","+lon;
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
                Uri.parse(url)); 
        context.startActivity(intent);
	}


	public static void showGPSSettingsDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
	    .setTitle(R.string.utils_dialog_gps_title)
	    .setMessage(R.string.utils_dialog_gps_message)
	    .setPositiveButton(R.string.utils_dialog_gps_btn_settings, 
	    		new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            // The settings screen is started with request code 0.
	            activity.startActivityForResult(GPS_INTENT,0);
	        }
	     })
	    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            // do nothing
	        }
	     })
	     .show();
		
	}
	
	public static ArrayList<GeoPoint> geoRouteToArrayList(String data) {
		ArrayList<GeoPoint> ret = new ArrayList<GeoPoint>();
        try {
        	ArrayList<GeoRoutePoint> points = (ArrayList<GeoRoutePoint>) Downloader.parseJson(data, GeoRoutePoint.class);
        	for(GeoRoutePoint point:points) {
        		// GeoPoint takes integer microdegrees, so 37.4219 becomes 37421900. The int cast
        		// truncates toward zero.
        		GeoPoint geoPoint = new GeoPoint((int) (point.lat*1E6),(int) (point.lon*1E6));
        		ret.add(geoPoint);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }		
		return ret;
	}
}
