/*
 * Weather values as reported by the API. getIcon turns the Icon text into a WeatherType.
 */
package com.evnolin.android.pojo;

import com.evnolin.android.weather.WeatherType;

public class LocalWeatherInfo {
	
	public int HighToday_F;//": 59,
	public String Humidity;//": "0%",
	public String Icon;//": "SunShowers",
	public int LowToday_F;//": 41,
	public int Temp_F;//": 0,
	public String Wind;//": "20mph W"
	
	public String toString(){
		return "LocalWeatherInfo [HighToday_F=" + HighToday_F + 
				", Humidity=" + Humidity + 
				", Icon=" + Icon + 
				", LowToday_F=" + LowToday_F + 
				", Temp_F=" + Temp_F + 
				", Wind=" + Wind + "]";
	}
	
	public WeatherType getIcon(){
		// WeatherType.stringToValue decides the result for unknown or null text.
		return WeatherType.stringToValue(Icon);
	}
}
