/*
 * Shows a one-row weather panel (current, low and high temperature, wind, humidity and an icon)
 * for a fixed coordinate. When asked, the constructor starts a HeaderDownloadTask that fetches
 * LocalWeatherInfo from "Local/GetWeather". When the data arrives it is stored and the host
 * adapter is notified. Until then mWeatherInfo is null, getCount is 0 and the section takes no
 * list position, so it appears only once loaded. Position handling follows the same start-offset
 * scheme as the other list sections.
 */
package com.evnolin.android.ui.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnolin.android.R;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.LocalWeatherInfo;
import com.evnolin.android.ui.tabmanagement.HeaderDownloadTask;
import com.evnolin.android.weather.WeatherType;

import org.codehaus.jackson.type.TypeReference;

public class Weather
{
	public final static int VIEW_TYPE = 15;

	private LayoutInflater mInflater;
	private BaseAdapter mAdapter;
	private Activity mActivity;
	/**
	 * Null until the download delivers data, and isEmpty, getCount and fillView all depend on it.
	 */
	private LocalWeatherInfo mWeatherInfo = null;
	private float mLatitude;
	private float mLongitude;
	/**
	 * A degree sign followed by "F", appended to the low and high values but not to the current
	 * temperature.
	 */
	private static String degreesF = (char) 0x00B0 + "F";

	/**
	 * With performDownload false nothing ever fills mWeatherInfo, because refresh does nothing and
	 * download is private.
	 */
	public Weather(BaseAdapter adapter, Activity activity, float latitude, float longitude, boolean performDownload)
	{
		mAdapter = adapter;
		mActivity = activity;
		mLatitude = latitude;
		mLongitude = longitude;

		mInflater = LayoutInflater.from(activity);

		if (performDownload)
		{
			download(latitude, longitude);
		}
	}

	public boolean isEmpty()
	{
		return mWeatherInfo == null;
	}

	private void fillView(View viewToFill)
	{
		if (!isEmpty())
		{
			TextView txtCurrentTemp = (TextView)viewToFill.findViewById(R.id.textTempCurrent);
			// For example, Temp_F 72 shows as "72" with no unit, while LowToday_F 60 shows as
			// "60°F".
			String temperature = Integer.toString(mWeatherInfo.Temp_F);
			txtCurrentTemp.setText(temperature);

			TextView txtLowTemp = (TextView)viewToFill.findViewById(R.id.textTempLo);
			String tempLow = Integer.toString(mWeatherInfo.LowToday_F) + degreesF;
			txtLowTemp.setText(tempLow);

			TextView txtHighTemp = (TextView)viewToFill.findViewById(R.id.textTempHi);
			String tempHigh = Integer.toString(mWeatherInfo.HighToday_F) + degreesF;
			txtHighTemp.setText(tempHigh);

			TextView txtWind = (TextView)viewToFill.findViewById(R.id.textWind);
			txtWind.setText(mWeatherInfo.Wind);

			TextView txtHumidity = (TextView)viewToFill.findViewById(R.id.textHumidity);
			txtHumidity.setText(mWeatherInfo.Humidity);

			ImageView ivWeather = (ImageView)viewToFill.findViewById(R.id.imageWeather);
			WeatherType type = mWeatherInfo.getIcon();
			ivWeather.setImageBitmap(type.getIconBitmap(mActivity));
		}
	}

	public int getItemViewType()
	{
		return VIEW_TYPE;
	}

	/**
	 * The coordinates are stored in fields because the anonymous task reads mLatitude and
	 * mLongitude, not these parameters.
	 */
	private void download(float latitude, float longitude)
	{
		mLatitude = latitude;
		mLongitude = longitude;
		HeaderDownloadTask<LocalWeatherInfo> weatherDownload = new HeaderDownloadTask<LocalWeatherInfo>()
		{
			@Override
			protected void onHeaderDataDownloaded(LocalWeatherInfo data)
			{
				// Notifying the host adapter makes the list query getCount again, which now
				// returns 1, so the row appears.
				mWeatherInfo = data;
				mAdapter.notifyDataSetChanged();
			}

			@Override
			protected LocalWeatherInfo downloadHeaderData() throws Exception
			{
				TypeReference<LocalWeatherInfo> type = new TypeReference<LocalWeatherInfo>() {};

				// Float.toString gives, for example, "45.5" for 45.5f.
				String latitude = Float.toString(mLatitude);
				String longitude = Float.toString(mLongitude);
				return Downloader.download(mActivity, type, "Local/GetWeather", 0, "Lat", latitude, "Lon", longitude);
			}
		};

		weatherDownload.execute();
	}

	public void refresh()
	{
	}

	private int mStartPosition;

	private int normalizePosition(int position)
	{
		return position - mStartPosition;
	}

	/**
	 * With count 0, every position at or after the start is rejected, for example start 3 and
	 * position 3 give 0 < 0, which is false.
	 */
	public boolean contains(int position)
	{
		int normalizedPosition = normalizePosition(position);
		return (getCount() > normalizedPosition);
	}

	/*** Adapter methods ***/

	public int getItemViewType(int position)
	{
		return VIEW_TYPE;
	}

	public int getCount()
	{
		// Zero rows while no data has arrived, one row once it has.
		return isEmpty() ? 0 : 1;
	}

	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return 0;
	}

	public int getViewTypeCount()
	{
		return 1;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (contains(position))
		{
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.listitem_weather, parent, false);
			}

			fillView(convertView);
		}

		return convertView;
	}

	/**
	 * An empty panel returns its start unchanged (start 2 gives 2), and a loaded one returns start
	 * + 1.
	 */
	public int setStartPosition(int position)
	{
		mStartPosition = position;
		return mStartPosition + getCount();
	}
}
