/*
 * Maps weather condition names to drawable icons and decodes the chosen icon into a bitmap on
 * request; names that match no constant resolve to unknown.
 */
package com.evnolin.android.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evnolin.android.R;

public enum WeatherType {
	
	clear(R.drawable.clear),
	cloudy(R.drawable.cloudy),
	flurries(R.drawable.flurries),
	fog(R.drawable.fog),
	hazy(R.drawable.hazy),
	mostlycloudy(R.drawable.mostlycloudy),
	mostlysunny(R.drawable.mostlysunny),
	partlycloudy(R.drawable.partlycloudy),
	partlysunny(R.drawable.partlysunny),
	rain(R.drawable.rain),
	sleet(R.drawable.sleet),
	snow(R.drawable.snow),
	tstorms(R.drawable.tstorms),
	unknown(R.drawable.unknown);	

	private int iconId;
    
    WeatherType (int iconId) {
    	this.iconId = iconId;
    }
    
    
    
    /**
     * Matching is exact and case-sensitive, so "Rain" or "light rain" both yield unknown rather
     * than rain.
     */
    public static WeatherType stringToValue(String weatherType) {
    	WeatherType value = null;
    	try {
    		value= WeatherType.valueOf(weatherType);
    	}
    	catch(IllegalArgumentException  e) {
    	}
    	if(value==null)
    		value =  WeatherType.unknown;
		return value;
    }
    
    
	/**
	 * Decodes the drawable afresh on every call; nothing is cached.
	 */
	public Bitmap getIconBitmap(Context context){
		return BitmapFactory.decodeResource(context.getResources(), iconId);		
	}
}
