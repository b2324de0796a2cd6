/*
 * Holds current weather: humidity and wind as text, an icon key turned into a WeatherType on
 * request, and the current, high and low temperatures in Fahrenheit. It is read from the server
 * under the Local/GetWeather action by fromPostData, which scans the object's tokens and copies
 * the value of each known key. The six fields travel through a parcel in one fixed order. Empty
 * strings and temperatures of -1 stand for values not yet received; no post parameters or file
 * output are produced.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.ServerApi;
import com.evnolin.android.weather.WeatherType;

import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class WeatherData implements LoggableParcelable  {

	private static final String TAG = WeatherData.class.getSimpleName();
	
	public static final Parcelable.Creator<WeatherData> CREATOR = new Parcelable.Creator<WeatherData>() {
		@Override
		public WeatherData createFromParcel(Parcel source) {
			return new WeatherData(source);
		}

		@Override
		public WeatherData[] newArray(int size) {
			return new WeatherData[size];
		}
	};
	
	/**
	 * Field names match the JSON keys that fromPostData looks for.
	 */
	private String Humidity, Icon, Wind;
	private int Temp_F, HighToday_F, LowToday_F;
	
	public WeatherType getIcon() {
		// The raw key is kept as text and converted on each call.
		return WeatherType.stringToValue(Icon);
	}
	public String getHumidity() {
		return Humidity;
	}
	
	public String getWind() {
		return Wind;
	}
	
	public int getTemp_F() {
		return Temp_F;
	}
	public int getHighToday_F() {
		return HighToday_F;
	}
	public int getLowToday_F() {
		return LowToday_F;
	}
	
	public WeatherData() {
		Humidity = "";
		Icon = "";
		Wind = "";
		// -1 is the not-yet-set value for the three temperatures.
		Temp_F = -1;
		HighToday_F = -1;
		LowToday_F = -1;
	}
	
	WeatherData(Parcel in) {
		// Same order as writeToParcel: three strings, then three ints.
		Humidity = in.readString();
		Icon = in.readString();
		Wind = in.readString();
		Temp_F = in.readInt();
		HighToday_F = in.readInt();
		LowToday_F = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(Humidity);
		dest.writeString(Icon);
		dest.writeString(Wind);
		dest.writeInt(Temp_F);
		dest.writeInt(HighToday_F);
		dest.writeInt(LowToday_F);
		
	}

	@Override
	public void fromPostData(JsonParser parser)
			throws ServerApi.AuthenticationException {
		
		try { 
			Log.i(TAG,"<fromPostData");

			// Stops at the first closing brace. Tokens with no name, such as the opening brace,
			// are passed over, and the value of an unknown key is stepped past on the next pass.
			// The end of input also ends the loop.
			while(parser.nextToken() != JsonToken.END_OBJECT && parser.getCurrentToken() != null) {
				
				if (parser.getCurrentName()!= null)	
				{
					
					if (parser.getCurrentName().equals("Humidity")) 
					{
						// Steps from the key to its value before reading it; every branch below
						// does the same.
						parser.nextToken();
						Humidity = parser.getText();
						Log.i(TAG, "got Humidity: [" + Humidity + "]");
					} 
					else if (parser.getCurrentName().equals("Icon")) 
					{
						parser.nextToken();
						Icon = parser.getText();
						Log.i(TAG, "got Icon: [" + Icon + "]");
					} 
					else if (parser.getCurrentName().equals("Wind"))
					{
						parser.nextToken();
						Wind = parser.getText();
						Log.i(TAG, "got Wind: [" + Wind + "]");
					} 
					else if (parser.getCurrentName().equals("Temp_F"))
					{
						parser.nextToken();
						// getIntValue needs a numeric token; a value sent as text raises a parse
						// error that ends the whole read.
						Temp_F = parser.getIntValue();
						Log.i(TAG, "got Temp_F: [" + Temp_F + "]");
					} 
					else if (parser.getCurrentName().equals("HighToday_F"))
					{
						parser.nextToken();
						HighToday_F = parser.getIntValue();
						Log.i(TAG, "got HighToday_F: [" + HighToday_F + "]");
					} 
					else if (parser.getCurrentName().equals("LowToday_F"))
					{
						parser.nextToken();
						LowToday_F = parser.getIntValue();
						Log.i(TAG, "got LowToday_F: [" + LowToday_F + "]");
					} 
				}
			}
			
		Log.i(TAG,">END fromPostData");
		} catch(JsonParseException e) {
			Log.w(TAG,e);
		} catch (IOException e) {
			Log.w(TAG,e);
		} catch (Exception e) {
			Log.w(TAG,e);
		}
 
	}

	@Override
	public void toPostData(JsonFactory factory, Uri.Builder builder,
			String identifier) {
	}

	@Override
	public String getStoreAction() {
		// The store action is an empty string, while getDeleteAction returns null.
		return "";
	}

	@Override
	public String getRetrieveAction() {
		return "Local/GetWeather";
	}

	@Override
	public String getDeleteAction() {
		return null;
	}

	public boolean isArray() {
		return false;
	}

	@Override
	public void toFile(JsonGenerator json) {
	}

	@Override
	public long getDefaultTTL() {
		// 1 × 60 × 1000 = 60000 ms, one minute.
		return 1*60*1000L;
	}

}
